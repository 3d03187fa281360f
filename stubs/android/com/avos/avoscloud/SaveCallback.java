/*
 * Stand-in for the LeanCloud (AVOS Cloud) Android SDK (com.avos.avoscloud), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud;

/**
 * Told on the main thread when a save in the background ends; e is null on success.
 */
public abstract class SaveCallback {

    public abstract void done(AVException e);
}
