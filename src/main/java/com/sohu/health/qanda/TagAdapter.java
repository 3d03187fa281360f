/*
 * Shows a grid of tag labels; tapping a row toggles that label in or out of list_added, the public
 * collection of chosen tags. Every row is then redrawn with the selected or unselected icon.
 * updateData replaces the labels but keeps list_added, so a chosen label stays chosen if it
 * appears in the new list.
 */
package com.sohu.health.qanda;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.health.R;
import com.sohu.health.util.DebugLog;

import java.util.ArrayList;

/**
 * 详情页面标签数据适配器
 */
public class TagAdapter extends RecyclerView.Adapter<TagAdapter.ViewHolder> {

    private ArrayList<String> list;
    /**
     * Matched by string equality, so two rows with the same label show and toggle the same choice.
     * A label is added only when absent, so this list holds no duplicates.
     */
    public ArrayList<String> list_added;

    /**
     * The given list is kept by reference, not copied.
     */
    public TagAdapter(ArrayList<String> list_tag) {
        this.list = list_tag;
        this.list_added = new ArrayList<>();
    }

    public void updateData(ArrayList<String> list) {
        this.list = list;
        this.notifyDataSetChanged();
        DebugLog.i("updated");
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gridview_sub_content_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        final String label = list.get(position);
        viewHolder.tv_ask_label.setText(label);
        if (list_added.contains(label)) {
            viewHolder.iv_label_status.setImageResource(R.drawable.sub_selected_icon);
        } else {
            viewHolder.iv_label_status.setImageResource(R.drawable.sub_unselected_icon);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (list_added.contains(label)) {
                    list_added.remove(label);
                } else {
                    list_added.add(label);
                }
                // All rows are redrawn, not just this one, because each icon is read from
                // list_added at bind time.
                TagAdapter.this.notifyDataSetChanged();
            }
        });

    }


    public  class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView iv_label_status;
        public TextView tv_ask_label;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_label_status = (ImageView) itemView.findViewById(R.id.iv_sub_content_gridview_item_icon);
            tv_ask_label = (TextView) itemView.findViewById(R.id.tv_sub_content_gridview_item_text);
        }
    }
}
