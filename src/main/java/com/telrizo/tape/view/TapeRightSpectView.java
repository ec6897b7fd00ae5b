/*
 * Draws a bar spectrum of up to leveCount stacked horizontal lines, each centred on the view and
 * stretched sideways by a smoothed level. BaseSpectView supplies the size fields, waveData and the
 * per-bar sum array. onMeasure sets the gradient and stroke from the measured size, and drawCanvas
 * advances the smoothing and draws each frame.
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.telrizo.tape.R;

/**
 * 右谱图
 */
public class TapeRightSpectView extends BaseSpectView {
    Paint mPaint = new Paint();
    LinearGradient mLinearGradient;

    int leveCount = 23;
    int lineColor=0xffffffff;

    public TapeRightSpectView(Context context) {
        this(context, null);
    }

    public TapeRightSpectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TapeRightSpectView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TapeRightSpectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TapeRightSpectView);
        lineColor = typedArray.getColor(R.styleable.TapeRightSpectView_tapeSpectColor, 0xffffffff);
        typedArray.recycle();
        // Again here: the run from BaseSpectView's constructor came before this class's field
        // initialisers, which replaced its paints.
        setupPaint();
    }


    @Override
    protected void setupPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The gradient is rebuilt on every measure because it spans the current width. Two
        // particular lineColor values choose their own colour pair, and any other value keeps the
        // grey pair.
        int[] colorSweep = new int[]{Color.parseColor("#54555C"), (Color.parseColor("#747474"))};
        if(lineColor==Color.parseColor("#ffff0009")){
            colorSweep = new int[]{Color.parseColor("#ff1c582d"), (Color.parseColor("#94759674"))};
        }else if(lineColor==Color.parseColor("#ffff0011")){
            colorSweep = new int[]{Color.parseColor("#ffe79f9f"), (Color.parseColor("#D3F7D3D3"))};
        }
        //线条渐变
        mLinearGradient = new LinearGradient(0, 0, width, 0, colorSweep, new float[]{0.f, 1.f}, Shader.TileMode.CLAMP);
        mPaint.setShader(mLinearGradient);
        // Stroke width scales with height, so a height of 269 gives a 4 px stroke.
        paintWeight = (height * 4) / 269f;
        mPaint.setStrokeWidth(paintWeight);
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        for (int i = 0; i < waveData.length; i++) {
            // After ten idle frames each bar falls by 0.5 per frame; otherwise it moves
            // smoothingFactor of the way toward its new sample.
            if (isAllSumSame && !isAddData) {
                if (sum[i] > 0) {
                    sum[i] -= 0.5f;
                }
            } else {
                sum[i] += (waveData[i] - sum[i]) * smoothingFactor;
            }
            if (sum[i] > 90) {
                sum[i] = 90;
            }
            if (sum[i] < 0) {
                sum[i] = 0;
            }
            if (i < leveCount) {
                if (canvas == null) break;
                // A level of 90 gives a half-length of 0.47 × width, so the bar crosses 94% of the
                // view. Rows run from paintWeight/2 to height − paintWeight/2 so strokes stay
                // inside the view; with height 269, row 11 sits at 11 × 265 / 22 + 2 = 134.5.
                canvas.drawLine(centerX - sum[i] * width * 0.47f / 90, i * (height - paintWeight) / (leveCount - 1) + paintWeight / 2, centerX + sum[i] * width * 0.47f / 90, i * (height - paintWeight) / (leveCount - 1) + paintWeight / 2, mPaint);
            }
        }
        // Counts consecutive idle frames; a frame with new data resets the count and stops the
        // decay.
        if (!isAddData) {
            sumDataCount++;
            if (sumDataCount >= 10) {
                isAllSumSame = true;
            } else {
                isAllSumSame = false;
            }
        } else {
            sumDataCount = 0;
            isAllSumSame = false;
        }
    }

}
