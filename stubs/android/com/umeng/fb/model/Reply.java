/*
 * Stand-in for Umeng feedback (com.umeng.fb), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.umeng.fb.model;

/**
 * One message of a feedback conversation, from the user or from a developer.
 */
public class Reply {

    public static final String TYPE_USER = "user";
    public static final String TYPE_DEV = "dev";

    /** A user reply not yet on the server. */
    public static final String STATUS_NOT_SENT = "not_sent";
    /** A user reply on the server. */
    public static final String STATUS_SENT = "sent";
    /** A developer reply not yet reported to a SyncListener. */
    public static final String STATUS_NEW = "new";
    /** A developer reply reported to a SyncListener. */
    public static final String STATUS_READ = "read";

    public String replyId;
    public String content;
    /** TYPE_USER or TYPE_DEV. */
    public String type;
    /** Milliseconds since 1970: the server's time once synced, the device's time before. */
    public long createdAt;
    public String status;

    Reply(String replyId, String content, String type, long createdAt, String status) {
        this.replyId = replyId;
        this.content = content;
        this.type = type;
        this.createdAt = createdAt;
        this.status = status;
    }
}
