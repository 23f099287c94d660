package common;

import com.zalnera.waiyutu.activity.WytApplication;

/**
 * Names shared by the play-list screens: where a user's files live, the play-list tables of the
 * user's database, the file types an album takes and the backup states.
 */
public class AppConstants {
    /** The root of every user's files; a user's play lists are under USER_DATA_DIR + user id + "/playlist/". */
    public static final String USER_DATA_DIR = WytApplication.appContext.getExternalFilesDir(null).getPath() + "/";

    /** Remote files (covers from the server) start with this; other paths are local files. */
    public static final String REMOTE_PREFIX = "http";

    public static final String EXT_SEPARATOR = ".";
    /** Lyrics: an audio's lyrics file has its name with this extension. */
    public static final String LRC_EXTENSION = ".lrc";
    /** The audio files an album takes; a lyrics file is copied beside them but not listed. */
    public static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".aac", ".wav", ".ogg", ".flac", ".amr"};

    /** Backup state of an album or an audio. */
    public static final int STATE_BACKING_UP = 1;
    public static final int STATE_BACKED_UP = 2;
    /** Audio backups a user without VIP may make. */
    public static final int backupLimit = 3;

    public static String playAlbumTable() {
        return "PlayAlbum";
    }

    public static String playAudioTable() {
        return "PlayAudio";
    }

    public static String playLogTable() {
        return "PlayLog";
    }

    public static String getWordTableName() {
        return "Word";
    }
}
