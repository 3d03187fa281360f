/*
 * Drives the account features end to end in Robolectric: each test resets the app's static state,
 * starts it from the launcher against the replacement server, and clicks through the me tab, the
 * account forms and my info the way a user does. Every activity the app starts is taken from the
 * application's started-activity queue and launched by hand, while the main screen's controller is
 * paused and later resumed so that its onResume refresh runs. Results are checked on both sides:
 * the server's account, IM and question stores, and on the device AccountSP, the conversation
 * database and the latest toast. Asynchronous answers are awaited by polling the main looper
 * through TestSupport.idleUntil.
 */
package com.sohu.health.me;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.TestSupport;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.AccountNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sqlite.ConversationDBAdapter;
import com.sohu.health.stubserver.ReplacementServer;
import com.sohu.health.util.SHA1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M1-M6 of JOBS.md and their rules, from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The server from freshApp; its accounts, im and qanda stores seed users and conversations and
     * read back what the app sent.
     */
    private ReplacementServer server;
    /**
     * Set by startApp; next() pauses it before launching another activity, and tests resume it to
     * play the return to the main screen.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Must run before each test, because Robolectric keeps static fields between tests;
        // without it a previous test's account, database handle and EventBus subscribers would
        // carry over.
        server = TestSupport.freshApp();
    }

    @Test
    public void meTabEntriesAskAnonymousUsersToLogInAndOpenForLoggedInOnes() throws Exception {
        String phone = newPhone();
        server.accounts.addUser(phone, "secret1");
        MainActivity m = startApp();
        openMeTab(m);
        assertEquals("未登录", text(m, R.id.tv_me_tab_name));
        // These four entries need a logged-in user; for an anonymous one each click shows the
        // toast and starts AccountActivity with the action "login".
        int[] needLogin = {R.id.btn_tab_me_avatar, R.id.tv_me_tab_questions, R.id.tv_me_tab_answers,
                R.id.tv_tab_me_subscribe};
        for (int id : needLogin) {
            m.findViewById(id).performClick();
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
            // assertStarts takes the intent off the started-activity queue, so each loop pass sees
            // only the intent its own click produced.
            assertStarts("AccountActivity", "login");
        }
        // Favorites, sport and settings open without login.
        m.findViewById(R.id.tv_tab_me_favo).performClick();
        assertStarts("UniversalActivity", "favorite_fragment");
        m.findViewById(R.id.tv_tab_me_sport).performClick();
        assertStarts("UniversalActivity", "sport_fragment");
        m.findViewById(R.id.tv_tab_me_settings).performClick();
        assertStarts("SettingsActivity", null);

        login(m, phone, "secret1");
        // Matched to needLogin by index: the avatar opens UniversalActivity with action "me_info",
        // the other three carry no action extra.
        String[] opened = {"UniversalActivity", "QandAHistoryActivity", "QandAHistoryActivity", "SubscribeActivity"};
        for (int i = 0; i < needLogin.length; i++) {
            m.findViewById(needLogin[i]).performClick();
            assertStarts(opened[i], i == 0 ? "me_info" : null);
        }
        // The next start builds the me tab from the stored account.
        TestSupport.launchApp();
        MainActivity again = (MainActivity) TestSupport.followNext(5000);
        openMeTab(again);
        // After a restart the name is the fixed prefix plus the phone, while right after login
        // (next test) the tab shows the phone alone.
        assertEquals("用户" + phone, text(again, R.id.tv_me_tab_name));
    }

    @Test
    public void loginStoresTheAccountAndRefreshesMeAndNewsTabs() throws Exception {
        String phone = newPhone();
        String userId = server.accounts.addUser(phone, "secret1");
        MainActivity m = startApp();
        // Taken before login so the identity check at the end can tell whether the news tab
        // rebuilt its first page.
        View newsPage = newsPage(m);
        openMeTab(m);
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        Activity account = next();
        typeAndClick(account, R.id.btn_login, R.id.et_login_account, phone, R.id.et_login_password, "secret1");
        TestSupport.idleUntil(account::isFinishing, 5000);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        AccountModel model = AccountSP.getInstance(m).getAccount();
        assertEquals(userId, model.mUserId);
        // Type 0 marks a logged-in account; the anonymous account from the first start has type 2
        // (see the input-check test).
        assertEquals(0, model.type);
        // The stored token must map to this user on the server, so it is a real session token and
        // not just any string.
        assertEquals(userId, server.accounts.userIdOfToken(model.mToken));

        // Resuming the paused main screen is what makes it reload the me and news tabs from the
        // new account.
        main.resume();
        assertEquals(phone, text(m, R.id.tv_me_tab_name));
        assertNotSame(newsPage, newsPage(m));
    }

    @Test
    public void signUpWithTheSentCodeKeepsTheAnonymousId() throws Exception {
        String phone = newPhone();
        MainActivity m = startApp();
        // The first start already gave the device an anonymous account; sign-up must bind the
        // phone to this same id.
        String anonymousId = AccountSP.getInstance(m).getAccount().mUserId;
        openMeTab(m);
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        FragmentActivity account = (FragmentActivity) next();
        account.findViewById(R.id.btn_sign_up).performClick();
        View form = topFragmentView(account);
        // The title tells which mode the shared account form was opened in.
        assertEquals("注册", text(form, R.id.tv_set_account_title));

        TextView codeButton = requestCode(form, phone);
        awaitToast("验证码已发送");
        assertFalse(codeButton.isEnabled());
        // Once the code is sent the button is disabled and shows a 30 second countdown.
        assertEquals("30秒后重发", codeButton.getText().toString());
        // Advancing the looper clock by 32 seconds, more than the 30 of the countdown, lets it
        // finish and re-enable the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertTrue(codeButton.isEnabled());
        assertEquals("重新获取", codeButton.getText().toString());

        // The second argument of lastCode selects the kind of code: 1 for sign-up here, 0 for the
        // find and reset forms below.
        submit(form, phone, server.accounts.lastCode(phone, 1), "secret1");
        TestSupport.idleUntil(account::isFinishing, 5000);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        AccountModel model = AccountSP.getInstance(m).getAccount();
        assertEquals(anonymousId, model.mUserId);
        assertEquals(0, model.type);
        // The server now holds the phone on the anonymous user id, so no second user was created.
        assertEquals(phone, server.accounts.mobileOf(anonymousId));
        main.resume();
        assertEquals(phone, text(m, R.id.tv_me_tab_name));
    }

    @Test
    public void findPasswordFromTheLoginScreenSetsTheNewPasswordAndLogsIn() throws Exception {
        String phone = newPhone();
        String userId = server.accounts.addUser(phone, "secret1");
        MainActivity m = startApp();
        openMeTab(m);
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        FragmentActivity account = (FragmentActivity) next();
        account.findViewById(R.id.tv_forget_password).performClick();
        View form = topFragmentView(account);
        assertEquals("找回密码", text(form, R.id.tv_set_account_title));
        requestCode(form, phone);
        awaitToast("验证码已发送");
        submit(form, phone, server.accounts.lastCode(phone, 0), "newpass1");
        TestSupport.idleUntil(account::isFinishing, 5000);
        assertEquals("密码找回成功", ShadowToast.getTextOfLatestToast());
        // Finding the password also logs the device in as the existing user.
        assertEquals(userId, AccountSP.getInstance(m).getAccount().mUserId);
        // The new password logs in with code 0, while the old one now gets 80010, the same answer
        // a wrong password gets.
        assertEquals(0, loginCode(phone, "newpass1"));
        assertEquals(80010, loginCode(phone, "secret1"));
    }

    @Test
    public void resetPasswordFromMyInfo() throws Exception {
        String phone = newPhone();
        server.accounts.addUser(phone, "secret1");
        MainActivity m = startApp();
        login(m, phone, "secret1");
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        Activity info = next();
        info.findViewById(R.id.tv_me_info_reset_password).performClick();
        // Launched directly instead of through next(), because main is already paused behind my
        // info.
        FragmentActivity account = (FragmentActivity) TestSupport.launch(nextIntent());
        View form = topFragmentView(account);
        assertEquals("重置密码", text(form, R.id.tv_set_account_title));
        // Only the reset mode asks for a new password in its hint.
        assertEquals("请输入新密码", ((EditText) form.findViewById(R.id.et_set_account_password)).getHint().toString());
        requestCode(form, phone);
        awaitToast("验证码已发送");
        submit(form, phone, server.accounts.lastCode(phone, 0), "newpass2");
        TestSupport.idleUntil(account::isFinishing, 5000);
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, loginCode(phone, "newpass2"));
    }

    @Test
    public void logoutFromMyInfoClearsTheAccountAndRefreshesMeAndNewsTabs() throws Exception {
        String phone = newPhone();
        server.accounts.addUser(phone, "secret1");
        MainActivity m = startApp();
        login(m, phone, "secret1");
        String token = AccountSP.getInstance(m).getToken();
        String userId = AccountSP.getInstance(m).getAccount().mUserId;
        // The server must see this user's IM client open before a conversation can deliver its
        // opening message to the device.
        TestSupport.idleUntil(() -> server.im.isOpen(userId), 5000);
        String other = server.accounts.addUser(newPhone(), "secret1");
        // Another user asks and this user accepts, which opens a conversation between them.
        String conversation = server.qanda.accept(userId, server.qanda.ask(other, "头疼怎么办"));
        TestSupport.idleUntil(() -> count(conversation) > 0, 5000); // the opening message
        View newsPage = newsPage(m);
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        Activity info = next();
        info.findViewById(R.id.btn_me_info_logout).performClick();
        TestSupport.idleUntil(info::isFinishing, 5000);
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertNull(AccountSP.getInstance(m).getAccount());
        // Logout also ends the session on the server: the old token no longer resolves to a user.
        assertNull(server.accounts.userIdOfToken(token));
        // a chat message that reaches the still open client after logout is kept as another's
        TestSupport.idleUntil(() -> count(conversation) == 0, 5000); // logout emptied the store
        server.qanda.chat(other, conversation, "好些了吗");
        // The message sent after logout is still stored, as one message in the conversation logout
        // emptied.
        TestSupport.idleUntil(() -> count(conversation) == 1, 5000);

        main.resume();
        assertEquals("未登录", text(m, R.id.tv_me_tab_name));
        // A different view object proves the news tab rebuilt its first page for the logged-out
        // state.
        assertNotSame(newsPage, newsPage(m));
    }

    @Test
    public void leavingTheSignUpFormBeforeTheCodeIsSentKeepsTheAppRunning() throws Exception {
        String phone = newPhone();
        MainActivity m = startApp();
        openMeTab(m);
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        FragmentActivity account = (FragmentActivity) next();
        account.findViewById(R.id.btn_sign_up).performClick();
        requestCode(topFragmentView(account), phone);
        // Going back pops the sign-up fragment while the code request is still in flight.
        account.onBackPressed(); // back to the login form before the answer arrives
        // Runs the pop at once, so the fragment is gone before the server's answer arrives.
        account.getSupportFragmentManager().executePendingTransactions();
        awaitToast("验证码已发送");
        // The answer still shows its toast and the server recorded the code, so the late answer
        // did not stop the app.
        assertNotNull(server.accounts.lastCode(phone, 1));
    }

    @Test
    public void eachInputCheckShowsItsMessageAndSendsNothing() throws Exception {
        String phone = newPhone();
        MainActivity m = startApp();
        AccountModel anonymous = AccountSP.getInstance(m).getAccount();
        openMeTab(m);
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        FragmentActivity account = (FragmentActivity) next();
        // Bad inputs: a 10-digit number, an 11-digit number starting with 2, and a 5-character
        // password.
        String[][] logins = {{"1380013800", "secret1", "请输入正确的手机号"}, {"23800138000", "secret1", "请输入正确的手机号"},
                {phone, "12345", "密码不能少于6位"}};
        for (String[] c : logins) {
            typeAndClick(account, R.id.btn_login, R.id.et_login_account, c[0], R.id.et_login_password, c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        account.findViewById(R.id.btn_sign_up).performClick();
        View form = topFragmentView(account);
        // A code request for a 10-digit number starting with 2 is refused on the device before any
        // request.
        requestCode(form, "2380013800");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // Sign-up checks: a short phone, codes of 5 and 7 digits where 6 are needed, and a
        // 5-character password.
        String[][] signUps = {{"1380013800", "123456", "secret1", "请输入正确的手机号"},
                {phone, "12345", "secret1", "请输入6位验证码"}, {phone, "1234567", "secret1", "请输入6位验证码"},
                {phone, "123456", "12345", "密码不能少于6位"}};
        for (String[] c : signUps) {
            submit(form, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // Idles 300 ms so any request a check let through would have time to reach the server.
        TestSupport.idleUntil(() -> true, 300);
        assertFalse(account.isFinishing());
        assertNull(server.accounts.lastCode(phone, 1));
        // The account is still the anonymous one (type 2, same id), so no check logged in or
        // signed up.
        assertEquals(2, AccountSP.getInstance(m).getAccount().type);
        assertEquals(anonymous.mUserId, AccountSP.getInstance(m).getAccount().mUserId);
    }

    @Test
    public void serverErrorCodesShowTheirErrorCodeText() throws Exception {
        String registered = newPhone();
        server.accounts.addUser(registered, "secret1");
        MainActivity m = startApp();
        openMeTab(m);
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        FragmentActivity account = (FragmentActivity) next();
        typeAndClick(account, R.id.btn_login, R.id.et_login_account, registered, R.id.et_login_password, "wrong12");
        awaitToast("用户名或密码错误");
        assertFalse(account.isFinishing());

        account.findViewById(R.id.btn_sign_up).performClick();
        View form = topFragmentView(account);
        TextView codeButton = requestCode(form, registered);
        awaitToast("该手机号已注册");
        assertTrue(codeButton.isEnabled());
        String phone = newPhone();
        requestCode(form, phone);
        awaitToast("验证码已发送");
        // Picks a code that is surely not the one sent: 111111 if the server happened to send
        // 000000, else 000000.
        String wrong = server.accounts.lastCode(phone, 1).equals("000000") ? "111111" : "000000";
        submit(form, phone, wrong, "secret1");
        awaitToast("验证码错误");

        account.onBackPressed();
        account.findViewById(R.id.tv_forget_password).performClick();
        // Requesting a password code for a phone the server does not know yields the generic error
        // toast.
        requestCode(topFragmentView(account), newPhone());
        awaitToast("发生错误");
        assertFalse(account.isFinishing());
        assertEquals(2, AccountSP.getInstance(m).getAccount().type);
    }

    // ---------------------------------------------------------------------------------------------- helpers

    private static String newPhone() {
        // 139 followed by 8 digits of the microsecond clock, e.g. nanoTime 123456789012345 gives
        // 123456789012, mod 10^8 gives 56789012, so "13956789012", 11 digits that match the app's
        // phone check.
        return String.format("139%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    /** From the launcher through the welcome pages to the main screen, as on a first start. */
    private MainActivity startApp() throws Exception {
        main = TestSupport.firstStart();
        return main.get();
    }

    private static void openMeTab(MainActivity m) throws Exception {
        m.findViewById(R.id.btn_tab_me).performClick();
        // The me tab's views exist only once the tab's fragment is shown, so this waits for its
        // name view.
        TestSupport.idleUntil(() -> m.findViewById(R.id.tv_me_tab_name) != null, 2000);
    }

    /** Logs in from the me tab as the user does; the main screen resumes afterwards. */
    private void login(MainActivity m, String phone, String password) throws Exception {
        openMeTab(m);
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        Activity account = next();
        typeAndClick(account, R.id.btn_login, R.id.et_login_account, phone, R.id.et_login_password, password);
        TestSupport.idleUntil(account::isFinishing, 5000);
        // Resumes the main screen as Android does when the finished account activity leaves it on
        // top.
        main.resume();
    }

    /** The page the news tab shows first; login state changes rebuild it. */
    private static View newsPage(MainActivity m) throws Exception {
        // A short idle lets the news pager finish pending layout before its first page is looked
        // up.
        TestSupport.idleUntil(() -> true, 50);
        // Pages carry their adapter position as an Integer tag, so tag 0 is the first page.
        View page = ((ViewPager) m.findViewById(R.id.vp_news)).findViewWithTag(0);
        assertNotNull(page);
        return page;
    }

    /** The next activity the app starts, launched while the main screen pauses. */
    private Activity next() throws Exception {
        Intent intent = nextIntent();
        // Pausing first keeps the main screen's lifecycle in step with Android, where the caller
        // pauses before the new activity starts.
        main.pause();
        return TestSupport.launch(intent);
    }

    private static Intent nextIntent() throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each intent is handed out once.
        TestSupport.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                5000);
        return next[0];
    }

    private static void assertStarts(String activity, String action) throws Exception {
        Intent intent = nextIntent();
        assertTrue(intent.getComponent().getClassName().endsWith("." + activity));
        // Null when the intent has no action extra, which the checks above rely on.
        assertEquals(action, intent.getStringExtra("action"));
    }

    private static View topFragmentView(FragmentActivity activity) throws Exception {
        // Lets the fragment transaction that the last click began commit before the container is
        // read.
        TestSupport.idleUntil(() -> true, 50);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static TextView requestCode(View form, String phone) {
        ((EditText) form.findViewById(R.id.et_set_account_account)).setText(phone);
        TextView button = (TextView) form.findViewById(R.id.btn_set_account_vcode);
        button.performClick();
        return button;
    }

    private static void submit(View form, String phone, String code, String password) throws Exception {
        ((EditText) form.findViewById(R.id.et_set_account_vcode)).setText(code);
        typeAndClick(form, R.id.btn_set_account_submit, R.id.et_set_account_account, phone,
                R.id.et_set_account_password, password);
    }

    private static void typeAndClick(Object screen, int button, int field1, String text1, int field2, String text2)
            throws Exception {
        // Accepts an Activity, searched from its decor view, or any View, such as a fragment's
        // form.
        View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
        ((EditText) root.findViewById(field1)).setText(text1);
        ((EditText) root.findViewById(field2)).setText(text2);
        root.findViewById(button).performClick();
    }

    private static void awaitToast(String text) throws Exception {
        TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** The code POST /passport answers, through the app's own service. */
    private static int loginCode(String phone, String password) throws Exception {
        // -1 means no answer yet; a network failure stores -2, so the wait also ends then.
        final int[] code = {-1};
        // The password is sent SHA-1 hashed, the way the app itself calls login.
        AccountNetwork.getInstance().login(phone, SHA1.encrypt(password), new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                code[0] = jsonObject.get("code").getAsInt();
            }

            @Override
            public void failure(RetrofitError error) {
                code[0] = -2;
            }
        });
        TestSupport.idleUntil(() -> code[0] != -1, 5000);
        return code[0];
    }

    /** The messages of the conversation kept on this device. */
    private static int count(String conversationId) {
        // Long.MAX_VALUE as the time bound and a limit of 100 select the newest stored messages,
        // up to 100.
        Cursor cursor = new ConversationDBAdapter(RuntimeEnvironment.getApplication())
                .selectBeforeTime(conversationId, Long.MAX_VALUE, 100);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static String text(Object screen, int id) {
        // Same root choice as typeAndClick: an Activity's decor view, or the given View.
        View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
