/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.github.mikephil.charting.components;

/**
 * Only its enabled flag is used; the stand-in charts draw no legend.
 */
public class Legend extends ComponentBase {
}
