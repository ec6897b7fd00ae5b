/*
 * Tape view for the mode screen. It only chooses its layout and, on devices where
 * CommonUtils.isHadBottomSealDevice() is true, reveals the bottom and left seal images. Everything
 * else comes from BaseTapeViewGroup.
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;

public class ModeTapeViewGroup extends BaseTapeViewGroup {
    public ModeTapeViewGroup(Context context) {
        this(context,null);
    }

    public ModeTapeViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ModeTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.viewgroup_mode_tape_common;
    }

    @Override
    protected void initView() {
        super.initView();
        ImageView iv_bottom = rootView.findViewById(R.id.iv_bottom);
        ImageView iv_left = rootView.findViewById(R.id.iv_left);
        // Both images keep their layout visibility unless the layout contains iv_bottom and the
        // device reports a bottom seal.
        if(iv_bottom!=null && CommonUtils.isHadBottomSealDevice()){
            iv_bottom.setVisibility(VISIBLE);
            iv_left.setVisibility(VISIBLE);
        }
    }
}
