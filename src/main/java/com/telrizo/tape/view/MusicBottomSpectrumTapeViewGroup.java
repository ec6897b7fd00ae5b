/*
 * Music tape view with a spectrum strip along the bottom and the cover drawn by a
 * TapeSpectImageView. One of four layouts is chosen from CommonUtils.isM33() and isDarkMode.
 * initView wires up the seal images, the cover, the spectrum and its fallback image, and applies
 * bundled serif fonts. setSampleRateUI swaps the live spectrum for a static image on DSD, DOP and
 * MQA, and setPowerUI picks gold or grey battery icons by theme. clear() frees the cover view and
 * stops later covers from being applied.
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;

public class MusicBottomSpectrumTapeViewGroup extends BaseTapeViewGroup {
    private TapeBottomSpectView spectView;
    private ImageView iv_spect_default;
    private TapeSpectImageView iv_cover_bg;
    /**
     * Set in clear(). Afterwards setImageCover skips every cover that is, or decodes to, a
     * non-null bitmap.
     */
    private boolean isClear = false;


    public MusicBottomSpectrumTapeViewGroup(Context context) {
        this(context,null);
    }

    public MusicBottomSpectrumTapeViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicBottomSpectrumTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr,0);
    }

    public MusicBottomSpectrumTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MusicBottomSpectrumTapeViewGroup(Context context, boolean isDarkMode) {
        super(context, isDarkMode);
    }

    @Override
    protected int getLayoutId() {
        if (CommonUtils.isM33()) {
            // On M33 the dark or light layout follows isDarkMode; other devices use the common
            // pair.
            if(isDarkMode){
                return R.layout.viewgroup_bottom_spectrum_dark_music_tape_m33;
            }else{
                return R.layout.viewgroup_bottom_spectrum_light_music_tape_m33;
            }
        }
        if(isDarkMode){
            return R.layout.viewgroup_bottom_spectrum_dark_music_tape_common;
        }else{
            return R.layout.viewgroup_bottom_spectrum_light_music_tape_common;
        }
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
        // On M33 the names keep their layout widths; elsewhere they are resized after layout.
        if(tv_songname!=null && !CommonUtils.isM33()) {
            ViewParent parentView = tv_songname.getParent();
            if (parentView != null && parentView instanceof ViewGroup) {
                tv_songname.post(()->{
                    if(mContext==null){
                        return;
                    }
                    int parentWidth = ((ViewGroup) parentView).getWidth();
                    Log.i("test","parentWidth:"+parentWidth);
                    if(parentWidth>0){
                        ViewGroup.LayoutParams lp_songname = tv_songname.getLayoutParams();
                        ViewGroup.LayoutParams lp_artistname = tv_artistname.getLayoutParams();
                        // Names take half the parent width, truncated: a 601 px parent gives 300
                        // px each.
                        lp_songname.width = (int) (parentWidth*0.5);
                        lp_artistname.width = (int) (parentWidth*0.5);
                        tv_songname.setLayoutParams(lp_songname);
                        tv_artistname.setLayoutParams(lp_artistname);
                    }
                });
            }
        }

        iv_spect_default = rootView.findViewById(R.id.iv_spect_default);
        iv_cover_bg = rootView.findViewById(R.id.iv_cover_bg);
        spectView = rootView.findViewById(R.id.spectView);

        // Fonts are read from the app's assets on every initView call. The heavy face goes to the
        // song name, medium to the artist, and semi-bold to both the volume and power labels.
        Typeface songNameTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_heavy.otf");
        tv_songname.setTypeface(songNameTypeface);
        Typeface artistTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_medium.otf");
        tv_artistname.setTypeface(artistTypeface);
        Typeface semiBoldTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_semi_bold.otf");
        tv_volume.setTypeface(semiBoldTypeface);
        tv_power.setTypeface(semiBoldTypeface);
    }

    /**
     * Left empty so this style never writes sample text.
     */
    @Override
    protected void setSampleText(String sample,String format) {
    }

    @Override
    protected void setImageCover(Bitmap cover) {
        if (iv_cover_bg != null) {
            if (cover == null) {
                // A missing cover falls back to the bundled default background, decoded to a
                // Bitmap for setBitmap.
                cover = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_cover_default_bg);
            }
            if (cover == null) {
                iv_cover_bg.setBitmap(cover);
            } else {
                if (isClear) {
                    return;
                }
                iv_cover_bg.setBitmap(cover);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        if(iv_cover_bg!=null){
            // Calls free() on the cover view before isClear blocks further covers.
            iv_cover_bg.free();
        }
        isClear = true;
    }


    @Override
    public void setSampleRateUI(int sampleNum,String sampleRate,String format) {
        if(baseSpectView!=null){
            // baseSpectView comes from the base class and receives the sample number and format
            // whichever branch follows.
            baseSpectView.setFormatStr(sampleNum,format);
        }
        // Exact, case-sensitive match: "dsd" or a null format goes to the else branch and shows
        // the live spectrum.
        if("DSD".equals(format)||"DOP".equals(format)||"MQA".equals(format)){
            if(iv_spect_default!=null){
                iv_spect_default.setVisibility(VISIBLE);
            }
            if(spectView!=null) {
                spectView.setVisibility(GONE);
            }
        }else{
            if(iv_spect_default!=null){
                iv_spect_default.setVisibility(GONE);
            }
            if(spectView!=null) {
                spectView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void setPowerUI(int power) {
        super.setPowerUI(power);
        if(iv_power!=null){
            if(isDarkMode){
                // Each theme has three icon levels: above 66, 34 to 66, and 33 or below. For
                // example, 50 shows icon_power_gold2 in dark mode.
                if(power>66){
                    iv_power.setImageResource(R.drawable.icon_power_gold);
                }else if(power>33){
                    iv_power.setImageResource(R.drawable.icon_power_gold2);
                }else{
                    iv_power.setImageResource(R.drawable.icon_power_gold1);
                }
            }else{
                if(power>66){
                    iv_power.setImageResource(R.drawable.icon_power_grey);
                }else if(power>33){
                    iv_power.setImageResource(R.drawable.icon_power_grey2);
                }else{
                    iv_power.setImageResource(R.drawable.icon_power_grey1);
                }
            }
        }
    }

    /**
     * Empty and without a super call, so the base class's power-icon handling never runs for this
     * style.
     */
    @Override
    public void setPowerIcon(boolean isMode, boolean isCharging) {

    }
}
