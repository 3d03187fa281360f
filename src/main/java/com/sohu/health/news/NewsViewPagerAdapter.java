/*
 * Builds the pages of the news ViewPager, one per tab. Position 0 is the recommended feed,
 * position 1 is either the subscription feed or, when nothing is subscribed yet, a tag picker, and
 * every later position is a channel feed. Each feed page is a PullToLoadView whose RecyclerView
 * adapter and pull callbacks work from the JsonArray kept for that position in mDataSets;
 * NewsDataController is handed that array on refresh and load more. All pages share the static
 * isLoading flag, so a pull on any page is skipped while a request from another page has the flag
 * set. saveNewsData writes the first three arrays to NewsDataSP, and setupPullToLoadView reads the
 * recommend and subscribe arrays back when those pages are built.
 */
package com.sohu.health.news;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.sohu.health.R;
import com.sohu.health.me.AccountActivity;
import com.sohu.health.me.SubscribeActivity;
import com.sohu.health.model.CategoryItemModel;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.NewsDataSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.ToastUtil;
import com.srx.widget.PullCallback;
import com.srx.widget.PullToLoadView;

import java.util.ArrayList;

public class NewsViewPagerAdapter extends PagerAdapter {

    /**
     * A callback sets this to true before it requests data, and every callback checks it first;
     * setIsLoading is the static way to change it from outside.
     */
    public static boolean isLoading = false;
    /**
     * Only the recommend page's hasLoadedAllItems reads this flag; channel and subscription pages
     * always report false.
     */
    public static boolean isHasLoadAll = false;
    private ArrayList<String> tabs;
    /**
     * One JsonArray per tab position, sized from the tab list given to the constructor. The same
     * array objects are passed to adapters and to NewsDataController, so their contents are
     * replaced in place rather than by swapping entries.
     */
    private ArrayList<JsonArray> mDataSets;
    /**
     * The subscription feed view, kept only when position 1 is built as a PullToLoadView;
     * refreshSub reloads it directly.
     */
    private PullToLoadView subView;

    private Context ctx;

    public NewsViewPagerAdapter(Context ctx, ArrayList<String> tabs) {
        this.ctx = ctx;
        this.tabs = tabs;
        // Every data set starts empty, so a page with no saved data begins with no rows.
        mDataSets = new ArrayList<JsonArray>(tabs.size());
        for(int i = 0; i < tabs.size(); i++) {
            mDataSets.add(new JsonArray());
        }
    }

    /**
     * Replaces the titles used by getCount and by channel requests; mDataSets keeps the size it
     * was built with.
     */
    public void setTabs(ArrayList<String> tabs) {
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // Position picks the page kind: 0 is recommended, 1 is subscription, and anything else is
        // a channel feed keyed by its tab title.
        switch (position) {
            case 0:
                view = setupPullToLoadView(container, NewsDataController.TYPE_RECOMMEND, position);
                break;
            case 1:
                view = setupSubscriptionView(container);
                // Only a PullToLoadView result is kept as subView, because that is the feed
                // refreshSub can reload.
                if (view instanceof PullToLoadView) {
                    subView = (PullToLoadView) view;
                }
                break;
            default:
                view = setupPullToLoadView(container, NewsDataController.TYPE_CHANNEL, position);
                break;
        }
        view.setTag(position);
        DebugLog.i("instance num: " + position);
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as changed, so notifyDataSetChanged() destroys and re-creates all
        // pages. refreshSub relies on this to rebuild the subscription page.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed; its data set stays in mDataSets, so a page built again later
        // starts from the rows it had.
        container.removeView((View) object);
        DebugLog.i("removed: " + position);
    }

    /**
     * Reloads the subscription feed if one exists. Otherwise notifyDataSetChanged rebuilds every
     * page, which lets setupSubscriptionView check hasSubscribed again and swap the tag picker for
     * the feed.
     */
    public void refreshSub() {
        if (subView != null) {
            subView.initLoad();
        } else {
            notifyDataSetChanged();
        }
    }

    public static void setIsLoading(boolean isLoad) {
        isLoading = isLoad;
    }

    /**
     * Needs at least three data sets, because get(2) throws IndexOutOfBoundsException otherwise;
     * index 2 is stored as the newest data.
     */
    public void saveNewsData() {
        NewsDataSP.getInstance(ctx).putRecommendData(mDataSets.get(0));
        NewsDataSP.getInstance(ctx).putSubscribeData(mDataSets.get(1));
        NewsDataSP.getInstance(ctx).putNewestData(mDataSets.get(2));
    }

    /**
     * @param container
     * @param type 1 subscribe 2 recommend 3 普通
     * @return
     */
    private View setupPullToLoadView(ViewGroup container, final int type, final int curPos) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        final PullToLoadView pullToLoadView = (PullToLoadView)
                inflater.inflate(R.layout.container_pullloadview, null);

        pullToLoadView.isLoadMoreEnabled(true);
        pullToLoadView.setColorSchemeResources(R.color.blue_light,
                R.color.color_primary);

        RecyclerView rv = pullToLoadView.getRecyclerView();
        rv.setLayoutManager(new LinearLayoutManager(ctx));
        // pos picks which data set receives saved data. Channel pages fall to the default branch
        // and keep an empty savedData, so nothing is restored for them.
        int pos = 0;
        JsonArray savedData = new JsonArray();
        switch (type) {
            case NewsDataController.TYPE_SUB:
                pos = 1;
                savedData = NewsDataSP.getInstance(ctx).getSubscribeData();
                break;
            case NewsDataController.TYPE_RECOMMEND:
                pos = 0;
                savedData = NewsDataSP.getInstance(ctx).getRecommendData();
                break;
            default:
                break;
        }
        // Saved data replaces the current rows only when it is non-empty; otherwise rows already
        // in memory are kept. The array is emptied one element at a time so that the same
        // JsonArray object stays in mDataSets for every holder of it.
        if (savedData != null && savedData.size() > 0) {
            while (mDataSets.get(pos).size() > 0) {
                mDataSets.get(pos).remove(0);
            }
            mDataSets.get(pos).addAll(savedData);
        }
        // 使用不同的Adapter显示推荐条目
        if (type == NewsDataController.TYPE_RECOMMEND) {
            // RecommendRecyclerViewAdapter copies the rows behind a leading search row, so it sees
            // mDataSets.get(0) as it is now. The requests below still receive the original array.
            final RecommendRecyclerViewAdapter recommendRecyclerViewAdapter =
                    new RecommendRecyclerViewAdapter(ctx, mDataSets.get(0));
            rv.setAdapter(recommendRecyclerViewAdapter);
            pullToLoadView.setPullCallback(new PullCallback() {

                @Override
                public void onLoadMore() {
                    AnalyticsHelper.addCustomEvent(ctx, 39);
                    // 如果没有在loading中
                    if (!isLoading) {
                        // The flag is set before the request, so another pull on any page is
                        // ignored until the flag is cleared.
                        isLoading = true;
                        NewsDataController.getMoreData(NewsDataController.TYPE_RECOMMEND, ctx,
                                pullToLoadView,
                                recommendRecyclerViewAdapter,
                                mDataSets.get(0));
                    }
                }

                @Override
                public void onRefresh() {
                    AnalyticsHelper.addCustomEvent(ctx, 38);
                    // 如果没在加载中
                    if (!isLoading) {
                        DebugLog.i("recommend is loading");
                        isLoading = true;
                        NewsDataController.getNewestData(NewsDataController.TYPE_RECOMMEND, ctx,
                                pullToLoadView,
                                recommendRecyclerViewAdapter,
                                mDataSets.get(0));
                    }
                }

                @Override
                public boolean isLoading() {
                    return isLoading;
                }

                @Override
                public boolean hasLoadedAllItems() {
                    return isHasLoadAll;
                }
            });

        } else {
            // Subscription and channel pages share this adapter type. For the subscription page
            // curPos is 1, so mDataSets.get(curPos) is the same array that the callbacks pass as
            // mDataSets.get(1).
            final CommonNewsRecyclerViewAdapter commonNewsRecyclerViewAdapter =
                    new CommonNewsRecyclerViewAdapter(ctx, mDataSets.get(curPos),
                            true);
            rv.setAdapter(commonNewsRecyclerViewAdapter);

            pullToLoadView.setPullCallback(new PullCallback() {
                @Override
                public void onLoadMore() {
                    AnalyticsHelper.addCustomEvent(ctx, 39);
                    // 如果没有在loading中
                    if (!isLoading) {
                        isLoading = true;
                        // Channel pages request TYPE_NEWEST with their tab title; the subscription
                        // page requests TYPE_SUB with the account token from AccountSP.
                        if (type == NewsDataController.TYPE_CHANNEL) {
                            NewsDataController.getMoreData(NewsDataController.TYPE_NEWEST, ctx,
                                    pullToLoadView,
                                    commonNewsRecyclerViewAdapter,
                                    tabs.get(curPos),
                                    mDataSets.get(curPos));
                        } else{
                            NewsDataController.getMoreData(NewsDataController.TYPE_SUB, ctx,
                                    AccountSP.getInstance(ctx).getToken(),
                                    pullToLoadView,
                                    commonNewsRecyclerViewAdapter,
                                    mDataSets.get(1));
                        }
                    }
                }

                @Override
                public void onRefresh() {
                    AnalyticsHelper.addCustomEvent(ctx, 38);
                    // 如果没在加载中
                    if (!isLoading) {
                        isLoading = true;
                        if (type == NewsDataController.TYPE_CHANNEL) {
                            DebugLog.i("before network, pos: " + curPos + " size: " + mDataSets
                                    .get(curPos));
                            NewsDataController.getNewestData(NewsDataController.TYPE_NEWEST, ctx,
                                    pullToLoadView,
                                    commonNewsRecyclerViewAdapter,
                                    tabs.get(curPos),
                                    mDataSets.get(curPos));
                            DebugLog.i("cur Page: " + tabs.get(curPos) + " size: " +
                                    mDataSets.get(curPos));
                        } else{
                            NewsDataController.getNewestData(NewsDataController.TYPE_SUB, ctx,
                                    AccountSP.getInstance(ctx).getToken(),
                                    pullToLoadView,
                                    commonNewsRecyclerViewAdapter,
                                    mDataSets.get(1));
                        }
                    }
                }

                @Override
                public boolean isLoading() {
                    return isLoading;
                }

                @Override
                public boolean hasLoadedAllItems() {
                    return false;
                }
            });
        }

        // The view is attached to the pager container here, so instantiateItem only tags and
        // returns it.
        container.addView(pullToLoadView);
        // Clears the shared flag before initLoad, so a flag left set by another page does not stop
        // this page's callbacks from loading.
        isLoading = false;
        pullToLoadView.initLoad();
        return pullToLoadView;
    }

    /**
     * Chooses by StatusSP.hasSubscribed(). When it is false this builds the tag picker; otherwise
     * it builds a subscription feed at position 1 that is filled from the saved subscribe data.
     */
    private View setupSubscriptionView(ViewGroup container) {
        View resultView;
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
            DebugLog.i("setup: " + StatusSP.getInstance(ctx).hasSubscribed());
            if (!StatusSP.getInstance(ctx).hasSubscribed()) {
                resultView = inflater.inflate(R.layout.container_sub_news, null);
                setViewNoSubscription(container, resultView);
            } else {
                resultView = setupPullToLoadView(container, NewsDataController.TYPE_SUB, 1);
            }
        return resultView;
    }

    /**
     * Fills the tag picker, a three-column grid of recommended tags. Refresh fetches the list into
     * tagAdapter.tagList, load more does nothing, and isLoading always reports false, so this page
     * is never gated by the shared flag.
     */
    private void setViewNoSubscription(ViewGroup container, View view) {
        final PullToLoadView pullToLoadView = (PullToLoadView) view.findViewById(R.id.pullToLoadView);
        RecyclerView recyclerView = pullToLoadView.getRecyclerView();
        recyclerView.setLayoutManager(new GridLayoutManager(ctx, 3));
        final TagAdapter tagAdapter = new TagAdapter(ctx);
        recyclerView.setAdapter(tagAdapter);

        pullToLoadView.isLoadMoreEnabled(true);
        pullToLoadView.setColorSchemeResources(R.color.blue_light,
                R.color.color_primary);
        // setPadding takes pixels, so this spacing is not scaled by screen density.
        pullToLoadView.setPadding(10, 40, 10, 10);
        pullToLoadView.setPullCallback(new PullCallback() {

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onRefresh() {
                NewsDataController.getRecommendTagList(ctx, pullToLoadView, tagAdapter,
                        tagAdapter.tagList);
            }

            @Override
            public boolean isLoading() {
                return false;
            }

            @Override
            public boolean hasLoadedAllItems() {
                return false;
            }
        });
        // Both buttons need a signed-in user; without one they open AccountActivity with "login"
        // and show a reminder toast.
        view.findViewById(R.id.tv_sub_news_content_sub_more).setOnClickListener(new View
                .OnClickListener() {

            @Override
            public void onClick(View v) {
                if (StatusHelper.isLogin(ctx)) {
                    Intent intent = new Intent(ctx, SubscribeActivity.class);
                    ctx.startActivity(intent);
                } else {
                    AccountActivity.start(ctx, "login");
                    ToastUtil.showMessage(ctx, R.string.remind_login_tip);
                }
            }
        });
        view.findViewById(R.id.btn_sub_news_content_sub).setOnClickListener(new View
                .OnClickListener() {

            @Override
            public void onClick(View v) {
                if (StatusHelper.isLogin(ctx)) {
                    CategoryItemModel.upUserTags(ctx);
                } else {
                    AccountActivity.start(ctx, "login");
                    ToastUtil.showMessage(ctx, R.string.remind_login_tip);
                }
            }
        });
        // The view is added to the container before initLoad, in the same order as in
        // setupPullToLoadView.
        container.addView(view);
        pullToLoadView.initLoad();

    }

    /**
     * Grid adapter over tag titles. Selection state lives in the static CategoryItemModel.mTagMap,
     * not in the adapter, and each row's icon is read from that map on bind.
     */
    class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        Context ctx;
        ArrayList<String> tagList;

        public TagAdapter() {
        }

        /**
         * Each new picker calls CategoryItemModel.resetModel(), so that shared model is reset
         * every time the page is rebuilt for an unsubscribed user.
         */
        public TagAdapter(Context ctx) {
            this.ctx = ctx;
            tagList = new ArrayList<String>();
            CategoryItemModel.resetModel();
        }

        @Override
        public int getItemCount() {
            return tagList.size();
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewId) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .gridview_sub_content_item, null);
            TagViewHolder ret = new TagViewHolder(view);


            ret.mItemIcon = (ImageView) view.findViewById(R.id.iv_sub_content_gridview_item_icon);
            ret.mItemTitle = (TextView) view.findViewById(R.id.tv_sub_content_gridview_item_text);
            return ret;
        }

        @Override
        public void onBindViewHolder(final TagViewHolder holder, int position) {
            String s = tagList.get(position);
            holder.mItemTitle.setText(s);
            // A value of 0 means unselected; any other value means selected. Tags absent from the
            // map show as unselected.
            if (CategoryItemModel.mTagMap.containsKey(s)) {
                holder.mItemIcon.setImageResource(CategoryItemModel.mTagMap.get(s) == 0 ?
                        R.drawable.sub_unselected_icon : R.drawable.sub_selected_icon);
            } else {
                holder.mItemIcon.setImageResource(R.drawable.sub_unselected_icon);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag is read back from the row's title rather than the bound position.
                    // The whole list is then rebound so every icon shows the new map state.
                    String cur = holder.mItemTitle.getText().toString();
                    DebugLog.i(cur);
                    CategoryItemModel.changeTagStatus(cur);
                    TagAdapter.this.notifyDataSetChanged();
                }
            });
        }

        class TagViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            ImageView mItemIcon;
            TextView mItemTitle;

            public TagViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }
    }
}
