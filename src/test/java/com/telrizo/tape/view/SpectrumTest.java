/*
 * Robolectric tests for the tape spectrum views. One test feeds a session-bound Visualizer's FFT
 * through the right-hand view and checks the 50 byte bars in waveData. Two tests measure views at
 * 400×300, draw them frame by frame onto a bitmap canvas, and read the eased bar heights and the
 * peak caps. Two build the tape view groups and check the bar paints and whether each audio format
 * shows the static image or the live spectrum. Private fields such as visualizer, sumLine and
 * mPaint are read through ReflectionHelpers, so renaming them breaks these tests.
 */
package com.telrizo.tape.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;

import com.telrizo.tape.R;
import com.telrizo.tape.view.spectMode.SpectViewMode1_2_3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpectrumTest {
    /**
     * Context for views that are only measured, laid out and drawn by hand, never attached to a
     * window.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sessionVisualizerFftBecomesFiftyLogScaleBars() {
        // The session id is set before the view exists; once the view is attached and the looper
        // idles, the visualizer is expected to be enabled.
        SystemProperties.set("fiio.cur.session.id", "7");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapeRightSpectView view = new TapeRightSpectView(activity);
        activity.setContentView(view);
        // Runs the tasks queued on the main looper during attach before the visualizer field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Visualizer visualizer = ReflectionHelpers.getField(view, "visualizer");
        assertTrue(visualizer.getEnabled());

        view.onChangePlaybackState(3, 0);
        // Only the bytes set below are non-zero, so every bar except 0, 40 and 49 is expected to
        // stay zero.
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                fft[0] = -20;
                fft[1] = 90;     // Nyquist: no bar reads it
                fft[110] = 30;   // bar 40 reads bin 55: bytes 110 and 111
                fft[111] = 40;
                fft[256] = 100;  // bar 49 reads bin 128: bytes 256 and 257
                fft[257] = 100;
                return 0;
            }
        });
        // Hands the source's buffer to the view's capture listener, which is expected to write one
        // byte per bar into waveData.
        shadowOf(visualizer).triggerDataCapture();
        byte[] expected = new byte[50];
        // Byte 0 holds -20 and the bar takes its magnitude, 20.
        expected[0] = 20;
        expected[40] = 50;   // sqrt(30² + 40²)
        expected[49] = 127;  // sqrt(2 × 100²) = 141, clamped
        assertArrayEquals(expected, view.waveData);
        view.onSurfaceTextureDestroyed(null);

        // A playback update after the surface was destroyed binds a new visualizer that delivers.
        view.onChangePlaybackState(3, 0);
        // Runs only the next queued main-looper task before the field is read again, so the
        // rebinding has to happen in that one task.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Visualizer rebound = ReflectionHelpers.getField(view, "visualizer");
        shadowOf(rebound).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                fft[110] = 30;
                fft[111] = 40;
                return 0;
            }
        });
        shadowOf(rebound).triggerDataCapture();
        // Only bytes 110 and 111 are set, so bar 40 again comes out as 50, which passes only if
        // the view listens to the rebound visualizer.
        assertEquals(50, view.waveData[40]);
        view.onSurfaceTextureDestroyed(null);
    }

    @Test
    public void barsEaseTowardTheFrameAndDecayAfterTenEmptyFrames() {
        BaseSpectView[] views = {new TapeBottomSpectView(app), new TapeRightSpectView(app), new SpectViewMode1_2_3(app)};
        // Easing factor for each view, in the same order as views.
        float[] factors = {0.15f, 0.15f, 0.07f};
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        for (int v = 0; v < views.length; v++) {
            BaseSpectView view = views[v];
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 400, 300);
            // Bar 5 gets 80 and every other bar stays zero.
            view.waveData = new byte[50];
            view.waveData[5] = 80;
            view.isAddData = true;
            view.drawCanvas(canvas);
            // One frame from zero moves a bar by factor × target: 80 × 0.15 = 12, and 80 × 0.07 =
            // 5.6.
            assertEquals(80 * factors[v], view.sum[5], 1e-3);

            view.isAddData = false;
            // With isAddData false the bars keep easing toward the last frame for ten more draws.
            for (int i = 0; i < 10; i++) view.drawCanvas(canvas);
            // After 11 frames the remaining gap is (1 − f)^11 of 80, giving about 66.6 for 0.15
            // and about 44.0 for 0.07.
            float eased = (float) (80 - 80 * Math.pow(1 - factors[v], 11));
            assertEquals(eased, view.sum[5], 1e-2);
            view.drawCanvas(canvas);
            // The twelfth draw, the eleventh without new data, is the first to decay, and it takes
            // exactly 0.5 off the eased value.
            assertEquals(view.getClass().getSimpleName(), eased - 0.5f, view.sum[5], 1e-2);
        }
    }

    @Test
    public void playModePeakCapHoldsAt110UnderAFullScaleFrame() {
        BaseSpectView view = new SpectViewMode1_2_3(app);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view.waveData = new byte[50];
        // Every bar gets 127, the largest byte value.
        java.util.Arrays.fill(view.waveData, (byte) 127);
        view.isAddData = true;
        // The loop reads cap after each draw, so the test depends on the view writing into this
        // same array.
        byte[] cap = ReflectionHelpers.getField(view, "sumLine");
        int pass = 0;
        while ((view.sum[10] < 110 || cap[10] != 110) && pass++ < 100) view.drawCanvas(canvas);
        // The cap must then hold at 110 for 30 more full-scale frames.
        for (int i = 0; i < 30; i++) {
            view.drawCanvas(canvas);
            assertEquals("pass " + i, 110, cap[10]);
        }
    }

    @Test
    public void themeAttributesKeepTheirBarPaints() {
        // The true flag builds the dark variant, whose bar paint is expected to be 0xFFB5B5B5.
        TapeBottomSpectView dark = new MusicBottomSpectrumTapeViewGroup(app, true).findViewById(R.id.spectView);
        assertEquals(0xFFB5B5B5, dark.mPaint.getColor());
        // The mode view's mPaint is private, so it is read by reflection; its bars are expected to
        // be drawn as outlines.
        android.graphics.Paint outline = ReflectionHelpers.getField(new SpectViewMode1_2_3(app), "mPaint");
        assertEquals(android.graphics.Paint.Style.STROKE, outline.getStyle());
    }

    @Test
    public void dsdDopAndMqaShowTheStaticSpectrumImage() {
        BaseTapeViewGroup[] views = {new MusicBottomSpectrumTapeViewGroup(app, true),
                new MusicRightSpectrumTapeViewGroup(app, false), new ChristmasModeTapeViewGroup(app, 9),
                new NewYearModeTapeViewGroup(app, 12), new NewYearModeTapeViewGroup(app, 16)};
        for (BaseTapeViewGroup view : views) {
            // FLAC comes last, so each group must also switch from the static image back to the
            // live spectrum after MQA.
            for (String format : new String[]{"DSD", "DOP", "MQA", "FLAC"}) {
                view.setSampleRateUI(44100, "44.1kHz", format);
                boolean still = !format.equals("FLAC");
                String where = view.getClass().getSimpleName() + " " + format;
                assertEquals(where, still ? View.VISIBLE : View.GONE, view.findViewById(R.id.iv_spect_default).getVisibility());
                assertEquals(where, still ? View.GONE : View.VISIBLE, view.findViewById(R.id.spectView).getVisibility());
            }
        }
    }
}
