/*
 * Hosts the app's four tabs, switching between lazily created fragments by hiding the visible ones
 * and showing or adding the chosen one in a single transaction, while a sliding indicator animates
 * under the tab bar. A channel-editing fragment can slide over the news content, and the
 * isChannelShow flag tracks it so back presses and tab switches remove it first. On creation it
 * registers the push installation, subscribes to push channels, runs the update check and
 * optionally starts the step-counting service, then checks for feedback replies. The step service
 * can also be toggled later through MyHandler, which the application object holds while this
 * activity lives.
 */
package com.sohu.health;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.google.gson.JsonObject;
import com.sohu.health.article.ArticleActivity;
import com.sohu.health.base.AppData;
import com.sohu.health.base.Constants;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.base.ToolbarActivity;
import com.sohu.health.me.AccountActivity;
import com.sohu.health.me.MeFragment;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.AccountNetwork;
import com.sohu.health.news.ChannelsFragment;
import com.sohu.health.news.NewsFragment;
import com.sohu.health.qanda.ClientManager;
import com.sohu.health.qanda.CustomMessageHandler;
import com.sohu.health.qanda.FragmentQuestionList;
import com.sohu.health.settings.SettingsActivity;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.sport.StepService;
import com.sohu.health.sqlite.DatabaseAdapter;
import com.sohu.health.universal.ToolsFragment;
import com.sohu.health.universal.UniversalActivity;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.ToastUtil;
import com.sohu.health.util.UIHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.update.UmengUpdateAgent;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends ToolbarActivity implements
        AdapterView.OnItemClickListener {
    /**
     * Tab indices run from 1 to 4; setTabState subtracts one to index tabPos, and TAB_NUM sizes
     * that array.
     */
    private final int TAB_NEWS = 1, TAB_QANDA = 2, TAB_TOOL = 3, TAB_ME = 4, TAB_NUM = 4;
    public static final int ASK_NEW_QUESTION = 1;

    /**
     * The message what value MyHandler reacts to; arg1 of 1 starts the step service and 0 stops
     * it.
     */
    private static final int CHANGED = 16;
    private TextView tab_choose;
    private TextView tIndicate;
    /**
     * Left x offset in pixels of each tab slot, filled by initTabAnimation; slot 0 keeps the int
     * array default of 0.
     */
    private int[] tabPos;
    /**
     * Zero-based slot where the indicator currently rests, so the next animation starts where the
     * last one ended.
     */
    private int currIndex = 0;
    private Animation animation = null;
    FragmentManager fm;
    Fragment newsFragment, toolFragment, meFragment, qandaFragment;
    ChannelsFragment channelsFragment;

    private MyHandler handler;
    private StepService iService = null;
    /**
     * True while the channels editor is added; onBackPressed and setTabSelection check it so they
     * can remove the editor first.
     */
    private boolean isChannelShow = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The main screen is the root, so the toolbar's back button is hidden.
        findViewById(R.id.btn_back).setVisibility(View.GONE);

        initView();
        DebugLog.i("init finished");
        fm = getSupportFragmentManager();

        // Only a fresh start adds the news fragment. After recreation the FragmentManager restores
        // its fragments, and adding again would stack a second copy, so they are taken back by tag.
        if (savedInstanceState == null) {
            newsFragment = new NewsFragment();
            fm.beginTransaction().add(R.id.main_fragment, newsFragment, "newsFragment").commit();
            toolbarTitle.setBackgroundResource(R.drawable.ic_bar_title_news);

        } else {
            newsFragment = fm.findFragmentByTag("newsFragment");
            qandaFragment = fm.findFragmentByTag("QuestionList");
            toolFragment = fm.findFragmentByTag("toolFragment");
            meFragment = fm.findFragmentByTag("meFragment");
            channelsFragment = (ChannelsFragment) fm.findFragmentByTag("channelsFragment");
            // Restores the flag so that back and tab switches still remove a channels editor the
            // system brought back.
            isChannelShow = channelsFragment != null && channelsFragment.isAdded();
        }

        // Saving the current installation registers this device for push; the outcome is only
        // logged.
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    DebugLog.i("Save installation to server success");
                } else {
                    DebugLog.e("err: " + e.toString());
                }
            }
        });


        // Stored on the application so other screens can post CHANGED messages that reach
        // MyHandler while this activity lives.
        handler = new MyHandler();
        ((AppData) getApplication()).setHandler(handler);

        configApp();

        MobclickAgent.updateOnlineConfig(this);

        syncFb();
    }

    private void initView() {
        findViewById(R.id.btn_tab_qanda).setOnClickListener(this);
        findViewById(R.id.btn_tab_news).setOnClickListener(this);
        findViewById(R.id.btn_tab_tool).setOnClickListener(this);
        findViewById(R.id.btn_tab_me).setOnClickListener(this);

        this.setTitle("");
        initTabAnimation();
    }

    /**
     * Splits the screen width into four equal slots and sizes both the highlight and the indicator
     * line to one slot. Example: a 1080-pixel-wide screen gives tabPos {0, 270, 540, 810} and a
     * 270-pixel-wide indicator.
     */
    private void initTabAnimation() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int W_screen = dm.widthPixels;
        DebugLog.i("屏幕尺寸： 宽度= " + W_screen + " 高度= " + dm.heightPixels + " 密度= " + dm.densityDpi);

        tabPos = new int[TAB_NUM];
        tabPos[1] = W_screen / TAB_NUM;
        tabPos[2] = (int) (tabPos[1] * 2.0);
        tabPos[3] = (int) (tabPos[1] * 3.0);
        tab_choose = (TextView) findViewById(R.id.tab_choose);
        tIndicate = (TextView) findViewById(R.id.tab_indicate_line);
        tab_choose.setWidth(tabPos[1]);
        tIndicate.setWidth(tabPos[1]);
    }

    /**
     * Applies the preference defaults, then acts on them: push subscription defaults to on, and
     * the step service defaults to off.
     */
    private void configApp() {
        // Because readAgain is false, the XML defaults are written only on the first run, so later
        // user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.getBoolean(SettingsActivity.KEY_PREF_PUSH, true)) {
            // Push messages on these channels open ArticleActivity; the test channel is added only
            // when the test server is in use.
            PushService.subscribe(this, "public", ArticleActivity.class);
            if (Constants.isUsingTestServer) {
                PushService.subscribe(this, "test", ArticleActivity.class);
            }
        }
        // The update check runs only in release builds.
        if (!BuildConfig.DEBUG) {
            // Settings' check by hand leaves its listener and auto pop-up off on the agent.
            UmengUpdateAgent.setUpdateListener(null);
            UmengUpdateAgent.setUpdateAutoPopup(true);
            UmengUpdateAgent.update(this);
        }
        if (sharedPref.getBoolean(SettingsActivity.KEY_PREF_STEP, false)) {
            // Starts and binds the step counter when the user has turned step counting on.
            stepServiceOn(true);
        }
        ClientManager.openClient(this);
    }

    /**
     * Slides the channels editor over the main content and records it on the back stack;
     * isChannelShow lets onBackPressed close it through removeChannelFragment.
     */
    public void addChannelFragment() {
        channelsFragment = new ChannelsFragment();
        fm.beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_in_from_right,
                        R.anim.fragment_slide_out_from_right)
                .add(R.id.main_fragment, channelsFragment, "channelsFragment").addToBackStack(null)
                .commit();
        isChannelShow = true;
    }

    /**
     * Sends the editor's analytics before the transaction removes it, then clears isChannelShow so
     * later back presses go to ExitApp.
     */
    private void removeChannelFragment() {
        channelsFragment.sendAnalytics();

        fm.beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_in_from_right,
                        R.anim.fragment_slide_out_from_right).remove(channelsFragment).commit();
        isChannelShow = false;
    }

    /**
     * Called when a channel is picked in the editor. A changed channel order goes through
     * channelChanged so the news fragment reloads its channels first; either way the editor is
     * removed, and then the news fragment selects and switches to the picked position.
     */
    public void channelClicked(int position, boolean isChanged) {
        if (isChanged) {
            channelChanged(isChanged);
        } else {
            removeChannelFragment();
        }

        ((NewsFragment) newsFragment).setSelectedTab(position);
        ((NewsFragment) newsFragment).changeToChannel(position);
    }

    /**
     * Closes the editor; only when the order changed does it tell the news fragment to reload its
     * channels and show a toast.
     */
    public void channelChanged(boolean isChanged) {
        removeChannelFragment();

        if (isChanged) {
            if (newsFragment != null) {
                ((NewsFragment) newsFragment).channelsChanged();
            }

            ToastUtil.showMessage(this, "频道顺序已更新！");
        }
    }

    @Override
    public void onDestroy() {
        // Saves pending step data and unbinds. The static isServiceBound flag is cleared so that a
        // later activity instance binds again.
        super.onDestroy();
        if (iService != null) {
            iService.saveData();
        }
        if (StatusHelper.isServiceBound) {
            unbindService(mConnection);
            StatusHelper.isServiceBound = false;
        }
        // A new adapter is built here only to close the database.
        DatabaseAdapter dbAdapter = new DatabaseAdapter(this);
        dbAdapter.close();
        DebugLog.i("db is closed");
        // The application no longer hands this destroyed activity's handler to settings screens.
        if (((AppData) getApplication()).getHandler() == handler) {
            ((AppData) getApplication()).setHandler(null);
        }
    }


    /**
     * Adds a hide for each tab fragment that exists and is visible to the caller's transaction;
     * nothing is committed here.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (newsFragment != null && newsFragment.isVisible()) {
            transaction.hide(newsFragment);
        }
        if (qandaFragment != null && qandaFragment.isVisible()) {
            transaction.hide(qandaFragment);
        }
        if (toolFragment != null && toolFragment.isVisible()) {
            transaction.hide(toolFragment);
        }
        if (meFragment != null && meFragment.isVisible()) {
            transaction.hide(meFragment);
        }
    }

    /**
     * Builds one transaction that hides every visible tab, then shows the chosen tab's fragment or
     * creates it under a fixed tag, which onCreate uses to find it again after recreation. Each
     * tab also sets the toolbar title image. An unknown index only hides the tabs and commits.
     */
    private void setTabSelection(FragmentTransaction transaction, int index) {
        hideFragments(transaction);

        // A tab switch closes the channels editor first, so it does not stay over another tab.
        if (index != 0 && isChannelShow) {
            removeChannelFragment();
        }

        switch (index) {

            case TAB_NEWS:
                toolbarTitle.setBackgroundResource(R.drawable.ic_bar_title_news);
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                    transaction.add(R.id.main_fragment, newsFragment, "newsFragment");
                } else {
                    transaction.show(newsFragment);
                }
                DebugLog.i("TAG: " + newsFragment.getTag());
                break;
            case TAB_QANDA:
                toolbarTitle.setBackgroundResource(R.drawable.ic_bar_title_qanda);
                if (qandaFragment == null) {
                    DebugLog.i("new FragmentQuestionList");
                    qandaFragment = new FragmentQuestionList();
                    transaction.add(R.id.main_fragment, qandaFragment, "QuestionList");
                } else {
                    transaction.show(qandaFragment);
                }
                DebugLog.i("TAG: " + qandaFragment.getTag());
                break;
            case TAB_TOOL:
                toolbarTitle.setBackgroundResource(R.drawable.ic_bar_title_tools);
                if (toolFragment == null) {
                    toolFragment = new ToolsFragment();
                    transaction.add(R.id.main_fragment, toolFragment, "toolFragment");
                } else {
                    transaction.show(toolFragment);
                }
                break;
            case TAB_ME:
                toolbarTitle.setBackgroundResource(R.drawable.ic_bar_title_mine);
                if (meFragment == null) {
                    meFragment = new MeFragment();
                    transaction.add(R.id.main_fragment, meFragment, "meFragment");
                } else {
                    transaction.show(meFragment);
                }
                break;

            default:
                break;
        }

        transaction.commit();

        // The tab index is logged as a custom analytics event after the commit.
        AnalyticsHelper.addCustomEvent(this, index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the ask-question screen is handled; other request codes
        // and cancelled results are ignored.
        if (requestCode == ASK_NEW_QUESTION) {
            DebugLog.i("in result");
            if (resultCode == RESULT_OK) {
                DebugLog.i("result: ok");


                // Signed-in users get a confirmation whose button shows the ask guide on first
                // use, while anonymous users are invited to sign up instead.
                if (!StatusHelper.isAnonymous(this)) {
                    new AlertDialog.Builder(this).setTitle("发送成功！")
                            .setMessage("该问题会被推送给其他用户，用户提供答案后，会及时通知您，请耐心等待！")
                            .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!StatusSP.getInstance(MainActivity.this)
                                            .getIsNotFirstUse(StatusSP.GUIDE_GO_ASK)) {
                                        UIHelper.showGuide(MainActivity.this, UIHelper.GUIDE_TYPE_GO_ASK);
                                    }
                                }
                            }).show();
                } else {
                    UIHelper.showDialog(this,
                            "医加提示您：\n注册登陆后才可以查看其他人的回答！",
                            "前去注册", "放弃查看", new UIHelper.OnPositiveClicked() {
                                @Override
                                public void onClick() {
                                    AccountActivity.start(MainActivity.this, "signup");
                                }
                            }, null);
                }
            }
        }
    }

    /**
     * Each tab button first slides the indicator, then switches fragments in a fresh transaction.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tab_news:
                setTabState(TAB_NEWS);
                setTabSelection(fm.beginTransaction(), TAB_NEWS);
                break;
            case R.id.btn_tab_qanda:
                setTabState(TAB_QANDA);
                setTabSelection(fm.beginTransaction(), TAB_QANDA);
                break;
            case R.id.btn_tab_tool:
                setTabState(TAB_TOOL);
                setTabSelection(fm.beginTransaction(), TAB_TOOL);
                break;
            case R.id.btn_tab_me:
                setTabState(TAB_ME);
                setTabSelection(fm.beginTransaction(), TAB_ME);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the highlight and the line from the current slot to the chosen one, taking a 1-based
     * nextIndex. Example: going from news (slot 0) to tools (slot 2) on a 1080-pixel screen moves
     * from x 0 to x 540. fillAfter keeps the views at the end position, and currIndex is updated
     * so the next move starts from there.
     */
    private void setTabState(int nextIndex) {
        animation = new TranslateAnimation(tabPos[currIndex], tabPos[nextIndex - 1], 0, 0);
        animation.setDuration(300);
        animation.setFillAfter(true);
        tab_choose.startAnimation(animation);
        tIndicate.startAnimation(animation);
        currIndex = nextIndex - 1;
    }

    /**
     * Created in onCreate on the main thread, so it runs on the main looper; CHANGED messages with
     * arg1 1 or 0 turn step counting on or off, and other values are ignored.
     */
    public final class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CHANGED) {
                DebugLog.i("switch: " + msg.arg1);
                if (msg.arg1 == 1) {
                    stepServiceOn(true);
                } else if (msg.arg1 == 0) {
                    stepServiceOn(false);
                }
            }
        }
    }

    /**
     * Opens an article using the clicked row's id, passed as a long extra.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, ArticleActivity.class);
        i.putExtra("articleId", id);

        startActivity(i);
    }

    /**
     * Back closes the channels editor when it is shown and passes along whether the order changed;
     * otherwise it asks for confirmation instead of finishing right away.
     */
    @Override
    public void onBackPressed() {
        if (isChannelShow) {
            channelChanged(channelsFragment.isChanged);
        } else {
            ExitApp();
        }

    }

    /**
     * Before asking to exit, sends the device details once for a stored account. The sent flag is
     * set only when the server answers with the success code, so a failure or any other code
     * leaves it false and the next exit tries again. The dialog does not wait for that request,
     * and only its positive button finishes the activity.
     */
    public void ExitApp() {
        if (StatusSP.getInstance(this).hasDeviceInfoSend() == false) {
            AccountModel account = AccountSP.getInstance(this).getAccount();
            if (account != null) {
                AccountNetwork.getInstance()
                        .sendDeviceInfo(Build.MODEL, Build.VERSION.RELEASE, "android",
                                StatusHelper.getVersionName(MainActivity.this),
                                StatusHelper.getChannel(MainActivity.this),
                                account.mUserId, account.mToken,
                                new retrofit.Callback<JsonObject>() {
                                    @Override
                                    public void success(JsonObject jsonObject, Response response) {
                                        if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                                            DebugLog.i("send device info success");
                                            StatusSP sp = StatusSP.getInstance(MainActivity.this);
                                            sp.putDeviceInfoSend(true);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        error.printStackTrace();
                                    }
                                });
            }
        }
        UIHelper.showDialog(this, "确定退出医加？", null, new UIHelper.OnPositiveClicked() {
            @Override
            public void onClick() {
                finish();
            }
        });

    }

    /**
     * Created on first use and then reused, so bind and unbind get the same connection object.
     */
    private ServiceConnection mConnection = null;

    /**
     * Turns the step service on or off. The service is both started and bound, so it keeps running
     * after unbind; stopping it takes both unbindService and stopService. The static
     * StatusHelper.isServiceBound flag prevents binding twice, or unbinding when nothing is bound,
     * across activity instances.
     */
    public void stepServiceOn(boolean key) {
        if (mConnection == null) {
            mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    DebugLog.i("service Connected");
                    // The service instance is kept so onDestroy can ask it to save its data.
                    iService = ((StepService.StepBinder) service).getService();
                }

                public void onServiceDisconnected(ComponentName className) {
                    DebugLog.i("service Disconnected");
                    iService.saveData();
                }
            };
        }

        if (key) {
            if (!StatusHelper.isServiceBound) {
                startService(new Intent(MainActivity.this, StepService.class));
                bindService(new Intent(MainActivity.this, StepService.class), mConnection,
                        Context.BIND_AUTO_CREATE + Context.BIND_DEBUG_UNBIND);
                StatusHelper.isServiceBound = true;
            }
        } else {
            if (StatusHelper.isServiceBound) {
                unbindService(mConnection);
                stopService(new Intent(MainActivity.this, StepService.class));
                StatusHelper.isServiceBound = false;
            }
        }

    }

    /**
     * Syncs the default feedback conversation; developer replies raise a notification that opens
     * the feedback screen.
     */
    private void syncFb() {
        FeedbackAgent agent = new FeedbackAgent(this);
        Conversation defaultConversation = agent.getDefaultConversation();
        defaultConversation.sync(new SyncListener() {
            @Override
            public void onReceiveDevReply(List<Reply> replys) {
                String content;
                // One reply shows its own text and several show a count. An empty list builds the
                // text but posts nothing.
                if (replys.size() == 1) {
                    content = replys.get(0).content;
                } else {
                    content = "有 " + replys.size() + "条反馈";
                }

                if (replys.size() > 0) {
                    try {
                        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        CharSequence tickerText = "有新的回复";
                        Context c = MainActivity.this;
                        Intent intentToLaunch = new Intent(c, UniversalActivity.class);
                        intentToLaunch.putExtra("action", "feedback_fragment");
                        intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // An uptime-based request code gives each notification's pending intent
                        // its own slot.
                        int requestCode = (int) SystemClock.uptimeMillis();
                        PendingIntent contentIntent = PendingIntent.getActivity(c, requestCode,
                                intentToLaunch,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        Uri alarmSound = RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Notification notif = new NotificationCompat.Builder(c)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(tickerText)
                                .setTicker(tickerText)
                                .setContentText(content)
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent)
                                .setSound(alarmSound).build();

                        // The fixed id 0 means a newer feedback notification replaces the earlier
                        // one.
                        mNM.notify(0, notif);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSendUserReply(List<Reply> list) {

            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
        if (AppData.isLogonStatusChanged()) {
            AccountModel account = AccountSP.getInstance(this).getAccount();
            DebugLog.i("logon status, account: " + (account == null));
            if (newsFragment != null) {
                ((NewsFragment) newsFragment).logonStatusChange(account);
            }
            if (meFragment != null) {
                ((MeFragment) meFragment).logonStatusChange(account);
            } else if (account != null) {
                CustomMessageHandler.downloadAndRenameAvatar(account.mAvatarUrl, account.mUserId);
            }
            AppData.setIsLogonStatusChanged(false);
        }


        // Paired with the call in onPause for session analytics.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

}
