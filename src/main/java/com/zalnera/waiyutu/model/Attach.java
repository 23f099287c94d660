/*
 * Describes one attachment: ids, language, alignment, thumbnail, the attach value and an integer
 * duration. It can be built empty and filled field by field, or rebuilt from a Parcel through
 * CREATOR after writeToParcel.
 */
package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Attach implements Parcelable {
    public String att_id;
    public String rid;
    public String align;
    public String lang_id;
    public String lang_name;

    public String att_thumb;
    public String attach;
    public int duration;

    public Attach() {

    }

    /**
     * Reads att_id, lang_id, lang_name, align, rid, duration, attach, att_thumb, the order
     * writeToParcel writes, which differs from declaration order; both sides must change together.
     */
    public Attach(Parcel in) {
        att_id = in.readString();
        lang_id = in.readString();
        lang_name = in.readString();
        align = in.readString();
        rid = in.readString();
        duration = in.readInt();
        attach = in.readString();
        att_thumb = in.readString();
    }

    public static final Creator<Attach> CREATOR = new Creator<Attach>() {
        @Override
        public Attach createFromParcel(Parcel in) {
            return new Attach(in);
        }

        @Override
        public Attach[] newArray(int size) {
            return new Attach[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(att_id);
        dest.writeString(lang_id);
        dest.writeString(lang_name);
        dest.writeString(align);
        dest.writeString(rid);
        dest.writeInt(duration);
        dest.writeString(attach);
        dest.writeString(att_thumb);
    }
}
