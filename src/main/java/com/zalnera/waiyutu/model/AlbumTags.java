/*
 * Groups a list of album tag items under one gname value.
 */
package com.zalnera.waiyutu.model;

import java.util.List;

public class AlbumTags {
    public String gname;
    public List<AlbumTagsItem> tags;
}
