/*
 * Describes one chat media item: thumbnail, size, link, duration and mine.
 */
package com.zalnera.waiyutu.model;

/**
 *	图片信息类
 */
public class ChatMedia {
	
	/** 缩略图 */
	public String thumb;
	/** 图片尺寸 */
	public String scale;
	/** 图片链接 */
	public String url;

	public String duration;
    public String mine;
}
