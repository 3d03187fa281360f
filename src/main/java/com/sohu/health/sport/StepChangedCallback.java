/*
 * Callback type reporting a step total and an int stepsDayBefore.
 */
package com.sohu.health.sport;

public interface StepChangedCallback {
	public void stepsChanged(long total,int stepsDayBefore);
}
