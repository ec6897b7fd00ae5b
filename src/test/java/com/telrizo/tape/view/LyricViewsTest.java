/*
 * Checks the lyric-showing tape view groups against the music player's lyric provider. Music from
 * the player starts the provider, and lyrics pushed by the provider then appear in the view's two
 * lines. Music from another player blanks the lines, and clear stops the provider, ignores later
 * lyrics and lets the view's worker thread end. The three view types are tested in turn with the
 * same steps.
 */
package com.telrizo.tape.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.telrizo.music.LyricProvider;
import com.telrizo.tape.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LyricViewsTest {
    private static final String PLAYER = "com.telrizo.music";

    /** Idles the main looper until the condition holds; the lyric views query on executor threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, then fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Both lyric lines joined by a bar, so "|" means both lines are blank.
     */
    private static String lines(BaseTapeViewGroup view) {
        return ((TextView) view.findViewById(R.id.tv_lrc1)).getText() + "|"
                + ((TextView) view.findViewById(R.id.tv_lrc2)).getText();
    }

    @Test
    public void lyricViewsStartShowBlankAndFinishWithThePlayersProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered under the authority the views query, so their lookups reach this provider.
        LyricProvider provider = Robolectric.setupContentProvider(LyricProvider.class, "com.telrizo.music.lrc");
        for (int i = 0; i < 3; i++) {  // one at a time, so only this view's observer is registered
            // Threads that existed before the view was made; any pool thread not in this set was
            // started for the view.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            BaseTapeViewGroup view = i == 0 ? new ChristmasModeTapeViewGroup(app, 8)
                    : i == 1 ? new NewYearModeTapeViewGroup(app, 11) : new MusicRightSpectrumTapeViewGroup(app, true);
            // The player package matches the provider's, and that is what starts the provider.
            view.setMusicInfo(null, "Song", "Artist", 0, 200000, PLAYER);
            await(provider::isStarted);

            provider.setLyrics("Silent night", "Holy night");
            await(() -> lines(view).equals("Silent night|Holy night"));

            // Music from a different player package blanks both lines.
            view.setMusicInfo(null, "Other", "Artist", 0, 200000, "com.other.player");
            await(() -> lines(view).equals("|"));

            view.clear();
            await(() -> !provider.isStarted());
            // After clear, lyrics pushed later must not appear, even after a pause and an idle.
            provider.setLyrics("Late", "Line");
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(view.getClass().getSimpleName(), "|", lines(view));
            for (Thread worker : Thread.getAllStackTraces().keySet()) {  // the view's lyric thread ends
                // "pool-" is the default name prefix for executor threads; each new one must end
                // within 5 seconds after clear.
                if (!before.contains(worker) && worker.getName().startsWith("pool-")) {
                    worker.join(5000);
                    assertFalse(view.getClass().getSimpleName(), worker.isAlive());
                }
            }
        }
    }
}
