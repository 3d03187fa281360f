package com.github.mikephil.charting.utils;

/**
 * Immutable event object; isEnd is fixed from the welcome-animation flag passed in.
 */
public class MessageAnimationEnd {
    public final boolean isEnd;

    public MessageAnimationEnd(boolean welcomeAnimationIsEnd) {
        this.isEnd = welcomeAnimationIsEnd;
    }
}
