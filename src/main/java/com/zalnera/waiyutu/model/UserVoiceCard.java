package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's voice card: its id, text (content) and source, and its owner (uid, nickname, avatar).
 */
public class UserVoiceCard implements Parcelable {
    public String card_id;
    public String uid;
    public String nickname;
    public String avatar;
    public String content;
    public String source;
    public String audio;

    public UserVoiceCard() {
    }

    protected UserVoiceCard(Parcel in) {
        card_id = in.readString();
        uid = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        content = in.readString();
        source = in.readString();
        audio = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(card_id);
        dest.writeString(uid);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeString(content);
        dest.writeString(source);
        dest.writeString(audio);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserVoiceCard> CREATOR = new Creator<UserVoiceCard>() {
        @Override
        public UserVoiceCard createFromParcel(Parcel in) {
            return new UserVoiceCard(in);
        }

        @Override
        public UserVoiceCard[] newArray(int size) {
            return new UserVoiceCard[size];
        }
    };
}
