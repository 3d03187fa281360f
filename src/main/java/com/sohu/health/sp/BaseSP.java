package com.sohu.health.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper over one SharedPreferences file. Missing keys read as "", false and 0; every write
 * is committed and returns the commit result.
 */
public class BaseSP {

    private SharedPreferences mSharedPreferences;

    protected BaseSP(Context ctx, String fileName, int mode) {
        mSharedPreferences = ctx.getSharedPreferences(fileName, mode);
    }

    protected String getString(String key) {
        return mSharedPreferences.getString(key, "");
    }

    protected boolean putString(String key, String value) {
        return mSharedPreferences.edit().putString(key, value).commit();
    }

    protected boolean getBoolean(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    protected boolean putBoolean(String key, boolean value) {
        return mSharedPreferences.edit().putBoolean(key, value).commit();
    }

    protected int getInt(String key) {
        return mSharedPreferences.getInt(key, 0);
    }

    protected boolean putInt(String key, int value) {
        return mSharedPreferences.edit().putInt(key, value).commit();
    }

    /**
     * Removes every key of the file.
     */
    protected boolean clear() {
        return mSharedPreferences.edit().clear().commit();
    }
}
