/*
 * Robolectric tests that start the app as the launcher does. They cover the first-run flow, the
 * main screen's tabs, state restored after recreation, and the chaining of an uncaught-exception
 * handler. Each test begins from TestSupport.freshApp, which also gives the replacement server.
 * launchApp and followNext drive the activities, and idleUntil polls a condition against a timeout
 * while background work finishes.
 */
package com.sohu.health;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.sohu.health.base.AppData;
import com.sohu.health.model.AccountModel;
import com.sohu.health.news.NewsFragment;
import com.sohu.health.qanda.FragmentQuestionList;
import com.sohu.health.me.MeFragment;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sqlite.DatabaseAdapter;
import com.sohu.health.sqlite.QuestionListDBAdapter;
import com.sohu.health.stubserver.ReplacementServer;
import com.sohu.health.universal.ToolsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** S1 start and S2 main tabs (JOBS.md), run from the launcher as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Created fresh for each test; the first-run test asks it which user id belongs to the stored
     * token.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
    }

    @Test
    public void firstStartCreatesTheAnonymousAccountAndShowsWelcomeThenMain() throws Exception {
        Activity splash = TestSupport.launchApp();
        assertTrue(splash instanceof SplashActivity);

        Activity welcome = TestSupport.followNext(5000);
        assertTrue(welcome instanceof WelcomeActivity);
        // The account does not exist yet when the welcome screen opens, so the test waits for it
        // instead of reading it at once.
        TestSupport.idleUntil(() -> AccountSP.getInstance(welcome).getAccount() != null, 5000);
        AccountModel account = AccountSP.getInstance(welcome).getAccount();
        assertEquals(2, account.type);
        assertEquals(account.mUserId, server.accounts.userIdOfToken(account.mToken));
        new DatabaseAdapter(welcome).open().close(); // another adapter, opened and closed, leaves the shared one open
        // Waits until the question list table, read through a new adapter, holds exactly one row.
        TestSupport.idleUntil(() -> new QuestionListDBAdapter(welcome).selectNewest(10).getCount() == 1, 5000);

        ViewPager pager = (ViewPager) welcome.findViewById(R.id.vp_welcome);
        assertEquals(4, pager.getAdapter().getCount());
        // Index 3 is the last of the four welcome pages, and the enter button is tapped there.
        pager.setCurrentItem(3);
        welcome.findViewById(R.id.ib_welcome_enter_to_main).performClick();
        assertTrue(TestSupport.followNext(5000) instanceof MainActivity);

        // The next start of the same version goes straight to the main screen and keeps the account.
        TestSupport.launchApp();
        assertTrue(TestSupport.followNext(5000) instanceof MainActivity);
        assertEquals(account.mUserId, AccountSP.getInstance(welcome).getAccount().mUserId);
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        // Opens MainActivity directly, skipping the splash and welcome flow.
        MainActivity main = (MainActivity) TestSupport.launch(
                new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class));
        assertShown(main, NewsFragment.class);
        main.findViewById(R.id.btn_tab_qanda).performClick();
        assertShown(main, FragmentQuestionList.class);
        main.findViewById(R.id.btn_tab_tool).performClick();
        assertShown(main, ToolsFragment.class);
        main.findViewById(R.id.btn_tab_me).performClick();
        assertShown(main, MeFragment.class);
        main.findViewById(R.id.btn_tab_news).performClick();
        assertShown(main, NewsFragment.class);
    }

    @Test
    public void aRecreatedMainScreenTakesBackItsFragmentsAndChannelEditor() throws Exception {
        // setup() runs the activity through create, start and resume; recreate() destroys it and
        // builds it again from its saved state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btn_tab_me).performClick();
        controller.recreate();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_tab_news).performClick();
        assertShown(main, NewsFragment.class);
        main.findViewById(R.id.btn_tab_me).performClick();
        assertShown(main, MeFragment.class);
        main.findViewById(R.id.btn_tab_news).performClick();
        main.findViewById(R.id.iv_tab_more).performClick();
        // The more button opens the channel editor, whose list is rv_tabs.
        TestSupport.idleUntil(() -> main.findViewById(R.id.rv_tabs) != null, 2000);

        // recreated with the channel editor open, a picked channel closes it and opens in the news tab
        controller.recreate();
        MainActivity again = controller.get();
        RecyclerView tabs = (RecyclerView) again.findViewById(R.id.rv_tabs);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out yet, so the
        // test waits for layout to finish and for position 5 to be bound.
        TestSupport.idleUntil(() -> !tabs.isLayoutRequested() && tabs.findViewHolderForAdapterPosition(5) != null, 3000);
        tabs.findViewHolderForAdapterPosition(5).itemView.performClick();
        TestSupport.idleUntil(() -> again.findViewById(R.id.rv_tabs) == null, 2000);
        // Picking the channel at position 5 must turn the news pager to page 5.
        assertEquals(5, ((ViewPager) again.findViewById(R.id.vp_news)).getCurrentItem());
    }

    /**
     * Runs with the subclass as the Application, so a recording handler is in place before
     * AppData.onCreate runs.
     */
    @Test
    @Config(application = CrashReportingApp.class)
    public void anUncaughtExceptionStillReachesTheHandlerSetBeforeTheApp() throws Exception {
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // The uncaught-exception handler runs on the dying thread, so join ensures it has run
            // before the checks.
            thread.join();
            assertNotNull(CrashReportingApp.reported);
            assertEquals("boom", CrashReportingApp.reported.getMessage());
        } finally {
            // Puts back the handler that was there before the app, so later tests in the same JVM
            // stop recording.
            Thread.setDefaultUncaughtExceptionHandler(CrashReportingApp.before);
        }
    }

    /** The app with a crash reporter set up ahead of it. */
    public static class CrashReportingApp extends AppData {
        static Thread.UncaughtExceptionHandler before;
        static Throwable reported;

        @Override
        public void onCreate() {
            before = Thread.getDefaultUncaughtExceptionHandler();
            // The test passes only if an exception still reaches this handler after
            // AppData.onCreate has run.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> reported = ex);
            super.onCreate();
        }
    }

    private static void assertShown(MainActivity main, Class<? extends Fragment> type) throws Exception {
        TestSupport.idleUntil(() -> true, 100);
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Exactly one added, non-hidden fragment may be on screen, and it must have the
            // expected type.
            if (f != null && f.isAdded() && !f.isHidden()) {
                assertFalse("two fragments shown", shown != null);
                shown = f;
            }
        }
        assertNotNull(shown);
        assertEquals(type, shown.getClass());
        // Its view must sit directly in the main_fragment container.
        assertEquals(R.id.main_fragment, ((android.view.View) shown.getView().getParent()).getId());
    }
}
