/*
 * Carries a user's public summary between Android components as a Parcel. writeToParcel writes the
 * seven strings in field order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order.
 */
package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's public summary; every value is kept as a string.
 */
public class UserBrief implements Parcelable {
    public String uid;
    public String nickname;
    public String avatar;
    public String gender;
    public String is_vip;
    public String gem_num;
    public String photo_num;

    /**
     * Read order must match writeToParcel.
     */
    protected UserBrief(Parcel in) {
        uid = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        gender = in.readString();
        is_vip = in.readString();
        gem_num = in.readString();
        photo_num = in.readString();
    }

    /**
     * Android calls CREATOR to rebuild the object, or an array of it, on the receiving side; the
     * only constructor declared here takes a Parcel.
     */
    public static final Creator<UserBrief> CREATOR = new Creator<UserBrief>() {
        @Override
        public UserBrief createFromParcel(Parcel in) {
            return new UserBrief(in);
        }

        @Override
        public UserBrief[] newArray(int size) {
            return new UserBrief[size];
        }
    };

    /**
     * 0 because no file descriptors are carried.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null field is written as a null string and comes back as null.
        dest.writeString(uid);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeString(gender);
        dest.writeString(is_vip);
        dest.writeString(gem_num);
        dest.writeString(photo_num);
    }
}
