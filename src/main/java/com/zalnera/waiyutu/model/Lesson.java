package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A lesson of a course as the server lists it and the Lesson table keeps it: its audio file, the
 * time it was shown, whether its audio is cached ("1") and, while downloading, progress of
 * maxprogress. It goes to FollowReadActivity in an Intent ("data"), so it is Parcelable.
 */
public class Lesson implements Parcelable {
    public String lesson_id;
    public String course_id;
    public String lang;
    public String title;
    public String audio;
    public String size;
    public String duration;
    public String showtime;
    public String locked;
    public String cached;
    public String guide_audio;
    public String guide_text;
    /** 1 when the lesson is free to all (its translation and highlights need no VIP). */
    public int rate;
    public int progress;
    public int maxprogress;

    public Lesson() {
    }

    protected Lesson(Parcel in) {
        String[] texts = new String[12];
        in.readStringArray(texts);
        lesson_id = texts[0];
        course_id = texts[1];
        lang = texts[2];
        title = texts[3];
        audio = texts[4];
        size = texts[5];
        duration = texts[6];
        showtime = texts[7];
        locked = texts[8];
        cached = texts[9];
        guide_audio = texts[10];
        guide_text = texts[11];
        rate = in.readInt();
        progress = in.readInt();
        maxprogress = in.readInt();
    }

    public static final Creator<Lesson> CREATOR = new Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{lesson_id, course_id, lang, title, audio, size, duration, showtime,
                locked, cached, guide_audio, guide_text});
        dest.writeInt(rate);
        dest.writeInt(progress);
        dest.writeInt(maxprogress);
    }
}
