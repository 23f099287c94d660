package audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one audio file or url at a time through MediaPlayer and tells its listener when playback
 * starts and completes.
 */
public class AudioPlayer {

    public interface PlayerListener {
        void onStart();

        void onResume();

        void onPause();

        void onComplete();

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    private final Context context;
    private MediaPlayer player;
    private PlayerListener listener;

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Stops what plays and starts the given path or url once it is prepared. */
    public void play(String path) {
        stop();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
        player.setOnPreparedListener(mp -> {
            mp.start();
            if (listener != null) listener.onStart();
        });
        player.setOnCompletionListener(mp -> {
            stop();
            if (listener != null) listener.onComplete();
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            stop();
            // Told after play() returns, so the caller has set up its animation first.
            PlayerListener failed = listener;
            if (failed != null) new Handler(Looper.getMainLooper()).post(failed::onComplete);
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
