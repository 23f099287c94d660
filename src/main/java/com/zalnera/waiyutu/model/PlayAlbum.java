/*
 * Album record that can be passed between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the fields in the same order and with the same types, because
 * a Parcel is read back by position. CREATOR is the entry point Android uses to rebuild single
 * instances and arrays.
 */
package com.zalnera.waiyutu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayAlbum implements Parcelable {
    public String rowid;
    public String pid;
    public String name;
    public int sort;
    public String cover;
    public String cover_thumb;
    public int update_time;
    public int create_time;
    public int valid;
    public int total;
    public int state;
    public int vmode;
    public int nobackup_count;
    public int progress;
    public int max_progress;

    public PlayAlbum() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes fields in declaration order; a new field must be added here and at the same
        // position in the Parcel constructor.
        dest.writeString(this.rowid);
        dest.writeString(this.pid);
        dest.writeString(this.name);
        dest.writeInt(this.sort);
        dest.writeString(this.cover);
        dest.writeString(this.cover_thumb);
        dest.writeInt(this.update_time);
        dest.writeInt(this.create_time);
        dest.writeInt(this.valid);
        dest.writeInt(this.total);
        dest.writeInt(this.state);
        dest.writeInt(this.vmode);
        dest.writeInt(this.nobackup_count);
        dest.writeInt(this.progress);
        dest.writeInt(this.max_progress);
    }

    /**
     * Reads fields in the order writeToParcel wrote them; one mismatch shifts every later value.
     */
    protected PlayAlbum(Parcel in) {
        this.rowid = in.readString();
        this.pid = in.readString();
        this.name = in.readString();
        this.sort = in.readInt();
        this.cover = in.readString();
        this.cover_thumb = in.readString();
        this.update_time = in.readInt();
        this.create_time = in.readInt();
        this.valid = in.readInt();
        this.total = in.readInt();
        this.state = in.readInt();
        this.vmode = in.readInt();
        this.nobackup_count = in.readInt();
        this.progress = in.readInt();
        this.max_progress = in.readInt();
    }

    public static final Parcelable.Creator<PlayAlbum> CREATOR = new Parcelable.Creator<PlayAlbum>() {
        @Override
        public PlayAlbum createFromParcel(Parcel source) {
            return new PlayAlbum(source);
        }

        @Override
        public PlayAlbum[] newArray(int size) {
            // Returns an array of nulls of the requested length, which Parcelable.Creator expects.
            return new PlayAlbum[size];
        }
    };
}
