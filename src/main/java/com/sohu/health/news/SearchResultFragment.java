/*
 * Shows paged search results for a query and loads another page when the list is scrolled to its
 * end. resetSearchResults starts a new search: it takes the query box text, skips it if it equals
 * the last one, records it in the recent-search database, empties the shared result array and
 * requests the first page through NewsDataController. isLoading blocks further page requests until
 * setFromAndSize reports the next offset and size, and a size of zero stops paging. setQuery
 * writes into the query box, so the view must already exist.
 */
package com.sohu.health.news;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.sqlite.SearchRecentDBAdapter;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StringUtils;

public class SearchResultFragment extends BaseFragment {
	
	private Context context;
	private EditText queryEditText;
	private RecyclerView recyclerView;
	private CommonNewsRecyclerViewAdapter adapter;
	private LinearLayoutManager linearLayoutManager;
	private int visibleItemCount;
	private int totalItemCount;
	private int pastVisibleItems;
	private boolean isLoading;
	/**
	 * Starts at -1 and is reset to -1 for each new query; getSearchResults skips the request only
	 * when it is 0, a value that can only arrive through setFromAndSize.
	 */
	private int size = -1;
	/**
	 * Offset of the next page: 0 for a new query, later set through setFromAndSize.
	 */
	private int from = 0;
	private JsonArray jsonArray;
	private String query, queryLast;// 保存当前搜索词和上一个搜索词，避免多次搜索同一个词
	
	public SearchResultFragment() {
		super();
		isLoading = false;
	}
	
	/**
	 * Called by SearchableActivity after showing this fragment; resetSearchResults rereads the
	 * query from the box, so the text has to be set first.
	 */
	public void setQuery(String query) {
		this.query = query;
		queryEditText.setText(query);// 设置搜索框的字符串
		queryEditText.setSelection(query.length());// 将光标置于字符串末端
		resetSearchResults();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        queryEditText = (EditText) view.findViewById(R.id.et_search_query);
        // 监听软键盘的搜索动作
        queryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    		// Any editor action restarts the search; false keeps the default action handling.
	    		resetSearchResults();
				return false;
        	}
        });
        
    	linearLayoutManager = new LinearLayoutManager(context);
        jsonArray = new JsonArray();
        adapter = new CommonNewsRecyclerViewAdapter(context, jsonArray, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_search_result);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        
    	recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				visibleItemCount = linearLayoutManager.getChildCount();
				totalItemCount = linearLayoutManager.getItemCount();
				pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();					

				// Loads more once the last item is on screen. Example: 5 children visible, first
				// visible at 15, 20 items in all gives 5 + 15 >= 20, so a request is made unless
				// one is already running.
				if (!isLoading && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
					getSearchResults();
				}
			}
			
		});
    	
    	View btn_search = view.findViewById(R.id.btn_search);
    	btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// GA统计
				resetSearchResults();
				AnalyticsHelper.addCustomEvent(getActivity(), 58);
			}
		});
		return view;
    }
	
	
	private void getSearchResults() {
		// Raised before the checks below, and only setFromAndSize lowers it again.
		isLoading = true;
		if (!StringUtils.isEmpty(query)) {
			DebugLog.i("search query : " + query);
			if (size != 0) {
				NewsDataController
						.getSearchResultData(context, query, from, adapter, jsonArray);
			}
		}
	}
	
	private void resetSearchResults() {
		// 与上次查询的词一致则不再重复搜索
		query = queryEditText.getText().toString();
		// Repeating the same text, say pressing search twice, neither saves it again nor reloads
		// results.
		if (query.equals(queryLast)) {
			return;
		}
		queryLast = query;

		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
				.getWindowToken(), 0);
		
		saveOrUpdateSearchRecentQuery(query);
		from = 0;
		size = -1;
		// Emptied in place because this same instance was given to the adapter and is passed to
		// every getSearchResultData call.
		while (jsonArray.size() > 0) {
			jsonArray.remove(0);
		}
		adapter.updateDataSet(context, null);
		getSearchResults();
	}
	
	/**
	 * Public entry for the page loader: stores the next offset and size and lowers isLoading so
	 * the next scroll to the end can fetch again.
	 */
	public void setFromAndSize(int from, int size) {
		this.from = from;
		this.size = size;
		isLoading = false;
	}
	
    private void saveOrUpdateSearchRecentQuery(String query) {
    	if (!StringUtils.isEmpty(query)) {
    		SearchRecentDBAdapter recentDBAdapter = new SearchRecentDBAdapter(context);
    		// Inserting only unknown queries and updating the date of known ones keeps one row per
    		// query while refreshing its date.
    		if (!recentDBAdapter.isQueryExist(query)) {
    			recentDBAdapter.insert(query);
    		} else {
    			recentDBAdapter.updateQueryDate(query);
    		}
    	}
    }
}
