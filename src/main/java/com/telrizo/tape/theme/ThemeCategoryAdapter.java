/*
 * Lists a page's categories vertically; each row holds a title and a nested horizontal list backed
 * by its own TapeThemeAdapter. Item clicks go straight to the given click listener. The drawn
 * listener is told once, after layout, about the first theme view of a first-row classic category.
 */
package com.telrizo.tape.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.telrizo.tape.R;

import java.util.List;

public class ThemeCategoryAdapter extends RecyclerView.Adapter<ThemeCategoryAdapter.CategoryViewHolder> {

    private final List<TapeThemeCategory> categories;
    private final int itemSpace;
    private final int edgeSpace;
    private onItemDrewListener onItemDrewListener;
    private TapeThemeAdapter.onItemClickListener onItemClickListener;

    public ThemeCategoryAdapter(List<TapeThemeCategory> categories, int itemSpace, int edgeSpace, TapeThemeAdapter.onItemClickListener onItemClickListener, onItemDrewListener onItemDrewListener) {
        this.categories = categories;
        this.itemSpace = itemSpace;
        this.edgeSpace = edgeSpace;
        this.onItemClickListener = onItemClickListener;
        this.onItemDrewListener = onItemDrewListener;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_theme_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        TapeThemeCategory category = categories.get(position);
        holder.tvCategoryName.setText(category.getName());
        // A new TapeThemeAdapter is created on every bind. A rebound row therefore rebuilds its
        // list and, if it holds a selected item, reports that item to the click listener again.
        setupHorizontalList(holder.rvThemeItems, category);
        // Fires only for row 0 when its type is CLASSIC. The listener removes itself only after
        // calling a non-null onItemDrewListener; otherwise it stays and runs on every layout pass.
        if (position == 0&&category.getType()==TapeThemeActivity.ThemeType.CLASSIC.getType()) {
            holder.rvThemeItems.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (onItemDrewListener != null) {
                        onItemDrewListener.onItemDrew(holder.rvThemeItems.getChildAt(0));
                        holder.rvThemeItems.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    private void setupHorizontalList(RecyclerView recyclerView, TapeThemeCategory category) {
        Context context = recyclerView.getContext();
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new TapeThemeAdapter(category, onItemClickListener));
        recyclerView.setNestedScrollingEnabled(false);
        // Holders are recycled, so spacing is added only the first time a RecyclerView is set up;
        // adding it on each bind would stack the gaps.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new ThemeSpaceItemDecoration(itemSpace, edgeSpace, ThemeSpaceItemDecoration.ORIENTATION_HORIZONTAL));
        }
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turns off change animations so that notifyItemChanged on a selection swaps the radio
        // state without animating the change.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvCategoryName;
        private final RecyclerView rvThemeItems;

        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCategoryName = itemView.findViewById(R.id.tv_category_name);
            rvThemeItems = itemView.findViewById(R.id.rv_theme_items);
        }
    }

    public interface onItemDrewListener {
        void onItemDrew(View view);
    }
}
