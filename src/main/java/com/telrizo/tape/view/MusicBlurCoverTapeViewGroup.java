/*
 * Music tape view whose background is a blurred copy of the track cover. The layout depends on
 * CommonUtils.isM33(). initView reveals the seal images, finds the background ImageView and, once
 * the text's parent has been laid out, sizes the song and artist names to 80% of its width.
 * setImageCover loads each cover through Glide with BlurTransformation and sets the result when it
 * is ready; with no cover it shows a bundled default. After clear() sets isClear, non-null covers
 * are ignored.
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;

public class MusicBlurCoverTapeViewGroup extends BaseTapeViewGroup {
    private ImageView iv_cover_bg;
    /**
     * Set by clear(). Once it is true, setImageCover no longer loads real covers, but a null cover
     * still shows the default image.
     */
    private boolean isClear = false;

    public MusicBlurCoverTapeViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicBlurCoverTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MusicBlurCoverTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MusicBlurCoverTapeViewGroup(Context context) {
        this(context, null);
    }

    @Override
    protected int getLayoutId() {
        if (CommonUtils.isM33()) {
            return R.layout.viewgroup_blurcover_music_tape_m33;
        }
        return R.layout.viewgroup_blurcover_music_tape_common;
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
                // Posted so it runs after the current layout pass, when the parent's width is
                // known; a parent still at 0 width makes the resize skip.
                tv_songname.post(()->{
                    if(mContext==null){
                        return;
                    }
                    int parentWidth = ((ViewGroup) parentView).getWidth();
                    Log.i("test","parentWidth:"+parentWidth);
                    if(parentWidth>0){
                        ViewGroup.LayoutParams lp_songname = tv_songname.getLayoutParams();
                        ViewGroup.LayoutParams lp_artistname = tv_artistname.getLayoutParams();
                        // Both names take 80% of the parent width, truncated to int: a 600 px
                        // parent gives 480 px each.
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
                iv_cover_bg.setImageResource(R.drawable.img_blur_cover_default);
            } else {
                if (isClear) {
                    return;
                }
                // Glide decodes asynchronously, and this target is not bound to a view, so the
                // blurred drawable is assigned by hand in onResourceReady.
                Glide.with(getContext())
                        .load(cover)
                        .apply(RequestOptions
                                .bitmapTransform(
                                        new BlurTransformation(getContext(), 10, 1)))
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                iv_cover_bg.setImageDrawable(resource);
                            }
                        });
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
        if (tv_sample == null) {
            return;
        }
        // Format comes before rate, e.g. format "FLAC" and sample "44.1kHz" give "FLAC | 44.1kHz".
        tv_sample.setText(format + " | " + sample);
    }
}
