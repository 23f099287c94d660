/*
 * Holds one tag's category, name and tag_id, all as strings.
 */
package com.zalnera.waiyutu.model;

public class AlbumTagsItem {
    public String category;
    public String name;
    public String tag_id;
}
