/*
 * Carries one flag saying whether the user has logged in or logged out.
 */
package com.sohu.health.message;

/**
 * Notification對象：用戶登入／登出
 * 
 */
public class MessageLogonStatus {

	public boolean isLogon;

	public MessageLogonStatus(boolean isLogon) {
		this.isLogon = isLogon;
	}
}
