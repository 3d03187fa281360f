/*
 * Application subclass that sets up the app once per process in onCreate: server and LeanCloud
 * keys, analytics, the message handler, a chained crash handler, the image loader and leak
 * detection. It keeps the application context in a static field so the static helpers can open
 * SharedPreferences without a Context; they work only after onCreate. Two preference files serve
 * as key sets, read posts capped at 100 and likes uncapped.
 */
package com.sohu.health.base;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.qanda.CustomMessageHandler;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StatusHelper;
import com.squareup.leakcanary.LeakCanary;

import java.util.Map;

public class AppData extends Application {
    /**
     * Null until onCreate runs; before that context() returns null and getPreferences throws
     * NullPointerException.
     */
    static Context _context;
    private boolean isDebug = false;

    public static final String PREF_READED_NEWS_LIST = "readed_news_list.pref"; //已读新闻缓存文件名
    public static final String PREF_THUMBS_UP_LIST = "thumbs_up_list.pref";//点赞记录缓存文件名

    private static boolean isLogonStatusChanged = false;//登录状态是否改变
    private static int calledTimes = 0;
    private  MainActivity.MyHandler handler;

    @Override
    public void onCreate() {

        super.onCreate();
        // Stored before any other setup, so static helpers reached from later steps already find a
        // context.
        _context = getApplicationContext();


        //数据分析
        appSettings(isDebug, isDebug, false, true);
        // appSettings has just run AVOSCloud.initialize, so LeanCloud is set up ahead of this and
        // the message handler below.
        AVAnalytics.enableCrashReport(this, true);

        //消息传递机制初始化
        AVIMMessageManager.registerMessageHandler(AVIMTypedMessage.class, new CustomMessageHandler(this));

        //异常捕捉
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps the handler installed before, so the crash is logged here and then still passed
        // on.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
                // The handler set before, e.g. crash reporting or the system's, still ends the app.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        });

        initImageLoader();

        //内存泄露检测
        LeakCanary.install(this);
    }

    /**
     * 初始化ImageLoader.
     */
    private void initImageLoader() {
        // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory but dropping
        // alpha.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_on_loading)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * With onCreate's values (false, false, false, true) this picks the production server and key,
     * turns both logs off and lets analytics follow StatusHelper.isInternal.
     */
    private void appSettings(boolean isUsingTestServer, boolean isUsingTestAppKey, boolean isLogEnable, boolean isAnalyticsSwitchEnabled) {
        Constants.setIsUsingTestServer(isUsingTestServer);//服务器配置切换

        if (isAnalyticsSwitchEnabled) {
            AVAnalytics.setAnalyticsEnabled(!StatusHelper.isInternal(this));//内测版不上报
        }
        AVOSCloud.setDebugLogEnabled(isLogEnable);//LeanCloud日志
        DebugLog.setLogEnable(isLogEnable);//自定义全局调试日志

        //LeanCloud应用加载
        if (isUsingTestAppKey) {
            AVOSCloud.initialize(this, "YOUR_TEST_APP_ID", "YOUR_TEST_APP_KEY");//测试使用
        } else {
            AVOSCloud.initialize(this, "YOUR_APP_ID", "YOUR_APP_KEY");//生产使用

        }
    }

    public void handleUncaughtException(Thread thread, Throwable ex) {
        // Only logs and prints the stack trace; ending the process is left to the previous
        // handler.
        DebugLog.e(thread.getName() + "  " + ex.toString());

        ex.printStackTrace();

    }

    public MainActivity.MyHandler getHandler() {
        return handler;
    }

    public void setHandler(MainActivity.MyHandler handler) {
        this.handler = handler;
    }

    /**
     * 返回应用的上下文
     *
     * @return
     */
    public static synchronized AppData context() {
        return (AppData) _context;
    }

    /**
     * Editor.clear is applied before the puts when the edit is written, so a file already holding
     * 100 keys is emptied and keeps only the new one: 100 entries plus one put leaves 1. The count
     * is taken before the put, so re-adding an existing key still triggers the clear.
     */
    public static void putReadedPostList(String preferenceName, String key, String value) {
        SharedPreferences sharedPreferences = getPreferences(preferenceName);
        Map<String, ?> map = sharedPreferences.getAll();
        int size = map.size();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //记录达到100条时清空
        if (size >= 100) {
            editor.clear();
        }
        editor.putString(key, value);
        editor.apply();
    }


    /**
     * fileName在缓存列表listName中是否存在
     *
     * @param listName
     * @param fileName
     * @return
     */
    public static boolean isOnReadedPostList(String listName, String fileName) {
        // Only the key's presence is checked; the stored value is ignored.
        return getPreferences(listName).contains(fileName);
    }

    /**
     * fileName加入点赞缓存列表
     *
     * @param fileName
     * @param value
     */
    public static void putThumbsUpList(String fileName, String value) {
        // Unlike the read list, this file is never trimmed.
        SharedPreferences sharedPreferences = getPreferences(PREF_THUMBS_UP_LIST);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(fileName, value);
        editor.apply();
    }

    /**
     * 判断fileName是否被点赞过
     *
     * @param fileName
     * @return
     */
    public static boolean isOnThumbsUpList(String fileName) {
        return getPreferences(PREF_THUMBS_UP_LIST).contains(fileName);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static SharedPreferences getPreferences(String name) {
        return context().getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    public static boolean isLogonStatusChanged() {
        return isLogonStatusChanged;
    }

    /**
     * true is stored at once; false raises calledTimes from 0 to 1, passes the test, resets it to
     * 0 and is then stored.
     */
    public static void setIsLogonStatusChanged(boolean isLogonStatusChanged) {
        if (isLogonStatusChanged) {
            AppData.isLogonStatusChanged = isLogonStatusChanged;
        } else {
            calledTimes++;
            if (calledTimes >= 1) {
                calledTimes = 0;
                AppData.isLogonStatusChanged = isLogonStatusChanged;
            }
        }
    }
}
