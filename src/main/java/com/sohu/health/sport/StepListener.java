package com.sohu.health.sport;

/**
 * StepListener is used with StepDetector to receive a "step" event when the
 * user takes a step.
 */
public interface  StepListener {
	/** When the step detector detects a step the onStep() function is called.
	 */
	public void onStep();
}
