/*
 * Feeds news items given as JSON objects into a RecyclerView, optionally with a search entry
 * first. updateDataSet rebuilds the backing array, putting an empty placeholder object at index 0
 * when isWithSearch. getItemViewType chooses a layout from the length of img_url. onBindViewHolder
 * fills in the title, read-state colour, tags and image, and stores the news id as the item view's
 * tag. The one onClick reads that tag: it opens the article and marks it read, or opens search
 * when the tag is 0.
 */
package com.sohu.health.news;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sohu.health.R;
import com.sohu.health.article.ArticleActivity;
import com.sohu.health.base.AppData;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.LabelUtil;

public class CommonNewsRecyclerViewAdapter extends RecyclerView.Adapter<CommonNewsRecyclerViewAdapter.NewsViewHolder> implements View.OnClickListener {

    public static final int ITEM_TYPE_PIC = 0;
    public static final int ITEM_TYPE_TEXT = 1;
    public static final int ITEM_TYPE_TIMESTAMP = 2;
    public static final int ITEM_TYPE_SEARCH = 3;
    JsonArray mDataList;
    Context mContext;
    /**
     * Set in the constructor before updateDataSet runs, so the first build already includes the
     * placeholder.
     */
    private boolean isWithSearch = true;

    public CommonNewsRecyclerViewAdapter(Context context, JsonArray data, boolean withSearch) {
        isWithSearch = withSearch;
        updateDataSet(context, data);
    }

    public void updateDataSet(Context context, JsonArray dataList) {
        mContext = context;
        // A fresh array each time, so the placeholder is never added to the caller's array.
        // Passing a null dataList leaves only the placeholder, if any.
        mDataList = new JsonArray();
        if (isWithSearch) {
            JsonObject tmp = new JsonObject();
            mDataList.add(tmp);
        }
        if(dataList != null){
            mDataList.addAll(dataList);
        }
        DebugLog.i("dataSize: " + mDataList.size());
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        Long id = (Long) view.getTag();
        // Article rows carry their news id and the search row carries 0. Any id of 0 or less
        // therefore opens search instead of an article.
        if(id > 0) {
            ArticleActivity.start(mContext, id);
            AppData.putReadedPostList(AppData.PREF_READED_NEWS_LIST, id + "", "1");
            // Rebinding makes the clicked title switch to the read colour.
            notifyDataSetChanged();
        }else{
            SearchableActivity.startSearch(mContext);
        }
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        NewsViewHolder vh = null;

        switch (viewType) {
            case ITEM_TYPE_PIC:
                vh = new NewsViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_news_pic_item, null), ITEM_TYPE_PIC);
                break;
            case ITEM_TYPE_TEXT:
                vh = new NewsViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_news_text_item, null), ITEM_TYPE_TEXT);
                break;
            case ITEM_TYPE_TIMESTAMP:
                vh = new NewsViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_timestamp_item, viewGroup, false), ITEM_TYPE_TIMESTAMP);
                break;
            case ITEM_TYPE_SEARCH:
                vh = new NewsViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_search_item, viewGroup, false), ITEM_TYPE_SEARCH);
                break;
        }
        // Timestamp rows get no click listener, so they never reach onClick.
        if( viewType != ITEM_TYPE_TIMESTAMP ) {
            vh.mItemView.setOnClickListener(this);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(NewsViewHolder newsViewHolder, int i) {
        switch (getItemViewType(i)){
            case ITEM_TYPE_PIC:
            case ITEM_TYPE_TEXT:
            case ITEM_TYPE_TIMESTAMP:
                // Timestamp rows are bound like news rows: title fills the date view and tags fill
                // the weekday view. They also need news_id and img_url.
                JsonObject data = (JsonObject) mDataList.get(i);

                long id = ((JsonObject)mDataList.get(i)).get("news_id").getAsLong();
                newsViewHolder.textViewFirst.setText(Html.fromHtml(data.get("title").getAsString()));
                if (AppData.isOnReadedPostList(AppData.PREF_READED_NEWS_LIST, id + "")) {
                    newsViewHolder.textViewFirst.setTextColor(mContext.getResources().getColor(R.color.grey_most));
                } else {
                    newsViewHolder.textViewFirst.setTextColor(mContext.getResources().getColor(R.color.dark_most));
                }

                // With a "favorite" key the tags are a plain string. Without one they are an
                // array, formatted by LabelUtil.parseLabelList.
                if (data.has("tags")) {
                    if (!data.has("favorite")) {
                        newsViewHolder.textViewSecond.setText(LabelUtil.parseLabelList(data.get("tags").getAsJsonArray()));
                    } else {
                        newsViewHolder.textViewSecond.setText(data.get("tags").getAsString());
                    }
                }

                // Timestamp rows are skipped because they have no listener to read the tag.
                if (getItemViewType(i) != ITEM_TYPE_TIMESTAMP) {
                    newsViewHolder.mItemView.setTag(id);
                }

                // Only picture rows have an ImageView. The other types set mImage to null.
                if (newsViewHolder.mImage != null) {
                    ImageLoader.getInstance().displayImage(data.get("img_url").getAsString(), newsViewHolder.mImage);
                }
                break;
            case ITEM_TYPE_SEARCH:
                // 0 is the marker onClick uses to open search.
                newsViewHolder.mItemView.setTag(new Long(0));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Picks the type from the length of img_url. Example: an empty string gives a text row,
     * exactly 6 characters gives a timestamp row, and more than 6 gives a picture row. Lengths 1
     * to 5 leave -1, which no case in onCreateViewHolder handles.
     */
    @Override
    public int getItemViewType(int position) {
        int type = -1;

        if(position == 0 && isWithSearch){
            type = ITEM_TYPE_SEARCH;
        }else{
            JsonObject data = mDataList.get(position).getAsJsonObject();
            int imgLength = data.get("img_url").getAsString().length();

            if (imgLength > 6) {
                type = ITEM_TYPE_PIC;
            } else if (imgLength == 6) {
                type = ITEM_TYPE_TIMESTAMP;
            } else if (imgLength==0) {
                type = ITEM_TYPE_TEXT;
            }
        }

        return type;
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {

        public View mItemView;
        public ImageView mImage;
        public TextView textViewFirst;
        public TextView textViewSecond;

        /**
         * Looks up views by the ids of the layout for the given type. mImage is set only for
         * pictures, and textViewSecond is null for the search row.
         */
        NewsViewHolder(View itemView, int type) {
            super(itemView);
            mItemView = itemView;

            switch (type) {
                case ITEM_TYPE_PIC:
                    mImage = (ImageView) itemView.findViewById(R.id.iv_news_pic_item_pic);
                    textViewFirst = (TextView) itemView.findViewById(R.id.tv_news_pic_item_title);
                    textViewSecond = (TextView) itemView.findViewById(R.id.tv_news_pic_item_label);
                    break;
                case ITEM_TYPE_TEXT:
                    mImage = null;
                    textViewFirst = (TextView) itemView.findViewById(R.id.tv_news_text_item_title);
                    textViewSecond = (TextView) itemView.findViewById(R.id.tv_news_text_item_label);
                    break;
                case ITEM_TYPE_TIMESTAMP:
                    mImage = null;
                    textViewFirst = (TextView) itemView.findViewById(R.id.tv_news_item_date);
                    textViewSecond = (TextView) itemView.findViewById(R.id.tv_news_item_weekday);
                    break;
                case ITEM_TYPE_SEARCH:
                    mImage = null;
                    textViewFirst = (TextView) itemView.findViewById(R.id.search_hint);
                    textViewSecond = null;
                    break;
            }
        }
    }
}
