/*
 * Hosts the two search screens and switches from the entry screen to the result screen. On first
 * creation both fragments are added, the result one hidden; on recreation the restored instances
 * are looked up instead. gotoResultFragment removes the entry fragment, shows the result one and
 * passes the query to it.
 */
package com.sohu.health.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sohu.health.R;
import com.sohu.health.base.ToolbarActivity;
import com.sohu.health.util.AnalyticsHelper;

/*
 * 搜索界面的Activity，自身不具备其他功能
 * 负责搜索界面的两个fragment的跳转
 */
public class SearchableActivity extends ToolbarActivity{
	
	/**
	 * Both fragments are created together with the activity and live for as long as it does; a
	 * recreated activity takes the ones its fragment manager restores.
	 */
	public SearchResultFragment searchResultFragment;
	public SearchFragment searchFragment;
	
	public SearchableActivity() {
		super();
		searchResultFragment = new SearchResultFragment();
		searchFragment = new SearchFragment();
	}
	
	/**
	 * Opens this activity and then records an analytics event; no query travels in the intent.
	 */
	public static void startSearch(Context context) {
		Intent intent = new Intent(context, SearchableActivity.class);
		context.startActivity(intent);
		AnalyticsHelper.addCustomEvent(context, 57);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable);
        FragmentManager manager = getSupportFragmentManager();
        // The fragment manager has already restored the fragments here, so adding the
        // constructor's new instances would duplicate them; the entry fragment is looked up only
        // if it was not removed earlier, otherwise the unused new instance stays in the field.
        if (savedInstanceState != null) {
            // 重建时两个fragment已恢复（搜索界面已移除的除外），不再重复添加
            searchResultFragment = (SearchResultFragment) manager.findFragmentById(R.id.fl_search_result);
            if (manager.findFragmentById(R.id.fl_search) != null) {
                searchFragment = (SearchFragment) manager.findFragmentById(R.id.fl_search);
            }
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.fl_search_result, searchResultFragment);
        // Added but hidden so its view exists before the first query, which setQuery relies on.
        transaction.hide(searchResultFragment);
        transaction.add(R.id.fl_search, searchFragment);
        transaction.commit();
    }
	
	/**
	 * 跳转到搜索结果的函数，在SearchFragment中调用，带有跳转动画
	 */
	public void gotoResultFragment(String query) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.remove(searchFragment);
		transaction.show(searchResultFragment);
		transaction.commit();
		// 修改搜索结果界面的文字
		searchResultFragment.setQuery(query);
	}
	
}
