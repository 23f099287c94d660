/*
 * Album entry serialized to JSON: directory name and its /name/ path.
 */
package com.zalnera.waiyutu.web;

public class Album {
    public String name;
    public String path;
}
