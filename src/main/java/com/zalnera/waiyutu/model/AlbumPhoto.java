/*
 * Plain data holder for a photo's path, spath and size.
 */
package com.zalnera.waiyutu.model;

public class AlbumPhoto {
	public String path;
	public String spath;
	public double size;
}
