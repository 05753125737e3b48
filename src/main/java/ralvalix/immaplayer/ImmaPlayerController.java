/*
 * Wraps one Android MediaPlayer for an ImmaPlayer view and turns playback events into callbacks on
 * that view. The constructor registers the controller with the view, which later calls start,
 * pause, resume and setProgress. The MediaPlayer exists only between start and release, so
 * isStarted doubles as the "is there a track loaded" flag. While playing, a main-thread runnable
 * reports the position in whole seconds once per second. Completion, stop and load errors all
 * release the MediaPlayer before notifying the view.
 */
package ralvalix.immaplayer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class ImmaPlayerController {

    // Слушатель приложения
    public interface Listener {
        void onPlayerTracking(int seconds);
    }

    private ImmaPlayer mPlayer;
    private Uri mUri;
    private Listener mListener;
    private MediaPlayer mMediaPlayer;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ImmaPlayerController(ImmaPlayer player, Uri uri, Listener listener) {
        mPlayer = player;
        mUri = uri;
        mListener = listener;
        // Registering here lets the view route its button clicks to this controller.
        player.setController(this);
    }

    protected Listener getListener() {
        return mListener;
    }

    protected boolean isStarted() {
        return mMediaPlayer != null;
    }

    /**
     * Only valid after isStarted returns true; otherwise mMediaPlayer is null.
     */
    protected boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    protected void start() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(mp -> {
            release();
            mPlayer.onPlayerFinish();
        });
        try {
            mMediaPlayer.setDataSource(mPlayer.getContext(), mUri);
            // Prepare is synchronous, so a bad URI fails here rather than later.
            mMediaPlayer.prepare();
        } catch (IOException e) {
            // Releasing first leaves isStarted false, so a later start begins from scratch.
            release();
            mPlayer.onPlayerError(e);
            return;
        }
        mMediaPlayer.start();
        // Duration is reported in whole seconds, truncated: 10500 ms gives 10.
        mPlayer.onPlayerStart(mMediaPlayer.getDuration() / 1000);
        mHandler.postDelayed(mProgressUpdater, 1000);
    }

    protected void pause() {
        mMediaPlayer.pause();
        mHandler.removeCallbacks(mProgressUpdater);
        mPlayer.onPlayerPause();
    }

    protected void resume() {
        mMediaPlayer.start();
        mPlayer.onPlayerResume();
        mHandler.postDelayed(mProgressUpdater, 1000);
    }

    protected void setProgress(int seconds) {
        if (isStarted()) {
            // Calls made before start or after release are silently ignored.
            mMediaPlayer.seekTo(seconds * 1000);
        }
    }

    // Останавливает проигрывание, например при закрытии экрана
    public void stop() {
        release();
        mPlayer.onPlayerStop();
    }

    private void release() {
        // The callbacks are removed before the null assignment because the updater dereferences
        // mMediaPlayer.
        mHandler.removeCallbacks(mProgressUpdater);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    // Раз в секунду передаёт плееру текущую позицию
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            mPlayer.onPlayerProgress(mMediaPlayer.getCurrentPosition() / 1000);
            mHandler.postDelayed(this, 1000);
        }
    };
}
