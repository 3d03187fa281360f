/*
 * Carries a step total as an immutable event, fixed once at construction.
 */
package com.github.mikephil.charting.utils;

public class MessageEvent {
    public final int total;

    public MessageEvent(int steps) {
        this.total = steps;
    }
}
