package com.zalnera.waiyutu.model;

import java.util.List;

/**
 * One step of a step-by-step dialog (the pay screen, InteractionActivity): its title, the options
 * offered (selectbtn) and the step number it was built for (step_type).
 */
public class PayStep {
    public String title;
    public List<PayStepSelection> selectbtn;
    public int step_type;
}
