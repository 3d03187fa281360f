/*
 * Stand-in for the Umeng SDK (com.umeng), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.umeng.update;

/**
 * Told the result of an update check: 0 a newer version, 1 none, 2 no Wi-Fi, 3 time-out.
 */
public interface UmengUpdateListener {

    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
