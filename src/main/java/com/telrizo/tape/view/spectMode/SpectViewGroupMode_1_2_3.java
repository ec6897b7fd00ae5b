/*
 * Inflates one of three spectrum layouts by mode and adjusts it for the device. It hides the
 * bottom and left images when isHadBottomSealDevice is false and shows a placeholder after a short
 * delay. When isM33 is true, it gives the placeholder, the format panel and the spectrum view the
 * same aspect ratio and bias. It replaces the base sample-rate handling with a panel that is shown
 * only for certain formats.
 */
package com.telrizo.tape.view.spectMode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;

/**
 * 播放样式（mode_1、mode_2、mode_3）公共的ViewGroup，含有频谱
 */
public class SpectViewGroupMode_1_2_3 extends BaseSpectViewGroup {

    public SpectViewGroupMode_1_2_3(Context context, int mode) {
        super(context, mode);
    }

    public SpectViewGroupMode_1_2_3(Context context) {
        this(context, null);
    }

    public SpectViewGroupMode_1_2_3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectViewGroupMode_1_2_3(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SpectViewGroupMode_1_2_3(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private ImageView iv_bottom;
    private ImageView iv_left;
    private ConstraintLayout cl_null_default;
    private ConstraintLayout cl_undefine;

    @Override
    protected void initView() {
        // The base call sets baseSpectView; the lookups below use the same rootView.
        super.initView();
        iv_bottom = rootView.findViewById(R.id.iv_bottom);
        iv_left = rootView.findViewById(R.id.iv_left);
        if (!CommonUtils.isHadBottomSealDevice()) {
            iv_bottom.setVisibility(View.GONE);
            iv_left.setVisibility(View.GONE);
        }
        cl_null_default = rootView.findViewById(R.id.cl_null_default);
        // The placeholder becomes visible one second after setup rather than at once.
        cl_null_default.postDelayed(() -> {
            if (cl_null_default == null)return;
            cl_null_default.setVisibility(View.VISIBLE);
        },1000);
        cl_undefine = rootView.findViewById(R.id.cl_undefine);

        // All three views get ratio 1.8444444 and horizontal bias 0.762, so they keep the same
        // shape and position as each other.
        if(CommonUtils.isM33()){
            ConstraintLayout.LayoutParams lp =(ConstraintLayout.LayoutParams) cl_null_default.getLayoutParams();
            lp.dimensionRatio = "1.8444444";
            lp.horizontalBias = 0.762f;
            ConstraintLayout.LayoutParams lp2 =(ConstraintLayout.LayoutParams)  cl_undefine.getLayoutParams();
            lp2.dimensionRatio = "1.8444444";
            lp2.horizontalBias = 0.762f;

            View view = rootView.findViewById(R.id.spectView);
            ConstraintLayout.LayoutParams lp3 =(ConstraintLayout.LayoutParams)  view.getLayoutParams();
            lp3.dimensionRatio = "1.8444444";
            lp3.horizontalBias = 0.762f;
        }
    }

    @Override
    public void setSampleRateUI(int sampleNum, String sampleRate, String format) {
        // This override does not call the base version, so in these modes the spectrum view never
        // receives the format; only the visibility of the panel changes.
        if ("DSD".equals(format) || "DOP".equals(format) || "MQA".equals(format)) {
            if (cl_undefine != null) {
                cl_undefine.setVisibility(View.VISIBLE);
            }
        } else {
            if (cl_undefine != null) {
                cl_undefine.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        // Modes 1, 2 and 3 each have their own layout; any other mode falls back to the mode 1
        // layout.
        return mode == 1 ? R.layout.viewgroup_spectrum_mode1: mode == 2 ? R.layout.viewgroup_spectrum_mode2: mode == 3 ? R.layout.viewgroup_spectrum_mode3:R.layout.viewgroup_spectrum_mode1;
    }

}
