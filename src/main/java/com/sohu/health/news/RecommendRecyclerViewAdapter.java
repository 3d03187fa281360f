/*
 * Shows the recommended feed as a list whose first row is a search entry and whose remaining rows
 * are articles from the adapter's own copy of the data; every fifth article, starting with the
 * first, is drawn as a big picture. updateDataSet builds that copy with a placeholder object at
 * index 0, so list positions match array indexes. Each bound row stores a Long as its view tag.
 * The shared onClick uses a positive id to open and mark the article, and the search row's 0 to
 * open search.
 */
package com.sohu.health.news;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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
import com.sohu.health.util.LabelUtil;

public class RecommendRecyclerViewAdapter extends
        RecyclerView.Adapter<RecommendRecyclerViewAdapter.RecommendViewHolder> implements
        View.OnClickListener {
    public static final int ITEM_TYPE_NORMAL_PIC = 1;
    public static final int ITEM_TYPE_BIG_PIC = 0;
    public static final int ITEM_TYPE_SEARCH = 2;
    Context mContext;
    JsonArray mDataList;

    public RecommendRecyclerViewAdapter(Context context, JsonArray mDataList) {
        updateDataSet(context, mDataList);
    }

    /**
     * Any previous rows are dropped. A null jsonData leaves only the placeholder, so the list
     * shows just the search row; three articles give a count of four.
     */
    public void updateDataSet(Context context, JsonArray jsonData) {
        this.mContext = context;
        mDataList = new JsonArray();
        mDataList.add(new JsonObject());
        if (jsonData != null) {
            mDataList.addAll(jsonData);
        }
        notifyDataSetChanged();

    }

    @Override
    public RecommendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecommendViewHolder ret = null;
        switch (viewType) {
            case ITEM_TYPE_BIG_PIC: {
                View v = LayoutInflater.from(mContext).inflate(R.layout.listview_recommend_big_pic_item, null);
                ret = new RecommendViewHolder(v, ITEM_TYPE_BIG_PIC);
                break;
            }
            case ITEM_TYPE_SEARCH:{
                View v = LayoutInflater.from(mContext).inflate(R.layout.listview_search_item, parent, false);
                ret = new RecommendViewHolder(v, ITEM_TYPE_SEARCH);
                break;
            }
            case ITEM_TYPE_NORMAL_PIC: {
                View v = LayoutInflater.from(mContext).inflate(R.layout.listview_recommend_normal_item, null);
                ret = new RecommendViewHolder(v, ITEM_TYPE_NORMAL_PIC);
                break;
            }
            default:
                break;

        }
        // getItemViewType returns only the three handled types, so ret is set before this line.
        ret.mItemView.setOnClickListener(this);
        return ret;
    }

    @Override
    public void onBindViewHolder(RecommendViewHolder holder, int position) {

        // Each article object must carry img_url, title, news_id and tags. JsonObject.get returns
        // null for a missing key, so a missing field throws here.
        if (getItemViewType(position) != ITEM_TYPE_SEARCH) {
            JsonObject json = (JsonObject) mDataList.get(position);
            if (holder.mImage != null) {
                ImageLoader.getInstance().displayImage(json.get("img_url")
                        .getAsString(), holder.mImage);

            }
            // Keeps only the text before the first word "by". For example, "Sleep tips by X" shows
            // "Sleep tips", and "Baby care" stays whole.
            holder.textViewFirst.setText(json.get("title").getAsString().split(" by ")[0]);
            long newId = (((JsonObject) mDataList.get(position)).get("news_id").getAsLong());
            // Read articles turn grey. Unread big-picture rows (positions 1, 6, 11 and so on) use
            // white and the rest use dark, by the same test as getItemViewType.
            if (AppData.isOnReadedPostList(AppData.PREF_READED_NEWS_LIST, "" + newId)) {
                holder.textViewFirst.setTextColor(mContext.getResources().getColor(R.color.grey_most));
            } else {
                if ((position-1) % 5 == 0) {
                    holder.textViewFirst.setTextColor(mContext.getResources().getColor(android.R.color.white));
                } else {
                    holder.textViewFirst.setTextColor(mContext.getResources().getColor(R.color.dark_most));
                }
            }
            holder.textViewSecond.setText(LabelUtil.parseLabelList(json.get("tags").getAsJsonArray()));
            holder.mItemView.setTag(newId);
        } else {
            // A tag of 0 sends clicks on the search row to SearchableActivity in onClick.
            holder.mItemView.setTag(new Long(0));
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, 0 is search; 1 and 6 give (position-1) % 5 == 0 and are big pictures; 2 to
        // 5 are normal.
        if (position == 0) {
            return ITEM_TYPE_SEARCH;
        } else if ((position-1) % 5 == 0) {
            return ITEM_TYPE_BIG_PIC;
        } else {
            return ITEM_TYPE_NORMAL_PIC;
        }
    }

    @Override
    public void onClick(View v) {
        // onBindViewHolder sets this tag as a Long on every row; only positive ids open an
        // article. After the id is recorded as read, the list is rebound so that title turns grey.
        long articleId = (Long) v.getTag();
        if (articleId > 0) {
            ArticleActivity.start(mContext, articleId);
            AppData.putReadedPostList(AppData.PREF_READED_NEWS_LIST, "" + articleId, "1");
            notifyDataSetChanged();
        } else {
            SearchableActivity.startSearch(mContext);
        }

    }

    class RecommendViewHolder extends RecyclerView.ViewHolder {
        public View mItemView;

        public ImageView mImage;

        public TextView textViewFirst;

        public TextView textViewSecond;

        RecommendViewHolder(View itemView, int type) {
            super(itemView);
            mItemView = itemView;
            // Search rows have no image or label, so those fields stay null and onBindViewHolder
            // leaves them alone.
            switch (type) {
                case ITEM_TYPE_BIG_PIC:
                    mImage = (ImageView) itemView
                            .findViewById(R.id.iv_home_pic_item_pic);
                    textViewFirst = (TextView) itemView
                            .findViewById(R.id.tv_home_pic_item_title);
                    textViewSecond = (TextView) itemView
                            .findViewById(R.id.tv_home_pic_item_label);
                    break;
                case ITEM_TYPE_SEARCH:
                    mImage = null;
                    textViewFirst = (TextView) itemView.findViewById(R.id.search_hint);
                    textViewSecond = null;
                    break;
                default:
                    mImage = (ImageView) itemView
                            .findViewById(R.id.iv_home_text_item_pic);
                    textViewFirst = (TextView) itemView
                            .findViewById(R.id.tv_home_text_item_title);
                    textViewSecond = (TextView) itemView
                            .findViewById(R.id.tv_home_text_item_label);
                    break;
            }

        }

    }
}
