/*
 * Stores an ordered list of tab names in the private "tabs" file, one string per key, with the
 * list index as text ("0", "1", ...) as the key, and rebuilds the list by reading those keys in
 * order.
 */
package com.sohu.health.sp;

import android.content.Context;

import java.util.ArrayList;

public class CustomTabSP extends BaseSP{
   
	// 文件名字 
	private static final String FILE_NAME = "tabs";
	// mode 
	private static final int MODE = Context.MODE_PRIVATE;
	
	
	public static CustomTabSP instance;
	
	
	protected CustomTabSP(Context mContext, String mName, int mMode) {
		super(mContext.getApplicationContext(), mName, mMode);
	}
	
	public static CustomTabSP getInstance(Context context) {
		if(instance != null) {
			return instance;
		} else {
			return getInstance(context.getApplicationContext(), FILE_NAME, MODE);
		}
	}
	
	private static synchronized CustomTabSP getInstance(Context context, String name, int mode) {
				if (instance == null) {
					instance = new CustomTabSP(context, name, mode);
				}
		return instance;
	}

	
	public boolean putTabs(ArrayList<String> tabList) {
		clear(); // 旧列表较长时，多出的序号不再留下
		for(int i =0; i < tabList.size(); i++) {
			putString("" + i, tabList.get(i));
		}
		return true;
	}
	public boolean putChannelTabs(ArrayList<String> tabList) {
		clear();
		for(int i =0; i < tabList.size(); i++) {
			putString("" + i, tabList.get(i));
		}
		return true;
	}
	/**
	 * Reads keys "0", "1", ... and stops at the first one whose value equals the empty string, so
	 * an empty tab name in the saved list cuts the returned list short at that point.
	 */
	public ArrayList<String> getTabs() {
		ArrayList<String> list = new ArrayList<>();
		int i = 0;
		while(true) {
			
			if(getString("" + i).equals("")) {
				break;
			}
			list.add(getString("" + (i)));
			i++;
		}
		return list;
	}

	

}
