/*
 * Holds an app update's description, numeric v, url and version string.
 */
package com.zalnera.waiyutu.model;

/**
 *	app更新信息类
 */
public class AppUpdate {
	public String description;
	public float v;
	public String url;
	public String version;
}
