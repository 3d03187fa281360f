/*
 * Stand-in for the Umeng SDK (com.umeng), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.umeng.update;

/**
 * A newer version on offer.
 */
public class UpdateResponse {

    public String version;
    public String updateLog;

    public UpdateResponse(String version, String updateLog) {
        this.version = version;
        this.updateLog = updateLog;
    }
}
