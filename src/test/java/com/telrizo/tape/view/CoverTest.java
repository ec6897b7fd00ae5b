/*
 * Renders tape view covers with Robolectric's native graphics, which the pixel checks need. The
 * first test gives two cover view groups a null cover, then gives the blur group a sharp-edged
 * bitmap, and reads the bitmap each background ImageView holds. The second test lays out
 * TapeSpectImageView at 1000 by 400 for each frame colour attribute, draws a wide cover, and
 * checks the crop, the frame and what remains after free.
 */
package com.telrizo.tape.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.telrizo.tape.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the bitmap an ImageView shows; the cast fails if the drawable is not a
     * BitmapDrawable.
     */
    private Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void nullCoverShowsTheDefaultAndACoverIsBlurredThroughGlide() throws Exception {
        BaseTapeViewGroup common = new MusicCommonCoverTapeViewGroup(app);
        MusicBlurCoverTapeViewGroup blur = new MusicBlurCoverTapeViewGroup(app);
        // With a null cover, each group shows its own default background once a second of looper
        // time has passed.
        common.setMusicInfo(null, "Song", "Artist", 0, 1000, "p");
        blur.setMusicInfo(null, "Song", "Artist", 0, 1000, "p");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageView commonBg = common.findViewById(R.id.iv_cover_bg), blurBg = blur.findViewById(R.id.iv_cover_bg);
        assertTrue(shown(commonBg).sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.img_cover_default_bg)));
        assertTrue(shown(blurBg).sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.img_blur_cover_default)));

        int[] pixels = new int[40 * 10];  // black left half, white right half: a sharp edge at x 20
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 40 < 20 ? Color.BLACK : Color.WHITE;
        Bitmap edge = Bitmap.createBitmap(pixels, 40, 10, Bitmap.Config.ARGB_8888);
        // The blurred cover is loaded off the main thread, so the test advances the looper and
        // then waits until the 40 px wide result replaces the default image.
        blur.setMusicInfo(edge, "Song", "Artist", 0, 1000, "p");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LyricViewsTest.await(() -> shown(blurBg).getWidth() == 40);
        // The pixels on each side of the edge were black and white before blurring and must both
        // come out mid-grey, with red between 60 and 200.
        for (int x : new int[]{19, 20}) {
            int red = Color.red(shown(blurBg).getPixel(x, 5));
            assertTrue("x " + x + ": " + red, red > 60 && red < 200);
        }
    }

    @Test
    public void spectImageCropsAWideCoverAndDrawsTheFrameOfItsColour() {
        // Each attribute value, or no attribute for the last entry, pairs by index with the frame
        // colour expected at the right edge; the view works out that colour from the attribute.
        String[] attrs = {"#ffff0008", "#ff161616", "#ffff0013", null};
        int[] frames = {0xffc62828, 0xff3a3a3a, 0xffab47bc, 0xffcfd8dc};
        // The 2000 by 400 cover is twice the view's width, so the view must crop it to fit.
        Bitmap cover = Bitmap.createBitmap(2000, 400, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.BLUE);
        for (int i = 0; i < attrs.length; i++) {
            Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
            if (attrs[i] != null) builder.addAttribute(R.attr.tapeFrameColor, attrs[i]);
            TapeSpectImageView view = new TapeSpectImageView(app, builder.build());
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1000, 400);
            view.setBitmap(cover);
            Bitmap out = Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(out));
            assertEquals(Color.BLUE, out.getPixel(200, 200));  // cover, left of 55 % of the width
            assertEquals(0, out.getPixel(800, 200));           // cropped away
            assertEquals(frames[i], out.getPixel(980, 200));   // frame border, right edge
            view.free();                                       // a freed cover leaves the frame
            out.eraseColor(0);
            view.draw(new Canvas(out));
            assertEquals(0, out.getPixel(200, 200));
            assertEquals(frames[i], out.getPixel(980, 200));
        }
    }
}
