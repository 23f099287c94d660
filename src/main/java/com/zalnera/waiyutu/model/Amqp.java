/*
 * Holds AMQP broker connection settings; the port is kept as a string.
 */
package com.zalnera.waiyutu.model;

public class Amqp {
    public String host;
    public String port;
    public String user;
    public String password;
    public String vhost;
    public String schema;
}
