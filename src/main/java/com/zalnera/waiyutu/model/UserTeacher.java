package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A teacher the user has taken service from: the teacher's id (tid, or uid), name and avatar,
 * the days of service left (valid), and its end date and price for a renewal. PayActivity gets it
 * in an Intent ("data"), so it is Parcelable.
 */
public class UserTeacher implements Parcelable {
    public String tid;
    public String uid;
    public String nickname;
    public String avatar;
    public String valid;
    public String end_date;
    public String service_price;

    public UserTeacher() {
    }

    protected UserTeacher(Parcel in) {
        String[] texts = new String[7];
        in.readStringArray(texts);
        tid = texts[0];
        uid = texts[1];
        nickname = texts[2];
        avatar = texts[3];
        valid = texts[4];
        end_date = texts[5];
        service_price = texts[6];
    }

    public static final Creator<UserTeacher> CREATOR = new Creator<UserTeacher>() {
        @Override
        public UserTeacher createFromParcel(Parcel in) {
            return new UserTeacher(in);
        }

        @Override
        public UserTeacher[] newArray(int size) {
            return new UserTeacher[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{tid, uid, nickname, avatar, valid, end_date, service_price});
    }
}
