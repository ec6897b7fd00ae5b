/*
 * Draws a bar spectrum on a dark background in one of three colour schemes chosen by the mode
 * attribute. Each frame, drawCanvas first eases every sum value toward its waveData value, or lets
 * it decay once input has stopped. For modes 1 and 2 it then paints narrow translucent background
 * bars, and for all modes it paints wide gradient foreground bars with a peak cap held in sumLine
 * plus three fixed blocks along the bottom. initXPoint computes the column x positions once, and
 * onLayout must run before drawing so the colours and the bottomHeight and secondBottomHeight
 * baselines are set.
 */
package com.telrizo.tape.view.spectMode;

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
import com.telrizo.tape.view.BaseSpectView;

import java.util.Random;

public class SpectViewMode1_2_3 extends BaseSpectView {
    LinearGradient mLinearGradient;
    LinearGradient mLinearGradient2;
    float paintWeight = 0.0f;
    Paint mPaint = new Paint();
    Paint mPaint2 = new Paint();
    int mode = 1;

    //前景条宽度
    int foreSpectWidth = 32;
    //背景条宽度
    int backSpectWidth = 13;
    //前景条间隔
    int intervalWidth = 14;
    //背景条间隔
    int intervalWidth2 = 18;
    //前景渐变色
    int[] colorSweep1 = null;
    //背景渐变色1
    int[] colorSweep2 = null;
    //主色
    int topColor = 0;
    /**
     * Fills the three fixed blocks at the bottom of each front column, while topColor fills the
     * peak cap.
     */
    int bottomColor = 0;

    Random random = new Random();
    /**
     * Gradient stop positions: two stops for two-colour sweeps, and three stops (top, middle,
     * bottom) used only with mode 2's three-colour foreground sweep.
     */
    float[] colorArray = new float[]{0f, 1f};
    float[] colorArray2 = new float[]{0f, 0.5f, 1.0f};
    int bottomHeight = 0;
    int secondBottomHeight = 0;
    /**
     * Peak-cap level per column, on the same 0 to 110 scale as sum.
     */
    protected byte[] sumLine = new byte[50];
    int[] startXArray = new int[50];//每一条柱量的x轴坐标
    int[] endXArray = new int[50];//每一条柱量的x轴坐标
    int[] startX2Array = new int[50];//每一条柱量的x轴坐标


    public SpectViewMode1_2_3(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Without the attribute, mode stays 1.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SpectViewMode1_2_3);
        mode = array.getInteger(R.styleable.SpectViewMode1_2_3_spectBarMode, 1);
        Log.i("view", "mode:" + mode);
        array.recycle();
        initXPoint();
        // Again here: the run from BaseSpectView's constructor came before this class's field
        // initialisers, which replaced its paints.
        setupPaint();
    }

    public SpectViewMode1_2_3(Context context) {
        this(context, null);
    }

    public SpectViewMode1_2_3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectViewMode1_2_3(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }


    @Override
    protected void initArrayData() {
        // Fresh arrays start every peak at 0 before the positions are recomputed.
        sumLine = new byte[50];
        startXArray = new int[50];//每一条柱量的x轴坐标
        endXArray = new int[50];//每一条柱量的x轴坐标
        startX2Array = new int[50];//每一条柱量的x轴坐标
        initXPoint();
    }

    private void initXPoint() {
        for (int i = 0; i < sum.length; i++) {
            // The loop runs over sum.length, while these arrays hold 50. Back columns step by
            // 13+18=31 px and front columns by 32+14=46 px: for i=2 the back bar starts at 62 and
            // the front bar spans 92 to 124, always 32 px wide.
            startX2Array[i] = (backSpectWidth + intervalWidth2) * i;

            startXArray[i] = (foreSpectWidth + intervalWidth) * i;
            endXArray[i] = foreSpectWidth * (i + 1) + intervalWidth * i;
        }
    }

    @Override
    protected void setupPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);// 去锯齿
        // STROKE with width 1 makes every drawRect an outline rather than a filled block.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);

        mPaint2 = new Paint();
        mPaint2.setAntiAlias(true);// 去锯齿
        mPaint2.setStyle(Paint.Style.STROKE);
        mPaint2.setStrokeWidth(1);

        // Each frame sum covers 7% of the gap to waveData: easing from 0 toward 100 it reaches 7,
        // then about 13.5.
        smoothingFactor = 0.07f;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Colours are assigned here rather than in the constructor. Mode 3 sets no colorSweep2
        // because its background bars are never drawn.
        if (mode == 1) {
            colorSweep1 = new int[]{Color.parseColor("#D235FF"), Color.parseColor("#5BD4DC")};
            colorSweep2 = new int[]{0x4FD235FF, 0};

            topColor = Color.parseColor("#D235FF");
            bottomColor = Color.parseColor("#5BD4DC");

        } else if (mode == 2) {
            colorSweep1 = new int[]{Color.parseColor("#6A80F6"), Color.parseColor("#CC97FC"), Color.parseColor("#F8F863")};
            colorSweep2 = new int[]{0x4F3585FF, 0};

            topColor = Color.parseColor("#6C81F6");
            bottomColor = Color.parseColor("#F8F863");

        } else if (mode == 3) {
            colorSweep1 = new int[]{Color.parseColor("#21D4FD"), Color.parseColor("#F2F232")};

            topColor = Color.parseColor("#21D4FD");
            bottomColor = Color.parseColor("#F2F232");
        }

        // Foreground bars stand on bottomHeight, 51 px above the view bottom, which leaves room
        // for the three base blocks. secondBottomHeight is the span a full-scale value of 110
        // covers.
        bottomHeight = height - 51;
        secondBottomHeight = height - 81;
    }

    @Override
    protected void drawCanvas(Canvas canvas) {

        canvas.drawColor(Color.parseColor("#0D0D0D"));

        for (int i = 0; i < waveData.length; i++) {
            //累积数据更新
            if (isAllSumSame && !isAddData) {
                if (sum[i] > 0) {
                    sum[i] = (sum[i] - 0.5f);
                }
            } else {
                sum[i] = sum[i] + ((waveData[i] - sum[i]) * smoothingFactor);
            }
            // The clamp keeps sum on the 0 to 110 scale that every height formula below divides
            // by.
            if (sum[i] > 110) {
                sum[i] = 110;
            }
            if (sum[i] < 0) {
                sum[i] = 0;
            }

            if (mode != 3) {
                // Back columns starting beyond the view width are skipped.
                if (startX2Array[i] <= width) {

                    int left = startX2Array[i];
                    // The int cast applies before the division, so the scaled value is truncated.
                    // Sum 110 gives 93, and with height 300 the top lies 93/110*300 ≈ 254 px above
                    // bottomHeight.
                    int top = (int) (bottomHeight - (int) (sum[i] * 0.85f) / 110f * height);
                    int right = left + backSpectWidth;
                    int bottom = bottomHeight;

                    if (mLinearGradient2 != null) {
                        mLinearGradient2 = null;
                    }

                    // The gradient runs from this bar's top down to its base, so it is rebuilt for
                    // every bar to stretch over that bar's height.
                    mLinearGradient2 = new LinearGradient(left, top, left, bottom, colorSweep2, colorArray,
                            Shader.TileMode.CLAMP);

                    mPaint2.setShader(mLinearGradient2);

                    if (canvas != null)
                        canvas.drawRect(left, top, right, bottom, mPaint2);
                }
            }
        }

        for (int i = 0; i < waveData.length; i++) {

            float line;
            if (sum[i] >= sumLine[i]) {
                // A rising peak moves by the eased gap plus a fixed 20 each frame, so it climbs
                // fast. A falling peak moves only 0.7% of the gap toward sum+5 per frame, so it
                // sinks slowly.
                line = sumLine[i] + (((sum[i] - sumLine[i]) * (smoothingFactor * 0.7f)) + 20);
            } else {
                line = sumLine[i] + ((sum[i] + 5 - sumLine[i]) * (smoothingFactor * 0.1f));
            }
            // Clamped before the byte cast, so a cap past 127 cannot wrap to a negative level.
            if (line > 110) {
                line = 110;
            }
            if (line < 0) {
                line = 0;
            }
            sumLine[i] = (byte) line;


            int left = startXArray[i];
            // bottom1 is 10 px above top, placing the cap band just above the peak level.
            int top = (int) ((bottomHeight - sumLine[i] * secondBottomHeight / 110f));
            int right = endXArray[i];
            int bottom1 = top - 10;
            // Clears the gradient the previous column left on mPaint, so the cap and base blocks
            // use flat colours.
            mPaint.setShader(null);

            mPaint.setColor(topColor);
            if (canvas != null)
                canvas.drawRect(left, top, right, bottom1, mPaint);
            mPaint.setColor(bottomColor);
            // Three fixed 10 px blocks with 7 px gaps sit between height-44 and the view bottom,
            // below bottomHeight.
            if (canvas != null)
                canvas.drawRect(left, height - 10, right, height, mPaint);
            if (canvas != null)
                canvas.drawRect(left, height - 27, right, height - 17, mPaint);
            if (canvas != null)
                canvas.drawRect(left, height - 44, right, height - 34, mPaint);

            // The foreground bar follows the smoothed sum, not the peak.
            int top2 = (int) (bottomHeight - sum[i] * secondBottomHeight / 110f);
            int right2 = endXArray[i];
            int bottom = bottomHeight;

            if (mLinearGradient != null) {
                mLinearGradient = null;
            }

            mLinearGradient = new LinearGradient(left, top2, left, bottom, colorSweep1, mode == 2 ? colorArray2 : colorArray,
                    Shader.TileMode.CLAMP);

            mPaint.setShader(mLinearGradient);

            if (canvas != null)
                canvas.drawRect(left, top2, right2, bottom, mPaint);
        }

        //检测是否有新的数据
        if (!isAddData) {
            // Counts consecutive frames without new data; at ten, the linear decay above switches
            // on for the next frame, and any new data resets the count.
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
