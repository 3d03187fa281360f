/*
 * Keeps the signed-in account in the private preferences file "account". The token string and the
 * int account type are stored directly, while an AccountModel and a PersonalInfo are each kept as
 * a Gson JSON string under their own key. Callers reach it only through getInstance, which builds
 * one shared object on the application context, and all reads and writes go through the BaseSP
 * helpers.
 */
package com.sohu.health.sp;

import android.content.Context;

import com.google.gson.Gson;
import com.sohu.health.model.AccountModel;
import com.sohu.health.model.PersonalInfo;

public class AccountSP extends BaseSP{
   
	// 文件名字 
	private static final String FILE_NAME = "account";
	// mode 
	private static final int MODE = Context.MODE_PRIVATE;
	
	//token
	private static final String ACCESS_TOKEN = "access_token";
	//account type
	private static final String ACCOUNT_TYPE = "account_type";
	//account info
	private static final String FILE_INFO = "info";
	
	private static AccountSP instance;
	
	
	protected AccountSP(Context mContext, String mName, int mMode) {
		super(mContext, mName, mMode);
	}
	
	/**
	 * The fast path reads the field without a lock; only while it is still null does the call drop
	 * into the synchronized overload, which checks again, so two first callers get the same
	 * object.
	 */
	public static AccountSP getInstance(Context context) {
		if(instance != null) {
			return instance;
		} else {
			return getInstance(context.getApplicationContext(), FILE_NAME, MODE);
		}
	}
	
	private static synchronized AccountSP getInstance(Context context, String name, int mode) {
		
		if(instance == null) {
			instance = new AccountSP(context, name, mode);
		}
		return instance;
	}
	
	/**
	 * get token value
	 * @return
	 */
	public String getToken() {
		return getString(ACCESS_TOKEN);
	}
	/**
	 * put token value
	 * @return
	 */
	public boolean putToken(String token) {
		return putString(ACCESS_TOKEN, token);
		
	}
	/**
	 * get account type
	 * @return
	 */
	public int getAccountType() {
		return getInt(ACCOUNT_TYPE);
	}
	/**
	 * put account type
	 * @return
	 */
	public boolean putAccountType(int type) {
		return putInt(ACCOUNT_TYPE, type);
		
	}
	

	/**
	 * 获取账号
	 * @return
	 */
	public AccountModel getAccount() {
		// The account JSON lives under the key "account", the same text as the file name; Gson
		// turns a null or empty string into null, so this returns null when nothing was saved.
		String info = getString(FILE_NAME);
		Gson gson = new Gson();
		return gson.fromJson(info, AccountModel.class);
	}
	/**
	 * 保存账号
	 * @param account
	 * @return
	 */
	public boolean putAccount(AccountModel account) {
		Gson gson = new Gson();
		String info = gson.toJson(account);
		return putString(FILE_NAME, info);
	}
	/**
	 * 清空账号信息
	 * @return
	 */
	public boolean clearAccount() {
		return clear();
	}
	
	/**
	 * 获取账户详细信息
	 * @return
	 */
	public PersonalInfo getPersonalInfo() {
		String info = getString(FILE_INFO);
		Gson gson = new Gson();
		return gson.fromJson(info, PersonalInfo.class);
	}
	/**
	 * 保存账号信息
	 * @param info
	 * @return
	 */
	public boolean putPersonalInfo(PersonalInfo info) {
		Gson gson = new Gson();
		String str = gson.toJson(info);
		return putString(FILE_INFO, str);
	}
	
}
