/*
 * Shows the tags for the category chosen in CategoryItemModel as a grid and toggles a tag's
 * subscription on tap. All data lives in static fields of CategoryItemModel, and the selected
 * position picks the source. Position 0 is the user's subscribed list; any other position n reads
 * the "display_tags" array of mTagList entry n-1. Tapping a cell flips that tag's status in the
 * model and redraws the grid. The activity refreshes mGridAdapter when the category changes.
 */
package com.sohu.health.me;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.model.CategoryItemModel;

public class SubContentFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private Context mContext;

    private GridView mContentGridView;
    /**
     * Public so the hosting activity can refresh it and hand it to CategoryItemModel.
     */
    public ContentGridAdapter mGridAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_sub_content, container, false);
        mContentGridView = (GridView) root.findViewById(R.id.gv_subscribe_content);
        mGridAdapter = new ContentGridAdapter(mContext);
        mContentGridView.setAdapter(mGridAdapter);
        mContentGridView.setOnItemClickListener(this);
        return root;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The tag is identified by the text shown in the cell, not by position, so the displayed
        // name must match the key CategoryItemModel uses.
        String tag = ((TextView) view.findViewById(R.id.tv_sub_content_gridview_item_text)).getText().toString();
        CategoryItemModel.changeTagStatus(tag);
        mGridAdapter.notifyDataSetChanged();
    }


    /**
     * Holds no data of its own; each call reads the current static state of CategoryItemModel, so
     * notifyDataSetChanged is enough after any model change.
     */
    class ContentGridAdapter extends BaseAdapter {

        Context mContext;

        public ContentGridAdapter(final Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // An empty mTagList yields 0 even when position 0 is selected, so nothing shows until
            // the tag response has loaded.
            final boolean tagsResponseIsEmpty = CategoryItemModel.mTagList.size() == 0;
            int count = 0;

            if (tagsResponseIsEmpty) {
                count = 0;
            } else {

                if (CategoryItemModel.mSelectedPosition == 0) {
                    //已订阅
                    count = CategoryItemModel.getSubscribedCount();
                } else {
                    // The offset of one skips the subscribed entry, e.g. selected position 3 reads
                    // mTagList.get(2).
                    count = CategoryItemModel.mTagList.get(CategoryItemModel.mSelectedPosition - 1).getAsJsonObject().get("display_tags").getAsJsonArray().size();
                }

            }
            return count;
        }


        @Override
        public Object getItem(final int position) {

            Object object = null;
            if (CategoryItemModel.mSelectedPosition == 0) {
                object = CategoryItemModel.getSubscribedList().get(position);
            } else {
                // Returns an entry of the subscribed list for position 0 and a JsonObject
                // otherwise; getView casts according to the same test.
                object = CategoryItemModel.mTagList.get(CategoryItemModel.mSelectedPosition - 1).getAsJsonObject().get("display_tags").getAsJsonArray().get(position).getAsJsonObject();
            }
            return object;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            ViewHolder mViewHolder = null;

            View gridViewItem = null;

            // New cells are inflated with their ViewHolder attached as the tag; recycled cells
            // reuse the holder, avoiding repeated findViewById calls.
            if (convertView == null) {
                gridViewItem = LayoutInflater.from(mContext).inflate(R.layout.gridview_sub_content_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.mItemIcon = (ImageView) gridViewItem.findViewById(R.id.iv_sub_content_gridview_item_icon);
                mViewHolder.mItemTitle = (TextView) gridViewItem.findViewById(R.id.tv_sub_content_gridview_item_text);
                gridViewItem.setTag(mViewHolder);
            } else {
                gridViewItem = convertView;
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            if (CategoryItemModel.mSelectedPosition == 0) {
                // Entries in the subscribed list are shown by their toString() and always carry
                // the selected icon.
                mViewHolder.mItemTitle.setText(getItem(position).toString());
                mViewHolder.mItemIcon.setImageDrawable(getResources().getDrawable(R.drawable.sub_selected_icon));

            } else {
                JsonObject tagObj = (JsonObject) getItem(position);
                final String tagName = tagObj.get("tag_name").getAsString();
                mViewHolder.mItemTitle.setText(tagName);
                // Unboxing the map value throws if a shown tag name has no entry in mTagMap, so
                // the map must cover every displayed tag.
                final int status = CategoryItemModel.mTagMap.get(tagName);
                // A status of 0 shows the unselected icon; any other value shows the selected one.
                mViewHolder.mItemIcon.setImageResource(status == 0 ? R.drawable.sub_unselected_icon : R.drawable.sub_selected_icon);
            }

            return gridViewItem;
        }

        private class ViewHolder {
            ImageView mItemIcon;
            TextView mItemTitle;
        }
    }

}
