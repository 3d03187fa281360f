/*
 * Shows the locally stored favourites in a RecyclerView, inserting one header row whenever the
 * date changes. onCreateView loads rows timed before the current moment into mDataSet, which the
 * adapter shares. Whenever scrolling reaches the last item, the next batch is requested with
 * lastTime, the time of the last row read. If the first load finds nothing, the list is hidden and
 * an empty-state tip is shown instead.
 */
package com.sohu.health.me;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.news.CommonNewsRecyclerViewAdapter;
import com.sohu.health.sqlite.FavoriteDBAdapter;
import com.sohu.health.util.DateFormat;
import com.sohu.health.util.ToastUtil;

import java.util.Date;

public class FavoriteFragment extends BaseFragment {

    RecyclerView recyclerView;
    LinearLayoutManager mLayoutManager;
    /**
     * Shared with the adapter; rows are only ever appended, and updateDataSet is called after each
     * load that added any.
     */
    JsonArray mDataSet = new JsonArray();
    CommonNewsRecyclerViewAdapter adapter;
    /**
     * Scratch values refreshed on every scroll callback to detect reaching the end of the list.
     */
    int visibleItemCount,totalItemCount,pastVisibleItems;
    /**
     * lastTime is the paging bound and stays null until a row is read; lastDate starts as "" so
     * the first row always gets a date header, and it carries over between pages so a date split
     * across batches is not headed twice.
     */
    String lastTime,lastDate = "";

    public FavoriteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("我的收藏");
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_favorite_content);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new CommonNewsRecyclerViewAdapter(getActivity(),mDataSet,false);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                // End reached when first visible position plus visible count covers the total:
                // e.g. 5 visible from position 15 with 20 items gives 20 >= 20. This fires on
                // every scroll event at the end, so once nothing is left the toast can repeat.
                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    getMoreFavoriteData();
                }
            }
        });
        // The first batch is read synchronously from the database before the view is returned.
        getFavoriteData();
        if (mDataSet.size()>0)
            adapter.updateDataSet(getActivity(),mDataSet);
        else{
            recyclerView.setVisibility(View.GONE);
            TextView mTvTip = (TextView) view.findViewById(R.id.tv_favorite_empty_tip);
            mTvTip.setVisibility(View.VISIBLE);
        }
        return view;
    }
    /**
     * The cursor must already be on a row (callers check moveToFirst), which is why a do-while is
     * used rather than a while loop.
     */
    private void addDbData(Cursor cursor){
        do{
            try {
                lastTime = cursor.getString(cursor.getColumnIndexOrThrow("time"));
                // The first 10 characters of a "yyyy-MM-dd HH:mm:ss" time are its date part, used
                // both to detect a date change and as the header title.
                String curDate = lastTime.substring(0,10);
                if (!curDate.equals(lastDate)){
                    // A header is added as an ordinary list item with fixed marker values in place
                    // of an image and news id, and the date as its title.
                    JsonObject timeItem = new JsonObject();
                    timeItem.addProperty("favorite",true);
                    timeItem.addProperty("img_url","sohuhc");
                    timeItem.addProperty("title",curDate);
                    timeItem.addProperty("tags","");
                    timeItem.addProperty("news_id","315");
                    mDataSet.add(timeItem);
                    lastDate = curDate;
                }
                JsonObject item = new JsonObject();
                item.addProperty("favorite",true);
                item.addProperty("title",cursor.getString(cursor.getColumnIndexOrThrow("title")));
                String mTags = cursor.getString(cursor.getColumnIndexOrThrow("tag"));
                // An empty tag string is shown as the default label "健康".
                if (mTags.length() == 0) mTags = "健康";
                item.addProperty("tags",mTags);
                item.addProperty("img_url",cursor.getString(cursor.getColumnIndexOrThrow("img_url")));
                item.addProperty("news_id",cursor.getString(cursor.getColumnIndexOrThrow("aid")));
                mDataSet.add(item);
            } catch (JsonIOException e) {
                e.printStackTrace();
            }
        }while (cursor.moveToNext());
    }
    private void getFavoriteData(){
        FavoriteDBAdapter favoriteDBAdapter = new FavoriteDBAdapter(getActivity());
        // The upper bound is the current time, formatted in the same pattern getFavor uses when it
        // inserts rows.
        Cursor cursor = favoriteDBAdapter.selectBeforeTime(DateFormat.getDateString(new Date(),"yyyy-MM-dd HH:mm:ss"));
        if (cursor.moveToFirst()){
            addDbData(cursor);
        }
        cursor.close();
    }
    private void getMoreFavoriteData(){
        FavoriteDBAdapter favoriteDBAdapter = new FavoriteDBAdapter(getActivity());
        // Pages back from the time of the last row already shown; when no rows come back, the list
        // is left as it is and a toast tells the user there are no more.
        Cursor cursor = favoriteDBAdapter.selectBeforeTime(lastTime);
        if (cursor.moveToFirst()){
            addDbData(cursor);
            cursor.close();
            adapter.updateDataSet(getActivity(),mDataSet);
        }else{
            cursor.close();
            ToastUtil.showMessage(getActivity(),"没有了，再去收藏些吧！");
        }

    }
}
