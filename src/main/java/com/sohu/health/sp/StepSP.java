/*
 * Holds one string under the key "step_today" in the private "step" file, and exposes clear
 * publicly to wipe that file.
 */
package com.sohu.health.sp;

import android.content.Context;

public class StepSP extends BaseSP {
	private static final String FILE_NAME = "step";
	// mode 
	private static final int MODE = Context.MODE_PRIVATE;
	//today date
	private static final String STEP_TODAY = "step_today";
	public static StepSP instance;

	private StepSP(Context mContext, String mName, int mMode) {
		super(mContext, mName, mMode);
	}

	public static StepSP getInstance(Context context) {
		if(instance != null) {
			return instance;
		} else {
			return getInstance(context.getApplicationContext(), FILE_NAME, MODE);
		}
	}

	/**
	 * Each call to this public overload builds a new StepSP and replaces the shared instance,
	 * while the one-argument getInstance reaches it only while the field is null.
	 */
	public static synchronized StepSP getInstance(Context context, String name,
			int mode) {
		instance = new StepSP(context, name, mode);
		return instance;
	}
	
	public String getTodayDate() {
		return getString(STEP_TODAY);
	}
	
	public boolean putTodayDate(String today) {
		return putString(STEP_TODAY, today);
	}
	
	@Override
	public boolean clear() {
		return super.clear();
	}
	

}
