/*
 * Robolectric tests that drive the news pager of MainActivity from a first start against the
 * replacement server that TestSupport.freshApp returns. Each test reaches a page's RecyclerView
 * through list or tagGrid and waits on adapter counts with TestSupport.idleUntil. It then taps,
 * pulls, scrolls or drags rows and compares rows, toasts, stored preferences and the server's
 * data. The main field holds the controller of the live MainActivity, so startApp must run before
 * any step that pauses or rebuilds it. Holding the lock of server.news keeps the server from
 * answering, so rows shown meanwhile come from what the app stored.
 */
package com.sohu.health.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.TestSupport;
import com.sohu.health.article.ArticleActivity;
import com.sohu.health.me.AccountActivity;
import com.sohu.health.sp.CustomTabSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.sqlite.SearchRecentDBAdapter;
import com.sohu.health.stubserver.News;
import com.sohu.health.stubserver.ReplacementServer;
import com.srx.widget.PullToLoadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** N1-N5 (JOBS.md): the news tab's recommended, subscription and channel pages, the channel editor and search. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

    /**
     * The fake backend of this test, read for titles, first articles, tags and users to compare
     * with what the screens show.
     */
    private ReplacementServer server;
    /**
     * Controller of the MainActivity under test: startApp sets it, and tests that destroy the
     * activity put the rebuilt controller here so later pause and resume calls reach the live one.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the app state and server that TestSupport.freshApp gives, and
        // keeps that server for its assertions.
        server = TestSupport.freshApp();
    }

    /**
     * Page 0: the first row is the search row and the rest are the daily picks, with picture rows
     * and text rows mixed.
     */
    @Test
    public void recommendedListShowsPicturesLoadsMoreGreysReadRowsAndIsCached() throws Exception {
        RecyclerView list = list(startApp(), 0);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 17, 5000); // search row + 16 daily picks
        assertNotNull(row(list, 0).findViewById(R.id.search_hint));
        assertNotNull(row(list, 1).findViewById(R.id.tv_home_pic_item_title)); // every 5th news row is a big picture
        assertNotNull(row(list, 2).findViewById(R.id.tv_home_text_item_title));

        TextView title = (TextView) row(list, 2).findViewById(R.id.tv_home_text_item_title);
        // A tap on a text row starts ArticleActivity with the article's id as the long extra
        // "articleId". The shown title must be that article's title on the server.
        row(list, 2).performClick();
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(server.news.titleOf(article.getLongExtra("articleId", 0)), title.getText().toString());
        // A read row turns its title to the grey_most color, which marks it as read.
        TestSupport.idleUntil(() -> title.getCurrentTextColor() == color(R.color.grey_most), 2000);

        long id = article.getLongExtra("articleId", 0);
        retitle(id, "Baby " + server.news.titleOf(id)); // "by" inside a word cuts nothing off
        // Once the pull has finished, the row shows the title the server now holds, so the list
        // was fetched again and not kept from before.
        pull(list);
        TestSupport.idleUntil(() -> !NewsViewPagerAdapter.isLoading, 5000);
        assertEquals(server.news.titleOf(id),
                ((TextView) row(list, 2).findViewById(R.id.tv_home_text_item_title)).getText().toString());
        // The toast is the end-of-list tip. The count stays 17, so the scroll appended no page.
        scrollToEnd(list, R.string.no_more_info_tip); // all daily picks are shown
        assertEquals(17, list.getAdapter().getItemCount());

        // Leaving the app keeps the rows; the next start shows them while the server holds its answer back.
        main.pause().stop().destroy();
        synchronized (server.news) {
            // Rebuilt while server.news is locked, so the 17 rows can only come from what the
            // destroyed activity left stored.
            main = Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(17, list(main.get(), 0).getAdapter().getItemCount());
        }
    }

    /**
     * Page 1 shows a grid of hot tags until the user has subscribed. Subscribing needs a login,
     * and the chosen tags then feed a paged article list.
     */
    @Test
    public void subscriptionNeedsLoginThenListsTheChosenTagsPagedByToTime() throws Exception {
        MainActivity activity = startApp();
        RecyclerView grid = tagGrid(activity);
        // Rows 5 and 7 are ticked. The check below walks every row of the grid, so a stray tick on
        // any other row fails it.
        row(grid, 5).performClick();
        row(grid, 7).performClick();
        assertEquals(Arrays.asList(title(grid, 5), title(grid, 7)), ticked(grid)); // recycled rows keep no tick
        activity.findViewById(R.id.btn_sub_news_content_sub).performClick();
        // Without a login the subscribe button only toasts the reminder and starts the login
        // screen, which followNext then returns to logIn.
        assertEquals(activity.getString(R.string.remind_login_tip), ShadowToast.getTextOfLatestToast());
        String userId = logIn(TestSupport.followNext(3000));

        // Login marks every user as subscribed; one who has no tags yet (as after unsubscribing all) gets the grid.
        StatusSP.getInstance(activity).putHasSubscribed(false);
        // The activity is rebuilt so that page 1 reads the cleared flag and shows the tag grid
        // again instead of the list.
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        grid = tagGrid(main.get());
        // All 9 hot tags are ticked. After the subscribe toast the server must hold 9 favourite
        // tags for this user.
        for (int i = 0; i < 9; i++) {
            row(grid, i).performClick();
        }
        main.get().findViewById(R.id.btn_sub_news_content_sub).performClick();
        TestSupport.idleUntil(() -> main.get().getString(R.string.subscribe_success_tip)
                .equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(9, server.news.favTagsOf(userId).size());

        RecyclerView list = list(main.get(), 1);
        // The first page holds 20 distinct articles. articles() also fails if any article appears
        // twice.
        TestSupport.idleUntil(() -> articles(list) == 20, 5000);
        // A scroll with no toast to wait for, which asks for the next page.
        scrollToEnd(list, 0);
        TestSupport.idleUntil(() -> articles(list) == 21, 5000); // the 21st, older than the last shown
        scrollToEnd(list, R.string.no_more_info_tip);
        assertEquals(21, articles(list));
    }

    /**
     * Page 2 is the 养生 channel: its rows interleave date rows with picture and text rows, and the
     * row type depends on the article's image url.
     */
    @Test
    public void channelPageShowsDateTextAndPictureRowsByImageUrl() throws Exception {
        MainActivity activity = startApp();
        ((ViewPager) activity.findViewById(R.id.vp_news)).setCurrentItem(2);
        RecyclerView list = list(activity, 2);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 7, 5000);
        // 养生: a picture, a text-only and a picture article, each on its own day (img_url "sohuhc" is a date row)
        int[] types = new int[7];
        for (int i = 0; i < 7; i++) {
            types[i] = list.getAdapter().getItemViewType(i);
        }
        int date = CommonNewsRecyclerViewAdapter.ITEM_TYPE_TIMESTAMP;
        assertEquals(Arrays.toString(new int[]{CommonNewsRecyclerViewAdapter.ITEM_TYPE_SEARCH, date,
                CommonNewsRecyclerViewAdapter.ITEM_TYPE_PIC, date, CommonNewsRecyclerViewAdapter.ITEM_TYPE_TEXT, date,
                CommonNewsRecyclerViewAdapter.ITEM_TYPE_PIC}), Arrays.toString(types));
        // The first date row shows a four-digit year, month and day joined by dashes.
        assertTrue(((TextView) row(list, 1).findViewById(R.id.tv_news_item_date)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d"));
        // Row 2 is the channel's first article, shown as a picture row.
        assertEquals(server.news.titleOf(server.news.firstArticleId("养生")),
                ((TextView) row(list, 2).findViewById(R.id.tv_news_pic_item_title)).getText().toString());

        // After a pull and a scroll to the end the page still has 7 rows, so the refresh replaced
        // the rows and did not add to them.
        pull(list);
        TestSupport.idleUntil(() -> !NewsViewPagerAdapter.isLoading, 5000);
        scrollToEnd(list, R.string.no_more_info_tip);
        assertEquals(7, list.getAdapter().getItemCount());
    }

    /**
     * The channel editor opens from iv_tab_more. Its first two tabs cannot move, and a drag
     * reorders the rest and stores them in CustomTabSP.
     */
    @Test
    public void channelEditorKeepsTheFirstTwoFixedSavesTheOrderAndJumps() throws Exception {
        MainActivity activity = startApp();
        activity.findViewById(R.id.iv_tab_more).performClick();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.rv_tabs) != null, 2000);
        RecyclerView tabs = (RecyclerView) activity.findViewById(R.id.rv_tabs);
        // A long press on fixed tab 0 returns true and only toasts. Nothing moves.
        assertTrue(row(tabs, 0).performLongClick()); // consumed: its release is no tap
        assertEquals("固定频道不可改变位置！", ShadowToast.getTextOfLatestToast());
        // Starting from 推荐, 订阅, 养生, 运动, 女性, dragging 运动 onto the fixed 订阅 changes nothing.
        // Dragging 女性 onto 运动 then gives 推荐, 订阅, 养生, 女性, 运动.
        drag(tabs, 3, 1);
        drag(tabs, 4, 3);
        assertEquals(Arrays.asList("推荐", "订阅", "养生", "女性", "运动"),
                CustomTabSP.getInstance(activity).getTabs().subList(0, 5));

        // Confirming the editor toasts the update and rebuilds the tab strip and pager in the
        // stored order.
        activity.findViewById(R.id.tv_select_channel).performClick();
        assertEquals("频道顺序已更新！", ShadowToast.getTextOfLatestToast());
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.tab_indicator);
        assertEquals("女性", ((TextView) row(strip, 3).findViewById(R.id.tab_indicator_text)).getText().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_news);
        pager.setCurrentItem(3);
        // Page 3 is now 女性. Its row 2, after the search row and a date row, is that channel's
        // first article.
        RecyclerView women = list(activity, 3);
        TestSupport.idleUntil(() -> women.getAdapter().getItemCount() > 2, 5000);
        assertEquals(server.news.titleOf(server.news.firstArticleId("女性")),
                ((TextView) row(women, 2).findViewById(R.id.tv_news_pic_item_title)).getText().toString());

        activity.findViewById(R.id.iv_tab_more).performClick();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.rv_tabs) != null, 2000);
        // Tapping tab 5 in the editor closes it and moves the pager to that page.
        row((RecyclerView) activity.findViewById(R.id.rv_tabs), 5).performClick();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.rv_tabs) == null, 2000);
        assertEquals(5, pager.getCurrentItem());
    }

    /**
     * The search row of the news list opens SearchableActivity, which pages its results, toasts on
     * an empty result, and keeps hot queries and recent queries between visits.
     */
    @Test
    public void searchPagesResultsSaysWhenNothingIsFoundAndKeepsHotAndRecentQueries() throws Exception {
        RecyclerView news = list(startApp(), 0);
        row(news, 0).performClick();
        SearchableActivity search = (SearchableActivity) TestSupport.followNext(3000);
        // Nothing was stored yet: the built-in hot queries; the server's list is kept for the next time.
        assertEquals(Arrays.asList("过敏", "糖尿病", "高血压", "减肥", "养生"), hotQueries(search));

        // The query is typed on the search fragment's view. Later queries use the result
        // fragment's view, since after the first search that screen holds the box.
        type(search, search.searchFragment.getView(), "病");
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler_search_result);
        TestSupport.idleUntil(() -> results.getAdapter().getItemCount() == 10, 5000); // 12 found, 10 a page
        // A scroll far past the end asks for the second page, which holds the last 2 of the 12
        // results.
        results.scrollBy(0, 100000);
        TestSupport.idleUntil(() -> results.getAdapter().getItemCount() == 12, 5000);
        results.scrollBy(0, 100000);
        // Row 11 is the last result. The article started must be the one at index 11 of the
        // adapter's data.
        row(results, 11).performClick();
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(((CommonNewsRecyclerViewAdapter) results.getAdapter()).mDataList.get(11).getAsJsonObject()
                .get("news_id").getAsLong(), article.getLongExtra("articleId", 0));

        // Resetting the toasts keeps an earlier toast from satisfying the wait for the
        // empty-result toast.
        ShadowToast.reset();
        type(search, search.searchResultFragment.getView(), "无此词");
        TestSupport.idleUntil(() -> "没有结果啦，医加君正在努力收录更多~".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // An empty result clears the old rows instead of keeping them.
        assertEquals(0, results.getAdapter().getItemCount());

        row(news, 0).performClick();
        SearchableActivity again = (SearchableActivity) TestSupport.followNext(3000);
        // On the second visit the hot list is the 8 queries the server sent on the first visit.
        assertEquals(8, hotQueries(again).size());
        RecyclerView recent = (RecyclerView) again.findViewById(R.id.search_recent_recyclerview);
        // Recent queries are listed newest first.
        assertEquals(Arrays.asList("无此词", "病"), recentQueries(recent));
        // The delete icon removes the row and its entry in SearchRecentDBAdapter. Clear recent
        // empties both.
        row(recent, 0).findViewById(R.id.iv_search_item_delete).performClick();
        assertEquals(Arrays.asList("病"), recentQueries(recent));
        SearchRecentDBAdapter db = new SearchRecentDBAdapter(again);
        assertFalse(db.isQueryExist("无此词"));
        again.findViewById(R.id.tv_search_clear_recent).performClick();
        assertEquals(0, recent.getAdapter().getItemCount());
        assertFalse(db.isQueryExist("病"));
    }

    /**
     * SearchableActivity puts a search fragment in fl_search and a result fragment in
     * fl_search_result. After a recreation each container may hold at most one fragment.
     */
    @Test
    public void recreatedSearchScreenShowsOneSearchAndOneResultScreen() throws Exception {
        row(list(startApp(), 0), 0).performClick();
        ActivityController<SearchableActivity> controller = Robolectric.buildActivity(SearchableActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        SearchableActivity search = controller.recreate().get(); // as after a rotation
        // After the first recreation each container holds one view, so the restored fragments were
        // not added a second time.
        assertEquals(1, ((ViewGroup) search.findViewById(R.id.fl_search)).getChildCount());
        assertEquals(1, ((ViewGroup) search.findViewById(R.id.fl_search_result)).getChildCount());
        type(search, search.searchFragment.getView(), "病");
        TestSupport.idleUntil(() -> ((RecyclerView) search.findViewById(R.id.recycler_search_result)).getAdapter()
                .getItemCount() == 10, 5000);

        SearchableActivity again = controller.recreate().get();
        // Recreated after a search, the search container is empty and the result screen is shown.
        // A new query typed there still loads results.
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.fl_search)).getChildCount());
        assertEquals(View.VISIBLE, again.searchResultFragment.getView().getVisibility());
        type(again, again.searchResultFragment.getView(), "糖尿病");
        RecyclerView results = (RecyclerView) again.findViewById(R.id.recycler_search_result);
        TestSupport.idleUntil(() -> results.getAdapter().getItemCount() > 0, 5000);
    }

    /**
     * A stored channel list longer than the defaults is replaced on logout by the 14 default
     * channels.
     */
    @Test
    public void loggingOutStoresTheDefaultChannelsInPlaceOfALongerList() throws Exception {
        // A channel list stored by an earlier version: today's 14 defaults and one more.
        SharedPreferences.Editor stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("tabs", Context.MODE_PRIVATE).edit();
        List<String> defaults = Arrays.asList("推荐", "订阅", "养生", "运动", "女性", "儿童", "医疗动态", "慢性病", "常见病",
                "肿瘤", "两性", "高血压", "糖尿病", "心脏病");
        for (int i = 0; i < defaults.size(); i++) {
            // The list is written as one string per position under the keys "0" to "14" in the
            // "tabs" preferences.
            stored.putString("" + i, defaults.get(i));
        }
        stored.putString("14", "营养").commit();
        MainActivity activity = startApp();
        // AccountActivity.start with "login" opens the login screen, which followNext returns to
        // logIn.
        AccountActivity.start(activity, "login");
        logIn(TestSupport.followNext(3000));

        // The me tab, the avatar and then the info screen lead to the logout button.
        activity.findViewById(R.id.btn_tab_me).performClick();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.btn_tab_me_avatar) != null, 2000);
        activity.findViewById(R.id.btn_tab_me_avatar).performClick();
        Activity info = TestSupport.followNext(3000);
        info.findViewById(R.id.btn_me_info_logout).performClick();
        TestSupport.idleUntil(info::isFinishing, 5000);
        main.pause().resume(); // the main screen takes the logout: the default channels are stored
        activity.findViewById(R.id.btn_tab_news).performClick();
        activity.findViewById(R.id.iv_tab_more).performClick();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.rv_tabs) != null, 2000);
        // The editor lists 14 channels, so the extra 营养 entry was dropped from what is stored.
        assertEquals(14, ((RecyclerView) activity.findViewById(R.id.rv_tabs)).getAdapter().getItemCount());
    }

    /** Types a query into the screen's search box (which then has the focus) and presses 搜索. */
    private static void type(Activity activity, View screen, String query) {
        // The box and the button are looked up inside the given fragment view, because search and
        // result screens each have their own.
        EditText box = (EditText) screen.findViewById(R.id.et_search_query);
        box.setText(query);
        // Robolectric reports no focused view unless told, so the box is marked focused as after
        // typing on a device.
        shadowOf(activity).setCurrentFocus(box);
        screen.findViewById(R.id.btn_search).performClick();
    }

    /**
     * Each child of the hot query layout is read as a TextView, in the order the children are laid
     * out.
     */
    private static List<String> hotQueries(SearchableActivity search) {
        LinearLayout hot = (LinearLayout) search.findViewById(R.id.ll_search_hot_query);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < hot.getChildCount(); i++) {
            texts.add(((TextView) hot.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Each recent query is read through row(), so every position must be laid out; row() fails
     * after its wait when a row has no bound holder.
     */
    private static List<String> recentQueries(RecyclerView recent) throws Exception {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recent.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(recent, i).findViewById(R.id.tv_search_item_query)).getText().toString());
        }
        return texts;
    }

    /** From the launcher through the welcome pages to the main screen, as on a first start. */
    private MainActivity startApp() throws Exception {
        // Keeps the controller in main so that tests can pause, resume or destroy the same
        // activity.
        main = TestSupport.firstStart();
        return main.get();
    }

    /** Renames an article on the replacement server (the seed's titles have no Latin letters). */
    private void retitle(long id, String title) throws Exception {
        // News.article is private, so it is called by reflection with the id as a string. The
        // private title field of the object it returns is then set directly.
        Method article = News.class.getDeclaredMethod("article", String.class);
        article.setAccessible(true);
        Object a = article.invoke(server.news, "" + id);
        Field field = a.getClass().getDeclaredField("title");
        field.setAccessible(true);
        field.set(a, title);
    }

    /** Logs in on the login screen with a new user of the server; returns its id. */
    private String logIn(Activity login) throws Exception {
        assertTrue(login instanceof AccountActivity);
        // The mobile number is "13" followed by the first 9 digits of System.nanoTime, 11
        // characters in all.
        String mobile = "13" + String.valueOf(System.nanoTime()).substring(0, 9);
        String userId = server.accounts.addUser(mobile, "secret1");
        ((EditText) login.findViewById(R.id.et_login_account)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes itself once the login has gone through.
        TestSupport.idleUntil(login::isFinishing, 5000);
        return userId;
    }

    private static RecyclerView list(MainActivity activity, int page) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_news);
        // The pager tags each page view with its index. The wait lasts until that page is a
        // PullToLoadView, which is when its list exists.
        TestSupport.idleUntil(() -> pager.findViewWithTag(page) instanceof PullToLoadView, 3000);
        return ((PullToLoadView) pager.findViewWithTag(page)).getRecyclerView();
    }

    private static RecyclerView tagGrid(MainActivity activity) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_news);
        // Page 1 wraps its PullToLoadView in another view, so the list is found by id inside the
        // tagged page.
        pager.setCurrentItem(1);
        TestSupport.idleUntil(() -> pager.findViewWithTag(1) != null, 3000);
        RecyclerView grid = ((PullToLoadView) pager.findViewWithTag(1).findViewById(R.id.pullToLoadView))
                .getRecyclerView();
        TestSupport.idleUntil(() -> grid.getAdapter().getItemCount() == 9, 5000); // the hot tags
        return grid;
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the wait also
        // needs no pending layout.
        TestSupport.idleUntil(() -> !list.isLayoutRequested()
                && list.findViewHolderForAdapterPosition(position) != null, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView grid, int position) throws Exception {
        return ((TextView) row(grid, position).findViewById(R.id.tv_sub_content_gridview_item_text)).getText().toString();
    }

    /** The tags of the grid whose rows show the selected icon. */
    private static List<String> ticked(RecyclerView grid) throws Exception {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            ImageView icon = (ImageView) row(grid, i).findViewById(R.id.iv_sub_content_gridview_item_icon);
            // A row counts as ticked when its icon drawable was created from sub_selected_icon.
            if (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.sub_selected_icon) {
                tags.add(title(grid, i));
            }
        }
        return tags;
    }

    /** Distinct articles in a news list; the rows are date rows and articles. */
    private static int articles(RecyclerView list) {
        // Position 0 is the search row and is skipped. Date rows carry news_id 0 and are not
        // counted, so 20 articles may take more than 20 rows.
        CommonNewsRecyclerViewAdapter adapter = (CommonNewsRecyclerViewAdapter) list.getAdapter();
        Set<Long> ids = new HashSet<>();
        for (int i = 1; i < adapter.getItemCount(); i++) {
            long id = adapter.mDataList.get(i).getAsJsonObject().get("news_id").getAsLong();
            assertTrue("article twice", id == 0 || ids.add(id));
        }
        return ids.size();
    }

    /** Scrolls a list to its end, then waits for the toast if one is given. */
    private static void scrollToEnd(RecyclerView list, int toast) throws Exception {
        // Earlier toasts are cleared so that only a toast raised by this scroll can end the wait.
        ShadowToast.reset();
        TestSupport.idleUntil(() -> !list.isLayoutRequested(), 2000);
        // 100000 pixels reaches past the end of any list in these tests, which makes it ask for
        // the next page.
        list.scrollBy(0, 100000);
        if (toast != 0) {
            String text = list.getContext().getString(toast);
            TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
        }
    }

    /** The pull: what the SwipeRefreshLayout calls when a pull is released (its animation needs a real screen). */
    private static void pull(RecyclerView list) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener. The list's parent
        // is that layout, and its listener is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        // The refresh must have started loading at once, so the tests can wait for isLoading to
        // drop.
        assertTrue(NewsViewPagerAdapter.isLoading);
    }

    /** A long press on one tab and a move of the finger onto another, as ItemTouchHelper takes it. */
    private static void drag(RecyclerView tabs, int from, int to) throws Exception {
        // Both rows are taken at the centres of their views. The end point is pushed 4 pixels
        // further in the direction of the move, so a move to the left ends 4 pixels left of b's
        // centre.
        View a = row(tabs, from);
        View b = row(tabs, to);
        float x0 = a.getLeft() + a.getWidth() / 2f;
        float y0 = a.getTop() + a.getHeight() / 2f;
        float x1 = b.getLeft() + b.getWidth() / 2f + Math.signum(b.getLeft() - a.getLeft()) * 4;
        float y1 = b.getTop() + b.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down event and the long click start the ItemTouchHelper drag. The two moves, halfway
        // and then to the end point, carry the row over b, and the up event drops it.
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        a.performLongClick();
        TestSupport.idleUntil(() -> !tabs.isLayoutRequested(), 1000);
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2,
                0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, x1, y1, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        TestSupport.idleUntil(() -> !tabs.isLayoutRequested(), 1000);
    }

    /**
     * Reads a color resource as an int, to compare with a TextView's current text color.
     */
    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }
}
