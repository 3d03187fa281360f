/*
 * Loads news lists, hot tags and search results through the NewsNetwork singleton and writes each
 * response into a list the caller owns, then refreshes the caller's adapter. The "newest"
 * callbacks replace the data set, and the "more" callbacks append to it. Paging uses the post_time
 * of the last item already held as the cursor, so a getMoreData call needs a non-empty data set
 * from an earlier load. The callbacks cast the adapter by type: RecommendRecyclerViewAdapter for
 * TYPE_RECOMMEND and CommonNewsRecyclerViewAdapter for every other type, so the caller must pass a
 * matching pair.
 */
package com.sohu.health.news;

import android.content.Context;
import android.support.v7.widget.RecyclerView.Adapter;

import cn.trinea.android.common.util.StringUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.network.BaseNetworkCallback;
import com.sohu.health.network.NewsNetwork;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.ToastUtil;
import com.srx.widget.PullToLoadView;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewNewsDataController {

	public static final int ARGUMENT_TIMELINE = 1;
	/**
	 * TYPE_SUB has no case of its own, so it takes the default branches: getNewestInfo in the
	 * token-less overloads and the CommonNewsRecyclerViewAdapter cast.
	 */
	public static final int TYPE_NEWEST = 0;
	public static final int TYPE_SUB = 1;
	public static final int TYPE_RECOMMEND = 2;

	/**
	 * Work happens only when the response code is 0. For any other code, only the superclass
	 * handling runs, and nothing in this method completes pullToLoadView.
	 */
	private static BaseNetworkCallback generateNewestCallback(final int type,
			final Context context, final PullToLoadView pullToLoadView,
			final Adapter adapter, final JsonArray dataSet) {

		final BaseNetworkCallback callback = new BaseNetworkCallback(context,
				pullToLoadView) {

			@Override
			public void success(JsonObject jsonObject, Response response) {
				super.success(jsonObject, response);
				if (jsonObject.get("code").getAsInt() == 0) {
					// 请求成功
					JsonObject dataObject = jsonObject.get("data")
							.getAsJsonObject();
					// When news_data is absent, resetData clears the set and completes the view.
					// The switch below then still runs, so the adapter gets an empty set and
					// setComplete is called a second time.
					if (!dataObject.has("news_data")) {
						// 当前无新消息啦
						resetData(pullToLoadView, adapter, dataSet);
					} else {
						JsonArray newsDataJson = dataObject.get("news_data")
								.getAsJsonArray();

						// 清除旧数据
						while (dataSet.size() > 0) {
							dataSet.remove(0);
						}
						// 填充新数据
						dataSet.addAll(newsDataJson);
					}

					// The cast here must match the adapter that the caller built for this type, or
					// it throws ClassCastException.
					switch (type) {
					case TYPE_RECOMMEND:
						((RecommendRecyclerViewAdapter) adapter)
								.updateDataSet(context, dataSet);
						break;
					default:
						((CommonNewsRecyclerViewAdapter) adapter)
								.updateDataSet(context, dataSet);
						break;
					}

					// Clears the shared static loading flag before ending the pull-to-load
					// animation.
					NewsViewPagerAdapter.setIsLoading(false);
					pullToLoadView.setComplete();

					DebugLog.i("pullToLoadView.setComplete()");
				}
			}
		};

		return callback;
	}

	/**
	 * Builds a callback that appends a page to dataSet. If news_data is missing, the whole set is
	 * cleared, just as in the newest callback.
	 */
	private static BaseNetworkCallback generateMoreCallback(final int type,
			final Context context, final PullToLoadView pullToLoadView,
			final Adapter adapter, final JsonArray dataSet) {
		final BaseNetworkCallback callback = new BaseNetworkCallback(context,
				pullToLoadView) {

			@Override
			public void success(JsonObject jsonObject, Response response) {
				super.success(jsonObject, response);
				if (jsonObject.get("code").getAsInt() == 0) {
					// 请求成功
					JsonObject dataObject = jsonObject.get("data")
							.getAsJsonObject();
					if (!dataObject.has("news_data")) {
						// 当前无新消息啦
						resetData(pullToLoadView, adapter, dataSet);
					} else {
						JsonArray newsDataJson = dataObject.get("news_data")
								.getAsJsonArray();

						// An empty page, for example news_data = [], shows the no-more toast and
						// leaves dataSet unchanged. The adapter is still refreshed and the view is
						// still completed below.
						if (newsDataJson.size() == 0) {
							ToastUtil.showMessage(context,
									R.string.no_more_info_tip);
						} else {
							// 填充新数据
							dataSet.addAll(newsDataJson);
						}
					}

					switch (type) {
					case TYPE_RECOMMEND:
						((RecommendRecyclerViewAdapter) adapter)
								.updateDataSet(context, dataSet);
						break;
					default:
						((CommonNewsRecyclerViewAdapter) adapter)
								.updateDataSet(context, dataSet);
						break;
					}

					NewsViewPagerAdapter.setIsLoading(false);

					pullToLoadView.setComplete();
					DebugLog.i("pullToLoadView.setComplete()");
				}
			}
		};

		return callback;
	}

	/**
	 * 获取咨询的最新的20条数据
	 * 
	 * @param type
	 * @param listview
	 * @param adapter
	 * @param dataSet
	 */
	public static void getNewestData(int type, Context context,
			PullToLoadView listview, Adapter adapter, JsonArray dataSet) {

		BaseNetworkCallback mCallback = generateNewestCallback(type, context,
				listview, adapter, dataSet);
		// Each first-page request asks for 20 items.
		switch (type) {
		case TYPE_NEWEST:
			NewsNetwork.getInstance().getNewestInfo(20, 1, mCallback);
			break;
		case TYPE_RECOMMEND:
			NewsNetwork.getInstance().getRecommendInfo(20, mCallback);
			break;
		default:
			NewsNetwork.getInstance().getNewestInfo(20, 1, mCallback);
			break;
		}
	}

	/**
	 * 获取订阅的咨询的最新的20条数据
	 * 
	 * @param context
	 * @param token
	 * @param listview
	 * @param adapter
	 * @param dataSet
	 */
	public static void getNewestData(int type, Context context, String token,
			PullToLoadView listview, Adapter adapter, JsonArray dataSet) {
		// 如果没有token，直接重置
		if (token == null || token.length() == 0) {
			// Without a token, the list is cleared locally and no request is sent.
			resetData(listview, adapter, dataSet);
			return;
		}

		BaseNetworkCallback mCallback = generateNewestCallback(type, context,
				listview, adapter, dataSet);
		NewsNetwork.getInstance().getSubNews(token, 20, 1, mCallback);
	}

	public static void getMoreData(int type, Context context, String token,
			PullToLoadView pullToLoadView, Adapter adapter, JsonArray dataSet) {
		// 如果没有token，直接重置
		if (token == null || token.length() == 0) {
			resetData(pullToLoadView, adapter, dataSet);
			return;
		}

		// The cursor is the post_time of the last held item. If dataSet is empty, the index
		// becomes -1 and the get throws, so a first page must already be loaded.
		long toTime = dataSet.get(dataSet.size() - 1).getAsJsonObject()
				.get("post_time").getAsLong();
		DebugLog.i(toTime + "");

		BaseNetworkCallback mCallback = generateMoreCallback(type, context,
				pullToLoadView, adapter, dataSet);
		// The subscribed-news endpoint is always used here. The type only decides which adapter
		// cast the callback uses.
		NewsNetwork.getInstance().getSubNews(token, toTime, 20, 1, mCallback);

	}

	/**
	 * 获取更多的咨询数据
	 * 
	 * @param type
	 *            用于确定具体的ViewPager的位置
	 * @param context
	 *            上下文
	 * @param listview
	 *            下拉加载更多
	 * @param adapter
	 *            数据适配器
	 * @param dataSet
	 *            数据集合
	 */
	public static void getMoreData(int type, Context context,
			PullToLoadView listview, Adapter adapter, JsonArray dataSet) {
		// Same last-item cursor as the token overload, but without a token check.
		long toTime = dataSet.get(dataSet.size() - 1).getAsJsonObject()
				.get("post_time").getAsLong();

		Callback mCallback = generateMoreCallback(type, context, listview,
				adapter, dataSet);
		switch (type) {
		case TYPE_NEWEST:
			NewsNetwork.getInstance().getNewestInfo(toTime, 20, 1, mCallback);// 20为每次返回数据条数
			break;
		case TYPE_RECOMMEND:
			NewsNetwork.getInstance().getRecommendInfo(toTime, 20, mCallback);
			break;
		default:
			NewsNetwork.getInstance().getNewestInfo(toTime, 20, 1, mCallback);
			break;
		}
	}

	/**
	 * 获取推荐的标签数据
	 * 
	 * @param context
	 * @param gridview
	 * @param adapter
	 * @param tagList
	 */
	public static void getRecommendTagList(final Context context,
			final PullToLoadView gridview, final Adapter adapter,
			final ArrayList<String> tagList) {

		// Replaces tagList only when the response has hot_tags and no news_data. Any response with
		// code 0 still completes the grid.
		BaseNetworkCallback callback = new BaseNetworkCallback(context,
				gridview) {

			@Override
			public void success(JsonObject jsonObject, Response response) {
				super.success(jsonObject, response);
				if (jsonObject.get("code").getAsInt() == 0) {
					JsonObject dataObject = jsonObject.get("data")
							.getAsJsonObject();
					DebugLog.i(dataObject.toString());

					if (!dataObject.has("news_data")
							&& dataObject.has("hot_tags")) {

						while (tagList.size() > 0) {
							tagList.remove(0);
						}

						JsonArray tagJsonArray = dataObject.get("hot_tags")
								.getAsJsonArray();
						for (Object item : tagJsonArray) {
							// toString on a JSON string element gives its quoted JSON text, so
							// every double quote is stripped. For example, "diet" becomes diet,
							// and quotes inside a tag are removed as well.
							tagList.add(item.toString()
									.replace("\"", ""));
						}

						// tagList is changed directly, so the adapter must be told to redraw.
						adapter.notifyDataSetChanged();
					}

					gridview.setComplete();
					DebugLog.i("setComplete()");
				}
			}
		};

		NewsNetwork.getInstance().getRecommendTagList(callback);
	}

	/**
	 * 获取搜索数据
	 * 
	 * @param context
	 * @param query
	 * @param from
	 * @param adapter
	 * @param dataSet
	 */
	public static void getSearchResultData(final Context context,
			String query, int from, final Adapter adapter,
			final JsonArray dataSet) {
		// An empty query sends no request and changes nothing.
		if (!StringUtils.isEmpty(query)) {
			// No pull-to-load view is handed to this callback, so there is no spinner to complete.
			BaseNetworkCallback mCallback = new BaseNetworkCallback(context) {

				@Override
				public void success(JsonObject jsonObject, Response response) {
					super.success(jsonObject, response);

					if (jsonObject.get("code").getAsInt() == 0) {
						// 请求成功
						JsonObject data = jsonObject.get("data")
								.getAsJsonObject();
						int size = data.get("size").getAsInt();

						// When "to" is present, context must be a SearchableActivity. That
						// activity receives the values to use as the from and size of the next
						// request.
						if (data.has("to")) {
							int to = data.get("to").getAsInt();
							((SearchableActivity) context).setFromAndSize(to,
									size);
						}

						if (size == 0) {
							ToastUtil.showMessage(context, "没有结果啦，医加君正在努力收录更多~");
						} else {
							DebugLog.i("search results : " + size);
							JsonArray jsonArray = data.get("news_list")
									.getAsJsonArray();
							// Results are appended, so successive pages build up in dataSet. The
							// caller must clear it before starting a new query.
							dataSet.addAll(jsonArray);

							((CommonNewsRecyclerViewAdapter) adapter)
									.updateDataSet(context, dataSet);
						}

					}
				}

				@Override
				public void failure(RetrofitError error) {
					super.failure(error);
				}
			};
			NewsNetwork.getInstance().getSearchResults(query, from, "android",
					mCallback);
		}

	}

	/**
	 * Each argument is checked for null on its own, so callers may pass only the parts they have.
	 */
	private static void resetData(PullToLoadView pullToLoadView, Adapter adapter,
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
