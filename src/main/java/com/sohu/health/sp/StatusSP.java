package com.sohu.health.sp;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Private "status" file holding flags, ids, a draft, tag lists and the last stored version code.
 */
public class StatusSP extends BaseSP{
   
	// 文件名字 
	private static final String FILE_NAME = "status";
	// mode 
	private static final int MODE = Context.MODE_PRIVATE;
	
	//subscribed info
	private static final String HAS_SUBSCRIBED = "has_subscribed";
	//device info has send
	private static final String HAS_DEVICE_INFO_SEND = "has_device_info_send";
	//healthplus question id
	private static final String HEALTHPLUS_QUESTION_ID = "health_plus_q_id";
	//topconversation id
	private static final String TOP_Conversation = "top_conversation";
	//ask tag list
	private static final String ASK_TAG_LIST = "ask_tag_list";
	//old App version(Code)
	private static final String OLD_VERSION_CODE = "old_version_code";
	//QuestionDraft
	public static final String SAVE_QUESTION_DRAFT = "question_draft";
	
	/**
	 * Guide keys live in the same file as the fixed keys above.
	 */
	public static final String GUIDE_INCEPT_CONVERSATION = "guide_incept_conversation";
	public static final String GUIDE_ADOPT_ANSWER = "guide_adopt_answer";
	public static final String GUIDE_GO_ASK = "guide_go_ask";
	public static final String GUIDE_ADD_LABEL = "guide_add_label";
	public static final String GUIDE_END_CONVERSATION = "guide_end_conversation";
	
	
	public static StatusSP instance;
	
	
	protected StatusSP(Context mContext, String mName, int mMode) {
		super(mContext, mName, mMode);
	}
	
	/**
	 * Returns the existing instance without locking. Creation uses the application context.
	 */
	public static StatusSP getInstance(Context context) {
		if(instance != null) {
			return instance;
		} else {
			return getInstance(context.getApplicationContext(), FILE_NAME, MODE);
		}
	}
	
	private static synchronized StatusSP getInstance(Context context, String name, int mode) {
		// Checked again under the lock, so concurrent first calls build only one instance.
		if(instance == null) {
			instance = new StatusSP(context, name, mode);
		}
		return instance;
	}

	/**
	 * get has subscribed value
	 * @return
	 */
	public boolean hasSubscribed() {
		return getBoolean(HAS_SUBSCRIBED);
	}
	/**
	 * put has subscribed value
	 * @return
	 */
	public boolean putHasSubscribed(boolean hasSubscribe) {
		return putBoolean(HAS_SUBSCRIBED, hasSubscribe);
		
	}
	
	/**
	 * get if device info send value
	 * @return
	 */
	public boolean hasDeviceInfoSend() {
		return getBoolean(HAS_DEVICE_INFO_SEND);
	}
	/**
	 * put if device info send value
	 * @return
	 */
	public boolean putDeviceInfoSend(boolean isSend) {
		return putBoolean(HAS_DEVICE_INFO_SEND, isSend);
		
	}
	
	/**
	 * get healthplus QuestionId value
	 * @return
	 */
	public String getHealthPlusQuestionId() {
		return getString(HEALTHPLUS_QUESTION_ID);
	}
	/**
	 * put healthplus QuestionId value
	 * @return
	 */
	public boolean putHealthPlusQuestionId(String id) {
		return putString(HEALTHPLUS_QUESTION_ID, id);
		
	}
	
	/**
	 * get topConversationId value
	 * @return
	 */
	public String getTopConversation() {
		return getString(TOP_Conversation);
	}
	/**
	 * put topConversationId value
	 * @return
	 */
	public boolean putTopConversation(String conversationId) {
		return putString(TOP_Conversation, conversationId);
		
	}


	/**
	 * 
	 * save ask tag list
	 * @param array
	 */
	public boolean putAskTagList(ArrayList array) {
		// Raw list serialized to JSON. Elements are written by their runtime type.
		String value = new Gson().toJson(array);
		return super.putString(ASK_TAG_LIST, value);
	}

	/**
	 * 
	 * get ask tag list
	 */
	public ArrayList getAskTagList() {
		String value = super.getString(ASK_TAG_LIST);
		// Elements come back as Gson's default types, for example Double for numbers.
		return new Gson().fromJson(value, ArrayList.class);
	}

	/**
	 * The key is chosen by the caller and shares this file, so it must not match a fixed key such
	 * as has_subscribed.
	 */
	public boolean getIsNotFirstUse(String key) {
		return getBoolean(key);
	}
	
	public boolean putIsNotFirstUse(String key, boolean isNotFirst) {
		return putBoolean(key, isNotFirst);
	}

	
	/**
	 * get old version code value
	 * @return
	 */
	public int getOldVersionCode() {
		return getInt(OLD_VERSION_CODE);
	}
	/**
	 * put old version code value
	 * @return
	 */
	public boolean putOldVersionCode(int versionCode) {
		return putInt(OLD_VERSION_CODE, versionCode);
		
	}
	
	/**
	 * get SaveQuestionDraft
	 * @return
	 */
	public String getSaveQuestionDraft() {
		return getString(SAVE_QUESTION_DRAFT);
	}
	/**
	 * put SaveQuestionDraft
	 * @return
	 */
	public Boolean putSaveQuestionDraft(String draftStr) {
		// Boxes putString's boolean result into a Boolean.
		return putString(SAVE_QUESTION_DRAFT, draftStr);
	}
	
	/**
	 * 重新登录时的配置值复位函数
	 */
	public void logoutClear() {
		// Resets only the subscription flag. The token, draft, guide flags and version code are
		// kept.
		putHasSubscribed(false);
	}
	
	
	

}
