/*
 * Plain data holder for a word and its is_sign flag.
 */
package com.zalnera.waiyutu.model;

public class AudioWord {
	public String word;
	public boolean is_sign;

	public AudioWord() {
	}
}
