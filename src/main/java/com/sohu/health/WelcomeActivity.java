/*
 * Shows a four-page swipeable image intro with one indicator dot per page and an enter button that
 * appears only on the last page; tapping that button or the last image opens MainActivity and
 * closes this screen. onCreate builds the page views first, because both the adapter and the dot
 * row are sized from vlWelcome, and onPageSelected keeps the dots and button in step with the
 * current page. Alongside this, for a stored, non-anonymous account, it fetches a welcome
 * conversation from the network and writes it to preferences and two local databases.
 */
package com.sohu.health;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.QuestionNetwork;
import com.sohu.health.qanda.CustomMessageHandler;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.sqlite.ConversationDBAdapter;
import com.sohu.health.sqlite.QuestionListDBAdapter;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StatusHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ViewPager vpWelcome;
    /**
     * Holds the page views in order; the adapter, the dots and onPageSelected all index into it,
     * so its size is the page count.
     */
    private List<View> vlWelcome = new ArrayList<>();
    private ViewPagerAdapter vpaWelcome;
    private LinearLayout llWelcomeDot;
    private ImageButton ibtnEnter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Must run before the adapter and initDots are set up, since both read vlWelcome's size;
        // with an empty list initDots would fail on getChildAt(0).
        initViewList();
        vpaWelcome = new ViewPagerAdapter(vlWelcome);
        vpWelcome = (ViewPager) findViewById(R.id.vp_welcome);
        vpWelcome.setAdapter(vpaWelcome);
        vpWelcome.addOnPageChangeListener(this);

        llWelcomeDot = (LinearLayout) findViewById(R.id.ll_welcome_dot);
        initDots();

        ibtnEnter = (ImageButton) findViewById(R.id.ib_welcome_enter_to_main);
        ibtnEnter.setOnClickListener(this);
        // Hidden at start because the pager opens on page 0, and onPageSelected shows it only at
        // the last index.
        ibtnEnter.setVisibility(View.GONE);

        // The request is asynchronous, so the intro does not wait for it.
        getCustomServiceConversation();

    }

    /**
     * Adds one dot per page view, so dot i matches page i; dot 0 starts selected to match the
     * first page shown.
     */
    private void initDots() {
        for (int i = 0; i < vlWelcome.size(); i++) {
            ImageView iv = new ImageView(this, null);
            iv.setImageResource(R.drawable.welcome_dot_selector);
            iv.setMaxHeight(21);
            iv.setMaxWidth(21);
            iv.setPadding(5, 0, 0, 0);
            llWelcomeDot.addView(iv);
        }
        llWelcomeDot.getChildAt(0).setSelected(true);
    }

    private void initViewList() {
        int[] imgId = new int[]{R.drawable.welcome_1, R.drawable.welcome_2,
                R.drawable.welcome_3, R.drawable.welcome_4};
        for (int i = 0; i < imgId.length; i++) {
            ImageView iv = new ImageView(this, null);
            iv.setImageResource(imgId[i]);
            // Only the last image, index 3 of 4, gets the click listener, so tapping it enters the
            // main screen just as the button does.
            if (i == imgId.length - 1) iv.setOnClickListener(this);
            vlWelcome.add(iv);
        }
    }

    /**
     * Shared by the enter button and the last image; finish() removes this screen so Back from
     * MainActivity does not return to the intro.
     */
    public void onClick(View v) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // With four pages only position 3 shows the button; every other position hides it.
        if (position == vlWelcome.size() - 1)
            ibtnEnter.setVisibility(View.VISIBLE);
        else
            ibtnEnter.setVisibility(View.GONE);
        // Clears every dot before selecting the current one, so exactly one dot stays selected
        // whichever page came before.
        for (int i = 0; i < vlWelcome.size(); i++) {
            llWelcomeDot.getChildAt(i).setSelected(false);
        }
        llWelcomeDot.getChildAt(position).setSelected(true);
    }

    /**
     * Serves the prebuilt views directly: instantiateItem adds the view at a position to the
     * container and returns that same view as the page key, which is why isViewFromObject compares
     * by identity, and destroyItem removes it again. Views are never recreated, so each keeps its
     * image and listener.
     */
    class ViewPagerAdapter extends PagerAdapter {
        List<View> viewList;

        public ViewPagerAdapter(List<View> mViewList) {
            this.viewList = mViewList;
        }

        public int getCount() {
            return viewList.size();
        }

        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }
    }

    /**
     * 已登录的非匿名用户：获取医加团队的会话并保存到本地
     */
    private void getCustomServiceConversation() {
        AccountModel accountModel = AccountSP.getInstance(this).getAccount();
        // Nothing is requested when no account is stored or the user is anonymous.
        if (accountModel != null && !StatusHelper.isAnonymous(this)) {
            // The callback's writes use the application context rather than the activity, which
            // may already have finished when the response arrives.
            final Context context = getApplicationContext();
            QuestionNetwork.getInstance().getHealthPlusTeam(accountModel.mUserId,
                    accountModel.mToken, new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject jsonObject, Response response) {
                            DebugLog.i("code: " + jsonObject.get("code").getAsInt());
                            // Only the success code leads to local writes; any other code is just
                            // logged.
                            if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                                DebugLog.i("success " + jsonObject.toString());
                                JsonObject data = jsonObject.get("data").getAsJsonObject();
                                String otherUserId = data.get("ask_user_id").getAsString();
                                String questionId = data.get("question_id").getAsString();
                                String mobile = data.get("ask_user_mobile").getAsString();
                                String conversationId = data.get("conversation_id").getAsString();
                                long time = data.get("create_time").getAsLong();
                                // The question-list entry and the first conversation message share
                                // conversationId and create_time, linking the two rows, and both
                                // carry the other-author type.
                                StatusSP.getInstance(context).putHealthPlusQuestionId(questionId);
                                new QuestionListDBAdapter(context).insert("欢迎使用医加问答！",
                                        questionId, CustomMessageHandler.AUTHOR_TYPE_OTHER,
                                        mobile, "医加团队",
                                        otherUserId, conversationId, time,
                                        1, 0);

                                String body = data.get("question_body").getAsString();
                                new ConversationDBAdapter(context).insert(conversationId,
                                        CustomMessageHandler.AUTHOR_TYPE_OTHER, time,
                                        1, body,
                                        "", 1,
                                        ConversationDBAdapter.STATUS_SYNCED);
                                String url = data.get("ask_user_head_portrait_url").getAsString();
                                // Passes the head-portrait URL with otherUserId so the saved
                                // avatar is tied to that user.
                                CustomMessageHandler.downloadAndRenameAvatar(url, otherUserId);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Failures are only printed; nothing is retried or shown to the user.
                            error.printStackTrace();
                        }
                    });
        }
    }


}
