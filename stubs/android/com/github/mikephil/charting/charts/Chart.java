/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

/**
 * Base of the stand-in charts: a plain View that holds its data and settings and draws them in
 * onDraw of the subclass.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T mData;
    protected String mDescription = "";
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightEnabled = true;
    protected Highlight[] mIndicesToHighlight;
    protected Legend mLegend = new Legend();
    protected XAxis mXAxis = new XAxis();
    protected MarkerView mMarkerView;
    protected float mExtraTopOffset = 0f;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    /**
     * Sets the highlighted entries; null clears them.
     */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setMarkerView(MarkerView v) {
        mMarkerView = v;
    }

    /**
     * Extra space above the chart, in dp.
     */
    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = offset;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
