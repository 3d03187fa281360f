/*
 * Runs the article screen, sharing, favourites, thumbs-up, comments, my favourites, subscriptions
 * and the favourites sync against a replacement server under Robolectric, mostly by clicking
 * views. Each test starts from a fresh app and a first start of the main activity. Next screens
 * are built from the intent the last click started, and the tests poll view state, toasts, the
 * local favourites database or the server's records with idleUntil. Articles are reached through
 * open, follow and shows, which wait until the web view's page holds the article's title heading.
 * Accounts come from newUser then logIn, which share the mobile field, so newUser must run before
 * each logIn.
 */
package com.sohu.health.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.TestSupport;
import com.sohu.health.article.ArticleActivity;
import com.sohu.health.base.AppData;
import com.sohu.health.me.AccountActivity;
import com.sohu.health.me.SubscribeActivity;
import com.sohu.health.model.CategoryItemModel;
import com.sohu.health.me.AccountController;
import com.sohu.health.network.FavoriteNetwork;
import com.sohu.health.settings.SettingsActivity;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sqlite.FavoriteDBAdapter;
import com.sohu.health.stubserver.ReplacementServer;
import com.sohu.health.universal.WebViewActivity;
import com.srx.widget.PullToLoadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** N6-N13 (JOBS.md): the article screen, sharing, favourites, thumbs-up, comments and, from the me tab, my favourites,
 * my subscriptions and the favourites sync. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * Returned by freshApp and read by the tests for titles, comment and upvote counts, favourites
     * and tags, so expected values come from the server's data, not from literals.
     */
    private ReplacementServer server;
    private MainActivity main;
    /**
     * Set by newUser and read by logIn to fill the login form; null until newUser has run in the
     * current test.
     */
    private String mobile;

    @Before
    public void setUp() throws Exception {
        // The fresh app comes before firstStart so that the main activity is started against this
        // test's server.
        server = TestSupport.freshApp();
        CategoryItemModel.resetModel(); // static tag state of an earlier test
        main = TestSupport.firstStart().get();
    }

    /**
     * Opens the second row of the first news page, then checks text zoom, the hiding tool bar,
     * in-place related links, external links and back navigation through the article history.
     */
    @Test
    public void articleShowsItsPageZoomsHidesToolsFollowsLinksAndGoesBack() throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp_news);
        // The pager tags its pages with their index, so tag 0 is the first page, which may not
        // exist until the pager has laid out.
        TestSupport.idleUntil(() -> pager.findViewWithTag(0) != null, 3000);
        RecyclerView news = ((PullToLoadView) pager.findViewWithTag(0)).getRecyclerView();
        // Position 1 needs both a finished layout and a bound view holder before it can be
        // clicked.
        TestSupport.idleUntil(() -> !news.isLayoutRequested() && news.findViewHolderForAdapterPosition(1) != null,
                5000);
        news.findViewHolderForAdapterPosition(1).itemView.performClick();
        ActivityController<ArticleActivity> controller = follow();
        ArticleActivity article = controller.get();
        // Yields 0 if the extra is missing, and shows would then wait for a title that is not
        // there.
        long id = article.getIntent().getLongExtra("articleId", 0);
        WebView web = shows(article, id);

        // Each tap on larger or smaller moves the zoom by 10, e.g. 100, then 110 after larger,
        // then 90 after two smaller taps, so the net is zoom - 10.
        int zoom = web.getSettings().getTextZoom();
        article.findViewById(R.id.text_larger).performClick();
        assertEquals(zoom + 10, web.getSettings().getTextZoom());
        article.findViewById(R.id.text_smaller).performClick();
        article.findViewById(R.id.text_smaller).performClick();
        assertEquals(zoom - 10, web.getSettings().getTextZoom());

        View tools = article.findViewById(R.id.textTools);
        // A move from y 300 up to 200 hides the tools and the reverse move brings them back; the
        // waits allow for any delayed visibility change.
        swipe(article, 300, 200);
        TestSupport.idleUntil(() -> tools.getVisibility() == View.GONE, 3000);
        swipe(article, 200, 300);
        TestSupport.idleUntil(() -> tools.getVisibility() == View.VISIBLE, 3000);

        // A related article's link opens in place; other links open the web page screen.
        String html = TestSupport.page(web);
        // Takes the value of the first href attribute in the page: it starts 6 characters after
        // the opening href=" and ends at the next double quote.
        String link = html.substring(html.indexOf("href=\"") + 6, html.indexOf('"', html.indexOf("href=\"") + 6));
        // Calling the web view client directly stands in for a tap on the link; the resulting
        // intent is handed back to the same activity through newIntent, so the related article
        // replaces the page in place.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        controller.newIntent(shadowOf(article).getNextStartedActivity());
        // The related article's id is the last path segment of the link, parsed as a long.
        shows(article, Long.parseLong(link.substring(link.lastIndexOf('/') + 1)));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/tools/bmi");
        Intent page = shadowOf(article).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("小知识", page.getStringExtra("title"));

        // The first back returns to the article opened from the list without finishing; only the
        // second back finishes the activity.
        article.findViewById(R.id.btn_back).performClick();
        shows(article, id);
        assertFalse(article.isFinishing());
        article.findViewById(R.id.btn_back).performClick();
        assertTrue(article.isFinishing());
        // the font size is kept for the next article
        ArticleActivity.start(main, id);
        // A new activity is built by follow, so the zoom seen here must have been stored outside
        // the finished activity.
        assertEquals(zoom - 10, shows(follow().get(), id).getSettings().getTextZoom());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pageKeepsPercentAndHashSigns() throws Exception {
        long id = server.news.firstArticleId("养生");
        ArticleActivity article = open(id);
        // An answer whose page has a colour as #rrggbb and a percentage (the replacement server writes neither).
        String content = "<html><body style=\"color:#333333\"><h2>" + server.news.titleOf(id)
                + "</h2><p>早餐约占全天热量的30%</p></body></html>";
        JsonObject data = new JsonObject();
        data.addProperty("title", server.news.titleOf(id));
        data.addProperty("img_url", "");
        data.addProperty("content", content);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.add("data", data);
        // The content callback is reached by reflection and fed a hand-built answer with code 0,
        // so the page shows this content instead of the server's.
        Field callback = ArticleActivity.class.getDeclaredField("mArticleContentCallback");
        callback.setAccessible(true);
        ((Callback<JsonObject>) callback.get(article)).success(answer, null);
        // The page must equal the content exactly, so any escaping or loss of the percent or hash
        // characters fails the test.
        assertEquals(content, TestSupport.page((WebView) article.findViewById(R.id.wv_article_detail)));
    }

    @Test
    public void shareHandsTitleTextLinkAndImageToTheChooser() throws Exception {
        long id = server.news.firstArticleId("养生");
        ArticleActivity article = open(id);
        article.findViewById(R.id.article_share).performClick();
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.news.titleOf(id), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("医加：提供权威有趣的健康资讯，健康每一天\nhttp://health.example/page/news/" + id,
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream extra must point to a non-empty file, which shows the article's image was
        // fetched and saved before sharing.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // An image that cannot be loaded is left out; the text is shared all the same.
        Field image = ArticleActivity.class.getDeclaredField("mArticleImgUrl");
        image.setAccessible(true);
        // Setting the image field to an address the server cannot serve makes the next share go
        // without an image.
        image.set(article, server.root() + "/files/unreachable.png");
        article.findViewById(R.id.article_share).performClick();
        send = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.news.titleOf(id), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void favouriteIsLocalWhenLoggedOutAndOnTheServerWhenLoggedIn() throws Exception {
        long id = server.news.firstArticleId("运动");
        // Captured while logged out, to check later that nothing reached the server for the
        // anonymous account.
        String anonymous = AccountSP.getInstance(main).getAccount().mUserId;
        ArticleActivity article;
        synchronized (server.news) { // the server holds the page back: the star does nothing yet
            ArticleActivity.start(main, id);
            article = follow().get();
            article.findViewById(R.id.article_favorite).performClick();
        }
        FavoriteDBAdapter db = new FavoriteDBAdapter(article);
        // isNotBeenFavourite is true when the id is not stored; the long id is narrowed to int for
        // the database.
        assertTrue(db.isNotBeenFavourite((int) id));
        shows(article, id);
        article.findViewById(R.id.article_favorite).performClick();
        // While logged out each tap toggles only the local row, with a different toast for adding
        // and for cancelling.
        assertEquals(article.getString(R.string.favorite_ok_noLogin), ShadowToast.getTextOfLatestToast());
        assertFalse(db.isNotBeenFavourite((int) id));
        article.findViewById(R.id.article_favorite).performClick();
        assertEquals(article.getString(R.string.favorite_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(db.isNotBeenFavourite((int) id));
        assertTrue(server.news.favouriteIds(anonymous).isEmpty());

        String userId = newUser();
        // newUser must run first so that logIn finds this user's mobile in the form.
        AccountActivity.start(main, "login");
        logIn(TestSupport.followNext(3000));
        article = open(id);
        article.findViewById(R.id.article_favorite).performClick();
        toast(article.getString(R.string.favorite_ok));
        // After login the star adds the id to this user's list on the server and also keeps a
        // local row.
        assertEquals(id, (long) server.news.favouriteIds(userId).get(0));
        assertFalse(db.isNotBeenFavourite((int) id));
        assertEquals(0, db.selectAll(0).getCount()); // stored as uploaded: the next sync does not send it again
        // Cancelling removes the id from both the server list and the local table.
        article.findViewById(R.id.article_favorite).performClick();
        toast(article.getString(R.string.favorite_cancel));
        assertTrue(server.news.favouriteIds(userId).isEmpty());
        assertTrue(db.isNotBeenFavourite((int) id));

        // After logging out no account is stored until the next start; an article still opens.
        AccountController.logout(article);
        // The account is cleared asynchronously, so the test polls until it reads null before
        // opening the article.
        TestSupport.idleUntil(() -> AccountSP.getInstance(main).getAccount() == null, 5000);
        open(id);
    }

    @Test
    public void thumbsUpReachesTheServerAndTheArticleIsThenAskedForAsUpvoted() throws Exception {
        long id = server.news.firstArticleId("女性");
        int upvotes = server.news.upvotesOf(id);
        ArticleActivity article = open(id);
        // Before the thumbs-up the page has no disabled button.
        assertFalse(TestSupport.page((WebView) article.findViewById(R.id.wv_article_detail)).contains("<button disabled>"));
        bridge(article, "thumbsUp"); // the page's 赞 button
        TestSupport.idleUntil(() -> server.news.upvotesOf(id) == upvotes + 1, 5000);
        // The second wait checks the id is kept on this device's thumbs-up list, which the
        // reopened page below relies on.
        TestSupport.idleUntil(() -> AppData.isOnThumbsUpList("" + id), 5000); // recorded on this device
        // The reopened article must show the count plus one in a disabled button, e.g. 12 upvotes
        // before gives 13.
        assertTrue(TestSupport.page((WebView) open(id).findViewById(R.id.wv_article_detail))
                .contains("<button disabled>已赞 " + (upvotes + 1)));
    }

    @Test
    public void commentsArePagedAndWritingNeedsLoginAndText() throws Exception {
        long id = 101; // the first article of the seed, with 7 comments
        int count = server.news.commentCount(id);
        ArticleActivity article = open(id);
        bridge(article, "allComments");
        Activity read = TestSupport.followNext(3000);
        RecyclerView comments = (RecyclerView) read.findViewById(R.id.rv_comment_list);
        // The first page holds 5 comments, so with the title row the adapter has 6 items.
        TestSupport.idleUntil(() -> comments.getAdapter().getItemCount() == 6, 5000); // the title and 5 comments
        View header = comments.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(server.news.titleOf(id), ((TextView) header.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("共" + count + "条评论", ((TextView) header.findViewById(R.id.tv_time)).getText().toString());
        // Scrolling far past the end loads the remaining comments until the adapter holds every
        // comment plus the title row, e.g. 7 comments give 8 items.
        comments.scrollBy(0, 100000);
        TestSupport.idleUntil(() -> comments.getAdapter().getItemCount() == count + 1, 5000);

        bridge(article, "writeComment");
        Activity write = TestSupport.followNext(3000);
        // Sending while logged out only shows the login toast; the login screen that then starts
        // is the one logIn completes.
        write.findViewById(R.id.btn_comment).performClick();
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        newUser();
        logIn(TestSupport.followNext(3000));
        EditText text = (EditText) write.findViewById(R.id.et_comment);
        // With empty text the send is refused with its own toast before any request.
        write.findViewById(R.id.btn_comment).performClick();
        assertEquals("评论不能为空！", ShadowToast.getTextOfLatestToast());
        text.setText("写得真好");
        // Gives the activity a focused view, as a user typing in the box would have.
        shadowOf(write).setCurrentFocus(text);
        write.findViewById(R.id.btn_comment).performClick();
        toast("评论发送成功！");
        assertEquals(count + 1, server.news.commentCount(id));
        // A successful send clears the box, and the new comment is expected at position 1, right
        // after the header row.
        assertEquals("", text.getText().toString());
        RecyclerView list = (RecyclerView) write.findViewById(R.id.rv_comment_list);
        TestSupport.idleUntil(() -> !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(1) != null
                && "写得真好".equals(((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.tv_content)).getText().toString()), 5000);
    }

    @Test
    public void myFavouritesArePagedByTenAndOpenTheArticle() throws Exception {
        meTab();
        main.findViewById(R.id.tv_tab_me_favo).performClick();
        Activity empty = TestSupport.followNext(3000);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_favorite_empty_tip).getVisibility());

        FavoriteDBAdapter db = new FavoriteDBAdapter(main);
        for (int i = 0; i < 15; i++) { // one a day, as a sync stores them
            // Ids 101 to 115 get one increasing day each, so id 115 is the newest and comes first.
            db.insertWithTime(server.news.titleOf(101 + i), "养生", 101 + i,
                    String.format("2024-01-%02d 10:00:00", i + 1), "", 1);
        }
        main.findViewById(R.id.tv_tab_me_favo).performClick();
        Activity favourites = TestSupport.followNext(3000);
        RecyclerView list = (RecyclerView) favourites.findViewById(R.id.rv_favorite_content);
        assertEquals(20, list.getAdapter().getItemCount()); // 10 favourites, each after its date row
        assertEquals("2024-01-15", text(list, 0, R.id.tv_news_item_date));
        assertEquals(server.news.titleOf(115), text(list, 1, R.id.tv_news_text_item_title));
        // Cleared so that the toast checked after the second scroll can only come from that
        // scroll.
        ShadowToast.reset();
        // The second page holds the remaining 5 favourites, each with its date row, taking the
        // adapter from 20 to 30 items.
        list.scrollBy(0, 100000);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 30, 3000);
        list.scrollBy(0, 100000);
        assertEquals("没有了，再去收藏些吧！", ShadowToast.getTextOfLatestToast());
        // Position 29 is the last title row, which belongs to the oldest favourite, id 101.
        assertEquals(server.news.titleOf(101), text(list, 29, R.id.tv_news_text_item_title));

        list.findViewHolderForAdapterPosition(29).itemView.performClick();
        // The article is started from the application context, so its intent is read from the
        // application's shadow.
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(101, article.getLongExtra("articleId", 0));
    }

    @Test
    public void subscriptionsNeedLoginAndChosenTagsAreUploadedOnLeaving() throws Exception {
        meTab();
        main.findViewById(R.id.tv_tab_me_subscribe).performClick();
        // Without an account the subscribe entry only shows the login reminder toast.
        assertEquals(main.getString(R.string.remind_login_tip), ShadowToast.getTextOfLatestToast());
        String userId = newUser();
        logIn(TestSupport.followNext(3000));

        main.findViewById(R.id.tv_tab_me_subscribe).performClick();
        ActivityController<SubscribeActivity> controller = Robolectric.buildActivity(SubscribeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        SubscribeActivity subscribe = controller.get();
        ListView categories = (ListView) subscribe.findViewById(R.id.lv_sub_category);
        TestSupport.idleUntil(() -> categories.getCount() == 5, 5000);
        // An id of 0 makes texts read each list child as a TextView itself.
        assertEquals(Arrays.asList("已订阅", "频道", "疾病", "生活", "人群"), texts(categories, 0));
        // Category 2 is chosen, and its grid is expected to hold 6 tags.
        categories.performItemClick(categories.getChildAt(2), 2, 2);
        GridView grid = (GridView) subscribe.findViewById(R.id.gv_subscribe_content);
        TestSupport.idleUntil(() -> !grid.isLayoutRequested() && grid.getChildCount() == 6, 2000);
        assertEquals("过敏", texts(grid, R.id.tv_sub_content_gridview_item_text).get(0));
        // Picking the first two tags of that grid selects the two tags asserted on the server
        // below.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        // Leaving the screen uploads the chosen tags; the success toast marks the end of the
        // upload.
        subscribe.findViewById(R.id.btn_back).performClick();
        TestSupport.idleUntil(() -> main.getString(R.string.subscribe_success_tip)
                .equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(new HashSet<>(Arrays.asList("过敏", "感冒")), server.news.favTagsOf(userId));
        // The first activity is torn down before the screen is opened again, so the second run
        // reads the tags back from the server.
        controller.pause().stop().destroy();

        main.findViewById(R.id.tv_tab_me_subscribe).performClick();
        controller = Robolectric.buildActivity(SubscribeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        GridView subscribed = (GridView) controller.get().findViewById(R.id.gv_subscribe_content);
        // The subscribed category, shown first, must now hold exactly the two uploaded tags.
        TestSupport.idleUntil(() -> !subscribed.isLayoutRequested() && subscribed.getChildCount() == 2, 5000);
        assertEquals(new HashSet<>(Arrays.asList("过敏", "感冒")),
                new HashSet<>(texts(subscribed, R.id.tv_sub_content_gridview_item_text)));
        // a rotation keeps one grid, and the restored one shows them again
        controller.recreate();
        // After recreate the detail frame must hold a single child, so the grid is not added a
        // second time.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.frame_sub_detail)).getChildCount());
        GridView restored = (GridView) controller.get().findViewById(R.id.gv_subscribe_content);
        TestSupport.idleUntil(() -> !restored.isLayoutRequested() && restored.getChildCount() == 2, 5000);
    }

    @Test
    public void favouritesSyncDownloadsAtLoginAndBothWaysFromSettings() throws Exception {
        meTab();
        String userId = newUser();
        // A favourite stored on the server only, which the sync at login must download.
        favouriteElsewhere(userId, 105);
        AccountActivity.start(main, "login");
        logIn(TestSupport.followNext(3000));
        FavoriteDBAdapter db = new FavoriteDBAdapter(main);
        // The login download is asynchronous, so the test polls the local table for id 105.
        TestSupport.idleUntil(() -> !db.isNotBeenFavourite(105), 5000);

        favouriteElsewhere(userId, 106);
        db.insert(server.news.titleOf(107), "养生", 107, "", 0); // kept on this device, not uploaded yet
        // The settings sync must both upload id 107 and download id 106.
        syncFromSettings();
        TestSupport.idleUntil(() -> main.getString(R.string.setting_sync_favor_success)
                .equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(server.news.favouriteIds(userId).contains(107L));
        TestSupport.idleUntil(() -> !db.isNotBeenFavourite(106), 5000);
        // Once the sync has run, no row inserted with last argument 0 is left, so id 107 is no
        // longer waiting.
        assertEquals(0, db.selectAll(0).getCount());
    }

    @Test
    public void aFavouriteWhoseUploadFailedIsSentByTheNextSync() throws Exception {
        meTab();
        String userId = newUser();
        AccountActivity.start(main, "login");
        logIn(TestSupport.followNext(3000));
        // From here only the favourites client points at the unreachable host; login already used
        // the real server.
        favouritesHost("http://127.0.0.1:1" + ReplacementServer.API); // no network for the favourites
        FavoriteDBAdapter db = new FavoriteDBAdapter(main);
        db.insert(server.news.titleOf(108), "养生", 108, "", 0); // kept on this device, not uploaded yet
        syncFromSettings();
        long failed = System.currentTimeMillis() + 2000; // the refused requests have ended by then
        TestSupport.idleUntil(() -> System.currentTimeMillis() > failed, 5000);
        // With no reachable host, nothing reaches the user's list and the local row stays waiting.
        assertTrue(server.news.favouriteIds(userId).isEmpty());

        // Restoring the server lets the next sync send the row the failed sync left behind.
        favouritesHost(null);
        syncFromSettings();
        TestSupport.idleUntil(() -> server.news.favouriteIds(userId).contains(108L), 5000);
        TestSupport.idleUntil(() -> db.selectAll(0).getCount() == 0, 5000);
    }

    /** Opens an article the way a list row, a push or a link does, and waits for its page. */
    private ArticleActivity open(long id) throws Exception {
        ArticleActivity.start(main, id);
        ArticleActivity article = follow().get();
        shows(article, id);
        return article;
    }

    /**
     * Consumes the next started intent, checks it targets the article activity and builds it
     * through the full setup lifecycle; each call uses up one intent.
     */
    private ActivityController<ArticleActivity> follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ArticleActivity.class, next).setup();
    }

    /** Waits until the article's page shows the article with this id. */
    private WebView shows(ArticleActivity article, long id) throws Exception {
        WebView web = (WebView) article.findViewById(R.id.wv_article_detail);
        // Matching the h2 heading rather than the bare title avoids matching the title elsewhere
        // on the page.
        String title = "<h2>" + server.news.titleOf(id) + "</h2>";
        TestSupport.idleUntil(() -> TestSupport.page(web).contains(title), 5000);
        return web;
    }

    /** Opens the settings from the me tab and taps the favourites sync. */
    private void syncFromSettings() throws Exception {
        main.findViewById(R.id.tv_tab_me_settings).performClick();
        SettingsActivity settings = (SettingsActivity) TestSupport.followNext(3000);
        TestSupport.clickPreference(settings, "pref_sync");
    }

    /** Points the favourites requests at another host (a closed port is as no network), or with null at the
     *  server again; the app's other requests keep the server. */
    private static void favouritesHost(String host) throws Exception {
        // The current host is saved so that it is put back once the favourites client has been
        // rebuilt.
        String server = System.getProperty("health.host");
        if (host != null) {
            System.setProperty("health.host", host);
        }
        // The client reads the host property when it is built, so clearing the static instance and
        // calling getInstance rebuilds it with the host set above.
        Field instance = FavoriteNetwork.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FavoriteNetwork.getInstance();
        System.setProperty("health.host", server);
    }

    /** Calls the page's JavaScript bridge "control" as the article's buttons do. */
    private static void bridge(ArticleActivity article, String method) throws Exception {
        WebView web = (WebView) article.findViewById(R.id.wv_article_detail);
        Object control = shadowOf(web).getJavascriptInterface("control");
        // getMethod finds only public methods, and these bridge methods take no arguments.
        Method m = control.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(control);
    }

    /**
     * Sends down, move and up at the same x, 20 ms apart, from fromY to toY; a smaller toY moves
     * the finger up.
     */
    private static void swipe(Activity activity, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private static void toast(String text) throws Exception {
        // Waits up to 5 seconds for the latest toast to match, for toasts shown after a network
        // reply.
        TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** A new user of the server; returns its id. */
    private String newUser() {
        // Builds an 11-digit mobile from "13" and the first nine digits of nanoTime, e.g.
        // 123456789012345 gives 13123456789.
        mobile = "13" + String.valueOf(System.nanoTime()).substring(0, 9);
        return server.accounts.addUser(mobile, "secret1");
    }

    /** Logs in on the login screen as the new user. */
    private void logIn(Activity login) throws Exception {
        assertTrue(login instanceof AccountActivity);
        ((EditText) login.findViewById(R.id.et_login_account)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // A successful login finishes the screen; the stored account must then have type 0.
        TestSupport.idleUntil(login::isFinishing, 5000);
        assertEquals(0, AccountSP.getInstance(login).getAccount().type);
    }

    private void meTab() throws Exception {
        main.findViewById(R.id.btn_tab_me).performClick();
        // The me tab's views are added after the click, so the test waits until the favourites
        // entry exists.
        TestSupport.idleUntil(() -> main.findViewById(R.id.tv_tab_me_favo) != null, 2000);
    }

    /** A favourite the user made on another device (the app's own request, with the user's token). */
    private void favouriteElsewhere(String userId, long newsId) throws Exception {
        // Both callbacks are left empty because the test waits on the server's list instead of on
        // the reply.
        FavoriteNetwork.getInstance().addFavo(userId, server.accounts.tokenOf(userId), "" + newsId,
                "2024-02-01 08:00:00", new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
        TestSupport.idleUntil(() -> server.news.favouriteIds(userId).contains(newsId), 5000);
    }

    private static String text(RecyclerView list, int position, int id) throws Exception {
        // Waits for a finished layout and a bound holder at the position before reading the text
        // view inside that row.
        TestSupport.idleUntil(() -> !list.isLayoutRequested()
                && list.findViewHolderForAdapterPosition(position) != null, 3000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> texts(android.widget.AdapterView<?> view, int id) {
        List<String> texts = new ArrayList<>();
        // Only children that currently exist are read, so off-screen items of a long list are not
        // included.
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = id == 0 ? view.getChildAt(i) : view.getChildAt(i).findViewById(id);
            texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }
}
