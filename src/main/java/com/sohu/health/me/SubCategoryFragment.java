/*
 * Lists the categories of the subscribe screen and records which one is chosen. Both the rows and
 * the choice live in static fields of CategoryItemModel, so this fragment keeps no list of its
 * own. CategoryListAdapter reads mTagList on every call and compares each position with
 * mSelectedPosition. onItemClick writes the new position, redraws, and sends the host a Uri with
 * only an authority. The host has to implement onFragmentInteraction, or attaching fails.
 */
package com.sohu.health.me;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.model.CategoryItemModel;

/**
 * Category list of the subscribe screen. Row 0 is the subscribed tags, row n the category
 * CategoryItemModel.mTagList[n-1] (its name under "category_name"). A tap selects the row in
 * CategoryItemModel.mSelectedPosition and tells the host, which refreshes the tag grid.
 */
public class SubCategoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Key of a category's name in the tag_list entries of GET /users/{id}/fav-tags.
     */
    private static final String KEY_CATEGORY_NAME = "category_name";

    /**
     * Set in onCreate, which runs before onCreateView builds the adapter with it.
     */
    private Context mContext;
    private onFragmentInteraction mListener;

    private ListView mCategoryListView;
    /**
     * Public, and null until onCreateView has run.
     */
    public CategoryListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sub_category, container, false);
        mCategoryListView = (ListView) root.findViewById(R.id.lv_sub_category);
        mAdapter = new CategoryListAdapter(mContext);
        mCategoryListView.setAdapter(mAdapter);
        mCategoryListView.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unlike BaseFragment, this fragment refuses a host without the interface: the cast
        // failure is rethrown with a message that names the host.
        try {
            mListener = (onFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is static, so it outlives this fragment and is shared with every reader of
        // CategoryItemModel; the redraw moves the highlight to the new row.
        CategoryItemModel.mSelectedPosition = position;
        mAdapter.notifyDataSetChanged();
        // The authority is "class com.sohu.health.me.SubCategoryFragment", which the host matches.
        if (mListener != null) {
            mListener.onFragmentInteraction(
                    new Uri.Builder()
                            .authority(getClass().toString())
                            .build());
        }
    }

    class CategoryListAdapter extends BaseAdapter {

        Context mContext;

        public CategoryListAdapter(final Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // One row more than there are categories, for the subscribed row. An empty mTagList
            // still gives that single row.
            return CategoryItemModel.mTagList.size() + 1;
        }

        /**
         * Position 0 gives "已订阅"; position n the name of category mTagList[n-1] ("" if it has
         * none).
         */
        @Override
        public Object getItem(final int position) {
            if (position == 0) {
                return "已订阅";
            }
            // Each entry must be a JSON object; position 3, for example, reads mTagList.get(2).
            JsonObject category = CategoryItemModel.mTagList.get(position - 1).getAsJsonObject();
            JsonElement name = category.get(KEY_CATEGORY_NAME);
            return (name == null || name.isJsonNull()) ? "" : name.getAsString();
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            TextView textView;
            // A row's view is built only once; its text and colours are set below on every call,
            // so a reused row never keeps an old highlight.
            if (convertView == null) {
                textView = new TextView(mContext);
                // 16 dp in pixels; at density 3 this is 48 px, giving 48 px above and below and 24
                // px at the sides.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        mContext.getResources().getDisplayMetrics());
                textView.setPadding(padding / 2, padding, padding / 2, padding);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            } else {
                textView = (TextView) convertView;
            }
            // getItem returns a String at every position, so toString just passes it through.
            textView.setText(getItem(position).toString());

            // The selected category stands out in white with the primary colour.
            boolean selected = position == CategoryItemModel.mSelectedPosition;
            textView.setBackgroundColor(selected ? Color.WHITE : Color.TRANSPARENT);
            textView.setTextColor(mContext.getResources().getColor(
                    selected ? R.color.color_primary : R.color.dark_most));
            return textView;
        }
    }
}
