/*
 * Colorful music tape view. It picks its M33 or common layout, reveals the bottom and left seal
 * images on devices with a bottom seal, and keeps a reference to the text background image. Cover,
 * text and sample-rate handling all come from BaseTapeViewGroup.
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;

public class MusicColorfulTapeViewGroup extends BaseTapeViewGroup {

    private ImageView iv_text_bg;

    public MusicColorfulTapeViewGroup(Context context) {
        super(context);
    }

    public MusicColorfulTapeViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicColorfulTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MusicColorfulTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutId() {
        if (CommonUtils.isM33()) {
            return R.layout.viewgroup_colorful_music_tape_m33;
        }
        return R.layout.viewgroup_colorful_music_tape_common;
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
        // Looked up after the base setup so it reads the inflated rootView; it stays null if the
        // layout has no iv_text_bg.
        iv_text_bg = rootView.findViewById(R.id.iv_text_bg);
    }

    /**
     * Overrides only to delegate, so its behaviour is exactly the base class's.
     */
    @Override
    public void setSampleRateUI(int sampleNum, String sampleRate, String format) {
        super.setSampleRateUI(sampleNum, sampleRate, format);
    }
}
