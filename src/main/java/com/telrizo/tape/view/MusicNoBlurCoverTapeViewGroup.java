/*
 * Music tape view that shows the track cover, unblurred, as its background on an M33 or common
 * layout. initView reveals the seal images on bottom-seal devices, finds the cover view and, after
 * layout, widens the song and artist names to 80% of their parent. setImageCover sets the bitmap
 * directly or shows a default image; after clear() only the default can still be shown. Sample
 * text reads format, then rate.
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;

public class MusicNoBlurCoverTapeViewGroup extends BaseTapeViewGroup {
    private ImageView iv_cover_bg;
    /**
     * Becomes true in clear() and is never reset, so this view cannot show a real cover again.
     */
    private boolean isClear = false;

    public MusicNoBlurCoverTapeViewGroup(Context context) {
        super(context);
    }

    public MusicNoBlurCoverTapeViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicNoBlurCoverTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MusicNoBlurCoverTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutId() {
        if (CommonUtils.isM33()) {
            return R.layout.viewgroup_noblurcover_music_tape_m33;
        }
        return R.layout.viewgroup_noblurcover_music_tape_common;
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
        if (tv_songname != null) {
            ViewParent parentView = tv_songname.getParent();
            if (parentView != null && parentView instanceof ViewGroup) {
                // Deferred until after layout; a parent still reporting 0 width leaves both names
                // at their layout widths.
                tv_songname.post(()->{
                    if(mContext==null){
                        return;
                    }
                    int parentWidth = ((ViewGroup) parentView).getWidth();
                    Log.i("test","parentWidth:"+parentWidth);
                    if(parentWidth>0){
                        ViewGroup.LayoutParams lp_songname = tv_songname.getLayoutParams();
                        ViewGroup.LayoutParams lp_artistname = tv_artistname.getLayoutParams();
                        // For a 720 px parent, each name gets 576 px.
                        lp_songname.width = (int) (parentWidth*0.8);
                        lp_artistname.width = (int) (parentWidth*0.8);
                        tv_songname.setLayoutParams(lp_songname);
                        tv_artistname.setLayoutParams(lp_artistname);
                    }
                });
            }
        }
    }

    @Override
    protected void setImageCover(Bitmap cover) {
        if (iv_cover_bg != null) {
            if (cover == null) {
                iv_cover_bg.setImageResource(R.drawable.img_cover_default_bg);
            } else {
                // Checked only for real covers, so the default image in the null branch still
                // appears after clear().
                if (isClear) {
                    return;
                }
                iv_cover_bg.setImageBitmap(cover);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        isClear = true;
    }


    @Override
    protected void setSampleText(String sample,String format) {
        // A layout with no sample label means nothing is written.
        if (tv_sample == null) {
            return;
        }
        // Format comes first: "MQA" and "96kHz" become "MQA | 96kHz".
        tv_sample.setText(format + " | " + sample);
    }
}
