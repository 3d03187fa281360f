/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.utils.MessageAnimationEnd;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Draws each data set as a closed polygon around a centre disc: entry j of n sits at angle
 * j * 360 / n clockwise from twelve o'clock, its distance from the disc's edge in proportion to
 * the largest value. The x-labels are spread evenly round the outside, whatever their number.
 * The disc shows today's and yesterday's totals; a spoke marks the current slot.
 */
public class RadarChart extends PieRadarChartBase<RadarData> {

    private static final int TEXT_GREY = Color.rgb(120, 120, 120);
    private static final long FRAME_MILLIS = 16;

    private float mWebLineWidth = 2.5f;
    private float mWebLineWidthInner = 1.5f;
    private int mWebAlpha = 150;
    private YAxis mYAxis = new YAxis();
    private int mStepsToday = 0;
    private int mStepsYesterday = 0;
    private int mNowCount = -1;
    /** Share of each value drawn, 0..1; graduallyShow animates it. */
    private float mPhase = 1f;
    private long mRevealStart;
    private int mRevealDuration;
    private Easing.EasingOption mRevealEasing;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRevealStep = new Runnable() {
        @Override
        public void run() {
            float t = mRevealDuration > 0 ? (float) (SystemClock.uptimeMillis() - mRevealStart) / mRevealDuration : 1f;
            if (t >= 1f) {
                mPhase = 1f;
                invalidate();
                EventBus.getDefault().post(new MessageAnimationEnd(true));
            } else {
                mPhase = Easing.getInterpolation(mRevealEasing, t);
                invalidate();
                mHandler.postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Width of the spokes in dp.
     */
    public void setWebLineWidth(float width) {
        mWebLineWidth = width;
    }

    /**
     * Width of the rings in dp.
     */
    public void setWebLineWidthInner(float width) {
        mWebLineWidthInner = width;
    }

    public void setWebAlpha(int alpha) {
        mWebAlpha = alpha;
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public void setSteps_today(int steps) {
        mStepsToday = steps;
    }

    public void setSteps_yesterday(int steps) {
        mStepsYesterday = steps;
    }

    /**
     * The current slot (0..143 for ten-minute slots), marked by a spoke.
     */
    public void setNowCount(int nowCount) {
        mNowCount = nowCount;
    }

    /**
     * Lets the polygons grow from the centre disc to their values over durationMillis, eased as
     * given, one step per frame on the main thread, and posts MessageAnimationEnd(true) on
     * EventBus when done. A reveal still running starts over without posting.
     */
    public void graduallyShow(int durationMillis, Easing.EasingOption option) {
        mHandler.removeCallbacks(mRevealStep);
        mRevealStart = SystemClock.uptimeMillis();
        mRevealDuration = durationMillis;
        mRevealEasing = option;
        mPhase = 0f;
        invalidate();
        mHandler.postDelayed(mRevealStep, FRAME_MILLIS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float labelSize = dp(mXAxis.getTextSize());
        float top = dp(mExtraTopOffset);
        float cx = getWidth() / 2f;
        float cy = (top + getHeight()) / 2f;
        float radius = Math.min(getWidth(), getHeight() - top) / 2f - labelSize * 2.5f;
        if (mData == null || radius <= 0f) {
            return;
        }
        float hole = radius * 0.45f;
        List<String> xVals = mData.getXVals();

        // web: rings, then one spoke per label
        mWebPaint.setStyle(Paint.Style.STROKE);
        mWebPaint.setColor(Color.rgb(122, 122, 122));
        mWebPaint.setAlpha(mWebAlpha);
        mWebPaint.setStrokeWidth(dp(mWebLineWidthInner));
        int rings = Math.max(mYAxis.getLabelCount() - 1, 1);
        for (int i = 0; i <= rings; i++) {
            canvas.drawCircle(cx, cy, hole + (radius - hole) * i / rings, mWebPaint);
        }
        mWebPaint.setStrokeWidth(dp(mWebLineWidth));
        for (int i = 0; i < xVals.size(); i++) {
            drawSpoke(canvas, cx, cy, hole, radius, 360f * i / xVals.size(), mWebPaint);
        }

        // labels
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(labelSize);
        mTextPaint.setColor(TEXT_GREY);
        if (mXAxis.isEnabled()) {
            for (int i = 0; i < xVals.size(); i++) {
                double a = Math.toRadians(360f * i / xVals.size());
                float r = radius + labelSize * 0.8f + mTextPaint.measureText(xVals.get(i)) / 2f * (float) Math.abs(Math.sin(a));
                canvas.drawText(xVals.get(i), cx + (float) (r * Math.sin(a)),
                        cy - (float) (r * Math.cos(a)) + labelSize / 3f, mTextPaint);
            }
        }

        // data
        float max = mData.getYMax();
        if (max <= 0f) {
            max = 1f;
        }
        int slots = 0;
        int todayColor = Color.rgb(52, 152, 219);
        for (RadarDataSet set : mData.getDataSets()) {
            List<Entry> entries = set.getYVals();
            int n = entries.size();
            if (n == 0) {
                continue;
            }
            slots = Math.max(slots, n);
            todayColor = set.getColor();
            mPath.reset();
            for (int j = 0; j < n; j++) {
                Entry e = entries.get(j);
                double a = Math.toRadians(360f * e.getXIndex() / n);
                float r = hole + (radius - hole) * mPhase * Math.max(e.getVal(), 0f) / max;
                float x = cx + (float) (r * Math.sin(a));
                float y = cy - (float) (r * Math.cos(a));
                if (j == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mPath.close();
            if (set.isDrawFilledEnabled()) {
                mDataPaint.setStyle(Paint.Style.FILL);
                mDataPaint.setColor(set.getColor());
                mDataPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(mPath, mDataPaint);
            }
            mDataPaint.setStyle(Paint.Style.STROKE);
            mDataPaint.setColor(set.getColor());
            mDataPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(mPath, mDataPaint);
        }

        // the current slot
        if (mNowCount >= 0 && slots > 0) {
            mDataPaint.setColor(todayColor);
            mDataPaint.setStrokeWidth(dp(1.5f));
            drawSpoke(canvas, cx, cy, hole, radius, 360f * (mNowCount % slots) / slots, mDataPaint);
        }

        // centre disc with the totals
        mDataPaint.setStyle(Paint.Style.FILL);
        mDataPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, hole, mDataPaint);
        mTextPaint.setColor(todayColor);
        mTextPaint.setTextSize(hole * 0.45f);
        canvas.drawText(String.valueOf(mStepsToday), cx, cy, mTextPaint);
        mTextPaint.setColor(TEXT_GREY);
        mTextPaint.setTextSize(hole * 0.2f);
        canvas.drawText("昨日 " + mStepsYesterday, cx, cy + hole * 0.4f, mTextPaint);
    }

    private void drawSpoke(Canvas canvas, float cx, float cy, float from, float to, float degrees, Paint paint) {
        double a = Math.toRadians(degrees);
        float sin = (float) Math.sin(a);
        float cos = (float) Math.cos(a);
        canvas.drawLine(cx + from * sin, cy - from * cos, cx + to * sin, cy - to * cos, paint);
    }
}
