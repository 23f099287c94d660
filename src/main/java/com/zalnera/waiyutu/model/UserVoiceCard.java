/*
 * Carries a voice card between screens as a Parcel. writeToParcel writes the 23 string fields in
 * declaration order, then play_time as a long and waveform_arr as a list. The Parcel constructor,
 * reached through CREATOR, reads them back in exactly that sequence. The no-argument constructor
 * leaves every field null or 0 for callers that fill it in directly.
 */
package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A voice card with its author's profile. Counts, flags and times are strings as the server sends them;
 * waveform is the waveform JSON and duration is in seconds. play_time (ms) and waveform_arr (the
 * waveform's "left" samples) are kept by the screens that play the card.
 */
public class UserVoiceCard implements Parcelable {
    public String card_id;
    public String uid;
    public String nickname;
    public String avatar;
    public String gender;
    public String is_vip;
    public String content;
    public String source;
    public String audio;
    public String duration;
    public String waveform;
    public String album_id;
    public String album_title;
    public String like_count;
    public String like_flag;
    public String trans_count;
    public String is_hot;
    public String status;
    public String post_time;
    public String edit_time;
    public String create_time;
    public String like_time;
    public String rtime;
    /**
     * play_time and waveform_arr do not come from the server's strings; they travel in the Parcel
     * after all 23 strings.
     */
    public long play_time;
    /**
     * May be null on a card built in code. After a trip through a Parcel it is a list, and it is
     * empty when null was written.
     */
    public List<Double> waveform_arr;

    public UserVoiceCard() {
    }

    /**
     * Read order must match writeToParcel.
     */
    protected UserVoiceCard(Parcel in) {
        card_id = in.readString();
        uid = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        gender = in.readString();
        is_vip = in.readString();
        content = in.readString();
        source = in.readString();
        audio = in.readString();
        duration = in.readString();
        waveform = in.readString();
        album_id = in.readString();
        album_title = in.readString();
        like_count = in.readString();
        like_flag = in.readString();
        trans_count = in.readString();
        is_hot = in.readString();
        status = in.readString();
        post_time = in.readString();
        edit_time = in.readString();
        create_time = in.readString();
        like_time = in.readString();
        rtime = in.readString();
        // The long comes right after the 23rd string. Reading one value too few or too many shifts
        // every later field onto the wrong data.
        play_time = in.readLong();
        // A new list is created first because readList appends into the list it is given; each
        // sample comes back as a Double loaded with Double's class loader.
        waveform_arr = new ArrayList<>();
        in.readList(waveform_arr, Double.class.getClassLoader());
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

    /**
     * 0 because no file descriptors are carried.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the whole format: the constructor reads values by position with no field
        // names, so reordering or adding a field must change both methods together.
        dest.writeString(card_id);
        dest.writeString(uid);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeString(gender);
        dest.writeString(is_vip);
        dest.writeString(content);
        dest.writeString(source);
        dest.writeString(audio);
        dest.writeString(duration);
        dest.writeString(waveform);
        dest.writeString(album_id);
        dest.writeString(album_title);
        dest.writeString(like_count);
        dest.writeString(like_flag);
        dest.writeString(trans_count);
        dest.writeString(is_hot);
        dest.writeString(status);
        dest.writeString(post_time);
        dest.writeString(edit_time);
        dest.writeString(create_time);
        dest.writeString(like_time);
        dest.writeString(rtime);
        dest.writeLong(play_time);
        dest.writeList(waveform_arr);
    }
}
