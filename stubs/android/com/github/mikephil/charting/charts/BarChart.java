/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.MessageEvent;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Draws the first data set as vertical bars, one slot per x-index, with the left axis labels
 * and the x-labels below. After zoomInFromRight only the last slots are in view and a
 * horizontal drag scrolls through the others. A tap highlights the bar under the finger and
 * posts its value as MessageEvent on EventBus.
 */
public class BarChart extends BarLineChartBase<BarData> {

    /**
     * Slots in view after zoomInFromRight. With 13, the point at 9/12 of the width, where
     * SportFragment highlights after the zoom, lies on the 30th of its 33 slots (today) whatever
     * the width of the axis labels.
     */
    private static final int ZOOMED_SLOTS = 13;

    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;
    private float mGradientTop = -1f;
    private float mGradientBottom = -1f;
    /** First slot in view (fractional while scrolled) and the number of slots in view, 0 = all. */
    private float mVisibleStart = 0f;
    private int mVisibleCount = 0;
    private Highlight mHighlight;

    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /**
     * The bars are filled with a vertical gradient over the height between top and bottom,
     * from the set's colour at the top to a paler one at the bottom. Left and right are unused.
     */
    public void setGradientPosition(float left, float bottom, float right, float top) {
        mGradientTop = 0f;
        mGradientBottom = bottom - top;
    }

    /**
     * Shows only the last slots of the data, so the newest bars fill the view.
     */
    public void zoomInFromRight() {
        mVisibleCount = ZOOMED_SLOTS;
        mVisibleStart = Math.max(slotCount() - ZOOMED_SLOTS, 0);
        invalidate();
    }

    @Override
    public void setData(BarData data) {
        super.setData(data);
        clampStart();
    }

    /**
     * The highlight for the bar under x (y is not used); the slot is kept within the data.
     */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        float slot = slotWidth();
        int index = (int) mVisibleStart;
        if (slot > 0f) {
            index = (int) Math.floor(mVisibleStart + (x - contentLeft()) / slot);
        }
        index = Math.max(0, Math.min(index, slotCount() - 1));
        return new Highlight(index, 0);
    }

    /**
     * Highlights the bar of h; null clears it.
     */
    public void highlightTouch(Highlight h) {
        mHighlight = h;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mLastX = mDownX;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getX() - mDownX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging && slotWidth() > 0f) {
                    mVisibleStart -= (event.getX() - mLastX) / slotWidth();
                    clampStart();
                    invalidate();
                }
                mLastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging && mHighlightEnabled) {
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    highlightTouch(h);
                    BarDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
                    float value = set == null ? 0f : set.getYValForXIndex(h.getXIndex());
                    EventBus.getDefault().post(new MessageEvent((int) value));
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSetCount() == 0 || slotWidth() <= 0f) {
            return;
        }
        float left = contentLeft();
        float right = contentRight();
        float top = contentTop();
        float bottom = contentBottom();
        float axisMax = axisMax();
        float slot = slotWidth();

        // left axis labels and grid lines
        mTextPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        mTextPaint.setColor(Color.DKGRAY);
        mGridPaint.setColor(Color.rgb(220, 220, 220));
        mGridPaint.setStrokeWidth(dp(0.7f));
        if (mAxisLeft.isEnabled()) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            int count = Math.max(mAxisLeft.getLabelCount(), 2);
            for (int i = 0; i < count; i++) {
                float value = axisMax * i / (count - 1);
                float y = bottom - (bottom - top) * i / (count - 1);
                canvas.drawText(mAxisLeft.getFormattedLabel(value), left - dp(4), y + mTextPaint.getTextSize() / 3f, mTextPaint);
                if (mAxisLeft.isDrawGridLinesEnabled()) {
                    canvas.drawLine(left, y, right, y, mGridPaint);
                }
            }
        }
        canvas.drawLine(left, bottom, right, bottom, mGridPaint);

        // bars
        BarDataSet set = mData.getDataSetByIndex(0);
        int color = set.getColor();
        if (mGradientBottom > mGradientTop) {
            int pale = Color.argb(90, Color.red(color), Color.green(color), Color.blue(color));
            mBarPaint.setShader(new LinearGradient(0, mGradientTop, 0, mGradientBottom, color, pale, Shader.TileMode.CLAMP));
        } else {
            mBarPaint.setShader(null);
            mBarPaint.setColor(color);
        }
        float space = slot * set.getBarSpace() / 2f;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (BarEntry e : set.getYVals()) {
            float x = left + (e.getXIndex() - mVisibleStart) * slot;
            if (x + slot < left || x > right) {
                continue;
            }
            float y = bottom - (bottom - top) * Math.max(e.getVal(), 0f) / axisMax;
            canvas.drawRect(x + space, y, x + slot - space, bottom, mBarPaint);
            if (mHighlight != null && mHighlight.getXIndex() == e.getXIndex()) {
                mGridPaint.setColor(Color.argb(120, 0, 0, 0));
                canvas.drawRect(x + space, y, x + slot - space, bottom, mGridPaint);
                mGridPaint.setColor(Color.rgb(220, 220, 220));
            }
        }
        canvas.restore();

        // x-labels, one every (space between labels + 1) slots
        if (mXAxis.isEnabled()) {
            mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            List<String> xVals = mData.getXVals();
            int step = mXAxis.getSpaceBetweenLabels() + 1;
            for (int i = 0; i < xVals.size(); i += step) {
                float x = left + (i - mVisibleStart + 0.5f) * slot;
                if (x >= left && x <= right) {
                    canvas.drawText(xVals.get(i), x, bottom + mTextPaint.getTextSize() * 1.3f, mTextPaint);
                }
            }
        }
    }

    private int slotCount() {
        if (mData == null) {
            return 0;
        }
        int count = mData.getXVals().size();
        BarDataSet set = mData.getDataSetByIndex(0);
        if (set != null) {
            for (BarEntry e : set.getYVals()) {
                count = Math.max(count, e.getXIndex() + 1);
            }
        }
        return count;
    }

    private int visibleSlots() {
        int count = slotCount();
        return mVisibleCount > 0 && mVisibleCount < count ? mVisibleCount : count;
    }

    private void clampStart() {
        mVisibleStart = Math.max(0f, Math.min(mVisibleStart, slotCount() - visibleSlots()));
    }

    private float slotWidth() {
        int n = visibleSlots();
        return n > 0 ? (contentRight() - contentLeft()) / n : 0f;
    }

    /**
     * The top of the left axis: the largest value plus the space on top, rounded up to a whole
     * number of label steps of 1, 2 or 5 times a power of ten.
     */
    private float axisMax() {
        float max = mData.getYMax() * (1f + mAxisLeft.getSpaceTop() / 100f);
        if (max <= 0f) {
            return 1f;
        }
        int steps = Math.max(mAxisLeft.getLabelCount() - 1, 1);
        double raw = max / steps;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = raw <= magnitude ? magnitude : raw <= 2 * magnitude ? 2 * magnitude
                : raw <= 5 * magnitude ? 5 * magnitude : 10 * magnitude;
        return (float) (step * steps);
    }

    private float contentLeft() {
        if (mData == null || !mAxisLeft.isEnabled()) {
            return dp(8);
        }
        mTextPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        return mTextPaint.measureText(mAxisLeft.getFormattedLabel(axisMax())) + dp(8);
    }

    private float contentRight() {
        return getWidth() - dp(8);
    }

    private float contentTop() {
        return dp(8) + dp(mAxisLeft.getTextSize()) + dp(mExtraTopOffset);
    }

    private float contentBottom() {
        return getHeight() - dp(mXAxis.getTextSize()) * 2f;
    }
}
