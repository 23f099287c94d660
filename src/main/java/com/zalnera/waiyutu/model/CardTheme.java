/*
 * Holds a card theme's id and name as a Parcelable; writeToParcel writes theme_id then theme_name,
 * and the Parcel constructor, called by CREATOR, reads them in that order.
 */
package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CardTheme implements Parcelable {
    public String theme_id;
    public String theme_name;

    /**
     * The read order must match the write order in writeToParcel.
     */
    protected CardTheme(Parcel in) {
        theme_id = in.readString();
        theme_name = in.readString();
    }

    public static final Creator<CardTheme> CREATOR = new Creator<CardTheme>() {
        @Override
        public CardTheme createFromParcel(Parcel in) {
            return new CardTheme(in);
        }

        @Override
        public CardTheme[] newArray(int size) {
            return new CardTheme[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(theme_id);
        dest.writeString(theme_name);
    }
}
