/*
 * Registers a SearchRecentSuggestionsProvider under AUTHORITY that stores only the query strings
 * used for search suggestions.
 */
package com.sohu.health.news;

import android.content.SearchRecentSuggestionsProvider;

/**
 * 搜素的建议内容提供者，主要用来保存搜索的单词信息，用于搜索建议
 */
public class SearchSuggestProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.sohu.health.new.SearchSuggestProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestProvider() {
		// 设置标识
		setupSuggestions(AUTHORITY, MODE);
	}
}
