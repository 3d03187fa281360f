/*
 * Caches news feeds in the private "NewsData" file. Each feed (recommended, newest, subscribed,
 * hot search queries) and the recommended tag list is turned into a JSON string with Gson and
 * stored under its own key, then parsed back on read. Every put replaces the whole stored value
 * for that key, and every get returns a new object parsed from the stored text.
 */
package com.sohu.health.sp;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;

public class NewsDataSP extends BaseSP{
   
	// 文件名字 
	private static final String FILE_NAME = "NewsData";
	// mode 
	private static final int MODE = Context.MODE_PRIVATE;
	
	//News recommand data
	private static final String RECOMMEND = "recommend";
	//News search recommand data
	private static final String SEARCH_COMMEND_SUGGESTION = "search_commend_suggestion";
	//News newest data
	private static final String NEWEST = "newest";
	//News subscribed data
	private static final String SUBSCRIBE = "subscribe";
	
	//recommend tag list
	private static final String RECOMMEND_TAG_LIST = "recommend_tag_list";
	

	private static NewsDataSP instance;
	
	
	protected NewsDataSP(Context mContext, String mName, int mMode) {
		super(mContext, mName, mMode);
	}
	
	/**
	 * Unlike the other preference singletons here, the whole method is synchronized, so each call
	 * takes the lock even after the object exists.
	 */
	public static synchronized NewsDataSP getInstance(Context context) {
		if(instance != null) {
			return instance;
		} else {
			instance = new NewsDataSP(context.getApplicationContext(), FILE_NAME, MODE);
			return instance;
		}
	}
	
	/**
	 * 
	 * save recommend data
	 * @param array
	 */
	public boolean putRecommendData(JsonArray array) {
		String value = new Gson().toJson(array);
		return super.putString(RECOMMEND, value);
	}

	/**
	 * 
	 * get recommend data
	 */
	public JsonArray getRecommendData() {
		String value = super.getString(RECOMMEND);
		return new Gson().fromJson(value, JsonArray.class);
	}
	
	
	

	/**
	 * 
	 * save newest data
	 * @param array
	 */
	public boolean putNewestData(JsonArray array) {
		String value = new Gson().toJson(array);
		return super.putString(NEWEST, value);
	}

	/**
	 * 
	 * get newest data
	 */
	public JsonArray getNewestData() {
		String value = super.getString(NEWEST);
		return new Gson().fromJson(value, JsonArray.class);
	}
	
	
	

	/**
	 * 
	 * save subscribe data
	 * @param array
	 */
	public boolean putSubscribeData(JsonArray array) {
		String value = new Gson().toJson(array);
		return super.putString(SUBSCRIBE, value);
	}

	/**
	 * 
	 * get subscribe data
	 */
	public JsonArray getSubscribeData() {
		String value = super.getString(SUBSCRIBE);
		return new Gson().fromJson(value, JsonArray.class);
	}
	
	/**
	 * 
	 * save recommend tag list
	 * @param array
	 */
	public boolean putRecommendTagList(ArrayList array) {
		String value = new Gson().toJson(array);
		return super.putString(RECOMMEND_TAG_LIST, value);
	}

	/**
	 * 
	 * get recommend tag list
	 */
	public ArrayList getRecommendTagList() {
		String value = super.getString(RECOMMEND_TAG_LIST);
		// With a raw ArrayList target Gson picks the element types itself: JSON strings come back
		// as String and numbers as Double, so a saved list [1, 2] reads back as [1.0, 2.0].
		return new Gson().fromJson(value, ArrayList.class);
	}

	public boolean putSearchHotQueryData(JsonArray array) {
		String value = new Gson().toJson(array);
		return super.putString(SEARCH_COMMEND_SUGGESTION, value);
	}

	/**
	 * Written as a JsonArray but read as a plain ArrayList; the JSON text is the same, and element
	 * types follow the same Gson defaults as getRecommendTagList.
	 */
	public ArrayList getSearchHotQueryData() {
		String value = super.getString(SEARCH_COMMEND_SUGGESTION);
		return new Gson().fromJson(value, ArrayList.class);
	}
	
	

}
