package com.zalnera.waiyutu.utils;

import android.text.TextUtils;

/**
 * Checks on a sentence's files: isAvailable says whether a sentence id can name a recording file
 * ("Sentence_<id>.mp3"), that is, whether it is a non-empty id.
 */
public class SentenceFileUtils {
    public static boolean isAvailable(String sentenceId) {
        return !TextUtils.isEmpty(sentenceId) && !sentenceId.equals("0");
    }
}
