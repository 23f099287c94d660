/*
 * Holds received and sent totals, both kept as strings.
 */
package com.zalnera.waiyutu.model;

public class ChatReply {
    /** 接收总数 */
    public String r_count;
    /** 发布总数 */
    public String s_count;
}
