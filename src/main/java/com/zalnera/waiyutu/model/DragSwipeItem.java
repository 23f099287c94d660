package com.zalnera.waiyutu.model;

/**
 * One row of the course-order list: a course, or the divider (isSection) between the pinned
 * courses and the others (isSectionItem).
 */
public class DragSwipeItem {
    public boolean isSection;
    public boolean isSectionItem;
    public CourseDetails courseDetails;
    /** The row is held open, showing its actions. */
    public boolean pinedToSwipeLeft;
}
