/*
 * Robolectric tests that drive ImmaPlayer through its button and seek bar with a shadowed
 * MediaPlayer. The play helper registers a fake track of the given length, attaches a controller
 * and clicks play. Advancing the main looper's clock by whole seconds then fires the controller's
 * one-second progress ticks. Each assertion checks the bar value or the button icon. JUnit builds
 * a new instance for each test, so every test gets a fresh view and fresh fields.
 */
package ralvalix.immaplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ImmaPlayerTest {

    private static final int PLAY = R.mipmap.ic_imma_player_play, PAUSE = R.mipmap.ic_imma_player_pause;

    private Context mContext = RuntimeEnvironment.getApplication();
    private Uri mUri = Uri.parse("file:///a.mp3");
    private ImmaPlayer mPlayer = new ImmaPlayer(mContext, null);
    private ImageButton mButton = mPlayer.findViewById(R.id.audioPlayerPlayButton);
    private SeekBar mBar = mPlayer.findViewById(R.id.audioPlayerProgressBar);
    /**
     * Last value passed to the listener, in seconds.
     */
    private int mTracked;

    private ImmaPlayerController play(int durationSec) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, mUri),
                new ShadowMediaPlayer.MediaInfo(durationSec * 1000, 0));
        ImmaPlayerController controller = new ImmaPlayerController(mPlayer, mUri, s -> mTracked = s);
        mButton.performClick();
        return controller;
    }

    private void assertBarAfter(int seconds, int progress) {
        // Runs every task scheduled within the advanced time, so 3 seconds gives three progress
        // ticks.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        assertEquals(progress, mBar.getProgress());
    }

    private void assertIcon(int id) {
        assertEquals(id, shadowOf(mButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void showsBuiltInOrGivenPlayIcon() {
        assertIcon(PLAY);
        mPlayer = new ImmaPlayer(mContext, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.play_icon, "@android:drawable/ic_media_play").build());
        mButton = mPlayer.findViewById(R.id.audioPlayerPlayButton);
        assertIcon(android.R.drawable.ic_media_play);
    }

    @Test
    public void clickWithoutControllerThrows() {
        assertEquals("Контроллер не установлен",
                assertThrows(RuntimeException.class, mButton::performClick).getMessage());
    }

    @Test
    public void clickPlaysAndBarFollows() {
        play(10);
        assertIcon(PAUSE);
        assertEquals(10, mBar.getMax());
        assertBarAfter(3, 3);
        assertEquals(3, mTracked);
    }

    @Test
    public void clickPausesAndResumes() {
        play(10);
        assertBarAfter(2, 2);
        mButton.performClick();
        assertIcon(PLAY);
        // While paused the updater is removed, so the bar stays at 2; after resuming, one tick
        // reads 2 + 1 = 3.
        assertBarAfter(3, 2);
        mButton.performClick();
        assertIcon(PAUSE);
        assertBarAfter(1, 3);
    }

    @Test
    public void dragSeeksOnRelease() {
        SeekBar.OnSeekBarChangeListener drag = shadowOf(mBar).getOnSeekBarChangeListener();
        play(10);
        drag.onStartTrackingTouch(mBar);
        mBar.setProgress(7);
        // While the thumb is held, ticks do not overwrite the dragged value 7.
        assertBarAfter(2, 7);
        drag.onStopTrackingTouch(mBar);
        // On release the player seeks to 7 s, and one more second of play reads 8.
        assertBarAfter(1, 8);
    }

    @Test
    public void stopResetsAndNextClickStarts() {
        ImmaPlayerController controller = play(10);
        assertBarAfter(2, 2);
        controller.stop();
        assertIcon(PLAY);
        // Stopping resets the bar to zero, and no further ticks are scheduled.
        assertBarAfter(0, 0);
        mButton.performClick();
        assertBarAfter(1, 1);
    }

    @Test
    public void finishKeepsBarAndNextClickStarts() {
        play(3);
        // The 3-second track completes, releasing the player and removing the updater, so the bar
        // stays at 2.
        assertBarAfter(5, 2);
        assertIcon(PLAY);
        mButton.performClick();
        assertBarAfter(1, 1);
    }

    @Test
    public void unreadableUriThrows() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(mContext, mUri), new IOException());
        new ImmaPlayerController(mPlayer, mUri, null);
        // The view surfaces the prepare failure as a RuntimeException whose cause is the
        // IOException.
        assertTrue(assertThrows(RuntimeException.class, mButton::performClick).getCause() instanceof IOException);
    }
}
