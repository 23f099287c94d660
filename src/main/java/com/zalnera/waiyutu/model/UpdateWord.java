package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's answer about a dictionary: its version, the size shown to the user and the URL of
 * the dictionary file.
 */
public class UpdateWord implements Parcelable {
    public String ver_code;
    public String size;
    public String file;

    public UpdateWord() {
    }

    protected UpdateWord(Parcel in) {
        ver_code = in.readString();
        size = in.readString();
        file = in.readString();
    }

    public static final Creator<UpdateWord> CREATOR = new Creator<UpdateWord>() {
        @Override
        public UpdateWord createFromParcel(Parcel in) {
            return new UpdateWord(in);
        }

        @Override
        public UpdateWord[] newArray(int size) {
            return new UpdateWord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ver_code);
        dest.writeString(size);
        dest.writeString(file);
    }
}
