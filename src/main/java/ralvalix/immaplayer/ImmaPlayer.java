/*
 * Wraps a play button and a seek bar into one view whose icons and inner layout can be chosen
 * through XML attributes, falling back to built-in defaults. Clicks on the button are passed to an
 * ImmaPlayerController that must be attached first with setController. The onPlayer methods move
 * the button icon and the seek bar to match playback, with progress counted in whole seconds.
 * While the user drags the thumb, playback progress updates are ignored, and on release the chosen
 * position is sent to the controller.
 */
package ralvalix.immaplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ImmaPlayer extends LinearLayout {

    private ImageButton mPlayButton;
    private SeekBar mProgressBar;
    private boolean mSeekbarIsTracking;
    private ImmaPlayerController mController;

    private Drawable playIcon, pauseIcon;

    public ImmaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stays -1 only if no TypedArray comes back; otherwise the attribute or the default layout
        // id replaces it.
        int layoutId = -1;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImmaPlayer);
        if (ta != null) {
            playIcon = ta.hasValue(R.styleable.ImmaPlayer_play_icon) ?
                    ta.getDrawable(R.styleable.ImmaPlayer_play_icon)
                    : getResources().getDrawable(R.mipmap.ic_imma_player_play);
            pauseIcon = ta.hasValue(R.styleable.ImmaPlayer_pause_icon) ?
                    ta.getDrawable(R.styleable.ImmaPlayer_pause_icon)
                    : getResources().getDrawable(R.mipmap.ic_imma_player_pause);

            // The chosen layout must contain views with the ids audioPlayerPlayButton and
            // audioPlayerProgressBar, or the setup calls below fail with a NullPointerException.
            layoutId = ta.getResourceId(R.styleable.ImmaPlayer_player_layout, R.layout.imma_player_layout);

            ta.recycle();
        }

        removeAllViews();
        // Загрузка лейаута
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated views become direct children of this LinearLayout.
        inflater.inflate(layoutId, this, true);

        // Инициализации кнопки
        mPlayButton = findViewById(R.id.audioPlayerPlayButton);
        mPlayButton.setImageDrawable(playIcon);
        mPlayButton.setOnClickListener(mPlayButtonOnClickListener);

        mProgressBar = findViewById(R.id.audioPlayerProgressBar);
        mProgressBar.setOnSeekBarChangeListener(mSeekBarListener);

        mSeekbarIsTracking = false;
    }


    protected void setController(ImmaPlayerController controller) {
        this.mController = controller;
    }

    protected ImmaPlayerController getController() {
        return mController;
    }


    // Изменяет состояние плеера
    protected void onPlayerStart(int durationSec) {
        mPlayButton.setImageDrawable(pauseIcon);
        // The seek bar range is the duration in seconds, so a 180-second track gives positions 0
        // to 180.
        mProgressBar.setMax(durationSec);

        onPlayerProgress(0);
    }

    protected void onPlayerFinish() {
        mPlayButton.setImageDrawable(playIcon);
    }

    protected void onPlayerStop() {
        mPlayButton.setImageDrawable(playIcon);
        mProgressBar.setProgress(0);
    }

    protected void onPlayerPause() {
        mPlayButton.setImageDrawable(playIcon);
    }

    protected void onPlayerResume() {
        mPlayButton.setImageDrawable(pauseIcon);
    }


    protected void onPlayerProgress(int currentSeconds) {
        // Skipping updates during a drag keeps the thumb from jumping back under the user's
        // finger.
        if (mSeekbarIsTracking) {
            return;
        }
        mProgressBar.setProgress(currentSeconds);
    }

    protected void onPlayerError(Exception e) {
        // Every playback error becomes an unchecked exception that keeps the original as its
        // cause.
        throw new RuntimeException("ImmaPlayer. Ошибка при проигрывании аудио", e);
    }


    protected boolean isSeekbarIsTracking() {
        return mSeekbarIsTracking;
    }


    private View.OnClickListener mPlayButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click before setController has been called throws at this point.
            if (mController == null) {
                throw new RuntimeException("Контроллер не установлен");
            }

            // Not started leads to start, started and playing leads to pause, and started but not
            // playing leads to resume.
            if (mController.isStarted()) {
                if (mController.isPlaying()) {
                    mController.pause();
                } else {
                    mController.resume();
                }
            } else {
                mController.start();
            }
        }
    };


    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also fires for programmatic setProgress calls, because fromUser is not checked,
            // and it needs both the controller and its listener to be non-null.
            mController.getListener().onPlayerTracking(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mSeekbarIsTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeking happens once, on release, with the final thumb position; the flag is cleared
            // afterwards so progress updates resume.
            mController.setProgress(seekBar.getProgress());
            mSeekbarIsTracking = false;
        }
    };
}
