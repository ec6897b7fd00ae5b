/*
 * Adds fixed pixel offsets around each RecyclerView child, with a separate edge value for the
 * first item along the chosen axis.
 */
package com.telrizo.tape.theme;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 通用间距分割线
 * 可控制上下左右间距（Item之间+边缘）
 */
public class ThemeSpaceItemDecoration extends RecyclerView.ItemDecoration {
    // 上下间距（Item之间）
    private final int itemSpace;
    // 边缘间距（首个Item）
    private final int edgeSpace;
    // 布局方向（垂直/水平）
    private final int orientation;

    // 布局方向常量
    public static final int ORIENTATION_VERTICAL = 1;
    public static final int ORIENTATION_HORIZONTAL = 0;

    /**
     * @param itemSpace    Item之间的间距（px）
     * @param edgeSpace    首个Item的边缘间距（px）
     * @param orientation  布局方向（ORIENTATION_VERTICAL/ORIENTATION_HORIZONTAL）
     */
    public ThemeSpaceItemDecoration(int itemSpace, int edgeSpace, int orientation) {
        this.itemSpace = itemSpace;
        this.edgeSpace = edgeSpace;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // getChildAdapterPosition can return NO_POSITION (-1) for a child that is being removed;
        // that child then gets itemSpace like any item other than the first.
        int position = parent.getChildAdapterPosition(view);

        // Any orientation value other than ORIENTATION_VERTICAL takes the horizontal branch.
        // Vertical example: with edgeSpace 16 and itemSpace 8, the first item gets 16 above it,
        // and two neighbours end up 8+8=16 apart because each adds to its own bottom and top.
        if (orientation == ORIENTATION_VERTICAL) {
            // 垂直列表：控制上下间距
            // 第一个Item：顶部加边缘间距
            outRect.top = (position == 0) ? edgeSpace : itemSpace;
            // 每个Item：底部加间距（最后一个Item也加，确保底部边缘效果）
            outRect.bottom = itemSpace;
        } else {
            // 水平列表：控制左右间距
            outRect.left = (position == 0) ? edgeSpace : itemSpace;
            outRect.right = itemSpace;
        }
    }

}
