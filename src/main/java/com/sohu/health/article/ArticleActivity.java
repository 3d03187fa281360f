/*
 * Shows one article's detail in a WebView and lets the reader share it, favorite it, change text
 * size, and step back through articles opened from within it. processIntent reads the article id
 * (or, when the id extra is 0, a push-notification JSON payload) and requests the detail; the one
 * shared callback renders the returned HTML and sets the favorite icon from the local favorites
 * table. A new intent to this single-top activity pushes the current id onto a stack, and the back
 * key or back button pops it and reloads that article, finishing only when the stack is empty.
 * Favoriting goes straight to the local table when logged out, or through FavoriteTask and the
 * server when logged in, guarded by favoriteIsDone. Vertical scrolls fade the toolbar in or out,
 * and isAnimationEnd keeps two fades from overlapping.
 */
package com.sohu.health.article;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.avos.avoscloud.AVAnalytics;
import com.google.gson.JsonObject;
import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.base.AppData;
import com.sohu.health.base.Constants;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.base.ToolbarActivity;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.ArticleNetwork;
import com.sohu.health.network.BaseNetworkCallback;
import com.sohu.health.network.FavoriteNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sqlite.FavoriteDBAdapter;
import com.sohu.health.universal.UniversalActivity;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.DateFormat;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.LabelUtil;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.ToastUtil;
import com.sohu.health.util.UIHelper;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Description: 文章详情界面
 */
public class ArticleActivity extends ToolbarActivity implements Animation.AnimationListener,GestureDetector.OnGestureListener {

    /**
     * This activity itself, set in onCreate and handed to the network callback and the bitmap
     * helper.
     */
    private Context mContext;
    /**
     * Id of the article currently shown; 0 after processIntent means the launch intent carried no
     * articleId extra.
     */
    private long mNewsId;
    /**
     * Public page address of the current article, rebuilt whenever mNewsId changes and used only
     * when sharing.
     */
    private String mArticleUrl;
    private String mArticleTitle;
    /**
     * Empty until a detail response arrives; showShare falls back to the default logo while it
     * stays empty.
     */
    private String mArticleImgUrl = "";
    /**
     * Label string from LabelUtil, saved with the favorite row.
     */
    private String mTags = "";
    private ProgressWebView mWebViewContent;
    /**
     * One callback shared by processIntent, backToArticle and the reload button; onCreate must
     * assign it before the first processIntent call, since that call passes it.
     */
    Callback mArticleContentCallback;
    private LinearLayout textTools;
    private ImageButton textLarger;
    private ImageButton textSmaller;
    private ImageButton articleShare;
    private ImageButton articleFavorite;
    private Animation animationOut;
    private Animation animationIn;
    /**
     * False while a toolbar fade is running, so hideTextTools starts no second fade until
     * onAnimationEnd sets it back.
     */
    private boolean isAnimationEnd = true;
    /**
     * Stays null until the first successful detail load, and onClick ignores favorite taps until
     * then.
     */
    private FavoriteDBAdapter favoriteDBAdapter;
    /**
     * False while a logged-in favorite request is in flight; both the success and failure
     * callbacks set it back to true.
     */
    private boolean favoriteIsDone = true;
    /**
     * Replaced in onCreate by the stored account's user id, or by null when no account is stored.
     */
    private String userId = "";
    private Button reloadButton;

    /**
     * Ids of the articles left through onNewIntent, most recent on top; created on the first new
     * intent.
     */
    private Stack<Long> stack;
    /**
     * Largest stack size seen when popping, reported as an event label on the final finish.
     * Example: open A, then B and C through new intents, so the stack holds A and B; the first
     * back pops at size 2, so stackMax becomes 2; the second pops at size 1 and leaves 2; the
     * third finds the stack empty, reports "2" and finishes.
     */
    private int stackMax = 0;
    /**
     * True when the launch intent had no articleId extra; then a back on an empty stack opens
     * MainActivity before finishing.
     */
    private boolean isNotification;

    /**
     * FLAG_ACTIVITY_SINGLE_TOP routes the intent to onNewIntent when this activity is already on
     * top instead of creating another instance, which is what fills the back stack.
     */
    public static void start(Context context, long id) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("articleId", id);
        context.startActivity(intent);
    }

    /**
     * When the id extra is 0, the id and title come from the "com.avos.avoscloud.Data" JSON extra;
     * on a JSONException the trace is printed and the request still goes out with whatever mNewsId
     * holds.
     */
    private void processIntent(Intent intent){
        mNewsId = intent.getLongExtra("articleId", 0);
        if (mNewsId == 0) { // 通知栏启动
            try {
                JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
                mNewsId = json.getLong("articleId");
                mArticleTitle = json.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DebugLog.i("Notification, id: " + mNewsId);
            // 推送统计
            AVAnalytics.trackAppOpened(intent);
        }
        // Built before the request, so sharing has a URL even if the detail request fails.
        mArticleUrl = "http://health.example/page/news/" + mNewsId;
        // The second argument is 1 when AppData lists this id as already thumbed up, else 0; the
        // third argument is 2 here but 1 in backToArticle and the reload button.
        ArticleNetwork.getInstance().getDetail(mNewsId, AppData.isOnThumbsUpList("" + mNewsId) ? 1 : 0, 2, userId, mArticleContentCallback);
    }

    /**
     * Pushes the id of the article being left before processIntent overwrites mNewsId; swapping
     * these two steps would push the new id instead.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (stack == null) {
            stack = new Stack<>();
        }

        stack.push(mNewsId);

        processIntent(intent);
    }

    /**
     * Like processIntent without the notification parsing and without a push, so going back
     * shrinks the stack rather than growing it. The old title stays until the callback replaces
     * it.
     */
    private void backToArticle(Long newsId) {
        mNewsId = newsId;
        mArticleUrl = "http://health.example/page/news/" + mNewsId;
        ArticleNetwork.getInstance().getDetail(mNewsId, AppData.isOnThumbsUpList("" + mNewsId) ? 1 : 0, 1, userId, mArticleContentCallback);
    }

    /**
     * initView must run first because the WebView setup below uses the views it looks up, and the
     * callback must exist before processIntent at the end.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        mContext = this;
        // 初始化控件
        initView();
        // 设置WebView属性
        mWebViewContent.setWebViewClient(UIHelper.getWebViewClient());
        mWebViewContent.getSettings().setJavaScriptEnabled(true);
        // Exposes JsInteraction to the page's script under the name "control".
        mWebViewContent.addJavascriptInterface(new JsInteraction(), "control");

        /**
         * 获取文章详情回调函数
         */
        mArticleContentCallback = new BaseNetworkCallback(mContext) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // 重置button
                if (reloadButton.getVisibility() != View.GONE) {
                    reloadButton.setVisibility(View.GONE);
                }
                if (ErrorCode.CODE_SUCCESS == jsonObject.get("code").getAsInt()) {
                    DebugLog.i("success");
                    String data = jsonObject.get("data").getAsJsonObject().get("content").getAsString();
                    mArticleTitle = jsonObject.get("data").getAsJsonObject().get("title").getAsString();
                    // Prefers rec_img for the share image and falls back to img_url when the data
                    // has no rec_img.
                    mArticleImgUrl = jsonObject.get("data").getAsJsonObject().has("rec_img")
                     ? jsonObject.get("data").getAsJsonObject().get("rec_img").getAsString()
                     : jsonObject.get("data").getAsJsonObject().get("img_url").getAsString();
                    // Tags are optional; when they are absent mTags keeps the value from the
                    // previously shown article.
                    if (jsonObject.get("data").getAsJsonObject().get("tags") != null) {
                        mTags = LabelUtil.parseLabelList(
                                jsonObject.get("data").getAsJsonObject().get("tags").getAsJsonArray());
                        DebugLog.i("tags: " + mTags);
                    }

                    String mimeType = "text/html; charset=UTF-8";
                    String encoding = "UTF-8";
                    // Loads a blank page first so the previous article's content is cleared before
                    // the new data is loaded.
                    mWebViewContent.loadUrl("about:blank");
                    // 以base64传入，否则页面中的'%'与'#'会被当作网址的转义与锚点
                    mWebViewContent.loadData(Base64.encodeToString(data.getBytes(Charset.forName(encoding)),
                            Base64.DEFAULT), mimeType, "base64");
                    // The adapter is created on each successful load, and the favorite icon is set
                    // from the local table, not from the server response.
                    favoriteDBAdapter = new FavoriteDBAdapter(getApplication());
                    if (favoriteDBAdapter.isNotBeenFavourite((int) mNewsId)) {
                        articleFavorite.setImageResource(R.drawable.article_unfavorite);
                    } else {
                        articleFavorite.setImageResource(R.drawable.article_favorite);
                    }
                } else if (1 == jsonObject.get("code").getAsInt()) {
                    // 文章不存在的处理
                    ToastUtil.showMessage(ArticleActivity.this, "文章不存在");
                    // Hides the toolbar so a missing article offers no share or favorite; response
                    // codes other than success and 1 change nothing.
                    showTextTools(false);
                    mWebViewContent.hideProgressBar();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // After the base handling, the progress bar is hidden and the reload button is
                // shown, which the next success hides again.
                super.failure(retrofitError);
                mWebViewContent.hideProgressBar();
                // 加载错误时，显示重连按钮
                reloadButton.setVisibility(View.VISIBLE);
            }
        };
        // No account is stored after a logout until the next start.
        AccountModel account = AccountSP.getInstance(mContext).getAccount();
        // userId may be null here, and that null is passed through to every getDetail call.
        userId = account == null ? null : account.mUserId;
        // Retries the detail request for the current mNewsId with the same shared callback.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 失败后重连
                ArticleNetwork.getInstance().getDetail(mNewsId,
                        AppData.isOnThumbsUpList("" + mNewsId) ? 1 : 0,
                        1, userId, mArticleContentCallback);
            }
        });
        // Taken from the launch intent once; onNewIntent does not update getIntent, so this keeps
        // describing the first launch.
        isNotification = getIntent().getLongExtra("articleId", 0) == 0;
        processIntent(getIntent());
    }

    /**
     * 内部类，实现JS调用
     */
    private class JsInteraction {
        /**
         * Called by page script; a thumbs-up is recorded in AppData only after the server
         * succeeds, so later getDetail calls send 1 for this id.
         */
        @JavascriptInterface
        public void thumbsUp() {
            ArticleNetwork.getInstance().thumbsUp(mNewsId, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    AppData.putThumbsUpList("" + mNewsId, "1");
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                }
            });
        }
        @JavascriptInterface
        public void labelClicked() {
            DebugLog.i("labelClicked");
            // Only records a custom analytics event; the label itself is handled by the page.
            AnalyticsHelper.addCustomEvent(ArticleActivity.this, 12);
        }
        @JavascriptInterface
        public void allComments() {
            // Opens UniversalActivity with the "read_comment" key and the article id as a string.
            UniversalActivity.start(ArticleActivity.this, "read_comment", Long.toString(mNewsId));
        }
        @JavascriptInterface
        public void writeComment() {
            UniversalActivity.start(ArticleActivity.this, "write_comment", Long.toString(mNewsId));
        }
    }


    /**
     * Looks up the views, routes their clicks to onClick, prepares both fade animations, and
     * restores the saved text zoom.
     */
    private void initView() {
        mWebViewContent = (ProgressWebView) findViewById(R.id.wv_article_detail);
        reloadButton = (Button) findViewById(R.id.reloadButton);
        textTools = (LinearLayout) findViewById(R.id.textTools);
        textLarger = (ImageButton) findViewById(R.id.text_larger);
        textSmaller = (ImageButton) findViewById(R.id.text_smaller);
        articleShare = (ImageButton) findViewById(R.id.article_share);
        articleFavorite = (ImageButton) findViewById(R.id.article_favorite);

        textLarger.setOnClickListener(this);
        textSmaller.setOnClickListener(this);
        articleShare.setOnClickListener(this);
        articleFavorite.setOnClickListener(this);
        mWebViewContent.setOnClickListener(this);
        // onCreate later replaces this client with the one from UIHelper.
        mWebViewContent.setWebViewClient(new WebViewClient());
        animationOut = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
        animationIn = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
        animationOut.setAnimationListener(this);
        animationIn.setAnimationListener(this);
        // The detector is fed by dispatchTouchEvent and reports back to the gesture callbacks at
        // the end of this class.
        gestureDetector = new GestureDetector(this, this);// 创建手势检测器
        // 读取保存的字号设置
        SharedPreferences setting = getSharedPreferences("WebSettings", MODE_PRIVATE);
        // Reads the zoom saved by setTextZoom under "TEXTZOOM", defaulting to the WebView's
        // current zoom when none is saved.
        int textZoom = setting.getInt("TEXTZOOM", mWebViewContent.getSettings().getTextZoom());
        mWebViewContent.getSettings().setTextZoom(textZoom);
        // The toolbar starts visible without animation.
        showTextTools(true);
    }

    /**
     * 处理分享、收藏、字号调整与返回按钮的点击
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.article_share:
                showShare();
                AnalyticsHelper.addCustomEvent(this, 8);
                break;
            case R.id.article_favorite:
                // 文章加载成功前无可收藏；已登录时等上一次收藏请求返回
                if (favoriteDBAdapter == null || !favoriteIsDone) {
                    break;
                }
                // isNotBeenFavourite true means the tap adds the favorite, false means it removes
                // it.
                if (favoriteDBAdapter.isNotBeenFavourite((int) mNewsId)) {
                    // 加入收藏
                    // 判断是否已登录，若已登录
                    if (StatusHelper.isLogin(this)) {
                        // 加入收藏，需要调用后台接口
                        favoriteIsDone = false;
                        // FavoriteTask takes 1 to add and 0 to cancel; the icon changes only once
                        // the server request succeeds.
                        new FavoriteTask().execute(new Integer(1));
                        DebugLog.i("add");
                    } else {
                        // Logged out, only the local table changes, right away; the logged-in path
                        // also calls setStatusByAid after its insert.
                        favoriteDBAdapter.insert(mArticleTitle, mTags, (int) mNewsId, mArticleImgUrl, 0);
                        articleFavorite.setImageResource(R.drawable.article_favorite);
                        ToastUtil.showMessage(ArticleActivity.this, getResources().getString(R.string.favorite_ok_noLogin));
                    }
                } else {
                    // 取消收藏
                    // 判断是否已登录，若已登录
                    if (StatusHelper.isLogin(this)) {
                        favoriteIsDone = false;
                        new FavoriteTask().execute(new Integer(0));
                        DebugLog.i("cancel");
                    } else {
                        favoriteDBAdapter.unFavorite((int) mNewsId);
                        articleFavorite.setImageResource(R.drawable.article_unfavorite);
                        ToastUtil.showMessage(ArticleActivity.this, getResources().getString(R.string.favorite_cancel));
                    }
                }
                // Recorded for every accepted favorite tap, whether the change happened at once or
                // is still waiting on the server.
                AnalyticsHelper.addCustomEvent(this, 9);
                break;
            case R.id.text_larger:
                setTextZoom(true);
                AnalyticsHelper.addCustomEvent(this, 10);
                break;
            case R.id.text_smaller:
                setTextZoom(false);
                AnalyticsHelper.addCustomEvent(this, 11);
                break;
            case R.id.btn_back:
                backStack();
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏或展示工具栏，包括增大、减小字体以及分享与收藏
     */
    public void showTextTools(boolean show) {
        // Changes visibility at once without animation, and only when it differs from the
        // requested state.
        if (!show && textTools.getVisibility() == View.VISIBLE) {
            textTools.setVisibility(View.GONE);
        } else if (show && textTools.getVisibility() == View.GONE) {
            textTools.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animated counterpart; hide false fades the toolbar in. Visibility is set only in
     * onAnimationEnd, so while a fade runs the old state holds and the isAnimationEnd check
     * rejects new calls.
     */
    public void hideTextTools(boolean hide) {
        if (hide && textTools.getVisibility() == View.VISIBLE && isAnimationEnd) {
            textTools.startAnimation(animationOut);
        } else if (!hide && textTools.getVisibility() == View.GONE && isAnimationEnd) {
            textTools.startAnimation(animationIn);
        }
    }

    /**
     * 设置字体大小
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setTextZoom(boolean isLarger) {
        // Steps the zoom by 10 percent each tap, for example 100 to 110; the code sets no bound.
        // The value is saved so initView restores it on the next open.
        WebSettings webSettings = mWebViewContent.getSettings();
        int textZoom = webSettings.getTextZoom();
        textZoom += isLarger ? 10 : -10;
        webSettings.setTextZoom(textZoom);
        // 保存设置
        SharedPreferences setting = getSharedPreferences("WebSettings", MODE_PRIVATE);
        setting.edit().putInt("TEXTZOOM", textZoom).apply();
    }

    /**
     * With an empty stack it finishes, first opening MainActivity if the launch was a
     * notification; otherwise it reloads the previous article in place.
     */
    private void backStack() {
        if (stack == null || stack.empty()) {
            if (isNotification) {
                Intent intent = new Intent(ArticleActivity.this, MainActivity.class);
                startActivity(intent);
            }
            DebugLog.i("isNotification: " + isNotification);
            if (stackMax > 0) {
                AnalyticsHelper.addEventWithLabel(this, Constants.customEvents[62],"" + stackMax);
            }
            finish();
        } else {
            // Size is taken before the pop, so it counts the entry being popped.
            if (stackMax < stack.size()) {
                stackMax = stack.size();
            }
            backToArticle(stack.pop());
        }
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always returns true, so the default back handling never runs and backStack
        // alone decides between going back and finishing.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backStack();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Sets up a one-key share of the current article, using its title and page URL and, when
     * known, a local copy of its image.
     */
    private void showShare() {
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();
        // 新浪微博分享需要用到
        oks.setWeiboTitle(mArticleTitle + mArticleUrl);
        // title标题
        oks.setTitle(mArticleTitle);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(mArticleUrl);
        // 分享文案
        oks.setText(this.getString(R.string.app_name) + "：提供权威有趣的健康资讯，健康每一天");
        oks.setUrl(mArticleUrl);
        // 分享的图片
        if (mArticleImgUrl.length() > 0) {
            // BitmapHelper turns the article's image URL into a local file path for the share
            // sheet.
            oks.setImagePath(BitmapHelper.getInstance(mContext).getShareImagePath(mArticleImgUrl));
        } else {
            oks.setImageUrl("http://health.example/pub/static/imgs/logo_share_200.png");
        }
        // site是分享此内容的网站名称
        oks.setSite(this.getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(mArticleUrl);
        oks.show(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below for analytics session tracking.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

    /**
     * 文章收藏异步任务
     */

    private class FavoriteTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Only starts the asynchronous server request; all state changes happen in its callbacks,
         * and the task's own result is always null.
         */
        @Override
        protected String doInBackground(Integer... params) {
            DebugLog.i("Task：" + params[0].toString());
            // The stored account supplies the user id and token for the request.
            AccountModel account = AccountSP.getInstance(ArticleActivity.this).getAccount();
            if (params[0].equals(new Integer(1))) {
                // 加入收藏，需要调用后台接口
                DebugLog.i("Task add");
                FavoriteNetwork
                        .getInstance()
                        .addFavo(account.mUserId, account.mToken, Long.toString(mNewsId), DateFormat.getDateString(new Date(), "yyyy-MM-dd HH:mm:ss"),
                                new Callback<JsonObject>() {
                                    @Override
                                    public void success(JsonObject jsonObject, Response response) {
                                        // The code is only logged; any successful response updates
                                        // the local row, the icon and the flag.
                                        DebugLog.i(jsonObject.get("code").getAsString());
                                        // 修改本地的收藏状态
                                        favoriteDBAdapter.insert(mArticleTitle, mTags, (int) mNewsId, mArticleImgUrl, 0);
                                        // 修改对应的状态
                                        favoriteDBAdapter.setStatusByAid(Long.toString(mNewsId));
                                        ToastUtil.showMessage(ArticleActivity.this, getResources().getString(R.string.favorite_ok));
                                        articleFavorite.setImageResource(R.drawable.article_favorite);
                                        favoriteIsDone = true;
                                    }
                                    @Override
                                    public void failure(RetrofitError error) {
                                        DebugLog.i(error.toString());
                                        ToastUtil.showMessage(ArticleActivity.this, getResources().getString(R.string.no_network));
                                        // On failure only the flag is reset, so the icon still
                                        // matches the unchanged local table.
                                        favoriteIsDone = true;
                                    }
                                });
            } else {
                // 取消收藏
                DebugLog.i("Task cancel");
                FavoriteNetwork
                        .getInstance()
                        .delFavo(account.mUserId, mNewsId, new Callback<JsonObject>() {
                            @Override
                            public void success(JsonObject jsonObject, Response response) {
                                DebugLog.i(jsonObject.get("code").getAsString());
                                // Removes the local row only after the server confirms, then sets
                                // the icon back to unfavorited.
                                favoriteDBAdapter.unFavorite((int) mNewsId);
                                ToastUtil.showMessage(ArticleActivity.this, getResources().getString(R.string.favorite_cancel));
                                articleFavorite.setImageResource(R.drawable.article_unfavorite);
                                favoriteIsDone = true;
                            }
                            @Override
                            public void failure(RetrofitError error) {
                                DebugLog.i(error.toString());
                                ToastUtil.showMessage(ArticleActivity.this, getResources().getString(R.string.no_network));
                                favoriteIsDone = true;
                            }
                        });
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Any of the toolbar fades marks a fade as running.
        if (animation == animationOut || animation == animationIn) {
            isAnimationEnd = false;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Visibility changes only when the fade ends, so the view stays visible during the
        // fade-out.
        if (animation == animationOut) {
            textTools.setVisibility(View.GONE);
            isAnimationEnd = true;
        }
        if (animation == animationIn) {
            textTools.setVisibility(View.VISIBLE);
            isAnimationEnd = true;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }


    GestureDetector gestureDetector;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity itself are also handed to the detector, and its answer
        // is used as the result.
        return gestureDetector.onTouchEvent(event);
    }

    // 将该activity上的触碰事件交给GestureDetector处理
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is fed to the detector before normal dispatch, so scrolls inside the WebView
        // still toggle the toolbar; the detector's result is ignored, so the WebView still
        // scrolls.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 用户轻触触摸屏，由1个MotionEvent ACTION_DOWN触发
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Compared directly with differences of raw getY values.
     */
    static final int MOVE_THRESHOLD_DP = 20; // 滑动的距离阈值

    /**
     * 手指在触摸屏上滑动：向下滑显示工具栏，向上滑隐藏工具栏
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        // e1 is the gesture's first down event, so this measures the total drag since touch-down.
        // Example: from y 500 to 530, 30 > 20, so the toolbar fades in; from 500 to 470 it fades
        // out; within 20 either way nothing changes.
        if(e2.getY() - e1.getY() > MOVE_THRESHOLD_DP){
            hideTextTools(false);
        }else if(e1.getY() - e2.getY() > MOVE_THRESHOLD_DP){
            hideTextTools(true);
        }
        return true;
    }

    /**
     * 长按触摸屏时触发
     */
    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * 按下屏幕后未移动也未松开时触发
     */
    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    /**
     * 单击弹起时触发
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Taps are reported as handled, though nothing else happens.
        return true;
    }

    /**
     * 快速滑动后松开时触发
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        // Flings are left unhandled; only onScroll drives the toolbar.
        return false;
    }
}
