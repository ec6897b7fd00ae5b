/*
 * Draws a spectrum as 46 vertical bars mirrored about the centre line, easing toward incoming
 * waveData and decaying once data stops. The styled mode attribute picks colours in setupPaint,
 * onMeasure sizes the strokes and gradient from the view height, and drawCanvas updates the shared
 * sum array and then draws from it.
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
import android.util.Log;

import com.telrizo.tape.R;

public class TapeBottomSpectView extends BaseSpectView {
    Paint mPaint = new Paint();
    Paint mPaint2 = new Paint();
    LinearGradient mLinearGradient;
    /**
     * Number of bars drawn; waveData entries past this index are still smoothed but not drawn.
     */
    int leveCount = 46;
    float paintWeight = 0;
    /**
     * Read from the first TapeBottomSpectView styled attribute; 1 draws every bar with the solid
     * paint.
     */
    int mode = 0;

    public TapeBottomSpectView(Context context) {
        this(context, null);
    }

    public TapeBottomSpectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TapeBottomSpectView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TapeBottomSpectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TapeBottomSpectView);
        mode = typedArray.getInteger(R.styleable.TapeBottomSpectView_tapeBarStyle, 0);
        Log.i("view", "v" + mode);
        typedArray.recycle();
        // Again here: the run from BaseSpectView's constructor came before this class's field
        // initialisers, which replaced its paints.
        setupPaint();
    }
    @Override
    protected void setupPaint(){
        mPaint = new Paint();
        mPaint2 = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint2.setAntiAlias(true);
        mPaint2.setStyle(Paint.Style.STROKE);
        mPaint2.setStrokeCap(Paint.Cap.ROUND);
        if (mode == 1) {
            mPaint.setColor(Color.parseColor("#B5B5B5"));
        } else mPaint.setColor(Color.parseColor("#54555c"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stroke width is a 24th of the height, e.g. 240 px high gives 10 px bars with rounded
        // ends.
        paintWeight = height / 24f;
        mPaint.setStrokeWidth(paintWeight);
        mPaint2.setStrokeWidth(paintWeight);
        int[] mColor ={Color.parseColor("#747474"),Color.parseColor("#54555c")};
        // Vertical gradient across the full height, used only by mPaint2 for the outer bars.
        mLinearGradient = new LinearGradient(0, 0, 0, height, mColor, new float[]{0f,1f}, Shader.TileMode.CLAMP);
        mPaint2.setShader(mLinearGradient);
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        for (int i = 0; i < waveData.length; i++) {
            // After ten frames without new data each bar drops by 0.5 per frame; otherwise it
            // moves smoothingFactor of the way toward the new sample.
            if (isAllSumSame && !isAddData) {
                if (sum[i] > 0) {
                    sum[i] = sum[i] - 0.5f;
                }
            } else sum[i] = sum[i] + ((waveData[i] - sum[i]) * smoothingFactor);
            // Clamped to 0 to 90, the range the bar heights below are scaled from.
            if (sum[i] > 90) sum[i] = 90;
            if (sum[i] < 0) sum[i] = 0;
            if (i < leveCount) {
                if (canvas == null) break;
                // Bars 11 to 35 always use the solid paint; the outer ones use the gradient unless
                // mode is 1.
                if (i > 10 && i < 36) {
                    // Spacing keeps the end strokes inside the view: with width 460 and stroke 10,
                    // bar 0 sits at x 5 and bar 45 at x 455. At sum 90 a bar reaches 0.47 of the
                    // height above and below centerY.
                    float startX = i * (width - paintWeight) / (leveCount - 1) + paintWeight / 2;
                    float startY = centerY - sum[i] * height * 0.47f / 90;
                    float stopX = i * (width - paintWeight) / (leveCount - 1) + paintWeight / 2;
                    float stopY = centerY + sum[i] * height * 0.47f / 90;
                    canvas.drawLine(startX, startY, stopX, stopY, mPaint);
                }else {
                    float startX = i * (width - paintWeight) / (leveCount - 1) + paintWeight / 2;
                    float startY = centerY - sum[i] * height * 0.47f / 90;
                    float stopX = i * (width - paintWeight) / (leveCount - 1) + paintWeight / 2;
                    float stopY = centerY + sum[i] * height * 0.47f / 90;
                    canvas.drawLine(startX, startY, stopX, stopY, mode==1?mPaint:mPaint2);
                }
            }
        }
        // Counts frames without new data; after ten the decay branch above takes over, and any new
        // data resets the count.
        if (!isAddData) {
            sumDataCount++;
            if (sumDataCount < 10) {
                isAllSumSame = false;
            } else isAllSumSame = true;
        } else {
            sumDataCount = 0;
            isAllSumSame = false;
        }
    }
}
