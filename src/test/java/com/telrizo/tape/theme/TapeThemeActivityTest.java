/*
 * Drives the theme picker activity under Robolectric: each test builds it, switches its pager,
 * idles the main looper so pages and rows lay out, then clicks cover rows and checks the
 * selection, the stored theme property, the broadcast, the first-visit guide and the scroll
 * slider. The cover helper walks from a pager page fragment to its category list and then to one
 * category's item list. Both lists are indexed with getChildAt, so it finds only rows that are
 * laid out and on screen.
 */
package com.telrizo.tape.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.telrizo.tape.MainActivity;
import com.telrizo.tape.R;
import com.telrizo.tape.view.GuideView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Every test runs on an 800 by 480 dp landscape screen unless it sets its own qualifiers, as the
 * slider test does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TapeThemeActivityTest {

    /** The cover row of one category on one page. */
    private static View cover(TapeThemeActivity activity, int page, int category, int item) {
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, taken here
        // to be the position. The page must already have been created, by being current or next to
        // it, before this lookup returns a view.
        View pageView = activity.getSupportFragmentManager().findFragmentByTag("f" + page).getView();
        RecyclerView categories = pageView.findViewById(R.id.rv_theme_categories);
        // getChildAt counts the category rows on screen, so category is an index among visible
        // rows and stops matching the adapter position once the list has scrolled.
        RecyclerView items = categories.getChildAt(category).findViewById(R.id.rv_theme_items);
        return items.getChildAt(item);
    }

    @Test
    public void pickStoresGlobalIndexKeepsOneSelectionAndBackReturnsToMain() {
        // Set before setup so the activity opens with a stored theme; 9 is the value shown as
        // selected at category 0, item 1 of page 1.
        SystemProperties.set("persist.tape.mode.theme", "9");
        ActivityController<TapeThemeActivity> controller = Robolectric.buildActivity(TapeThemeActivity.class).setup();
        TapeThemeActivity activity = controller.get();
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tl_theme_tabs)).getTabCount());
        ((ViewPager2) activity.findViewById(R.id.vp_theme_pages)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cover(activity, 1, 0, 1).isSelected());

        // Picking the first item of category 1 on page 1 stores 11. With 9 and 10 at items 1 and 2
        // of category 0, the stored value is one running index across categories, not a position
        // within one category.
        cover(activity, 1, 1, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, SystemProperties.getInt("persist.tape.mode.theme", 0));
        assertTrue(cover(activity, 1, 1, 0).isSelected());
        // Only one cover stays selected: the earlier row loses its selection when a row in a
        // different category is picked.
        assertFalse(cover(activity, 1, 0, 1).isSelected());
        // The latest broadcast is the mode change, and it names an explicit package, so only that
        // package receives it.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("fiio.intent.action.TAPE_CHANGE_MODE", last.getAction());
        assertEquals("com.telrizo.tape", last.getPackage());

        // Re-created, as after a rotation: the pages come back with their selection and still pick.
        activity = controller.recreate().get();
        // Idling lets the re-created pager rebuild its pages before cover() looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cover(activity, 1, 1, 0).isSelected());
        cover(activity, 1, 0, 2).performClick();
        // No idle is needed here because the click has already written the property; 10 is item 2
        // of category 0.
        assertEquals(10, SystemProperties.getInt("persist.tape.mode.theme", 0));

        // Back starts MainActivity and finishes this activity, rather than only closing it.
        activity.findViewById(R.id.iv_back).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guideShowsOnFirstVisitAndStaysHiddenAfterConfirm() {
        TapeThemeActivity first = Robolectric.buildActivity(TapeThemeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // On the first visit the guide overlay is visible.
        ViewGroup guide = first.findViewById(R.id.cl_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // A target that gives no rect adds no guide line, so drawing still works.
        GuideView guideView = first.findViewById(R.id.guide_view);
        guideView.setParameters(new GuideView.GuideRectParameter(null, 0, true),
                new GuideView.GuideLineParameter(10, 100, 10, 1, 1, "tip"));
        guideView.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
        // Confirming hides the guide and leaves the activity running.
        first.findViewById(R.id.guide_confirm).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(first.isFinishing());

        // A second activity instance keeps the guide hidden, so the confirmation is kept outside
        // the first instance.
        TapeThemeActivity again = Robolectric.buildActivity(TapeThemeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, again.findViewById(R.id.cl_guide).getVisibility());
    }

    @Test
    @Config(qualifiers = "w800dp-h300dp-land")
    public void sliderThumbFollowsTheScrolledRows() {
        // The 300 dp height makes the category list taller than its viewport, so it can scroll and
        // the thumb can move.
        TapeThemeActivity activity = Robolectric.buildActivity(TapeThemeActivity.class).setup().get();
        ((ViewPager2) activity.findViewById(R.id.vp_theme_pages)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = activity.getSupportFragmentManager().findFragmentByTag("f1").getView();
        RecyclerView categories = page.findViewById(R.id.rv_theme_categories);
        View thumb = page.findViewById(R.id.slider_thumb);
        LinearLayoutManager rows = (LinearLayoutManager) categories.getLayoutManager();
        // Scrolls in 20 px steps until row 1 is the first visible row. The 100-step bound makes a
        // list that cannot scroll fail the assertion below instead of looping forever.
        for (int i = 0; i < 100 && rows.findFirstVisibleItemPosition() < 1; i++) {
            categories.scrollBy(0, 20);
        }
        assertEquals(1, rows.findFirstVisibleItemPosition());
        // Idling lets any posted thumb update run before the margin is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected top margin is the scrolled fraction of the free track: offset divided by
        // (range minus extent), times (list height minus thumb height). For example, an offset of
        // 120 out of a scrollable 240 gives 0.5, and a 200 px track then gives 100 px, accepted
        // within 10 px (5 % of the track).
        float scrolled = (float) categories.computeVerticalScrollOffset()
                / (categories.computeVerticalScrollRange() - categories.computeVerticalScrollExtent());
        int track = categories.getHeight() - thumb.getHeight();
        assertEquals(track * scrolled, ((ConstraintLayout.LayoutParams) thumb.getLayoutParams()).topMargin, track * 0.05f);
    }
}
