/*
 * Shows one page of theme categories as a vertical list and keeps a separate slider thumb in step
 * with the list's scroll position. The page data and both listeners come in through the
 * constructor, which newInstance forwards to, and are handed to ThemeCategoryAdapter when the view
 * is created. newInstance also stores the page data in the arguments, and a fragment that the
 * system re-creates through the no-argument constructor reads it back from there and takes the
 * listeners from its activity. onViewCreated must run before any scroll event, because it binds
 * rvCategories and sliderThumb, and updateSliderPosition reads both on every onScrolled call.
 */
package com.telrizo.tape.theme;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrizo.tape.R;

import java.io.Serializable;

public class ThemePageFragment extends Fragment {
    private static final String ARG_PAGE = "arg_page";

    private RecyclerView rvCategories;
    private View sliderThumb;
    private TapeThemeAdapter.onItemClickListener onItemClickListener;
    private ThemeCategoryAdapter.onItemDrewListener onItemDrewListener;
    private Context mContext;
    private ThemePageData pageData;


    public ThemePageFragment() {
        super();
    }

    /**
     * Keeps the listeners and page data in fields; onViewCreated falls back to the arguments when
     * pageData is null.
     */
    public ThemePageFragment(TapeThemeAdapter.onItemClickListener onItemClickListener, ThemeCategoryAdapter.onItemDrewListener onItemDrewListener,ThemePageData pageData) {
        super();
        this.onItemClickListener = onItemClickListener;
        this.onItemDrewListener = onItemDrewListener;
        this.pageData = pageData;
    }

    public static ThemePageFragment newInstance(ThemePageData pageData, TapeThemeAdapter.onItemClickListener onItemClickListener, ThemeCategoryAdapter.onItemDrewListener onItemDrewListener) {
        ThemePageFragment fragment = new ThemePageFragment(onItemClickListener, onItemDrewListener,pageData);
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, pageData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // mContext is set only between attach and detach and is null at all other times.
        this.mContext = context;
        if (onItemClickListener == null && context instanceof TapeThemeAdapter.onItemClickListener) {
            onItemClickListener = (TapeThemeAdapter.onItemClickListener) context;
        }
        if (onItemDrewListener == null && context instanceof ThemeCategoryAdapter.onItemDrewListener) {
            onItemDrewListener = (ThemeCategoryAdapter.onItemDrewListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mContext = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_theme_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rvCategories = view.findViewById(R.id.rv_theme_categories);
        // The layout manager is set here because updateSliderPosition later casts it to
        // LinearLayoutManager.
        rvCategories.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        sliderThumb = view.findViewById(R.id.slider_thumb);

        int horizontal_spacing = getResources().getDimensionPixelSize(R.dimen.theme_horizontal_spacing);
        int vertical_spacing = getResources().getDimensionPixelSize(R.dimen.theme_vertical_spacing);
        // 设置适配器
        if (pageData == null) {
            pageData = readPageData();
        }
        ThemeCategoryAdapter categoryAdapter = new ThemeCategoryAdapter(pageData.getCategories(),
                horizontal_spacing,
                horizontal_spacing,
                onItemClickListener, onItemDrewListener);
        rvCategories.setAdapter(categoryAdapter);

        // 添加分割线
        if (rvCategories.getItemDecorationCount() == 0) {
            // The count check keeps at most one spacing decoration on the list; vertical_spacing
            // serves both as the gap between rows and as the top edge.
            rvCategories.addItemDecoration(
                    new ThemeSpaceItemDecoration(
                            vertical_spacing, // 间距
                            vertical_spacing, // 边距
                            ThemeSpaceItemDecoration.ORIENTATION_VERTICAL
                    )
            );
        }

        // 监听滚动变化，更新滑块位置
        rvCategories.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The thumb moves only from here, so until the first scroll it stays where the
                // layout placed it.
                updateSliderPosition(recyclerView);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Maps the scrolled distance onto the free track height. Example: rows 400 high with their
     * spacing and first visible position 2 with top -50 give scrollHeight 400*2+50=850; a scroll
     * range of 2500 and extent of 800 give totalHeight 1700 and ratio 0.5; a 100 px thumb leaves
     * 700 px free, so the top margin is 350.
     */
    private void updateSliderPosition(RecyclerView view) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) rvCategories.getLayoutManager();
        if (layoutManager == null) return;

        // 获取第一个可见 item 的位置
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        // NO_POSITION occurs when no children are laid out, for example when the category list is
        // empty.
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) return;

        // 获取第一个可见 item 的 View
        View firstVisibleView = layoutManager.findViewByPosition(firstVisibleItemPosition);
        if (firstVisibleView == null) return;


        int firstVisibleItemTop = firstVisibleView.getTop(); // 第一个可见item在屏幕顶部以下的偏移量
        int scrollHeight = layoutManager.getDecoratedMeasuredHeight(firstVisibleView) * firstVisibleItemPosition   - firstVisibleItemTop;  // 已经被滚动走的距离
        int totalHeight = rvCategories.computeVerticalScrollRange() - rvCategories.computeVerticalScrollExtent(); // 可滚动的总高度

        // When the content fits without scrolling, the thumb is hidden and its margin is left as
        // it was.
        if (totalHeight <= 0) {
            sliderThumb.setVisibility(View.GONE);
            return;
        }else{
            sliderThumb.setVisibility(View.VISIBLE);
        }

        // 计算滑块的位置
        float scrollRatio = (float) scrollHeight / totalHeight;
        // The ratio is clamped to 0..1 so the thumb stays on the track even when scrollHeight
        // exceeds totalHeight.
        scrollRatio = Math.max(0, Math.min(1, scrollRatio));

        int progressHeight = view.getHeight();
        int thumbHeight = sliderThumb.getHeight();
        int availableSpace = progressHeight - thumbHeight;


        int thumbMarginTop = (int) (availableSpace * scrollRatio);

        // 设置 thumb 位置
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) sliderThumb.getLayoutParams();
        // The cast requires sliderThumb's parent to be a ConstraintLayout; the new margin only
        // takes effect through setLayoutParams, which requests a new layout.
        params.topMargin = thumbMarginTop;


        sliderThumb.setLayoutParams(params);
    }

    /**
     * Returns null when there are no arguments or the stored value is not a ThemePageData.
     */
    private ThemePageData readPageData() {
        Serializable data = getArguments() != null ? getArguments().getSerializable(ARG_PAGE) : null;
        return data instanceof ThemePageData ? (ThemePageData) data : null;
    }
}
