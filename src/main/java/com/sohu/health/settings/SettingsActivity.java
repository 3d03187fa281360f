/*
 * Hosts the settings fragment and reacts to changes of two shared preferences while the screen is
 * in the foreground. The step switch sends a CHANGED message to the handler taken from AppData,
 * with arg1 set to 1 for on and 0 for off. The push switch subscribes to or leaves the "public"
 * push channel, and each change also shows a toast. The listener is registered in onResume and
 * removed in onPause, so changes made while paused are not reported here.
 */
package com.sohu.health.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import com.avos.avoscloud.PushService;
import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.article.ArticleActivity;
import com.sohu.health.base.AppData;
import com.sohu.health.base.ToolbarActivity;
import com.sohu.health.util.ToastUtil;
import com.umeng.fb.FeedbackAgent;

public class SettingsActivity extends ToolbarActivity {
    /**
     * Preference keys: the fragment handles clicks on feedback, about, sync and update, and this
     * activity handles changes to step and push.
     */
    public static final String KEY_PREF_FEEDBACK = "pref_feedback";
    public static final String KEY_PREF_STEP = "pref_step";
    public static final String KEY_PREF_PUSH = "pref_push";
    public static final String KEY_PREF_ABOUT = "pref_about";
    public static final String KEY_PREF_SYNC = "pref_sync";
    public static final String KEY_PREF_UPDATE = "pref_update";

    private MainActivity.MyHandler handler;
    /**
     * Held in a field because SharedPreferences keeps its registered listeners only weakly; a
     * listener held only locally could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;
    private static final int CHANGED = 16;

    /**
     * Set only on a fresh start; after recreation it stays null and the restored fragment is used
     * instead.
     */
    private SettingsFragment settingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = ((AppData)getApplication()).getHandler();

        setContentView(R.layout.activity_settings);

        // After recreation the FragmentManager restores the list, so only a fresh start adds it.
        if(savedInstanceState == null){
            settingsFragment = new SettingsFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.settings_fragment_content, settingsFragment).commit();
        }
        //监听设置变化
        changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only step and push are acted on, and any other key is ignored.
                switch (key){
                    case KEY_PREF_STEP:
                        // The new value is read back from the preferences with default false, so a
                        // removed key counts as off.
                        if(sharedPreferences.getBoolean(KEY_PREF_STEP, false)) {
                            ToastUtil.showMessage(SettingsActivity.this, getResources().getString(R.string.setting_summary_step_on));
                            Message msg = new Message();
                            msg.what = CHANGED;
                            msg.arg1 =1;
                            handler.sendMessage(msg);
                        }else {
                            Message msg = new Message();
                            msg.what = CHANGED;
                            msg.arg1 =0;
                            handler.sendMessage(msg);
                            ToastUtil.showMessage(SettingsActivity.this, getResources().getString(R.string.setting_summary_step_off));
                        }
                        break;
                    case KEY_PREF_PUSH:
                        if(sharedPreferences.getBoolean(KEY_PREF_PUSH, false)) {
                            pushSwitch(true);
                            ToastUtil.showMessage(SettingsActivity.this, getResources().getString(R.string.setting_summary_push_on));
                        }else {
                            pushSwitch(false);
                            ToastUtil.showMessage(SettingsActivity.this, getResources().getString(R.string.setting_summary_push_off));
                        }
                        break;
                    default:
                        break;
                }

            }
        };
        setUpUmengFeedback();

    }

    private void pushSwitch(boolean open) {
        if (open) {
            // ArticleActivity is the screen opened from a notification on this channel.
            PushService.subscribe(this, "public", ArticleActivity.class);
        } else {
            PushService.unsubscribe(this, "public");
        }
    }

    /**
     * Syncs Umeng feedback once each time this activity is created.
     */
    private void setUpUmengFeedback() {
        FeedbackAgent fb = new FeedbackAgent(SettingsActivity.this);
        fb.sync();
    }

    @Override
    protected void onResume() {
        // Registered on the default preferences, the same store the preference screen writes to.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(changeListener);

        super.onResume();
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(changeListener);
        super.onPause();
    }
}
