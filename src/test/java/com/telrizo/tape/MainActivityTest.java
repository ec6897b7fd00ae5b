/*
 * Checks what MainActivity's tape view shows for given inputs. Each test first sets them, whether
 * the theme property, Settings values, battery broadcasts or a player session registered with the
 * session manager, then builds the activity with start() and reads the container's first child.
 * Time advances only when a test moves the main looper's clock, and animation frames are paused
 * before every test, so timed effects such as progress, gear rotation and the volume panel's
 * hiding happen at set points.
 */
package com.telrizo.tape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrizo.tape.utils.CommonUtils;
import com.telrizo.tape.view.ChristmasModeTapeViewGroup;
import com.telrizo.tape.view.ModeTapeViewGroup;
import com.telrizo.tape.view.MusicBottomSpectrumTapeViewGroup;
import com.telrizo.tape.view.MusicCommonCoverTapeViewGroup;
import com.telrizo.tape.view.NewYearModeTapeViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainActivityTest {
    /**
     * One application object per test, used to register sessions, send broadcasts and write
     * settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pauseFrames() {
        // Animation frames (and the layout they hold back) run only as the test moves the clock,
        // not all at once on start.
        ShadowChoreographer.setPaused(true);
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so onResume has already
        // run.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View tapeView(MainActivity activity) {
        // MainActivity removes the old view before adding a new one, so the tape view is the
        // container's only child.
        return ((ViewGroup) activity.findViewById(R.id.tape_container)).getChildAt(0);
    }

    /** A stand-in session for the player, registered as the active one. */
    private MediaController playerSession(int state, long position) {
        MediaController controller = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(controller).setPackageName("com.telrizo.music");
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Side A")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "The Cassettes")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 200000).build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, position, 1f).build());
        // It must be registered before start(), since onCreate reads the active sessions once and
        // then relies on the change listener.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        return controller;
    }

    @Test
    public void storedThemeIndexPicksItsView() {
        // Index and expected class: the default view, one of a paired spectrum index, and one
        // index each from the Christmas and New Year ranges.
        Object[][] cases = {{0, MusicCommonCoverTapeViewGroup.class}, {5, MusicBottomSpectrumTapeViewGroup.class},
                {9, ChristmasModeTapeViewGroup.class}, {16, NewYearModeTapeViewGroup.class}};
        for (Object[] c : cases) {
            SystemProperties.set("persist.tape.mode.theme", String.valueOf(c[0]));
            // A new activity is built for each case, since the property is read only when a view
            // is created.
            assertEquals(c[1], tapeView(start()).getClass());
        }
    }

    @Test
    public void themeBroadcastSwitchesTheView() {
        MainActivity activity = start();
        SystemProperties.set("persist.tape.mode.theme", "10");
        // setPackage limits the broadcast to this app; the receiver registered in onCreate gets it
        // once the looper runs.
        app.sendBroadcast(new Intent(MainActivity.ACTION_TAPE_CHANGE_MODE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ChristmasModeTapeViewGroup.class, tapeView(activity).getClass());
    }

    @Test
    public void sessionMetadataAndPlayingStateReachTheView() {
        MediaController controller = playerSession(PlaybackState.STATE_PLAYING, 50000);
        View view = tapeView(start());
        assertEquals("Side A", ((TextView) view.findViewById(R.id.tv_songname)).getText().toString());
        // 200000 ms is 3 min 20 s.
        assertEquals("03:20", ((TextView) view.findViewById(R.id.tv_totalTime)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        SeekBar progress = view.findViewById(R.id.sb_progress);
        // 50000 of 200000 ms is a quarter of the track; after ten seconds of clock the bar must be
        // past 25.
        assertTrue(progress.getProgress() > 25);

        // A seek while playing moves the elapsed time to the new position.
        shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 150000, 1f).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // 150000 ms plus 1500 ms of playing is 151.5 s, shown as 02:31 with the half second
        // dropped.
        assertEquals("02:31", ((TextView) view.findViewById(R.id.tv_curTime)).getText().toString());
    }

    @Test
    public void skipStateSpinsTheGearsFast() {
        MediaController controller = playerSession(PlaybackState.STATE_PLAYING, 0);
        View gear = tapeView(start()).findViewById(R.id.iv_gear1);
        // The first 100 ms pass before the rotation is sampled, then the same 440 ms window is
        // used for both speeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float before = gear.getRotation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(440));
        float normal = Math.abs(gear.getRotation() - before);
        shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_SKIPPING_TO_NEXT, 0, 1f).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        before = gear.getRotation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(440));
        // The skip state must turn the gear more than twice as far in the same window.
        assertTrue(Math.abs(gear.getRotation() - before) > 2 * normal);
    }

    @Test
    public void formatSettingsPickTheDsdBadge() {
        // 2822400 Hz over 1000 gives the 2822.4 shown.
        Settings.System.putInt(app.getContentResolver(), CommonUtils.KEY_CURRENT_SAMPLE_RATE, 2822400);
        Settings.System.putInt(app.getContentResolver(), CommonUtils.KEY_CURRENT_FORMAT, CommonUtils.AUDIO_DSD);
        playerSession(PlaybackState.STATE_PLAYING, 0);
        View view = tapeView(start());
        ImageView badge = view.findViewById(R.id.iv_quality);
        // getCreatedFromResId tells which resource the badge drawable was loaded from.
        assertEquals(R.drawable.img_dsd, shadowOf(badge.getDrawable()).getCreatedFromResId());
        assertEquals("2822.4kHz", ((TextView) view.findViewById(R.id.tv_sample)).getText().toString());
    }

    @Test
    public void otherSystemModeShowsTheModeScreen() {
        // Any mode but ANDROID_MODE makes MainActivity choose ModeTapeViewGroup.
        Settings.System.putInt(app.getContentResolver(), CommonUtils.KEY_SYSTEM_MODE, CommonUtils.USBDAC_MODE);
        View view = tapeView(start());
        assertEquals(ModeTapeViewGroup.class, view.getClass());
        assertEquals(app.getString(R.string.usb_dac_mode_title),
                ((TextView) view.findViewById(R.id.tv_mode)).getText().toString());
    }

    @Test
    public void batteryBroadcastSetsPercentAndChargingIcon() {
        View view = tapeView(start());
        // Level 45 of scale 50 is 90 per cent.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("90%", ((TextView) view.findViewById(R.id.tv_power)).getText().toString());
        ImageView icon = view.findViewById(R.id.iv_power);
        assertEquals(R.mipmap.icon_power_charging, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bluetoothReceivingModeShowsTheCodecBadge() {
        Settings.System.putInt(app.getContentResolver(), CommonUtils.KEY_SYSTEM_MODE, CommonUtils.BTSINK_MODE);
        SystemProperties.set("persist.sink.type", "ldac");
        ImageView badge = tapeView(start()).findViewById(R.id.iv_bluetooth_mode);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(R.drawable.bluetooth_ldac, shadowOf(badge.getDrawable()).getCreatedFromResId());
        // The sink type is read when the view is built, so a new activity is started after
        // changing it.
        SystemProperties.set("persist.sink.type", "aptx hd");
        badge = tapeView(start()).findViewById(R.id.iv_bluetooth_mode);
        assertEquals(R.drawable.bluetooth_aptxhd, shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void volumeKeyShowsTheVolumePanelForThreeSeconds() {
        MainActivity activity = start();
        View panel = tapeView(activity).findViewById(R.id.cl_vloume);
        // onKeyDown is called directly instead of dispatching a key event through the window.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Three more seconds hide the panel again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, panel.getVisibility());

        SeekBar bar = panel.findViewById(R.id.sb_volume);
        // The listener is driven by hand to act as a drag: start, move to 7, stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(7);
        drag.onStopTrackingTouch(bar);
        // The music stream volume must end up at the bar's progress.
        assertEquals(7, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
