/*
 * Stand-in for Umeng feedback (com.umeng.fb), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

/**
 * The result of Conversation.sync, called on the main thread.
 */
public interface SyncListener {

    /** Developer replies not reported to a listener before (possibly none). */
    void onReceiveDevReply(List<Reply> replies);

    /** User replies this sync sent to the server (possibly none). */
    void onSendUserReply(List<Reply> replies);
}
