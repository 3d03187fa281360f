/*
 * Holds the data of one conversation entry: ids, text, a type, the other party's name and id, a
 * conversation id, a last-reply time, an unread count and a state. Every field is set through one
 * constructor, and each has a plain getter and setter with no checks.
 */
package com.sohu.health.qanda;

public class QuestionItem {
	private String id;
	private String content;
	private int type;

	private String another;
	// 对方信息：昵称，用户id
	private String anotherNickName;
	private String anotherUserId;

	private String conversationId;

	private long lastReplayTime;

	private int unReadCount;
	private int state;

	/**
	 * The conversation_id parameter is stored in conversationId, and all ten values are stored as
	 * given.
	 */
	public QuestionItem(String id, String content, int type, String another,
                        String anotherNickName, String anotherUserId, String conversation_id, long lastReplayTime,
                        int unReadCount, int state) {
		this.id = id;
		this.content = content;
		this.type = type;
		this.another = another;
		this.anotherNickName = anotherNickName;
		this.anotherUserId = anotherUserId;
		this.conversationId = conversation_id;
		this.lastReplayTime = lastReplayTime;
		this.unReadCount = unReadCount;
		this.state = state;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAnother() {
		return another;
	}

	public void setAnother(String another) {
		this.another = another;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public long getLastReplayTime() {
		return lastReplayTime;
	}

	public void setLastReplayTime(long lastReplayTime) {
		this.lastReplayTime = lastReplayTime;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getAnotherNickName() {
		return anotherNickName;
	}

	public void setAnotherNickName(String anotherNickName) {
		this.anotherNickName = anotherNickName;
	}

	public String getAnotherUserId() {
		return anotherUserId;
	}

	public void setAnotherUserId(String anotherUserId) {
		this.anotherUserId = anotherUserId;
	}
}
