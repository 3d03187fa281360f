/*
 * Shows the search entry screen: a query box, a row of hot-search terms and a list of recent
 * queries. Hot terms come from NewsDataSP, with five built-in terms as the fallback, while a
 * network request started in onCreate refreshes that stored copy. Recent queries are read from
 * SearchRecentDBAdapter into searchRecentSuggestionsData, a list the inner adapter shares, so
 * clearing or deleting edits both that list and the database. Typing then pressing search, tapping
 * a hot term or tapping a recent row all lead to SearchableActivity.gotoResultFragment, with empty
 * typed text ignored.
 */
package com.sohu.health.news;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.network.BaseNetworkCallback;
import com.sohu.health.network.NewsNetwork;
import com.sohu.health.sp.NewsDataSP;
import com.sohu.health.sqlite.SearchRecentDBAdapter;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.DividerItemDecoration;
import com.sohu.health.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFragment extends BaseFragment implements TextWatcher, View.OnClickListener {
	
	private Context context;
	private EditText queryEditText;
	private TextView clearRecentTextView;//清空最近搜索列表
	private Button searchButton;//搜索button
	private List<String> searchHotQueryData; // 热门搜索数据
	private List<String> searchRecentSuggestionsData; // 最近搜索数据
	/**
	 * Row limit passed to selectLastItems when the recent list is loaded.
	 */
	private final int RECENT_ITEM_NUM = 10;// 最近搜索条目的上限
	private RecyclerView recentSuggestionRecyclerView;//最近搜索列表的RecyclerView
	private SearchSuggestionAdapter recentAdapter;
	
	public SearchFragment() {
		super();
		
		// Both lists are created once here; the recent list must be an ArrayList because
		// onCreateView casts it to one for the adapter.
		searchHotQueryData = new ArrayList<String>();
		searchRecentSuggestionsData = new ArrayList<String>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Starts the hot-term request before any view exists; its result is only written to
		// NewsDataSP, so the row built in onCreateView uses whatever was stored earlier.
		updateSearchHotQueryData();
	}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search, container, false);
        
        queryEditText = (EditText) view.findViewById(R.id.et_search_query);
        queryEditText.addTextChangedListener(this);
        queryEditText.requestFocus();// 正常弹起软键盘
        // 监听软键盘的搜索动作
        queryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// Fires on any editor action, not only search; returning false leaves the default
            	// handling of the action in place.
            	gotoSearchResult();
				return false;
            }
        });
        clearRecentTextView = (TextView) view.findViewById(R.id.tv_search_clear_recent);
        clearRecentTextView.setOnClickListener(this);
        searchButton = (Button) view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        
        // 初始化热门搜索
        initSearchHotQueryData(view, inflater);
        // 初始化最近搜索
        initSearchRecentSuggestionsData();
        // The adapter gets this very list rather than a copy, which is why
        // clearRecentSuggestionsData and the row delete icon can change the list and then just
        // notify the adapter.
        recentAdapter = new SearchSuggestionAdapter(
				(ArrayList<String>) searchRecentSuggestionsData);
        recentSuggestionRecyclerView = (RecyclerView) view
				.findViewById(R.id.search_recent_recyclerview);
        recentSuggestionRecyclerView.setLayoutManager(new LinearLayoutManager(
				context));
        recentSuggestionRecyclerView.setHasFixedSize(true);
        recentSuggestionRecyclerView.addItemDecoration(
                new DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST));
        recentSuggestionRecyclerView.setAdapter(recentAdapter);

        return view;
    }
    
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	private void initSearchHotQueryData(View view, LayoutInflater inflater) {
		// 初始化热门搜索数据和view
		NewsDataSP newsDataSP = NewsDataSP.getInstance(context);
		// A null result means nothing has been stored yet, and the five default terms below are
		// used instead.
		final ArrayList<String> data = newsDataSP.getSearchHotQueryData();
		if (data == null) { // 热门搜索数据为空的话显示默认的5个搜索
			String[] data_default = {"过敏", "糖尿病", "高血压", "减肥", "养生"};
			for (int i=0; i<data_default.length; i++) {
				searchHotQueryData.add(data_default[i]);
			}
		} else {
			searchHotQueryData.addAll(data);
		}
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_search_hot_query);
		TextView tv;
		for (int i=0; i<searchHotQueryData.size(); i++) {
			// Captured per term so each view's click sends its own text straight to the result
			// screen, bypassing the query box.
			final String query = searchHotQueryData.get(i);
			// Inflated without a parent, so the item layout's root layout attributes are not
			// applied; addView then gives the view default LinearLayout params.
			tv = (TextView) inflater.inflate(R.layout.search_hot_query_item, null, false);
			tv.setText(query);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SearchableActivity)getActivity()).gotoResultFragment(query);
				}
			});
			ll.addView(tv);
		}
	}
	
	private void initSearchRecentSuggestionsData() {
		// 初始化最近搜索数据
		SearchRecentDBAdapter dbAdapter = new SearchRecentDBAdapter(context);
		// Each row's query column is appended in the order selectLastItems returns the rows.
		Cursor cursor = dbAdapter.selectLastItems(RECENT_ITEM_NUM);
		cursor.moveToFirst();
		// The body runs once even when moveToFirst found no row; that read then throws, the catch
		// prints it and the list stays empty.
		do {
			try {
				String query = cursor.getString(cursor.getColumnIndexOrThrow(SearchRecentDBAdapter.SearchRecentEntry.COLUMN_NAME_QUERY));
				searchRecentSuggestionsData.add(query);
			}catch(Exception e){
				e.printStackTrace();
			}
		}while(cursor.moveToNext());
		if (cursor != null) {
			cursor.close();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search_clear_recent:
			clearRecentSuggestionsData();
			break;
		case R.id.btn_search:// 搜索
			gotoSearchResult();
			break;
		}
	}
	
	/**
	 * 清除最近使用的搜索词  
	 **/
	private void clearRecentSuggestionsData() {
		// Empties the shared list in place instead of replacing it, because the adapter holds this
		// same list; the database is cleared after the view is refreshed.
		while (searchRecentSuggestionsData.size() > 0) {
			searchRecentSuggestionsData.remove(0);
		}
		recentAdapter.notifyDataSetChanged();
		SearchRecentDBAdapter recentDBAdapter = new SearchRecentDBAdapter(context);
		recentDBAdapter.clear();
	}
	
	/**
	 *     获取热门搜索数据的后台接口 
	 **/
	private void updateSearchHotQueryData() {
		BaseNetworkCallback mCallback = new BaseNetworkCallback(context) {
			@Override
			public void success(JsonObject jsonObject, Response response) {
				super.success(jsonObject, response);
				int retCode = jsonObject.get("code").getAsInt();
				// Only a success code stores data; any other code leaves the previously stored
				// terms as they were.
				if (retCode == ErrorCode.CODE_SUCCESS) {
					final JsonArray data = jsonObject.get("data").getAsJsonArray();
					NewsDataSP newsDataSP = NewsDataSP.getInstance(SearchFragment.this.context);
					// The stored array is what initSearchHotQueryData reads the next time a search
					// view is built; the row already on screen is not updated.
					newsDataSP.putSearchHotQueryData(data);
				}
			}
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				DebugLog.i("get search hot query failure");
			}
		};
		NewsNetwork.getInstance().getSearchHotQuery(mCallback);
	}
	
	/** 
	 * 跳转到搜索结果
	 */
	private void gotoSearchResult() {
		String query = queryEditText.getText().toString();
		// Empty text does nothing, so neither the search button nor the keyboard action can open
		// an empty search.
		if (!StringUtils.isEmpty(query)) {		
			((SearchableActivity) getActivity()).gotoResultFragment(query);
		}
	}
	
	/**
	 * Binds each recent query to a row whose text opens the result screen and whose delete icon
	 * removes that query from the list and the database.
	 */
	public class SearchSuggestionAdapter extends
			RecyclerView.Adapter<SearchSuggestionAdapter.ViewHolder> {

		public class ViewHolder extends RecyclerView.ViewHolder {
			TextView queryTextView;
			ImageView deleteImageView;

			public ViewHolder(View itemView) {
				super(itemView);
				queryTextView = (TextView) itemView
						.findViewById(R.id.tv_search_item_query);
				deleteImageView = (ImageView) itemView
						.findViewById(R.id.iv_search_item_delete);
			}
		}

		private ArrayList<String> data;

		public SearchSuggestionAdapter(ArrayList data) {
			this.data = data;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_search_recent_item, parent, false);
			ViewHolder holder = new ViewHolder(view);
			return holder;
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			holder.queryTextView.setText(data.get(position));
			holder.queryTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the position at click time rather than the bound one, since deleting a
					// row shifts later rows without rebinding them; NO_POSITION means the row is
					// being removed or not yet laid out.
					int pos = holder.getAdapterPosition();
					if (pos == RecyclerView.NO_POSITION) {
						return;
					}
					String query = data.get(pos);
					((SearchableActivity) getActivity()).gotoResultFragment(query);
					DebugLog.i("search '" + query + "' at " + pos);
				}
			});
			holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = holder.getAdapterPosition();
					if (pos == RecyclerView.NO_POSITION) {
						return;
					}
					// The text is read before removal so the same query can then be deleted from
					// the database. Example: deleting position 2 of 5 rows leaves 4, and the old
					// row 3 now answers clicks as position 2.
					String query = data.get(pos);
					data.remove(pos);
					recentAdapter.notifyItemRemoved(pos);
					SearchRecentDBAdapter dbAdapter = new SearchRecentDBAdapter(context);
					dbAdapter.deleteQuery(query);
					DebugLog.i("remove '" + query + "' at " + pos);
				}
			});
		}

		@Override
		public int getItemCount() {
			return data.size();
		}
	}

}
