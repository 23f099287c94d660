package com.zalnera.waiyutu.model;

/**
 * One option of a PayStep (name), or an answered step: the step's title as name and the option
 * chosen as selection.
 */
public class PayStepSelection {
    public String name;
    public String selection;
}
