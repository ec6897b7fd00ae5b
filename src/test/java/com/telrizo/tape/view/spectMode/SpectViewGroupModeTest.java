/*
 * For each of modes 1 to 3, builds the mode group in its own activity. It checks that the inner
 * spectrum view carries the mode and that the cl_null_default placeholder turns visible one second
 * after attach. It also checks that the cl_undefine panel shows for DSD, DOP and MQA and is gone
 * for PCM.
 */
package com.telrizo.tape.view.spectMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.telrizo.tape.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpectViewGroupModeTest {

    @Test
    public void eachModeShowsItsLayoutThePlaceholderAfterASecondAndThePanelForDsdDopMqa() {
        for (int mode = 1; mode <= 3; mode++) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            SpectViewGroupMode_1_2_3 group = new SpectViewGroupMode_1_2_3(activity, mode);
            activity.setContentView(group);
            assertEquals(mode, ((SpectViewMode1_2_3) group.findViewById(R.id.spectView)).mode);
            View placeholder = group.findViewById(R.id.cl_null_default);
            // At 900 ms the placeholder is still invisible; the next 100 ms reach the one-second
            // mark at which it must show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            assertEquals(View.INVISIBLE, placeholder.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(View.VISIBLE, placeholder.getVisibility());

            // PCM comes last, so the panel must also hide again after MQA.
            for (String format : new String[]{"DSD", "DOP", "MQA", "PCM"}) {
                group.setSampleRateUI(44100, "44.1kHz", format);
                assertEquals(mode + " " + format, format.equals("PCM") ? View.GONE : View.VISIBLE,
                        group.findViewById(R.id.cl_undefine).getVisibility());
            }
        }
    }
}
