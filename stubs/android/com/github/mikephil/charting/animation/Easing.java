/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }

    /**
     * The eased fraction for a linear fraction t in 0..1.
     */
    public static float getInterpolation(EasingOption option, float t) {
        switch (option) {
            case EaseInOutQuad:
            default:
                return t < 0.5f ? 2f * t * t : -1f + (4f - 2f * t) * t;
        }
    }
}
