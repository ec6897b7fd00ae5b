/*
 * Clips its image to a cassette-shaped outline with cut top corners, small rounded bottom corners
 * and a rectangular window removed from the middle. onSizeChanged rebuilds the path for each new
 * size, and onDraw clips to it before the normal image drawing.
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TapeImageView extends ImageView {
    private Path mPath;
    public TapeImageView(Context context) {
        this(context, null);
    }

    public TapeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TapeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TapeImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Software layer, so clipPath with this arbitrary path is rasterized on the CPU.
        setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        mPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updatePath(w, h);
    }

    private void updatePath(int width,int height) {
        // 清除之前的路径
        mPath.reset();
        // 绘制外框
        mPath.moveTo(0, height / 12f);
        mPath.lineTo(height / 10f, 0);
        mPath.lineTo(width - height / 10f, 0);
        mPath.lineTo(width, height / 12f);
        mPath.lineTo(width,height*0.95f);
        RectF rectFR = new RectF(width-height/20f, height*0.95f, width, height);
        mPath.arcTo(rectFR, 0, 90);
        mPath.lineTo(height / 20f, height);
        RectF rectFL = new RectF(0, height*0.95f, height*0.05f, height);
        mPath.arcTo(rectFL, 90, 90);
        mPath.lineTo(0, height / 10f);
        // 从外框中挖去中间的窗口
        Path capsulePath = new Path();
        // For 600×240: half-width 176.67 and half-height 38.4 around (300, 127.92); the side edges
        // are pulled in by two half-heights, so the removed rectangle spans x 200.13 to 399.87 and
        // y 89.52 to 166.32.
        float capsuleWidth = width * 0.29445f;
        float capsuleHeight = height*0.16f;
        float l,t;
        l = width/2f;
        t = height*0.533f;
        capsulePath.moveTo(l - capsuleWidth + capsuleHeight * 2, t - capsuleHeight);
        capsulePath.lineTo(l + capsuleWidth - capsuleHeight * 2, t - capsuleHeight);
        capsulePath.lineTo(l + capsuleWidth - capsuleHeight * 2, t + capsuleHeight);
        capsulePath.lineTo(l - capsuleWidth + capsuleHeight * 2, t + capsuleHeight);
        capsulePath.lineTo(l - capsuleWidth + capsuleHeight * 2, t - capsuleHeight);
        capsulePath.lineTo(l - capsuleWidth + capsuleHeight, t - capsuleHeight);
        // DIFFERENCE cuts the window out of the outline, so nothing from onDraw is drawn inside
        // it.
        mPath.op(capsulePath, Path.Op.DIFFERENCE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping before super.onDraw limits the image, not the view background, to the outline.
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }
}
