/*
 * Carries a record of personal, contact, bank-account, status and check fields plus a list of
 * Attach items, passed between Android components as a Parcelable. writeToParcel writes the
 * thirteen strings and then the attachment list; the Parcel constructor reads them back in the
 * same sequence, with Attach.CREATOR rebuilding each list element.
 */
package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CarrotUnion implements Parcelable {
    public String union_id;
    public String uid;
    public String realname;
    public String idcard_no;
    public String cellphone;
    public String wechat_id;
    public String deposit_bank;
    public String bank_account;
    public String create_time;
    public String union_status;
    public String update_time;
    public String check_uid;
    public String check_time;
    public List<Attach> attach_items;

    /**
     * The no-argument constructor is private, so code elsewhere can't call new CarrotUnion()
     * directly.
     */
    private CarrotUnion() {

    }

    /**
     * update_time is read before union_status, matching writeToParcel rather than declaration
     * order; the two must be changed together.
     */
    protected CarrotUnion(Parcel in) {
        union_id = in.readString();
        uid = in.readString();
        realname = in.readString();
        idcard_no = in.readString();
        cellphone = in.readString();
        wechat_id = in.readString();
        deposit_bank = in.readString();
        bank_account = in.readString();
        create_time = in.readString();
        update_time = in.readString();
        union_status = in.readString();
        check_uid = in.readString();
        check_time = in.readString();
        attach_items = in.createTypedArrayList(Attach.CREATOR);
    }

    public static final Creator<CarrotUnion> CREATOR = new Creator<CarrotUnion>() {
        @Override
        public CarrotUnion createFromParcel(Parcel in) {
            return new CarrotUnion(in);
        }

        @Override
        public CarrotUnion[] newArray(int size) {
            return new CarrotUnion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(union_id);
        dest.writeString(uid);
        dest.writeString(realname);
        dest.writeString(idcard_no);
        dest.writeString(cellphone);
        dest.writeString(wechat_id);
        dest.writeString(deposit_bank);
        dest.writeString(bank_account);
        dest.writeString(create_time);
        dest.writeString(update_time);
        dest.writeString(union_status);
        dest.writeString(check_uid);
        dest.writeString(check_time);
        // writeTypedList writes each Attach through its own writeToParcel, which
        // createTypedArrayList on the reading side depends on.
        dest.writeTypedList(attach_items);
    }
}
