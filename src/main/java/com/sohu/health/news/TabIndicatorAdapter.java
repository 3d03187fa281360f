/*
 * Binds a list of tab titles to rows and highlights the one whose position equals currentNum.
 * updateData and updateCurNum replace the list or the selected position and rebind every row. An
 * optional OnItemClickListener receives the clicked row view and its position.
 */
package com.sohu.health.news;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sohu.health.R;

import java.util.ArrayList;

public class TabIndicatorAdapter extends
        RecyclerView.Adapter<TabIndicatorAdapter.IndicatorViewHolder> {

    public interface OnItemClickListener {
        public void onClick(View view, int position);
    }

    class IndicatorViewHolder extends RecyclerView.ViewHolder {
        public View mItemView;
        public TextView mTextView;

        public IndicatorViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mTextView = (TextView) itemView.findViewById(R.id.tab_indicator_text);
        }
    }

    private Context context;
    private ArrayList<String> mData;
    private int currentNum;
    private OnItemClickListener onItemClickListener;

    /**
     * The list is kept by reference, not copied, and must not be null since getItemCount reads its
     * size.
     */
    public TabIndicatorAdapter(Context context,ArrayList<String> mData,int currentNum) {
        this.context = context;
        this.mData = mData;
        this.currentNum = currentNum;
    }

    public void updateData( ArrayList<String> mData ) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    public void updateCurNum( int currentNum) {
        this.currentNum = currentNum;
        notifyDataSetChanged();
    }

    /**
     * Only rows bound after this call get the click handler, so set it before the adapter is
     * attached or follow it with an update.
     */
    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.onItemClickListener = clickListener;
    }

    @Override
    public IndicatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IndicatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.listview_tab_indicator, parent, false));

    }

    @Override
    public void onBindViewHolder(final IndicatorViewHolder holder, final int position) {

        holder.mTextView.setText(mData.get(position));

        // Both branches set text color and background, so a recycled row that was selected loses
        // its highlight. Example: with currentNum 2, the row at 2 gets blue_cyan text and the
        // selected drawable, every other row white text on color_primary.
        if (position == currentNum) {
            holder.mTextView.setTextColor(context.getResources().getColor(R.color.blue_cyan));
            holder.mItemView.setBackgroundResource(R.drawable.ic_tab_selected);
        } else {
            holder.mTextView.setTextColor(Color.WHITE);
            holder.mItemView.setBackgroundResource(R.color.color_primary);
        }

        if (onItemClickListener != null) {
            holder.mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time; it stays right because every data
                    // change here goes through notifyDataSetChanged, which rebinds all rows.
                    onItemClickListener.onClick(holder.mItemView, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
