/*
 * Static helpers that request news lists from NewsNetwork and merge the JSON reply into a
 * caller-owned JsonArray that backs a RecyclerView adapter. Each public entry picks an endpoint by
 * type, channel or token, then builds a callback that runs later. For a first load the callback
 * replaces the data set, and for paging it appends to it; either way it then pushes the data set
 * to the adapter and ends the PullToLoadView indicator. The caller's dataSet, adapter and view are
 * captured by these callbacks, so the same array must stay attached to the adapter until the reply
 * arrives.
 */
package com.sohu.health.news;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.network.BaseNetworkCallback;
import com.sohu.health.network.NewsNetwork;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StringUtils;
import com.sohu.health.util.ToastUtil;
import com.srx.widget.PullToLoadView;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 用于处理访问新闻列表数据的相关逻辑
 */
public class NewsDataController {
    /**
     * Fixed extra argument sent to the newest, subscription and channel endpoints; recommend
     * requests pass a literal 1 in that place.
     */
    public static final int ARGUMENT_TIMELINE = 1;

    /**
     * List kinds passed as type: TYPE_NEWEST and TYPE_RECOMMEND pick endpoints in the switches
     * below, and TYPE_RECOMMEND alone picks the adapter class inside the callbacks.
     */
    public static final int TYPE_NEWEST = 0;
    public static final int TYPE_SUB = 1;
    public static final int TYPE_RECOMMEND = 2;
    public static final int TYPE_CHANNEL = 3;

    /**
     * Builds the first-load callback: on a success code it replaces the whole contents of dataSet
     * with the reply's news_data, or empties it when news_data is absent, then hands the result to
     * the adapter.
     */
    private static BaseNetworkCallback generateNewestCallback(final int type, final Context context,
            final PullToLoadView pullToLoadView, final RecyclerView.Adapter adapter, final JsonArray dataSet) {
        BaseNetworkCallback callback = new BaseNetworkCallback(context, pullToLoadView) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                super.success(jsonObject, response);
                // A reply with any other code skips every step below, including clearing the
                // loading flag and calling setComplete.
                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                    JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                    if (!dataObject.has("news_data")) {
                        //如果订阅列表为空
                        resetData(pullToLoadView, adapter, dataSet);
                    } else {
                        JsonArray newsDataJson = dataObject.get("news_data").getAsJsonArray();
                        // The array is emptied in place rather than replaced, because the adapter
                        // and the caller hold this same JsonArray reference.
                        while (dataSet.size() > 0) {
                            dataSet.remove(0);
                        }
                        dataSet.addAll(newsDataJson);
                    }
                    // The adapter is cast by type, so a TYPE_RECOMMEND call must pass a
                    // RecommendRecyclerViewAdapter and any other type a
                    // CommonNewsRecyclerViewAdapter, or a ClassCastException is thrown; after
                    // resetData this still runs with the emptied set.
                    if (type == TYPE_RECOMMEND) {
                        ((RecommendRecyclerViewAdapter) adapter).updateDataSet(context, dataSet);
                    } else {
                        ((CommonNewsRecyclerViewAdapter) adapter).updateDataSet(context, dataSet);
                    }
                    // Clearing the shared flag lets another load start; setComplete stops the pull
                    // or load indicator.
                    NewsViewPagerAdapter.setIsLoading(false);
                    pullToLoadView.setComplete();
                    DebugLog.i("pullToLoadView.setComplete()");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network error leaves dataSet untouched and only resets the loading state.
                super.failure(error);
                error.printStackTrace();
                NewsViewPagerAdapter.setIsLoading(false);
                pullToLoadView.setComplete();
            }
        };
        return callback;
    }

    /**
     * Builds the paging callback: same flow as the first-load callback, but news_data is appended
     * after the existing items, and an empty news_data array shows the no-more-info toast and
     * keeps the list as it is.
     */
    private static BaseNetworkCallback generateMoreCallback(final int type, final Context context,
            final PullToLoadView pullToLoadView, final RecyclerView.Adapter adapter, final JsonArray dataSet) {
        BaseNetworkCallback callback = new BaseNetworkCallback(context, pullToLoadView) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                super.success(jsonObject, response);
                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                    JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                    // A missing news_data key still empties the whole list, even while paging.
                    if (!dataObject.has("news_data")) {
                        //如果订阅列表为空
                        resetData(pullToLoadView, adapter, dataSet);
                    } else {
                        JsonArray newsDataJson = dataObject.get("news_data").getAsJsonArray();
                        if (newsDataJson.size() == 0) {
                            ToastUtil.showMessage(context, R.string.no_more_info_tip);
                        } else {
                            dataSet.addAll(newsDataJson);
                        }
                    }

                    if (type == TYPE_RECOMMEND) {
                        ((RecommendRecyclerViewAdapter) adapter).updateDataSet(context, dataSet);
                    } else {
                        ((CommonNewsRecyclerViewAdapter) adapter).updateDataSet(context, dataSet);
                    }
                    NewsViewPagerAdapter.setIsLoading(false);
                    pullToLoadView.setComplete();
                    DebugLog.i("pullToLoadView.setComplete()");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                error.printStackTrace();
                NewsViewPagerAdapter.setIsLoading(false);
                pullToLoadView.setComplete();
            }
        };

        return callback;
    }

    /**
     * 此方法不可用作订阅
     */
    public static void getNewestData(final int type, final Context context, final PullToLoadView pullToLoadView,
            final RecyclerView.Adapter adapter, final JsonArray dataSet) {
        // Only TYPE_RECOMMEND goes to the recommend endpoint; TYPE_NEWEST and every other type
        // request the newest list, each with a page size of 20.
        BaseNetworkCallback mCallback = generateNewestCallback(type, context, pullToLoadView, adapter, dataSet);
        switch (type) {
            case TYPE_NEWEST:
                NewsNetwork.getInstance().getNewestInfo(20, ARGUMENT_TIMELINE, mCallback);
                break;

            case TYPE_RECOMMEND:
                NewsNetwork.getInstance().getRecommendInfo(20, 1, mCallback);
                break;
            default:
                // 默认使用最新接口
                NewsNetwork.getInstance().getNewestInfo(20, ARGUMENT_TIMELINE, mCallback);
                break;
        }
    }

    /**
     * Channel overload: it always uses the channel endpoint with the given channel name, and type
     * only selects the adapter cast in the callback.
     */
    public static void getNewestData(final int type, final Context context, final PullToLoadView pullToLoadView,
            final RecyclerView.Adapter adapter, String channel, final JsonArray dataSet) {
        BaseNetworkCallback mCallback = generateNewestCallback(type, context, pullToLoadView, adapter, dataSet);
        NewsNetwork.getInstance().getChannelInfo(channel, 20, ARGUMENT_TIMELINE, mCallback);
    }

    /**
     * Subscription overload: with a null or empty token no request is sent and the list is cleared
     * at once; otherwise the subscribed news is fetched with the token.
     */
    public static void getNewestData(final int type, final Context context, final String token,
            final PullToLoadView pullToLoadView, final RecyclerView.Adapter adapter, final JsonArray dataSet) {
        if (token == null || token.length() == 0) {
            // 如果token不存在
            resetData(pullToLoadView, adapter, dataSet);
        } else {
            // 如果Token存在
            BaseNetworkCallback mCallback = generateNewestCallback(type, context, pullToLoadView, adapter, dataSet);
            NewsNetwork.getInstance().getSubNews(token, 20, ARGUMENT_TIMELINE, mCallback);
        }
    }

    /**
     * Pages subscription news using the post_time of the last item as the cursor; dataSet must
     * hold at least one item with a numeric post_time, since the last element is read unchecked.
     * With no token the list is cleared instead.
     */
    public static void getMoreData(final int type, final Context context, final String token,
            final PullToLoadView pullToLoadView, final RecyclerView.Adapter adapter, final JsonArray dataSet) {
        if (token == null || token.length() == 0) {
            // 如果token不存在
            resetData(pullToLoadView, adapter, dataSet);
        } else {
            // 如果Token存在
            long toTime = dataSet.get(dataSet.size() - 1).getAsJsonObject().get("post_time").getAsLong();
            DebugLog.i("" + toTime);
            BaseNetworkCallback mCallback = generateMoreCallback(type, context, pullToLoadView, adapter, dataSet);
            NewsNetwork.getInstance().getSubNews(token, toTime, 20, ARGUMENT_TIMELINE, mCallback);
        }
    }

    /**
     * Pages from the last item's post_time, so dataSet must not be empty. TYPE_NEWEST uses the
     * newest endpoint, while TYPE_RECOMMEND and every other type use the recommend endpoint; this
     * default differs from getNewestData, whose default is the newest endpoint.
     */
    public static void getMoreData(final int type, final Context context, final PullToLoadView pullToLoadView,
            final RecyclerView.Adapter adapter, final JsonArray dataSet) {
        // 获取加载更多路径中所必须的时间戳
        long toTime = dataSet.get(dataSet.size() - 1).getAsJsonObject().get("post_time").getAsLong();
        // Typed as the Retrofit Callback interface, but the object is the BaseNetworkCallback
        // built by generateMoreCallback.
        Callback mCallback = generateMoreCallback(type, context, pullToLoadView, adapter, dataSet);
        switch (type) {
            case TYPE_NEWEST:
                NewsNetwork.getInstance().getNewestInfo(toTime, 20, ARGUMENT_TIMELINE, mCallback);
                break;
            case TYPE_RECOMMEND:
                NewsNetwork.getInstance().getRecommendInfo(toTime, 20, 1, mCallback);
                break;
            default:
                NewsNetwork.getInstance().getRecommendInfo(toTime, 20, 1, mCallback);
                break;
        }

    }

    /**
     * 使用channel的来请求加载更多数据
     */
    public static void getMoreData(final int type, final Context context, final PullToLoadView pullToLoadView,
            final RecyclerView.Adapter adapter, String channel, final JsonArray dataSet) {
        // 获取加载更多路径中所必须的时间戳
        long toTime = dataSet.get(dataSet.size() - 1).getAsJsonObject().get("post_time").getAsLong();
        // The cursor is the post_time of the last item read above; an empty dataSet throws there
        // before any request is made.
        Callback mCallback = generateMoreCallback(type, context, pullToLoadView, adapter, dataSet);
        NewsNetwork.getInstance().getChannelInfo(channel, toTime, 20, ARGUMENT_TIMELINE, mCallback);
    }

    /**
     * Loads the hot tag list into tagList. The reply is used only when it has hot_tags and no
     * news_data; in that case tagList is emptied in place, refilled and the adapter notified.
     */
    public static void getRecommendTagList(final Context context, final PullToLoadView pullToLoadView,
            final RecyclerView.Adapter adapter, final ArrayList<String> tagList) {
        NewsNetwork.getInstance().getRecommendTagList(new BaseNetworkCallback(context, pullToLoadView) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                super.success(jsonObject, response);
                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                    JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                    DebugLog.i(dataObject.toString());
                    if (!dataObject.has("news_data") && dataObject.has("hot_tags")) {
                        while (tagList.size() > 0) {
                            tagList.remove(0);
                        }
                        JsonArray tagJsonArray = dataObject.get("hot_tags").getAsJsonArray();
                        for (Object item : tagJsonArray) {
                            // toString on a JSON string yields it wrapped in quotes, so "sleep"
                            // with quotes becomes sleep; replace strips every double quote,
                            // including any inside the tag.
                            tagList.add(item.toString().replace("\"", ""));
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Runs for any success-code reply, even when the tags were not replaced.
                    pullToLoadView.setComplete();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                pullToLoadView.setComplete();
            }
        });
    }

    public static void getSearchResultData(final Context context, final String query, int from,
            final RecyclerView.Adapter adapter, final JsonArray dataSet) {
        // An empty query returns at once: no request is made and no callback runs.
        if (StringUtils.isEmpty(query)) {
            return;
        }

        // Built without a PullToLoadView, so no load indicator is completed for searches.
        BaseNetworkCallback mCallback = new BaseNetworkCallback(context) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                super.success(jsonObject, response);
                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    int size = data.get("size").getAsInt();
                    // When the reply carries to, both it and size go to the hosting
                    // SearchableActivity's result fragment, so context must be a
                    // SearchableActivity in that case.
                    if (data.has("to")) {
                        int to = data.get("to").getAsInt();
                        ((SearchableActivity) context).searchResultFragment.setFromAndSize(to, size);
                    }

                    // A size of 0 shows a toast and leaves dataSet as it is; otherwise news_list
                    // is appended, not swapped in, so results from an earlier query stay unless
                    // the caller clears dataSet first.
                    if (size == 0) {
                        ToastUtil.showMessage(context, "没有结果啦，医加君正在努力收录更多~");
                    } else {
                        DebugLog.i("search results : " + size);
                        JsonArray jsonArray = data.get("news_list").getAsJsonArray();
                        dataSet.addAll(jsonArray);
                        ((CommonNewsRecyclerViewAdapter) adapter).updateDataSet(context, dataSet);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                DebugLog.i("search failure");
            }
        };

        // from is forwarded unchanged together with the platform string "android".
        NewsNetwork.getInstance().getSearchResults(query, from, "android", mCallback);

    }

    /**
     * Empties dataSet in place, then refreshes the adapter and the indicator; any argument may be
     * null and is then skipped.
     */
    private static void resetData(PullToLoadView pullToLoadView, RecyclerView.Adapter adapter,
            JsonArray dataSet) {
        if (dataSet != null) {
            while (dataSet.size() > 0) {
                dataSet.remove(0);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (pullToLoadView != null) {
            pullToLoadView.setComplete();
        }
    }
}
