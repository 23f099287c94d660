package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of a user's album (user_photo_list): the owner (uid), the photo and its thumbnail.
 */
public class UserPhoto implements Parcelable {
    public String uid;
    public String photo;
    public String thumb;

    public UserPhoto() {
    }

    protected UserPhoto(Parcel in) {
        uid = in.readString();
        photo = in.readString();
        thumb = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(photo);
        dest.writeString(thumb);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserPhoto> CREATOR = new Creator<UserPhoto>() {
        @Override
        public UserPhoto createFromParcel(Parcel in) {
            return new UserPhoto(in);
        }

        @Override
        public UserPhoto[] newArray(int size) {
            return new UserPhoto[size];
        }
    };
}
