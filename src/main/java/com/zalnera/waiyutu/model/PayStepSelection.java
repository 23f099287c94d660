package com.zalnera.waiyutu.model;

/**
 * An option of a PayStep (name), or an answered row: the step's title (name) and the chosen
 * option (selection).
 */
public class PayStepSelection {
    public String name;
    public String selection;
}
