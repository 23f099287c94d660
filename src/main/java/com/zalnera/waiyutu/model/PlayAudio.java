/*
 * Plain data holder for one audio row of a play album; PlayAlbumManager fills its row fields from
 * the audio table and sets dir before backup.
 */
package com.zalnera.waiyutu.model;

public class PlayAudio {

    public String rowid;
    public String aid;
    public String pid;
    public String parent_rowid;
    public int sort;
    public String filename;
    public String file;
    public String lrc_file;
    public int size;
    public int duration;
    public int state;
    public int create_time;
    public int update_time;
    public String dir;
    public int speed;
    public int downloaded = 0;
    public long pause_time;
    public long pause_at;

}
