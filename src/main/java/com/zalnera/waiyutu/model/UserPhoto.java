/*
 * Moves a photo record between screens as a Parcel. The four strings are written in field order
 * and read back in the same order by the Parcel constructor that CREATOR calls.
 */
package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of a user's album (user_photo_list, user_photo_upload): its id, owner, full image and
 * thumbnail addresses. Travels to OriginalPhotoActivity in a Parcel.
 */
public class UserPhoto implements Parcelable {
    public String photo_id;
    public String uid;
    public String photo;
    public String thumb;

    /**
     * Leaves every field null for callers that fill it in directly.
     */
    public UserPhoto() {
    }

    /**
     * Must read exactly what writeToParcel writes, in the same order, so adding a field means
     * changing both methods.
     */
    public UserPhoto(Parcel in) {
        photo_id = in.readString();
        uid = in.readString();
        photo = in.readString();
        thumb = in.readString();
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(photo_id);
        dest.writeString(uid);
        dest.writeString(photo);
        dest.writeString(thumb);
    }
}
