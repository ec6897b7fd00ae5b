/*
 * Gives ViewPager2 one ThemePageFragment per ThemePageData and passes the same two listeners to
 * every page. The page count and the titles both come from the adapter's own copy of the page
 * list.
 */
package com.telrizo.tape.theme;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class ThemePagerAdapter extends FragmentStateAdapter {

    private final List<ThemePageData> pages = new ArrayList<>();
    private final TapeThemeAdapter.onItemClickListener onItemClickListener;
    private final ThemeCategoryAdapter.onItemDrewListener onItemDrewListener;

    public ThemePagerAdapter(@NonNull FragmentActivity fragmentActivity,
                             List<ThemePageData> pages,
                             TapeThemeAdapter.onItemClickListener onItemClickListener,
                             ThemeCategoryAdapter.onItemDrewListener onItemDrewListener) {
        super(fragmentActivity);
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // do not change getItemCount; a null list throws here.
        this.pages.addAll(pages);
        this.onItemClickListener = onItemClickListener;
        this.onItemDrewListener = onItemDrewListener;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return ThemePageFragment.newInstance(pages.get(position), onItemClickListener, onItemDrewListener);
    }


    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * This is not an override; callers index it the same way as createFragment, and an
     * out-of-range position throws.
     */
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }
}
