/*
 * A touch-blocking coaching overlay. It dims the whole view with a translucent mask, cuts clear
 * holes around target views, and draws dashed borders, dashed L-shaped guide lines with
 * arrowheads, and text labels. setParameters measures a target's position relative to this view
 * and shares the resulting rect with its guide-line parameter; onDraw then draws everything from
 * the two lists. Positions are captured at setParameters time, so targets must already be laid out
 * and must not move afterwards. setParameters does not call invalidate itself. clearAllHighlights
 * empties both lists and redraws.
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuideView extends View {
    /**
     * 20 px on, 20 px off; shared by the border and the guide line.
     */
    private final float[] dashPattern = {20, 20};
    /**
     * Read only in init, so changing this or lineWidth later has no effect on the paints.
     */
    private float textSize = 50;
    private int lineWidth = 3;

    private Paint maskPaint;
    private Paint highlightPaint;
    private Paint borderPaint;
    private Paint guideLinePaint;
    private Paint textPaint;
    private Paint arrowPaint;

    /**
     * Filled side by side by setParameters, one rect entry and one line entry per call whose
     * target gives a rect.
     */
    private List<GuideRectParameter> guideRectParameters;
    private List<GuideLineParameter> guideLineParameters;

    /**
     * Reused for both the guide line and the arrowhead. The line is drawn before drawArrow resets
     * the path, so the order of those calls matters.
     */
    private Path arrowPath;

    /**
     * highlightRect stays null until addHighlightRect computes it from targetView and rectMargin.
     */
    public static class GuideRectParameter {
        private Rect highlightRect;
        private View targetView;
        private int rectMargin = 20;//矩形和view的间距
        private boolean isNeedRect = true;//是否需要显示矩形框

        public GuideRectParameter(View targetView, int rectMargin, boolean isNeedRect) {
            this.targetView = targetView;
            this.rectMargin = rectMargin;
            this.isNeedRect = isNeedRect;
        }

        public void setHighlightRect(Rect highlightRect) {
            this.highlightRect = highlightRect;
        }
    }

    /**
     * highlightRect is the same Rect instance as the matching GuideRectParameter's, not a copy.
     * arrowSize cannot be set through the constructor and stays 20.
     */
    public static class GuideLineParameter {
        public Rect highlightRect;
        private int arrowSize = 20;//箭头大小
        private int rectToCorner = 50;//矩形和折线转角的距离
        private int cornerToEnd = 300;//转角和文字末端的距离
        private int arrowDirection = 0;//箭头朝向 0:左 1:右 2:上 3:下  默认左
        private int lineDirection = 0;//起点方向 0:左 1:右 2:上 3:下  默认左
        private int textMargin = 10;//文字和引导线的间距
        private String guideText;//引导文字

        public GuideLineParameter(int rectToCorner, int cornerToEnd, int textMargin, int lineDirection, int arrowDirection, String guideText) {
            this.rectToCorner = rectToCorner;
            this.cornerToEnd = cornerToEnd;
            this.guideText = guideText;
            this.textMargin = textMargin;
            this.lineDirection = lineDirection;
            this.arrowDirection = arrowDirection;
        }

        public void setHighlightRect(Rect highlightRect) {
            this.highlightRect = highlightRect;
        }
    }

    public GuideView(Context context) {
        super(context);
        init();
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 初始化画笔
        maskPaint = new Paint();
        maskPaint.setColor(Color.parseColor("#B3000000"));
        maskPaint.setAntiAlias(true);
        highlightPaint = new Paint();
        // CLEAR erases the mask pixels it covers, leaving a transparent hole. This only works
        // because onDraw draws into its own saveLayer, so the pixels beneath the view are not
        // erased.
        highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        highlightPaint.setAntiAlias(true);
        PathEffect dashPathEffect = new DashPathEffect(dashPattern, 0);
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(lineWidth);
        borderPaint.setAntiAlias(true);
        borderPaint.setPathEffect(dashPathEffect);
        // Same dash as the border; arrowPaint below has no path effect, so arrowheads are solid.
        guideLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guideLinePaint.setColor(Color.WHITE);
        guideLinePaint.setStyle(Paint.Style.STROKE);
        guideLinePaint.setStrokeWidth(lineWidth);
        guideLinePaint.setPathEffect(dashPathEffect);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);

        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(Color.WHITE);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(lineWidth);

        guideRectParameters = new ArrayList<>();
        guideLineParameters = new ArrayList<>();
        arrowPath = new Path();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 无引导对象,只绘制遮罩
        if (guideRectParameters.isEmpty()) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
            return;
        }
        // 创建一个覆盖整个 View 的图层
        int layerId = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // 绘制遮罩
        canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);

        // 获取高亮区域并且绘制
        for (GuideRectParameter guideRectParameter : guideRectParameters) {
            Rect highlightRect = guideRectParameter.highlightRect;
            if (highlightRect == null) {
                return;
            }
            // 高亮
            canvas.drawRect(highlightRect, highlightPaint);
            if (guideRectParameter.isNeedRect) {
                // 边框
                canvas.drawRect(highlightRect, borderPaint);
            }
        }

        // 绘制引导线和文字
        for (GuideLineParameter guideLineParameter : guideLineParameters) {
            drawGuideLineAndTextBox(canvas, guideLineParameter);
        }
        // 恢复图层
        canvas.restoreToCount(layerId);
    }

    /**
     * 绘制引导线和文字
     */
    private void drawGuideLineAndTextBox(Canvas canvas, GuideLineParameter guideLineParameter) {
        Rect highlightRect = guideLineParameter.highlightRect;
        int rectToCorner = guideLineParameter.rectToCorner;
        int cornerToEnd = guideLineParameter.cornerToEnd;
        int lineDirection = guideLineParameter.lineDirection;
        String guideText = guideLineParameter.guideText;
        int arrowDirection = guideLineParameter.arrowDirection;
        int arrowSize = guideLineParameter.arrowSize;
        int textMargin = guideLineParameter.textMargin;

        // 计算起点
        int startX = 0;
        int startY = 0;
        if (lineDirection == 0) {
            startX = highlightRect.left;
            startY = highlightRect.centerY();
        } else if (lineDirection == 1) {
            startX = highlightRect.right;
            startY = highlightRect.centerY();
        } else if (lineDirection == 2) {
            startX = highlightRect.centerX();
            startY = highlightRect.top;
        } else if (lineDirection == 3) {
            startX = highlightRect.centerX();
            startY = highlightRect.bottom;
        }
        // 计算终点坐标
        int endX = startX + cornerToEnd;
        int endY = startY + rectToCorner;

        arrowPath.reset();
        arrowPath.moveTo(startX, startY);
        if (lineDirection == 0 || lineDirection == 1) {
            arrowPath.lineTo(endX, startY);
        } else if (lineDirection == 2 || lineDirection == 3) {
            arrowPath.lineTo(startX, endY);
        }
        arrowPath.lineTo(endX, endY);
        canvas.drawPath(arrowPath, guideLinePaint);

        // 绘制箭头
        drawArrow(canvas, endX, endY, arrowSize, arrowDirection);

        // 绘制文字
        if (guideText != null && !guideText.isEmpty()) {
            drawText(canvas, highlightRect, endX, endY, textMargin, arrowDirection, guideText);
        }

    }

    /**
     * 绘制引导线上的箭头,箭头顶点在引导线上
     */
    private void drawArrow(Canvas canvas, float endX, float endY, int arrowSize, int arrowDirection) {
        arrowPath.reset();
        if (arrowDirection == 0) {
            // 左箭头
            arrowPath.moveTo(endX + arrowSize * 1.5f, endY - arrowSize);
            arrowPath.lineTo(endX, endY);
            arrowPath.lineTo(endX + arrowSize * 1.5f, endY + arrowSize);
        } else if (arrowDirection == 1) {
            // 右箭头
            arrowPath.moveTo(endX - arrowSize * 1.5f, endY + arrowSize);
            arrowPath.lineTo(endX, endY);
            arrowPath.lineTo(endX - arrowSize * 1.5f, endY - arrowSize);
        } else if (arrowDirection == 2) {
            // 上箭头
            arrowPath.moveTo(endX + arrowSize, endY + arrowSize * 1.5f);
            arrowPath.lineTo(endX, endY);
            arrowPath.lineTo(endX - arrowSize, endY + arrowSize * 1.5f);
        } else if (arrowDirection == 3) {
            // 下箭头
            arrowPath.moveTo(endX - arrowSize, endY - arrowSize * 1.5f);
            arrowPath.lineTo(endX, endY);
            arrowPath.lineTo(endX + arrowSize, endY - arrowSize * 1.5f);
        }
        canvas.drawPath(arrowPath, arrowPaint);
    }

    /**
     * 绘制文字
     */
    private void drawText(Canvas canvas, Rect highlightRect, int endX, int endY, int textMargin, int arrowDirection, String text) {
        float textX = 0, textY = 0;
        float textWidth = textPaint.measureText(text);
        float textHeight = getTextHeight(textPaint);
        if (arrowDirection == 0) {
            // 箭头向左,文字在左侧
            textX = endX - textWidth - textMargin;
            // drawText positions by baseline, so adding half the font height moves the text down
            // to sit roughly centred on the end point.
            textY = endY + textHeight / 2f;
        } else if (arrowDirection == 1) {
            // 箭头向右,文字在右侧
            textX = endX + textMargin;
            textY = endY + textHeight / 2f;
        } else if (arrowDirection == 2 || arrowDirection == 3) {
            // 箭头朝上或者朝下,文字在下方
            textX = highlightRect.left;
            textY = endY + textHeight + textMargin;
            if (textX + textWidth > getWidth()) {
                // 文字会超出屏幕右边距，向左偏移.x坐标取矩形右边-文字宽度
                textX = highlightRect.right - textWidth;
            }
        }
        // 画文字
        canvas.drawText(text, textX, textY, textPaint);
    }

    /**
     * The ascent is negative, so the subtraction gives the full line height. For example, ascent
     * -46 and descent 12 give 58.
     */
    private float getTextHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return fontMetrics.descent - fontMetrics.ascent;
    }

    /**
     * The target's screen coordinates are converted to this view's coordinates by subtracting this
     * view's screen origin, then padded by rectMargin. For example, a 200x100 target at screen
     * (300,500), with the overlay at (0,80) and margin 20, gives (280,400,520,520). A null target
     * or a negative margin adds nothing and leaves highlightRect null.
     */
    private void addHighlightRect(GuideRectParameter guideRectParameter) {
        View targetView = guideRectParameter.targetView;
        int rectMargin = guideRectParameter.rectMargin;

        if (targetView != null && rectMargin >= 0) {
            // 获取控件的位置和大小
            int[] location = new int[2];
            targetView.getLocationOnScreen(location);
            int[] ownLocation = new int[2];
            getLocationOnScreen(ownLocation);
            int left = location[0] - ownLocation[0];
            int top = location[1] - ownLocation[1];
            int right = left + targetView.getWidth();
            int bottom = top + targetView.getHeight();

            // 添加到高亮区域列表
            Rect highlightRect = new Rect(left - rectMargin, top - rectMargin, right + rectMargin, bottom + rectMargin);
            guideRectParameter.setHighlightRect(highlightRect);
            guideRectParameters.add(guideRectParameter);
            return;
        }
    }

    /**
     * The guide line shares the rect object itself, so both parameters always refer to one rect.
     */
    private void addGuideLine(GuideRectParameter guideRectParameter, GuideLineParameter guideLineParameter) {
        guideLineParameter.setHighlightRect(guideRectParameter.highlightRect);
        guideLineParameters.add(guideLineParameter);
    }

    /**
     * 方法一：
     * 添加要高亮的控件
     *
     * @param guideRectParameter > 高亮框参数
     * @param guideLineParameter > 引导线参数
     */
    public void setParameters(GuideRectParameter guideRectParameter, GuideLineParameter guideLineParameter) {
        addHighlightRect(guideRectParameter);
        // A target that gave no rect gets no guide line either, since the line is drawn from it.
        if (guideRectParameter.highlightRect != null) {
            addGuideLine(guideRectParameter, guideLineParameter);
        }
    }

    /**
     * 方法二：
     * 清除所有高亮和引导线
     */
    public void clearAllHighlights() {
        guideRectParameters.clear();
        guideLineParameters.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 拦截触摸事件
        return true;
    }

}
