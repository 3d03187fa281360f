/*
 * Stand-in for the LeanCloud (AVOS Cloud) instant-messaging SDK (com.avos.avoscloud.im.v2), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;

/**
 * Told on the main thread when AVIMClient.open or close ends; e is null on success.
 */
public abstract class AVIMClientCallback {

    public abstract void done(AVIMClient client, AVIMException e);
}
