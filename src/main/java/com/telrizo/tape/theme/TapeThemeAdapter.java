/*
 * Shows one category's themes as rows of cover, name and radio button, with at most one item
 * selected. The selection is kept in step in two places: selectedPosition, and the selected flag
 * on each item in the category's own list. Every change, plus a preselected item found at
 * construction, is reported to the listener, which reads the category and position back from this
 * adapter.
 */
package com.telrizo.tape.theme;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrizo.tape.R;

import java.util.List;

public class TapeThemeAdapter extends RecyclerView.Adapter<TapeThemeAdapter.ThemeViewHolder> {

    private final List<TapeThemeItem> items;
    private final TapeThemeCategory tapeThemeCategory;
    private final onItemClickListener onItemClickListener;
    /**
     * -1 means no selection, the same value as RecyclerView.NO_POSITION.
     */
    private int selectedPosition = -1;

    public TapeThemeAdapter(TapeThemeCategory tapeThemeCategory, onItemClickListener onItemClickListener) {
        this.tapeThemeCategory = tapeThemeCategory;
        this.onItemClickListener = onItemClickListener;
        // This is the category's list itself, not a copy, so the flags set here are visible to
        // anyone holding the category.
        this.items = tapeThemeCategory.getItems();
        selectedPosition = findSelectedPosition(items);
        applySelection(selectedPosition);
    }

    @NonNull
    @Override
    public ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tape_theme, parent, false);
        return new ThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThemeViewHolder holder, int position) {
        TapeThemeItem item = items.get(position);
        holder.ivThemeCover.setImageResource(item.getCoverRes());
        holder.tvThemeName.setText(item.getName());
        holder.rbThemeState.setChecked(item.isSelected());
        holder.itemView.setSelected(item.isSelected());
        // Reads the position at click time, because the position captured at bind can be stale
        // after changes.
        holder.itemView.setOnClickListener(v -> handleSelection(holder.getBindingAdapterPosition()));
        holder.rbThemeState.setOnClickListener(v -> handleSelection(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Ignores clicks on a holder that is no longer bound, and repeat clicks on the selected row.
     * Otherwise it rebinds both the old and the new row so their radio button and highlight
     * update.
     */
    private void handleSelection(int position) {
        if (position == RecyclerView.NO_POSITION || position == selectedPosition) {
            return;
        }
        int previousSelected = selectedPosition;
        selectedPosition = position;
        applySelection(selectedPosition);
        if (previousSelected != RecyclerView.NO_POSITION) {
            notifyItemChanged(previousSelected);
        }
        notifyItemChanged(selectedPosition);
    }

    private void applySelection(int selected) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(i == selected);
            if (i == selected) {
                if (onItemClickListener != null) onItemClickListener.onItemClick(this);
            }
        }
    }

    /**
     * Returns the first flagged index, or -1 when no item is flagged.
     */
    public int findSelectedPosition(List<TapeThemeItem> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    public TapeThemeCategory getCurrentCategory() {
        return tapeThemeCategory;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Expects a current selection, because items.get needs a valid index. Afterwards no row in
     * this list is marked.
     */
    public void clearSelection() {
        items.get(selectedPosition).setSelected(false);
        notifyItemChanged(selectedPosition);
        selectedPosition = RecyclerView.NO_POSITION;
    }

    static class ThemeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivThemeCover;
        private final RadioButton rbThemeState;
        private final TextView tvThemeName;

        ThemeViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThemeCover = itemView.findViewById(R.id.iv_theme_cover);
            rbThemeState = itemView.findViewById(R.id.rb_theme_state);
            tvThemeName = itemView.findViewById(R.id.tv_theme_name);
        }
    }

    public interface onItemClickListener {
        void onItemClick(TapeThemeAdapter adapter);
    }
}
