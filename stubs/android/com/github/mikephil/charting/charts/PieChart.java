/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * Draws the first data set as a ring (or a disc without a hole), one slice per entry sized by
 * the entry's absolute value, starting at the rotation angle and going clockwise. The centre
 * shows the percentage set with setPercentage.
 */
public class PieChart extends PieRadarChartBase<PieData> {

    private boolean mDrawHole = true;
    private boolean mHoleTransparent = false;
    private int mTransparentCircleColor = Color.WHITE;
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    private boolean mDrawCenterText = true;
    private boolean mDrawSliceText = true;
    private int mPercentage = -1;

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColorTransparent(boolean transparent) {
        mHoleTransparent = transparent;
    }

    /**
     * This stub never draws the transparent circle, so its colour and radius (next setters) have
     * no effect, unlike MPAndroidChart, which draws a translucent ring around the hole.
     */
    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    /**
     * Hole radius in percent of the chart radius.
     */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    /**
     * Only stored: this stub draws no labels on the slices, unlike MPAndroidChart, which draws
     * each slice's x-value when this is enabled.
     */
    public void setDrawSliceText(boolean enabled) {
        mDrawSliceText = enabled;
    }

    /**
     * The percentage drawn in the centre as "N%".
     */
    public void setPercentage(int percentage) {
        mPercentage = percentage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSetCount() == 0) {
            return;
        }
        PieDataSet set = mData.getDataSet();
        List<Entry> entries = set.getYVals();
        float total = 0f;
        int nonZero = 0;
        for (Entry e : entries) {
            total += Math.abs(e.getVal());
            if (e.getVal() != 0f) {
                nonZero++;
            }
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - dp(2);
        if (total <= 0f || radius <= 0f) {
            return;
        }

        float holeRadius = mDrawHole ? radius * mHoleRadius / 100f : 0f;
        float space = nonZero > 1 ? set.getSliceSpace() : 0f;
        if (mDrawHole) {
            // A ring: each slice is a stroked arc between the hole and the outer edge.
            float mid = (radius + holeRadius) / 2f;
            mOval.set(cx - mid, cy - mid, cx + mid, cy + mid);
            mSlicePaint.setStyle(Paint.Style.STROKE);
            mSlicePaint.setStrokeWidth(radius - holeRadius);
        } else {
            mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            mSlicePaint.setStyle(Paint.Style.FILL);
        }
        float angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = 360f * Math.abs(entries.get(i).getVal()) / total;
            if (sweep > space) {
                mSlicePaint.setColor(set.getColor(i));
                canvas.drawArc(mOval, angle + space / 2f, sweep - space, !mDrawHole, mSlicePaint);
            }
            angle += sweep;
        }
        if (mDrawHole && !mHoleTransparent) {
            // The hole is always white here, whereas MPAndroidChart takes its colour from
            // setHoleColor.
            mHolePaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, holeRadius, mHolePaint);
        }

        if (mDrawCenterText && mPercentage >= 0) {
            mCenterTextPaint.setColor(set.getColor(entries.size() - 1));
            mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
            mCenterTextPaint.setTextSize(radius * 0.4f);
            Paint.FontMetrics fm = mCenterTextPaint.getFontMetrics();
            canvas.drawText(mPercentage + "%", cx, cy - (fm.ascent + fm.descent) / 2f, mCenterTextPaint);
        }
    }
}
