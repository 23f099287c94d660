package com.zalnera.waiyutu.model;

import java.util.List;

/**
 * One step of a scripted dialog: its title, its options (selectbtn) and which step it is.
 */
public class PayStep {
    public String title;
    public List<PayStepSelection> selectbtn;
    public int step_type;
}
