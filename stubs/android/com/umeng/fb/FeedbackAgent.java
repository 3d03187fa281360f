/*
 * Stand-in for Umeng feedback (com.umeng.fb), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

/**
 * Entry to the device's feedback conversation with the developers.
 */
public class FeedbackAgent {

    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The device's one conversation. */
    public Conversation getDefaultConversation() {
        return Conversation.ofDevice(mContext);
    }

    /** Sends unsent user replies and fetches developer replies; new ones stay unreported for a later listener. */
    public void sync() {
        getDefaultConversation().sync(null);
    }
}
