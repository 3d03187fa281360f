/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
