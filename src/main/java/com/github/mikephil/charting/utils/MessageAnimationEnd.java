package com.github.mikephil.charting.utils;

/**
 * Immutable event object; isEnd is fixed from the flag passed in.
 */
public class MessageAnimationEnd {
    public final boolean isEnd;

    public MessageAnimationEnd(boolean isEnd) {
        this.isEnd = isEnd;
    }
}
