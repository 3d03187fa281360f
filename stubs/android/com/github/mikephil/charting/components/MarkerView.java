/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

/**
 * A view inflated from a layout that a chart may show for a highlighted entry. The stand-in
 * charts keep it but do not show it (the app's only marker is set on a chart with touch off).
 */
public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /**
     * Fills the view for the entry it is about to show.
     */
    public abstract void refreshContent(Entry e, int dataSetIndex);
}
