/*
 * Static helpers that read the account from AccountSP, package and manifest data from
 * PackageManager, and a stored version code from StatusSP. Lookups that fail fall back to fixed
 * values: false, "0.0", 0 or "unknown". isThisVersionFirstRun compares getVersionCode with the
 * stored code and writes the new code back, so it reports true once per upgrade.
 */
package com.sohu.health.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sohu.health.model.AccountModel;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.StatusSP;

/**
 * 设备、版本、账户状态相关的辅助工具类
 */
public class StatusHelper {
    /**
     * Public mutable flag shared across the process. No method in this class reads or writes it.
     */
    public static boolean isServiceBound = false;

    /**
     * 判断用户是否登陆
     *
     * @param context 上下文
     * @return true 登陆 <br>
     * false 未登陆
     */
    public static boolean isLogin(Context context) {
        // Only a TYPE_NORMAL account counts as logged in, so anonymous accounts and a missing
        // account both give false.
        AccountModel accountModel = AccountSP.getInstance(context.getApplicationContext()).getAccount();
        return accountModel != null && accountModel.type == AccountModel.TYPE_NORMAL;   // 0: 登陆账户
    }

    public static boolean isAnonymous(Context context) {
        AccountModel accountModel = AccountSP.getInstance(context.getApplicationContext()).getAccount();
        // True only for a stored account of TYPE_ANONYMOUS; a missing account gives false.
        return accountModel != null && accountModel.type == AccountModel.TYPE_ANONYMOUS;   // 2: 匿名账户
    }

    /**
     * 判断用户是否是用户自己
     *
     * @param context 上下文
     * @param idUser  用户id
     * @return true idUser为用户id <br>
     * false idUser不是用户id
     */
    public static boolean isIdMine(Context context, String idUser) {
        // equals is called on the stored id, so a null idUser gives false, as does a null account.
        AccountModel accountModel = AccountSP.getInstance(context.getApplicationContext()).getAccount();
        return accountModel != null && accountModel.mUserId.equals(idUser);
    }

    /**
     * 是否是内部版本
     *
     * @param context Context
     * @return true 内部版本<br>
     * false 公开版本
     */
    public static boolean isInternal(Context context) {
        // The result stays false when the package cannot be found. Otherwise it is true only when
        // the "leancloud" meta-data value equals "internal".
        boolean isInternal = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            DebugLog.i("channel: " + appInfo.metaData.getString("leancloud"));
            isInternal = appInfo.metaData.getString("leancloud").equals("internal");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isInternal;
    }

    /**
     * 版本名称
     *
     * @param context 上下文
     * @return 版本名称
     */
    public static String getVersionName(Context context) {
        // "0.0" is returned when the package lookup throws.
        String version = "0.0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 版本号
     *
     * @param context 上下文
     * @return 版本号
     */
    public static int getVersionCode(Context context) {
        // A failed lookup returns 0.
        int code = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * 获取渠道名称
     *
     * @param context 上下文
     * @return 渠道名称
     */
    public static String getChannel(Context context) {
        // Returns the UMENG_CHANNEL meta-data value. "unknown" is returned when there is no
        // package manager, no meta-data bundle, or the package is not found. A bundle without that
        // key gives null from getString.
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo.metaData != null) {
                    return applicationInfo.metaData.getString("UMENG_CHANNEL");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * 检测是否是当前版本的第一次启动
     *
     * @param context 上下文
     */
    public static boolean isThisVersionFirstRun(Context context) {
        boolean isThisVersionFirstRun = false;
        // With a stored code of 12 and a current code of 13, this returns true and stores 13, so
        // the next call returns false. An equal or lower current code returns false and writes
        // nothing.
        if (StatusHelper.getVersionCode(context) > StatusSP.getInstance(context).getOldVersionCode()) {
            isThisVersionFirstRun = true;
            StatusSP.getInstance(context).putOldVersionCode(StatusHelper.getVersionCode(context));
        }
        return isThisVersionFirstRun;
    }
}
