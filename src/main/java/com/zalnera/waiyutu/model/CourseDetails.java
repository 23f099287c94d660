package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A course as the server lists it and the Course table keeps it. It travels between screens in
 * an Intent ("course", or a list under "content"), so it is Parcelable.
 */
public class CourseDetails implements Parcelable {
    public String course_id;
    public String category_id;
    public String lang;
    public String level;
    public String name;
    public String name_alias;
    public String cover;
    public String cname;
    public String start_time;
    public String sort;
    public String total;
    public String nickname;
    public String remark;
    public String paid;
    public String editor;
    public String is_vip;
    public String last_play;
    public String upload;
    /** Number of lessons, shown in the course list as "12课". */
    public String number;
    public String product_price;
    /** Whether a VIP course may be tried, and the course's note; kept in memory only. */
    public String can_try;
    public String note;
    public int vmode;
    /** 1 when the course is open to the user. */
    public int is_open;

    public CourseDetails() {
    }

    protected CourseDetails(Parcel in) {
        String[] texts = new String[22];
        in.readStringArray(texts);
        course_id = texts[0];
        category_id = texts[1];
        lang = texts[2];
        level = texts[3];
        name = texts[4];
        name_alias = texts[5];
        cover = texts[6];
        cname = texts[7];
        start_time = texts[8];
        sort = texts[9];
        total = texts[10];
        nickname = texts[11];
        remark = texts[12];
        paid = texts[13];
        editor = texts[14];
        is_vip = texts[15];
        last_play = texts[16];
        upload = texts[17];
        number = texts[18];
        product_price = texts[19];
        can_try = texts[20];
        note = texts[21];
        vmode = in.readInt();
        is_open = in.readInt();
    }

    public static final Creator<CourseDetails> CREATOR = new Creator<CourseDetails>() {
        @Override
        public CourseDetails createFromParcel(Parcel in) {
            return new CourseDetails(in);
        }

        @Override
        public CourseDetails[] newArray(int size) {
            return new CourseDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{course_id, category_id, lang, level, name, name_alias, cover,
                cname, start_time, sort, total, nickname, remark, paid, editor, is_vip, last_play, upload,
                number, product_price, can_try, note});
        dest.writeInt(vmode);
        dest.writeInt(is_open);
    }
}
