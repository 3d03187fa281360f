/*
 * Hosts the news tabs: a ViewPager of news pages driven by NewsViewPagerAdapter and a horizontal
 * RecyclerView tab strip driven by TabIndicatorAdapter, both built from the tab list stored in
 * CustomTabSP. Page changes update the highlighted tab and scroll the strip, and tab clicks move
 * the pager, which keeps the two in step. The fragment registers with EventBus in onCreate and
 * unregisters in onDestroy, where it also asks the pager adapter to save its news data.
 */
package com.sohu.health.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.message.MessageSubscribeChanged;
import com.sohu.health.model.AccountModel;
import com.sohu.health.sp.CustomTabSP;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.DebugLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class NewsFragment extends Fragment implements ViewPager.OnPageChangeListener {
    /**
     * Current tab names, used for the pager and for the analytics label of the selected position.
     */
    ArrayList<String> newTabs;
    NewsViewPagerAdapter newsViewPagerAdapter;
    ViewPager vpNews;
    TabIndicatorAdapter tabIndicatorAdapter;
    /**
     * Default tab names, written to CustomTabSP when it holds none and when the account becomes
     * null.
     */
    String[] tabs = { "推荐", "订阅", "养生", "运动", "女性", "儿童", "医疗动态", "慢性病", "常见病", "肿瘤", "两性", "高血压", "糖尿病", "心脏病" };
    LinearLayoutManager mLinearLayoutManager;
    RecyclerView tabRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        vpNews = (ViewPager) view.findViewById(R.id.vp_news);
        vpNews.addOnPageChangeListener(this);
        // Keeps two pages on each side of the current one alive, so neighbouring lists are not
        // rebuilt on every swipe.
        vpNews.setOffscreenPageLimit(2);

        newTabs = getInitTabData();
        newsViewPagerAdapter = new NewsViewPagerAdapter(getActivity(), newTabs);
        vpNews.setAdapter(newsViewPagerAdapter);
        AnalyticsHelper.addEvent(getActivity(), "2.1 " + newTabs.get(0));

        tabRecyclerView = (RecyclerView) view.findViewById(R.id.tab_indicator);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tabRecyclerView.setLayoutManager(mLinearLayoutManager);
        // Starts with tab 0 highlighted, matching the pager's first page.
        tabIndicatorAdapter = new TabIndicatorAdapter(getActivity(), getInitTabData(), 0);
        tabIndicatorAdapter.setOnItemClickListener(new TabIndicatorAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                vpNews.setCurrentItem(position);
            }
        });
        tabRecyclerView.setAdapter(tabIndicatorAdapter);

        // Keeps this fragment instance across configuration changes, so its fields and adapters
        // survive.
        setRetainInstance(true);

        // 点击后打开新的Channel页面
        view.findViewById(R.id.iv_tab_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.addCustomEvent(getActivity(), 54);
                ((MainActivity) getActivity()).addChannelFragment();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setSelectedTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Returns the stored tabs; when storage is empty it fills the returned list with the defaults
     * and saves them, so later reads find them.
     */
    private ArrayList<String> getInitTabData() {
        ArrayList<String> list = CustomTabSP.getInstance(getActivity()).getTabs();
        DebugLog.i("sp tab size: " + list.size());
        if (list.size() == 0) {
            for (String item : tabs) {
                list.add(item);
            }
            // 将初始的Channels存起来
            CustomTabSP.getInstance(getActivity()).putTabs(list);
        }
        return list;
    }

    public void setSelectedTab(int position) {
        tabIndicatorAdapter.updateCurNum(position);

        // Keeps a neighbour of the selected tab visible: if the last fully visible item is 5 and
        // position 5 is selected, 5 > 4, so the strip scrolls to 6, or stays at 5 when it is the
        // last tab.
        if (position > mLinearLayoutManager.findLastCompletelyVisibleItemPosition() - 1) {
            // 已是最后一项时不再向后偏移
            tabRecyclerView.scrollToPosition(position == (newTabs.size() - 1) ? position : position + 1);
        }
        // The left-hand case: if the first fully visible item is 3 and position 3 is selected, 3 <
        // 4, so the strip scrolls to 2, or stays at 0 for the first tab.
        if (position < mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() + 1) {// 数据的偏移量为+1
            tabRecyclerView.scrollToPosition(position == 0 ? position : position - 1);
        }
        AnalyticsHelper.addEvent(getActivity(), "2.1 " + newTabs.get(position));
    }

    /**
     * 直接跳转到指定的Channel
     */
    public void changeToChannel(int position) {
        vpNews.setCurrentItem(position);
    }

    /**
     * Reloads the tabs from CustomTabSP after the stored list changes and pushes them to both the
     * strip and the pager.
     */
    public void channelsChanged() {
        newTabs = CustomTabSP.getInstance(getActivity()).getTabs();
        tabIndicatorAdapter.updateData(newTabs);
        newsViewPagerAdapter.setTabs(newTabs);
        vpNews.getAdapter().notifyDataSetChanged();
    }

    public void logonStatusChange(AccountModel account) {
        // A null account resets the stored tabs to the defaults before the pager is refreshed.
        if (account == null) {
            ArrayList<String> list = new ArrayList<String>();
            for (String item : tabs) {
                list.add(item);
            }
            CustomTabSP.getInstance(getActivity()).putTabs(list);
        }
        vpNews.getAdapter().notifyDataSetChanged();
    }

    /**
     * 订阅改变之后，自动设置下拉刷新
     */
    public void onEvent(MessageSubscribeChanged msg) {
        // EventBus delivers this through its onEvent name; only a message with isChanged set
        // triggers the subscription list refresh.
        DebugLog.i("MessageSubscribeChanged");
        if (msg.isChanged) {
            newsViewPagerAdapter.refreshSub();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Runs after unregistering, so no further events arrive while the news data is being
        // saved.
        newsViewPagerAdapter.saveNewsData();
    }
}
