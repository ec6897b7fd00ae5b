/*
 * Shows a blurred cover image clipped to a panel with cut top corners and a rectangular hole, then
 * lays a themed frame image over it. The frame is chosen once from the colour attribute, while the
 * cover starts as a default resource and can be replaced with setBitmap. onSizeChanged rebuilds
 * the clip path and both matrices, and onDraw paints the cover and then the frame inside that
 * clip.
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.telrizo.tape.R;

/**
 * 频谱效果的ImageView
 */
public class TapeSpectImageView extends View {
    private Bitmap mBitmap;
    private Path mPath;
    private Paint mPaint;
    private Matrix mMatrix;
    private LinearGradient mLinearGradient;
    private Bitmap mBgBitmap;//边框的bitmap
    private Paint mBgPaint;//边框的paint
    private Matrix mBgMatrix;//边框的matrix

    int bgColor=0xff000000;

    public TapeSpectImageView(Context context) {
        this(context, null);
    }

    public TapeSpectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TapeSpectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TapeSpectImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        //使用软件绘制层
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TapeSpectImageView);
         bgColor = typedArray.getColor(R.styleable.TapeSpectImageView_tapeFrameColor, 0xffffffff);
         Log.i("coloe","bgcover:"+bgColor);
        typedArray.recycle();
        mPath = new Path();

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_cover_default_bg);
        // Each recognised attribute colour picks its own frame image; any other value, including
        // the default, falls back to the light frame.
        if(bgColor==Color.parseColor("#ff161616")){
            mBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.iv_spect_dart_bg);
        }else if(bgColor==Color.parseColor("#ffff0008")){
            mBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.iv_christmas_red_bg);
        }else if(bgColor==Color.parseColor("#ffff0009")){
            mBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.iv_christmas_white_bg);
        }else if(bgColor==Color.parseColor("#ffff0011")){
            mBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.iv_newyear_1_bg);
        }else if(bgColor==Color.parseColor("#ffff0012")){
            mBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.iv_newyear_2_bg);
        }else if(bgColor==Color.parseColor("#ffff0013")){
            mBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.iv_newyear_3_bg);
        }else{
            mBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.iv_spect_light_bg);
        }
        mMatrix = new Matrix();
        mBgMatrix = new Matrix();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);

        //设置模糊蒙版
        BlurMaskFilter mBlurFilter = new BlurMaskFilter(50, BlurMaskFilter.Blur.NORMAL);
        mPaint.setMaskFilter(mBlurFilter);

        //设置该画笔的图片alpha混合模式
        mBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePath(w, h);
    }

    /**
     * Before the first layout the measured height is 0, so no crop happens until onSizeChanged
     * runs calculateBitmap again.
     */
    public void setBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
        calculateBitmap();
        invalidate();
    }

    private void updatePath(int width, int height) {
        mPath.reset();

        // For the outer outline, the top-left corner is cut from (0, h/8.5) to (h/9, 0) and the
        // top-right corner from (w − h/7.85, 0) to (w, h/8.5); the bottom corners are square.
        mPath.moveTo(0, height / 8.5f);
        mPath.lineTo(height / 9f, 0);
        mPath.lineTo(width - (height / 7.85f), 0);
        mPath.lineTo(width, height / 8.5f);
        mPath.lineTo(width, height);
        mPath.lineTo(0, height);
        mPath.lineTo(0, height / 8.5f);


        Path windowPath = new Path();
        // A rectangle centred at (w/2, 0.533h) with half-height 0.18h and half-width
        // 0.29445w − 0.36h. At 900 × 300 it covers x 293–607 and y 106–214, and it is cut out of
        // the outline below.
        windowPath.moveTo(width / 2f - (width * 0.29445f) + 2 * height * 0.18f, height * 0.533f - height * 0.18f);
        windowPath.lineTo(width / 2f + (width * 0.29445f) - 2 * height * 0.18f, height * 0.533f - height * 0.18f);
        windowPath.lineTo(width / 2f + (width * 0.29445f) - 2 * height * 0.18f, height * 0.533f + height * 0.18f);
        windowPath.lineTo(width / 2f - (width * 0.29445f) + 2 * height * 0.18f, height * 0.533f + height * 0.18f);
        windowPath.lineTo(width / 2f - (width * 0.29445f) + 2 * height * 0.18f, height * 0.533f - height * 0.18f);
        windowPath.lineTo(width / 2f - (width * 0.29445f) + height * 0.18f, height * 0.533f - height * 0.18f);

        mPath.op(windowPath, Path.Op.DIFFERENCE);//镂空

        calculateBitmap();

        Log.i("spectimage","bgColor:"+bgColor+":"+Color.parseColor("#ff161616"));
            // The frame is scaled to the view height and shifted so its right edge meets the
            // view's right edge; the int cast drops the fraction of the offset.
            float bg_scale_h = getMeasuredHeight() * 1.0f / mBgBitmap.getHeight();
            mBgMatrix.reset();
            mBgMatrix.postScale(bg_scale_h, bg_scale_h);
            mBgMatrix.postTranslate((int) (getMeasuredWidth() - mBgBitmap.getWidth()*bg_scale_h), 0);
    }


    /**
     * 重新计算matrix
     */
    private void calculateBitmap() {
        if (mBitmap != null && mMatrix != null) {
            // The cover is scaled to the view height and kept at the left edge. If its scaled
            // width would exceed 55% of the view width, it is replaced by a cropped copy. For
            // example, a 900 × 300 view and a 1200 × 400 cover give scale 0.75 and a scaled width
            // of 900, which is more than 495, so the cover is cut to 660 columns.
            float scale_h = getMeasuredHeight() * 1.0f / mBitmap.getHeight();
            mMatrix.reset();
            mMatrix.postScale(scale_h, scale_h);
            mMatrix.postTranslate(0, 0);
            if (mBitmap.getWidth() * scale_h > getMeasuredWidth() * 0.55f) {
                mBitmap = cropRightPart(mBitmap, scale_h);
            }
        }
    }

    /**
     * 裁剪
     */
    public Bitmap cropRightPart(Bitmap original, float oldScale) {
        // 从左边开始裁剪
        int startX =0;
        // 计算裁剪宽度
        int cropWidth = (int) (getMeasuredWidth() *0.55f / oldScale);
        // 裁剪图片
        Bitmap croppedBitmap = Bitmap.createBitmap(
                original,
                startX,
                0,
                cropWidth,
                original.getHeight()
        );

        // cropWidth turns 55% of the view width back into source pixels, and the copy keeps that
        // many columns from the left at full height.
        return croppedBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The clip stays in force for both draws, so the frame is also trimmed to the panel
        // outline and its hole.
        canvas.clipPath(mPath);//裁剪
        // After free the cover is gone and only the frame is drawn.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        }

        // The frame is drawn second with SRC_OVER, so it covers the blurred cover wherever the
        // frame is opaque.
        canvas.drawBitmap(mBgBitmap, mBgMatrix, mBgPaint);
    }

    /**
     * 1)清除Bitmap的内存
     * 2)设置引用为空
     */
    public void free() {
        // Only the cover is released; the frame bitmap keeps its memory.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

    }
}
