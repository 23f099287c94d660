/*
 * Carries one achievement's name, description, score, task count, gem and score rewards, count,
 * stars and prefix, and can be passed between Android components as a Parcelable. writeToParcel
 * writes the nine fields, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same sequence.
 */
package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Achievement implements Parcelable {
    public String name;
    public String desc;
    public int score;
    public int tasks;

    public int reward_gems;
    public int reward_score;

    public int count;
    public int stars;
    public String prefix;

    /**
     * Fields are read by position, so this sequence must mirror writeToParcel exactly; a new field
     * goes in at the same slot on both sides.
     */
    protected Achievement(Parcel in) {
        name = in.readString();
        desc = in.readString();
        score = in.readInt();
        tasks = in.readInt();
        reward_gems = in.readInt();
        reward_score = in.readInt();
        count = in.readInt();
        stars = in.readInt();
        prefix = in.readString();
    }

    public static final Creator<Achievement> CREATOR = new Creator<Achievement>() {
        @Override
        public Achievement createFromParcel(Parcel in) {
            return new Achievement(in);
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeInt(score);
        dest.writeInt(tasks);
        dest.writeInt(reward_gems);
        dest.writeInt(reward_score);
        dest.writeInt(count);
        dest.writeInt(stars);
        dest.writeString(prefix);
    }
}
