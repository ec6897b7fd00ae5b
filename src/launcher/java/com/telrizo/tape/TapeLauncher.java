/*
 * The README's start command: runs MainActivity in its host, Robolectric, with a stand-in media
 * session playing a track, for the theme index in -Dtheme (default 0). It prints the tape view's
 * class and the texts it shows, and saves a screenshot of the window under target/.
 */
package com.telrizo.tape;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrizo.tape.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * RobolectricTestRunner runs start() as a JUnit test; the qualifiers give an 800 by 480 dp
 * landscape screen, and native graphics mode makes View.draw produce real pixels, so the saved PNG
 * shows the drawn window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TapeLauncher {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the JVM system property, so -Dtheme=6 picks index 6; a missing
        // or non-numeric value gives 0.
        int theme = Integer.getInteger("theme", 0);
        // Set before the activity is built, because MainActivity reads this property when it
        // creates its tape view.
        SystemProperties.set("persist.tape.mode.theme", String.valueOf(theme));
        Application app = RuntimeEnvironment.getApplication();
        Bitmap cover = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cover.eraseColor(0xff3366cc);
        MediaController controller = new MediaController(app, new MediaSession(app, "launcher").getSessionToken());
        shadowOf(controller).setPackageName("com.telrizo.music");
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Side A")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "The Cassettes")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 215000).build());
        // Playing at normal speed, 42000 ms into the 215000 ms track.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 42000, 1f).build());
        // Adding it to the shadow manager makes it an active session, so MainActivity's onCreate
        // finds it and follows it as the first in the list.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        // A sticky broadcast is handed to the activity's receiver as soon as it registers; with no
        // status extra the charging flag comes out false.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // 44100 is shown as 44.1kHz; the format setting is left unset, so MainActivity falls back
        // to its default.
        Settings.System.putInt(app.getContentResolver(), CommonUtils.KEY_CURRENT_SAMPLE_RATE, 44100);
        ShadowChoreographer.setPaused(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moving the main looper's clock 3 s runs posted work and animation frames before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewGroup container = activity.findViewById(R.id.tape_container);
        System.out.println("Tape view: " + container.getChildAt(0).getClass().getName());
        printTexts(container);

        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist.
        File file = new File("target/screenshot-theme-" + theme + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk that prints each shown TextView that has text, named by its resource entry
     * or by text when it has no id; a group is searched through its children.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            String name = view.getId() == View.NO_ID ? "text" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + name + ": "
                    + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
