/*
 * Plain data holder pairing a name and path with an integer size.
 */
package com.zalnera.waiyutu.web;

public class Audio {
    public String name;
    public String path;
    public int size;
}
