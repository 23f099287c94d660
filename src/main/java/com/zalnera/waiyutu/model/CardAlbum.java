/*
 * Carries a card album's id, title, cover images, counts, tags, owner uid and flags, all as
 * strings, so it can travel between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor handle the ten fields in one shared sequence.
 */
package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CardAlbum implements Parcelable {
    public String album_id;
    public String title;
    public String cover;
    public String cover_thumb;
    public String card_count;
    public String tags;
    public String uid;
    public String flag;
    public String fav_flag;
    public String fav_count;

    /**
     * card_count and fav_count are strings, so they go through readString like the rest; each
     * field must keep the same slot here as in writeToParcel.
     */
    protected CardAlbum(Parcel in) {
        album_id = in.readString();
        title = in.readString();
        cover = in.readString();
        cover_thumb = in.readString();
        card_count = in.readString();
        tags = in.readString();
        uid = in.readString();
        flag = in.readString();
        fav_flag = in.readString();
        fav_count = in.readString();
    }

    public static final Creator<CardAlbum> CREATOR = new Creator<CardAlbum>() {
        @Override
        public CardAlbum createFromParcel(Parcel in) {
            return new CardAlbum(in);
        }

        @Override
        public CardAlbum[] newArray(int size) {
            return new CardAlbum[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(album_id);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeString(cover_thumb);
        dest.writeString(card_count);
        dest.writeString(tags);
        dest.writeString(uid);
        dest.writeString(flag);
        dest.writeString(fav_flag);
        dest.writeString(fav_count);
    }
}
