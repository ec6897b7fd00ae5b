/*
 * Builds VUViewGroup in modes 1, 4 and 7, sets the codec levels with AudioSystem.setCodecLevels,
 * and reads the angle at which each needle's animation ends. Both needles must rest before play,
 * and the img_uv_white_line needle must return to rest for DSD and after clear. While PCM is
 * playing it must follow the -25 dB level, and img_uvline stays at rest with the -60 dB level.
 */
package com.telrizo.tape.view.vuMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioSystem;
import android.os.Looper;
import android.view.View;

import com.telrizo.tape.DeviceAudioRunner;
import com.telrizo.tape.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(DeviceAudioRunner.class)
public class VUViewGroupTest {

    /** The angle the needle's current animation ends at. */
    private static float needle(VUViewGroup vu, int id) {
        View needle = vu.findViewById(id);
        // Waits 300 ms on the main looper so that the latest angle change has started its
        // animation before the target is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // mToDegrees is private in the animation, so it is read by reflection.
        return ReflectionHelpers.getField(needle.getAnimation(), "mToDegrees");
    }

    @Test
    public void needlesRestForDsdOrBeforePlayAndFollowTheLevelsWhilePlaying() {
        // mode, rest angle (minus the mode's left degrees), left needle at -25 dB: (sweep / 60 × 35) - left degrees
        int[][] modes = {{1, -39, 44 - 39}, {4, -34, 38 - 34}, {7, -66, 75 - 66}};
        // Left -25 dB and right -60 dB stay set for every mode in the loop.
        AudioSystem.setCodecLevels(-25, -60);
        for (int[] m : modes) {
            VUViewGroup vu = new VUViewGroup(RuntimeEnvironment.getApplication(), m[0]);
            // cl_inner_root must be found, showing that the mode's layout was inflated.
            assertNotNull(vu.findViewById(R.id.cl_inner_root));
            vu.setSampleRateUI(44100, "44.1kHz", "PCM");
            // Mode 1, for example, expects -39 here and 44 − 39 = 5 once playing.
            assertEquals(m[1], needle(vu, R.id.img_uv_white_line), 0);
            assertEquals(m[1], needle(vu, R.id.img_uvline), 0);

            // Only after this play-state update does the white-line needle move from rest to the
            // level angle.
            vu.updatePlayState(3, 0, "com.telrizo.music");
            assertEquals(m[2], needle(vu, R.id.img_uv_white_line), 0);
            assertEquals(m[1], needle(vu, R.id.img_uvline), 0);

            // DSD sends the needle back to rest even though no stop was sent.
            vu.setSampleRateUI(2822400, "2.8MHz", "DSD");
            assertEquals(m[1], needle(vu, R.id.img_uv_white_line), 0);

            vu.clear();  // a cleared view no longer follows the levels
            vu.setSampleRateUI(44100, "44.1kHz", "PCM");
            assertEquals(m[1], needle(vu, R.id.img_uv_white_line), 0);
        }
    }
}
