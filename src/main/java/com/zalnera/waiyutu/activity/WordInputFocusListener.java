/*
 * Checks one fill-in-the-blank answer as its input field gains or loses focus. Gaining focus
 * styles the field as active. Losing it compares the text with expectedAnswer, ignoring case,
 * styles the field and stores the text and is_error in the Words model. A correct answer can also
 * show the activity's result bar and set actionState to CORRECT_STATE.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.zalnera.AppUtils;

import com.zalnera.waiyutu.model.Words;
import com.zalnera.waiyutu.views.MyEditText;

import text.span.builder.SpannableBuilder;

class WordInputFocusListener implements View.OnFocusChangeListener {
    final CourseDetailActivity activity;
    final MyEditText inputField;
    final String expectedAnswer;
    final Words wordsModel;

    WordInputFocusListener(CourseDetailActivity activity, MyEditText inputField, String expectedAnswer, Words wordsModel) {
        this.activity = activity;
        this.inputField = inputField;
        this.expectedAnswer = expectedAnswer;
        this.wordsModel = wordsModel;
    }

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View view, boolean hasFocus) {
        // currentInput is set on both gain and loss, so it holds the last field whose focus
        // changed.
        this.activity.currentInput = this.inputField;
        if (hasFocus) {
            this.inputField.setBackgroundResource(2131165399);
            this.inputField.setTextColor(ContextCompat.getColor(this.activity, 2131034172));
            this.inputField.setFocus(1);
            return;
        }
        this.inputField.setFocus(0);
        String inputText = this.inputField.getText().toString();
        if (inputText != null) {
            // Only case is ignored, so "Apple" matches "apple" but "apple " with a trailing space
            // does not.
            if (inputText.equalsIgnoreCase(this.expectedAnswer)) {
                this.inputField.setBackgroundResource(2131165401);
                this.inputField.setTextColor(ContextCompat.getColor(this.activity, 2131034172));
                this.wordsModel.is_error = false;
                this.wordsModel.input_content = inputText;
                this.activity.answeredCorrectly = true;
                // The result bar appears only when checkState is 0 and either answerMode is 1 or
                // blankCount is 0.
                if (this.activity.checkState == 0 && (this.activity.answerMode == 1 || this.activity.blankCount == 0)) {
                    // 0 is View.VISIBLE.
                    this.activity.resultBar.setVisibility(0);
                    this.activity.spanBuilder = new SpannableBuilder();
                    this.activity.spanBuilder.append(this.activity.getString(2131624599), new ForegroundColorSpan(ContextCompat.getColor(this.activity, 2131034180)));
                    this.activity.resultText.setText(this.activity.spanBuilder);
                    this.activity.resultText.setCompoundDrawables(null, null, null, null);
                    this.activity.resultBar.setBackgroundColor(ContextCompat.getColor(this.activity, 2131034204));
                    // A new SpannableBuilder is made for the action text so it does not carry the
                    // result text's spans.
                    this.activity.spanBuilder = new SpannableBuilder();
                    this.activity.spanBuilder.append(this.activity.getString(2131624331), new ForegroundColorSpan(ContextCompat.getColor(this.activity, 2131034180)));
                    this.activity.actionText.setText(this.activity.spanBuilder);
                    this.activity.actionText.setUnderLineColor(ContextCompat.getColor(this.activity, 2131034180));
                    this.activity.actionState = CourseDetailActivity.CORRECT_STATE;
                }
                return;
            }
            // A wrong non-empty answer gets the error style and an empty one keeps the normal
            // style, yet both are stored with is_error true.
            if (!AppUtils.isEmpty(inputText)) {
                this.inputField.setBackgroundResource(2131165397);
                this.inputField.setTextColor(ContextCompat.getColor(this.activity, 2131034271));
            } else {
                this.inputField.setBackgroundResource(2131165401);
                this.inputField.setTextColor(ContextCompat.getColor(this.activity, 2131034172));
            }
            this.wordsModel.input_content = inputText;
            this.wordsModel.is_error = true;
            return;
        }
        // A null text is stored as an empty, wrong answer with the normal style.
        this.inputField.setBackgroundResource(2131165401);
        this.inputField.setTextColor(ContextCompat.getColor(this.activity, 2131034172));
        this.wordsModel.input_content = "";
        this.wordsModel.is_error = true;
    }
}
