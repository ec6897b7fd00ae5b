/*
 * Music tape view that shows the track cover unmodified as its background, on an M33 or common
 * layout. initView reveals the seal images where the device has a bottom seal and finds the cover
 * view. setImageCover then shows the given bitmap or a bundled default. Unlike the blurred and
 * no-blur cover styles, it keeps no cleared flag, so covers keep being applied after clear().
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;

public class MusicCommonCoverTapeViewGroup extends BaseTapeViewGroup {
    private ImageView iv_cover_bg;

    public MusicCommonCoverTapeViewGroup(Context context) {
        super(context);
    }

    public MusicCommonCoverTapeViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicCommonCoverTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MusicCommonCoverTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutId() {
        if (CommonUtils.isM33()) {
            return R.layout.viewgroup_commoncover_music_tape_m33;
        }
        return R.layout.viewgroup_commoncover_music_tape_common;
    }

    @Override
    protected void initView() {
        super.initView();
        ImageView iv_bottom = rootView.findViewById(R.id.iv_bottom);
        ImageView iv_left = rootView.findViewById(R.id.iv_left);
        if (iv_bottom != null && CommonUtils.isHadBottomSealDevice()) {
            iv_bottom.setVisibility(VISIBLE);
            iv_left.setVisibility(VISIBLE);
        }
        iv_cover_bg = rootView.findViewById(R.id.iv_cover_bg);
    }

    @Override
    protected void setImageCover(Bitmap cover) {
        // A layout without iv_cover_bg makes every cover call a no-op.
        if (iv_cover_bg != null) {
            if (cover == null) {
                // A null cover replaces any earlier image with the bundled default background.
                iv_cover_bg.setImageResource(R.drawable.img_cover_default_bg);
            } else {
                iv_cover_bg.setImageBitmap(cover);
            }
        }
    }
}
