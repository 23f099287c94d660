/*
 * Checks one fill-in answer box as the user types. While the text is a case-insensitive prefix of
 * the expected word, the box keeps its normal background and colour; otherwise it turns red. Once
 * the whole word matches, focus moves to the next child of the activity's answerLayout, from
 * index+1 up to endIndex, whose tag is non-empty.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.views.MyEditText;

class CourseDetailAnswerTextWatcher implements TextWatcher {
    final MyEditText view;
    final String expectedText;
    final CourseDetailActivity activity;
    final int index;
    final int endIndex;

    CourseDetailAnswerTextWatcher(CourseDetailActivity activity, String expectedText, MyEditText view, int index, int endIndex) {
        this.activity = activity;
        this.expectedText = expectedText;
        this.view = view;
        this.index = index;
        this.endIndex = endIndex;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(s != null) {
            // The comparison is equalsIgnoreCase, so typing "Hello" completes an expected "hello".
            if(s.toString().equalsIgnoreCase(expectedText)) {
                int index = this.index + 1;
                view.clearFocus();
                for(; index < endIndex; index ++){
                    // Every child in the range index+1 to endIndex-1 must be a MyEditText with a
                    // non-null tag, or the cast or getTag().toString() throws.
                    MyEditText nextEdit = (MyEditText) activity.answerLayout.getChildAt(index);
                    // Children with an empty tag are skipped. The loop stops at the first other
                    // child, or reaches endIndex with focus left cleared.
                    if(!nextEdit.getTag().toString().equals("")) {
                        nextEdit.requestFocus();
                        nextEdit.setFocusable(true);
                        nextEdit.setFocusableInTouchMode(true);
                        nextEdit.setSelection(nextEdit.getText().length());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(s != null) {
            // For example, with "apple" expected, typing "APP" still matches after lowercasing and
            // stays normal, while "apx" turns red. Empty text always counts as a prefix.
            if(!expectedText.toLowerCase().startsWith(s.toString().toLowerCase())){
                view.setBackgroundResource(R.drawable.bg_rounded_tip);
                view.setTextColor(ContextCompat.getColor(activity, R.color.red));
            } else {
                view.setBackgroundResource(R.drawable.bg_rounded_cell_border);
                view.setTextColor(ContextCompat.getColor(activity, 2131034172));
            }
        }
    }
}
