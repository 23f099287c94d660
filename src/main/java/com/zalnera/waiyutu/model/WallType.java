package com.zalnera.waiyutu.model;

/**
 * One tab of the voice wall's type picker: its position (the type sent to card_list) and its title.
 */
public class WallType {
    public int position;
    public String name;
}
