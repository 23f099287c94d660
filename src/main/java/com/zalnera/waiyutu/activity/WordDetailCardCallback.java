/*
 * Shows the first user voice card for a word in WordDetailActivity's footer after a voice card
 * request. A non-empty code 0 reply is parsed with Gson into a list of UserVoiceCard and stored on
 * the activity. When the list has entries, the first card becomes styled footer text, and its
 * audio value is kept as the footer button's tag.
 */
package com.zalnera.waiyutu.activity;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;
import text.span.builder.SpannableBuilder;

import java.lang.reflect.Type;
import java.util.List;

class WordDetailCardCallback implements RequestCallback {
    final WordDetailActivity activity;

    WordDetailCardCallback(WordDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(@Nullable Object data) {
        String result = (String) data;
        if (!AppUtils.isEmpty(result)) {
            try {
                Type jsonType = new UserVoiceCardListType2(this).getType();
                // Malformed JSON throws a JsonParseException, which is caught below and leaves the
                // activity untouched.
                JSONResult<List<UserVoiceCard>> jsonResult = new Gson().fromJson(result, jsonType);
                if (jsonResult != null && jsonResult.code == 0) {
                    if (jsonResult.data != null) {
                        // The field is replaced with any non-null list, even an empty one, and in
                        // that case the footer's visibility is left as it was.
                        activity.userVoiceCards = jsonResult.data;
                        if (activity.userVoiceCards != null && activity.userVoiceCards.size() > 0) {
                            activity.footerLayout.setVisibility(View.VISIBLE);
                            // Only the first card is shown, and the field's elements are cast back
                            // to UserVoiceCard.
                            UserVoiceCard userVoiceCard = (UserVoiceCard) activity.userVoiceCards.get(0);
                            activity.spannableBuilder = new SpannableBuilder();
                            // The source line is optional; without it the text is the content line
                            // followed by the nickname line.
                            if (!AppUtils.isEmpty(userVoiceCard.source)) {
                                // The source is set at 12sp in the nickname comment colour, a step
                                // larger than the 11sp content and nickname lines below it.
                                activity.spannableBuilder.appendWithSpans(
                                        userVoiceCard.source,
                                        new AbsoluteSizeSpan(AppUtils.spToPx(activity, 12)),
                                        new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.comment_nick_color))
                                );
                                activity.spannableBuilder.append("\n");
                            }
                            activity.spannableBuilder.appendWithSpans(
                                    userVoiceCard.content,
                                    new AbsoluteSizeSpan(AppUtils.spToPx(activity, 11)),
                                    new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.deep_gray))
                            );
                            activity.spannableBuilder.append("\n");
                            activity.spannableBuilder.appendWithSpans(
                                    userVoiceCard.nickname,
                                    new AbsoluteSizeSpan(AppUtils.spToPx(activity, 11)),
                                    new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.deep_gray))
                            );
                            activity.footerTitleText.setText(activity.spannableBuilder);
                            // Set last, after the text, each time a non-empty list arrives,
                            // replacing the previous card's audio value.
                            activity.footerButton.setTag(userVoiceCard.audio);
                        }
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReqFailed(@Nullable Object errorMsg) {
        String msg = (String) errorMsg;
    }
}
