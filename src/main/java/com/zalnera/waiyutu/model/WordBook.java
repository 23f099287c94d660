package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A word of the user's word book: the row of the Word table (text, lang, type, another,
 * update_time, upload), the dictionary entry looked up for it (word, ps, ps_kk, ex_cn) and the
 * side its card shows (direction 0 the word, 1 the meaning).
 */
public class WordBook implements Parcelable {
    public String text;
    public String lang;
    public String type;
    public String another;
    public String update_time;
    public String upload;

    public String word;
    public String ps;
    public String ps_kk;
    public String ex_cn;
    public int direction;

    public WordBook() {
    }

    protected WordBook(Parcel in) {
        text = in.readString();
        lang = in.readString();
        type = in.readString();
        another = in.readString();
        update_time = in.readString();
        upload = in.readString();
        word = in.readString();
        ps = in.readString();
        ps_kk = in.readString();
        ex_cn = in.readString();
        direction = in.readInt();
    }

    public static final Creator<WordBook> CREATOR = new Creator<WordBook>() {
        @Override
        public WordBook createFromParcel(Parcel in) {
            return new WordBook(in);
        }

        @Override
        public WordBook[] newArray(int size) {
            return new WordBook[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(lang);
        dest.writeString(type);
        dest.writeString(another);
        dest.writeString(update_time);
        dest.writeString(upload);
        dest.writeString(word);
        dest.writeString(ps);
        dest.writeString(ps_kk);
        dest.writeString(ex_cn);
        dest.writeInt(direction);
    }
}
