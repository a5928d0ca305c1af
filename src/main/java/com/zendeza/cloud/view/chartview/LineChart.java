/*
 * Lays out a plot area inside the padding. It reserves room for the widest Y label on the left,
 * the Y name above, the X labels below and the X name to the right. It then maps every value into
 * that area with a Scale built once per draw. onDraw draws the Y grid and labels and both axis
 * lines and names, then hands each Line to drawLine. drawLine fills under the line, strokes it and
 * dots its points, in that order.
 */
package com.zendeza.cloud.view.chartview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart of the report screens. The Y axis runs from 0 to its largest value and is cut by
 * getYAxisLinesCount() grid lines (drawn with getLinePaint(), which a screen may restyle); a Y label
 * is drawn at each grid line whose value has one. The X axis spreads the X values evenly, each with
 * its label under it. The Y axis name is drawn above the Y axis, the X axis name at the end of the
 * X axis. Each Line is drawn over its gradient fill, its points as dots.
 */
public class LineChart extends View {
    /**
     * Number of grid steps on the Y axis; also the Y maximum used when no value is above zero.
     */
    private static final int Y_AXIS_LINES = 5;

    private final float mDensity;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSeriesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    private List<Line> mLines = new ArrayList<>();
    private Axis mXAxis = new Axis();
    private Axis mYAxis = new Axis();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(1);
        mAxisPaint.setStrokeWidth(1);
        // Label text is 11 sp, so it follows the user's font size setting.
        mTextPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public int getYAxisLinesCount() {
        return Y_AXIS_LINES;
    }

    /**
     * The same Paint object draws every grid line, so changes made through it show at the next
     * draw.
     */
    public Paint getLinePaint() {
        return mLinePaint;
    }

    public void setLines(List<Line> lines) {
        mLines = lines;
        invalidate();
    }

    public void setXAxis(Axis axis) {
        mXAxis = axis;
        invalidate();
    }

    public void setYAxis(Axis axis) {
        mYAxis = axis;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = 6 * mDensity;
        // Full line height of the label font, used to reserve one text row above the plot and one
        // below it.
        float textHeight = mTextPaint.descent() - mTextPaint.ascent();
        float yLabelWidth = 0;
        for (AxisValue value : mYAxis.mValues) {
            yLabelWidth = Math.max(yLabelWidth, mTextPaint.measureText(value.mLabel));
        }
        float left = getPaddingLeft() + yLabelWidth + gap;
        float top = getPaddingTop() + textHeight + gap;
        float right = getWidth() - getPaddingRight() - mTextPaint.measureText(mXAxis.mName) - gap;
        float bottom = getHeight() - getPaddingBottom() - textHeight - gap;
        // A view too small to hold the labels and names draws nothing.
        if (right <= left || bottom <= top) {
            return;
        }

        // Starts at 0, so negative values never lower the Y range; the maximum covers both the Y
        // axis values and all points.
        int yMax = 0;
        for (AxisValue value : mYAxis.mValues) {
            yMax = Math.max(yMax, value.mValue);
        }
        // Starts inverted; with no X values and no points the range stays empty, and Scale puts
        // everything in the middle.
        int xMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        for (AxisValue value : mXAxis.mValues) {
            xMin = Math.min(xMin, value.mValue);
            xMax = Math.max(xMax, value.mValue);
        }
        for (Line line : mLines) {
            for (PointValue point : line.mValues) {
                yMax = Math.max(yMax, point.mY);
                xMin = Math.min(xMin, point.mX);
                xMax = Math.max(xMax, point.mX);
            }
        }
        // Keeps the divisor in Scale.y above zero; when all values are 0, each grid step is 1.
        if (yMax == 0) {
            yMax = Y_AXIS_LINES;
        }
        // The X range is inset by two gaps on each side, so the end points and their dots stay off
        // the axis lines.
        Scale scale = new Scale(left + 2 * gap, right - 2 * gap, xMin, xMax, top, bottom, yMax);

        // Y axis: grid lines with their labels, the axis line and its name.
        mTextPaint.setColor(mYAxis.mTextColor);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Half of ascent plus descent; subtracting it from a line's y centres the text vertically
        // on that line.
        float textCenter = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        // Example: yMax 100 puts steps at 0, 20, … 100; i = 0 is the X axis, so it gets a label
        // but no grid line.
        for (int i = 0; i <= Y_AXIS_LINES; i++) {
            float value = (float) yMax * i / Y_AXIS_LINES;
            float y = scale.y(value);
            if (i > 0) {
                canvas.drawLine(left, y, right, y, mLinePaint);
            }
            for (AxisValue axisValue : mYAxis.mValues) {
                // A label shows only when its value equals a step exactly, so with yMax 100 a Y
                // value of 30 gets no label.
                if (axisValue.mValue == value) {
                    canvas.drawText(axisValue.mLabel, left - gap, y - textCenter, mTextPaint);
                }
            }
        }
        mAxisPaint.setColor(mYAxis.mLineColor);
        canvas.drawLine(left, top, left, bottom, mAxisPaint);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mYAxis.mName, getPaddingLeft(), getPaddingTop() - mTextPaint.ascent(), mTextPaint);

        // X axis: the axis line, a label under each value and the name at the end.
        mAxisPaint.setColor(mXAxis.mLineColor);
        canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
        mTextPaint.setColor(mXAxis.mTextColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (AxisValue value : mXAxis.mValues) {
            // The baseline is one gap below the axis plus the ascent, so the top of each label
            // sits one gap under the axis.
            canvas.drawText(value.mLabel, scale.x(value.mValue), bottom + gap - mTextPaint.ascent(), mTextPaint);
        }
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mXAxis.mName, right + gap, bottom - textCenter, mTextPaint);

        for (Line line : mLines) {
            drawLine(canvas, line, scale, bottom);
        }
    }

    /**
     * Each later layer sits over the earlier one; an empty point list draws nothing, and a single
     * point gives a zero-width fill plus its dots.
     */
    private void drawLine(Canvas canvas, Line line, Scale scale, float bottom) {
        if (line.mValues.isEmpty()) {
            return;
        }
        mPath.reset();
        for (int i = 0; i < line.mValues.size(); i++) {
            PointValue point = line.mValues.get(i);
            if (i == 0) {
                mPath.moveTo(scale.x(point.mX), scale.y(point.mY));
            } else {
                mPath.lineTo(scale.x(point.mX), scale.y(point.mY));
            }
        }
        // The fill is the path closed down to the X axis.
        Path fill = new Path(mPath);
        fill.lineTo(scale.x(line.mValues.get(line.mValues.size() - 1).mX), bottom);
        fill.lineTo(scale.x(line.mValues.get(0).mX), bottom);
        fill.close();
        mSeriesPaint.setStyle(Paint.Style.FILL);
        // The gradient spans the whole plot height, from the plot top to the X axis, and not only
        // from the line's highest point.
        mSeriesPaint.setShader(new LinearGradient(0, scale.mTop, 0, bottom,
                line.mGradientStartColor, line.mGradientEndColor, Shader.TileMode.CLAMP));
        canvas.drawPath(fill, mSeriesPaint);
        // Cleared so that the stroke and dots that follow use plain colours.
        mSeriesPaint.setShader(null);

        mSeriesPaint.setStyle(Paint.Style.STROKE);
        mSeriesPaint.setStrokeWidth(line.mStrokeWidth * mDensity);
        mSeriesPaint.setColor(line.mColor);
        canvas.drawPath(mPath, mSeriesPaint);

        mSeriesPaint.setStyle(Paint.Style.FILL);
        for (PointValue point : line.mValues) {
            float x = scale.x(point.mX);
            float y = scale.y(point.mY);
            mSeriesPaint.setColor(line.mOuterPointColor);
            canvas.drawCircle(x, y, line.mOuterPointRadius * mDensity, mSeriesPaint);
            mSeriesPaint.setColor(line.mInnerPointColor);
            canvas.drawCircle(x, y, line.mInnerPointRadius * mDensity, mSeriesPaint);
        }
    }

    /**
     * Turns chart values into pixels; a single X value sits in the middle.
     */
    private static class Scale {
        final float mLeft;
        final float mRight;
        final int mXMin;
        final int mXMax;
        final float mTop;
        final float mBottom;
        final int mYMax;

        Scale(float left, float right, int xMin, int xMax, float top, float bottom, int yMax) {
            mLeft = left;
            mRight = right;
            mXMin = xMin;
            mXMax = xMax;
            mTop = top;
            mBottom = bottom;
            mYMax = yMax;
        }

        float x(int value) {
            if (mXMax <= mXMin) {
                return (mLeft + mRight) / 2;
            }
            // Example: left 100, right 500, an X range of 0..4 and value 1 give 100 + 400 × 1 / 4
            // = 200.
            return mLeft + (mRight - mLeft) * (value - mXMin) / (mXMax - mXMin);
        }

        float y(float value) {
            // Example: top 0, bottom 400, yMax 100 and value 25 give 400 − 400 × 25 / 100 = 300; a
            // value of 0 lands on the X axis.
            return mBottom - (mBottom - mTop) * value / mYMax;
        }
    }
}
