/*
 * Builds the settings list from the preferences XML and routes clicks on four entries through one
 * listener. Update asks Umeng for a newer version and reports the result, and sync runs a
 * background favorites sync for logged-in users. Feedback and about open other screens. isSync
 * allows one sync start per resume of the fragment, since onResume resets it, and the update
 * entry's summary shows the current version, marked when the build is internal.
 */
package com.sohu.health.settings;

import static com.sohu.health.settings.SettingsActivity.KEY_PREF_ABOUT;
import static com.sohu.health.settings.SettingsActivity.KEY_PREF_FEEDBACK;
import static com.sohu.health.settings.SettingsActivity.KEY_PREF_SYNC;
import static com.sohu.health.settings.SettingsActivity.KEY_PREF_UPDATE;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sohu.health.R;
import com.sohu.health.base.Constants;
import com.sohu.health.me.AccountController;
import com.sohu.health.sqlite.FavoriteDBAdapter;
import com.sohu.health.universal.UniversalActivity;
import com.sohu.health.universal.WebViewActivity;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.ToastUtil;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingsFragment extends PreferenceFragment {
    /**
     * One listener is shared by all four entries and tells them apart by key.
     */
    Preference.OnPreferenceClickListener clickListener;
    /**
     * True once a sync has been started since the last onResume; another tap then only gets a
     * no-repeat toast.
     */
    private boolean isSync = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded before the findPreference calls below, which need these entries to exist.
        addPreferencesFromResource(R.xml.preferences);

        //统一使用clickListener处理各设置项的点击事件
        clickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean isClicked = false;
                // Returns true for the four handled keys and false for any other key, leaving that
                // click to default handling.
                switch (preference.getKey()){
                    case KEY_PREF_UPDATE:
                        // Automatic popup is turned off so the listener decides what to show. Only
                        // an available update opens the dialog, each of the three other listed
                        // results gives a toast, and any other status shows nothing.
                        UmengUpdateAgent.setUpdateAutoPopup(false);
                        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                            @Override
                            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                                switch (updateStatus) {
                                    case 0: // has update
                                        UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
                                        break;
                                    case 1: // has no update
                                        ToastUtil.showMessage(getActivity(), getResources().getString(R.string.update_newest));
                                        break;
                                    case 2: // none wifi
                                        ToastUtil.showMessage(getActivity(), getResources().getString(R.string.update_no_wifi));
                                        break;
                                    case 3: // time out
                                        ToastUtil.showMessage(getActivity(), getResources().getString(R.string.err_outoftime));
                                        break;
                                }
                            }
                        });

                        // The outcome arrives later in the listener set above, so that listener
                        // has to be in place before this call.
                        UmengUpdateAgent.update(getActivity());
                        isClicked = true;
                        break;
                    case KEY_PREF_SYNC:
                        // Logged-out users get a login reminder, and isSync stays unchanged so
                        // they can try again after signing in.
                        if(StatusHelper.isLogin(getActivity())!=false) {
                            if (!isSync) {
                                // getFavor runs first, then uploadFavoriteData, both on one
                                // background thread. The toast appears right away, not when they
                                // finish. The thread takes the application context, since the
                                // screen may be left before it runs.
                                final Context context = getActivity().getApplicationContext();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AccountController.getFavor(context);
                                        FavoriteDBAdapter adapter = new FavoriteDBAdapter(context);
                                        adapter.uploadFavoriteData();
                                    }
                                }).start();
                                ToastUtil.showMessage(getActivity(), getActivity().getResources().getString(R.string.setting_sync_toast));
                                // Set as soon as the thread starts, not when it finishes, so any
                                // further tap before the next onResume is refused even if the work
                                // has already ended.
                                isSync = true;
                            } else {
                                ToastUtil.showMessage(getActivity(), getActivity().getResources().getString(R.string.err_norepeat));
                            }
                        }else {
                            ToastUtil.showMessage(getActivity(), getActivity().getResources().getString(R.string.remind_login_tip));
                        }
                        isClicked = true;
                        break;
                    case KEY_PREF_FEEDBACK:
                        UniversalActivity.start(getActivity(), "feedback_fragment", "");
                        isClicked = true;
                        break;
                    case KEY_PREF_ABOUT:
                        WebViewActivity.start(getActivity(), Constants.getUrl(Constants.URL_ABOUT, "关于"), getActivity().getResources().getString(R.string.setting_about_summary));
                        isClicked = true;
                        break;
                }

                return isClicked;
            }
        };

        //设置点击事件
        Preference pref_update = findPreference(KEY_PREF_UPDATE);
        pref_update.setOnPreferenceClickListener(clickListener);
        Preference pref_sync = findPreference(KEY_PREF_SYNC);
        pref_sync.setOnPreferenceClickListener(clickListener);
        Preference pref_feedback = findPreference(KEY_PREF_FEEDBACK);
        pref_feedback.setOnPreferenceClickListener(clickListener);
        Preference pref_about = findPreference(KEY_PREF_ABOUT);
        pref_about.setOnPreferenceClickListener(clickListener);

        //设置检查更新版本号显示
        pref_update.setSummary("点击查看是否有新版本（当前版本V"+ StatusHelper.getVersionName(getActivity()) +(StatusHelper.isInternal(getActivity())?"-内部版）":"）"));

        // With a version name X, the summary set above ends in "VX-内部版）" on an internal build and
        // in "VX）" otherwise. The default view is then built from the preferences loaded above.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Each return to this screen allows one more sync start.
        isSync = false;
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The static agent no longer holds this screen through the update listener.
        UmengUpdateAgent.setUpdateListener(null);
        super.onDestroy();
    }
}
