/*
 * Event object carrying a step count plus a flag saying whether it changed.
 */
package com.sohu.health.message;

public class MessageSportStep {
    public int steps;
    public boolean isChanged;//是否有变化

    public MessageSportStep(int steps, boolean isChanged) {
        this.steps = steps;
        this.isChanged = isChanged;
    }
}
