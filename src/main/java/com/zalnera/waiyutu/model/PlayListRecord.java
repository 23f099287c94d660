/*
 * Holds one play-log entry: object id, type, name, time, state.
 */
package com.zalnera.waiyutu.model;

public class PlayListRecord {
    public String id;
    public String type;
    public String name;
    public String time;
    public String state;

}
