package com.sohu.health.shell;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.TestSupport;
import com.sohu.health.WelcomeActivity;
import com.sohu.health.article.ArticleActivity;
import com.sohu.health.feedback.FeedbackFragment;
import com.sohu.health.model.AccountModel;
import com.sohu.health.settings.SettingsActivity;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sqlite.FavoriteDBAdapter;
import com.sohu.health.sport.StepService;
import com.sohu.health.stubserver.ReplacementServer;
import com.sohu.health.universal.UniversalActivity;
import com.sohu.health.universal.WebViewActivity;
import com.sohu.health.util.GuideDialog;
import com.sohu.health.util.StatusHelper;
import com.umeng.fb.model.Reply;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shell jobs S3-S8 (JOBS.md) and the rules they rest on, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private ReplacementServer server;
    private Application app;
    /** Whether the last startApp went through the welcome pages. */
    private boolean welcomed;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        UmengUpdateAgent.setNewVersion(null); // a static field, which outlives the test's app
    }

    /** S3 and the rules: device info goes once per version, the welcome flow comes on each version's first run. */
    @Test
    public void backSendsDeviceInfoOncePerVersionAndAsksToExit() throws Exception {
        MainActivity main = startApp();
        String userId = AccountSP.getInstance(main).getAccount().mUserId;
        main.onBackPressed();
        assertEquals("确定退出医加？", dialogText());
        TestSupport.idleUntil(() -> server.accounts.devices().size() == 1, 5000);
        assertEquals(userId, server.accounts.devices().get(0).get("user_id").getAsString());
        assertEquals("2.2.0-release", server.accounts.devices().get(0).get("app_version").getAsString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        assertFalse(main.isFinishing());

        // the same version again: no second report, and sure leaves the app
        main.onBackPressed();
        settle();
        assertEquals(1, server.accounts.devices().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_sure).performClick();
        assertTrue(main.isFinishing());
        main = startApp();
        main.onBackPressed();
        settle();
        assertEquals(1, server.accounts.devices().size());

        // an upgrade: the welcome flow shows again and the device info goes again
        assertFalse(welcomed);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 22;
        main = startApp();
        assertTrue(welcomed);
        main.onBackPressed();
        TestSupport.idleUntil(() -> server.accounts.devices().size() == 2, 5000);
        settle();
        assertEquals(2, server.accounts.devices().size());
    }

    /** S4: each tools entry opens its page with its title; a load error shows the reload button. */
    @Test
    public void toolsEntriesOpenTheirPagesAndALoadErrorShowsReload() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.btn_tab_tool).performClick();
        TestSupport.idleUntil(() -> main.findViewById(R.id.tools_drugs) != null, 2000);
        int[] ids = {R.id.tools_diseases, R.id.tools_drugs, R.id.tools_diagnosis};
        String[] titles = {"疾病库", "药品库", "症状自查"};
        String[] pages = {"diseases", "drugs", "diagnosis"};
        WebViewActivity page = null;
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            page = (WebViewActivity) TestSupport.followNext(2000);
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
            assertTrue(lastUrl(page).endsWith("/tools/" + pages[i]));
        }
        WebView web = (WebView) page.findViewById(R.id.universal_webView);
        View reload = page.findViewById(R.id.reloadButton);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", lastUrl(page));
        client.onPageFinished(web, lastUrl(page));
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // the next load succeeds
        reload.performClick();
        TestSupport.idleUntil(() -> true, 100);
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /** S5: one preference list after a rotation; the step switch starts and stops StepService through
     *  MainActivity, the push switch (un)subscribes "public", sync asks an anonymous user to log in and starts once
     *  for a registered one, feedback and about open their screens. */
    @Test
    public void settingsSwitchesAndEntries() throws Exception {
        MainActivity main = startApp();
        StepService service = Robolectric.buildService(StepService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StepService.class),
                service.onBind(new Intent(app, StepService.class)));
        ActivityController<SettingsActivity> controller = openSettings(main);
        // a rotation keeps one preference list
        controller.recreate();
        SettingsActivity settings = controller.get();
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.settings_fragment_content)).getChildCount());

        TestSupport.clickPreference(settings, "pref_step");
        TestSupport.idleUntil(() -> StatusHelper.isServiceBound, 2000);
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TestSupport.clickPreference(settings, "pref_step");
        TestSupport.idleUntil(() -> !StatusHelper.isServiceBound, 2000);
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        String installation = app.getSharedPreferences("avos_push", Context.MODE_PRIVATE)
                .getString("installation_id", null);
        TestSupport.idleUntil(() -> server.channels.subscribed(installation, "public"), 5000);
        TestSupport.clickPreference(settings, "pref_push");
        TestSupport.idleUntil(() -> !server.channels.subscribed(installation, "public"), 5000);
        TestSupport.clickPreference(settings, "pref_push");
        TestSupport.idleUntil(() -> server.channels.subscribed(installation, "public"), 5000);

        TestSupport.clickPreference(settings, "pref_sync");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        logIn(settings);
        TestSupport.clickPreference(settings, "pref_sync");
        assertEquals("正在同步…", ShadowToast.getTextOfLatestToast());
        TestSupport.clickPreference(settings, "pref_sync");
        assertEquals("正在同步，请勿重复操作", ShadowToast.getTextOfLatestToast());
        TestSupport.clickPreference(settings, "pref_feedback");
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(UniversalActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("feedback_fragment", feedback.getStringExtra("action"));
        TestSupport.clickPreference(settings, "pref_about");
        WebViewActivity about = (WebViewActivity) TestSupport.followNext(2000);
        assertEquals("关于医加", ((TextView) about.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(lastUrl(about).endsWith("/about"));
    }

    /** S5: a sync tapped just before Settings is left still uploads the favourites kept on this device. */
    @Test
    public void syncGoesOnAfterSettingsIsLeft() throws Exception {
        MainActivity main = startApp();
        logIn(main);
        String userId = AccountSP.getInstance(main).getAccount().mUserId;
        new FavoriteDBAdapter(main).insert(server.news.titleOf(107), "养生", 107, "", 0);
        ActivityController<SettingsActivity> settings = openSettings(main);
        // The sync's thread waits on the account file until the screen is gone.
        SharedPreferences account = app.getSharedPreferences("account", Context.MODE_PRIVATE);
        Field lock = account.getClass().getDeclaredField("mLock");
        lock.setAccessible(true);
        synchronized (lock.get(account)) {
            TestSupport.clickPreference(settings.get(), "pref_sync");
            settings.pause().stop().destroy();
        }
        TestSupport.idleUntil(() -> server.news.favouriteIds(userId).contains(107L), 5000);
    }

    /** S6: the feedback screen sends the user's text; a developer's reply is notified at the next start and
     *  the notification opens the conversation. */
    @Test
    public void feedbackSendsTextAndDeveloperRepliesAreNotified() throws Exception {
        SettingsActivity settings = openSettings(startApp()).get();
        TestSupport.clickPreference(settings, "pref_feedback");
        UniversalActivity screen = (UniversalActivity) TestSupport.followNext(2000);
        ((EditText) screen.findViewById(R.id.et_feedback_content)).setText("计步不准");
        screen.findViewById(R.id.btn_feedback_send).performClick();
        ListView replies = (ListView) screen.findViewById(R.id.lv_feedback_replies);
        assertEquals(1, replies.getAdapter().getCount());
        // The send's sync ends when the reply shows as sent; a developer reply made before that would go to it.
        TestSupport.idleUntil(() -> Reply.STATUS_SENT.equals(((Reply) replies.getAdapter().getItem(0)).status), 5000);
        assertEquals("计步不准", server.channels.lastUserReply());

        server.channels.devReply("已收到，我们会尽快修正");
        TestSupport.launchApp();
        TestSupport.followNext(5000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.idleUntil(() -> shadowOf(nm).getNotification(0) != null, 5000);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("已收到，我们会尽快修正", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        UniversalActivity opened = (UniversalActivity) TestSupport.launch(shadowOf(n.contentIntent).getSavedIntent());
        ListView list = (ListView) opened.findViewById(R.id.lv_feedback_replies);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2, 5000);
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.container_info) instanceof FeedbackFragment);
    }

    /** S7: the automatic check at start shows a newer version; by hand in Settings each answer gives its toast or
     *  dialog, and leaving Settings gives the next start its automatic check back. */
    @Test
    public void updateCheckAnswers() throws Exception {
        UmengUpdateAgent.setNewVersion(new UpdateResponse("2.3.0", "新增意见反馈"));
        MainActivity main = startApp();
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ActivityController<SettingsActivity> settings = openSettings(main);
        TestSupport.clickPreference(settings.get(), "pref_update");
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 2000);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        UmengUpdateAgent.setNewVersion(null);
        TestSupport.clickPreference(settings.get(), "pref_update");
        TestSupport.idleUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 2000);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        settings.pause().stop().destroy();
        UmengUpdateAgent.setNewVersion(new UpdateResponse("2.3.0", null));
        startApp();
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 2000);
    }

    /** S8: a push on "public" shows a notification that opens the article; with the push switch off nothing
     *  arrives. */
    @Test
    public void articlePushOpensTheArticleAndNothingArrivesWithPushOff() throws Exception {
        MainActivity main = startApp();
        String installation = app.getSharedPreferences("avos_push", Context.MODE_PRIVATE)
                .getString("installation_id", null);
        TestSupport.idleUntil(() -> server.channels.subscribed(installation, "public"), 5000);
        SettingsActivity settings = openSettings(main).get();
        TestSupport.clickPreference(settings, "pref_push");
        TestSupport.idleUntil(() -> !server.channels.subscribed(installation, "public"), 5000);
        server.channels.push("public", "{\"articleId\":101,\"title\":\"不该到达\"}");
        TestSupport.clickPreference(settings, "pref_push");
        TestSupport.idleUntil(() -> server.channels.subscribed(installation, "public"), 5000);

        String title = server.news.titleOf(102);
        server.channels.push("public", "{\"articleId\":102,\"title\":\"" + title + "\"}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ArticleActivity article = (ArticleActivity) TestSupport.launch(shadowOf(n.contentIntent).getSavedIntent());
        WebView web = (WebView) article.findViewById(R.id.wv_article_detail);
        TestSupport.idleUntil(() -> shadowOf(web).getLastLoadData() != null, 5000);
        assertTrue(TestSupport.page(web).contains(title));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** The one-time guide: after a registered user's question, guide 4 comes once. */
    @Test
    public void guideComesOnlyOnce() throws Exception {
        MainActivity main = startApp();
        logIn(main);
        main.findViewById(R.id.btn_tab_qanda).performClick();
        TestSupport.idleUntil(() -> main.findViewById(R.id.add_new_question) != null, 2000);
        for (int round = 0; round < 2; round++) {
            main.findViewById(R.id.add_new_question).performClick();
            Intent ask = shadowOf(main).getNextStartedActivity();
            shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
            Dialog sent = ShadowDialog.getLatestDialog();
            ((android.support.v7.app.AlertDialog) sent).getButton(Dialog.BUTTON_POSITIVE).performClick();
            TestSupport.idleUntil(() -> true, 100);
            if (round == 0) {
                Dialog guide = ShadowDialog.getLatestDialog();
                assertTrue(guide instanceof GuideDialog);
                // a tap anywhere on the guide closes it
                ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
                assertFalse(guide.isShowing());
            } else {
                assertFalse(ShadowDialog.getLatestDialog() instanceof GuideDialog);
            }
        }
    }

    /** From the launcher to the main screen, through the welcome pages on a version's first run. */
    private MainActivity startApp() throws Exception {
        TestSupport.launchApp();
        Activity screen = TestSupport.followNext(5000);
        welcomed = screen instanceof WelcomeActivity;
        if (welcomed) {
            ((ViewPager) screen.findViewById(R.id.vp_welcome)).setCurrentItem(3);
            screen.findViewById(R.id.ib_welcome_enter_to_main).performClick();
            screen = TestSupport.followNext(5000);
        }
        Activity main = screen;
        TestSupport.idleUntil(() -> AccountSP.getInstance(main).getAccount() != null, 5000);
        return (MainActivity) main;
    }

    /** Me tab, then its settings entry; the controller lets a test rotate or leave the screen. */
    private ActivityController<SettingsActivity> openSettings(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_tab_me).performClick();
        TestSupport.idleUntil(() -> main.findViewById(R.id.tv_tab_me_settings) != null, 2000);
        main.findViewById(R.id.tv_tab_me_settings).performClick();
        Intent[] next = new Intent[1];
        TestSupport.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 2000);
        assertEquals(SettingsActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, next[0]).setup();
    }

    /** Taps the preference's row in the settings list. */

    /** A registered user's account, as the login screen stores it. */
    private void logIn(Context context) {
        String mobile = "138" + (10000000 + server.accounts.userIds().size());
        String userId = server.accounts.addUser(mobile, "secret1");
        AccountSP.getInstance(context).putAccount(new AccountModel(mobile, "", userId,
                server.accounts.tokenOf(userId), "", AccountModel.TYPE_NORMAL));
    }

    /** Lets requests that should not be made have their chance to reach the server. */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 300;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end, 2000);
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    private static String lastUrl(WebViewActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.universal_webView)).getLastLoadedUrl();
    }
}
