/*
 * Shows the saved channel tabs in a three-column grid and lets the user reorder every tab after
 * the first two by long-press drag. Each accepted move is written back to CustomTabSP at once and
 * sets isChanged, which the save button and each tab click pass on to MainActivity. The long-click
 * listeners decide whether a drag may start: a movable tab calls onStartDrag and switches on the
 * adapter flag that the touch-helper callback reads. onStartDrag also records isDragged, and
 * sendAnalytics reports from the two flags.
 */
package com.sohu.health.news;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.news.helper.ItemTouchHelperAdapter;
import com.sohu.health.news.helper.ItemTouchHelperViewHolder;
import com.sohu.health.news.helper.OnStartDragListener;
import com.sohu.health.news.helper.SimpleItemTouchHelperCallback;
import com.sohu.health.sp.CustomTabSP;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.ToastUtil;

import java.util.ArrayList;

public class ChannelsFragment extends BaseFragment implements OnStartDragListener {

    /**
     * Created in onCreateView. onStartDrag uses it, so a drag can only start after the view has
     * been built.
     */
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Set by onStartDrag once any drag starts, even one that ends with no accepted move, and only
     * cleared when a new fragment is made. Read only by sendAnalytics.
     */
    private boolean isDragged = false;
    /**
     * Becomes true only when onItemMove really moves an item. No code here sets it back to false.
     */
    public boolean isChanged = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channels, container, false);

        // Save button: MainActivity decides what to do, given whether the order changed.
        view.findViewById(R.id.tv_select_channel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //保存
                ((MainActivity) getActivity()).channelChanged(isChanged);
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_tabs);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // onItemMove changes this list in place and saves it back through CustomTabSP.
        final AdjustTabRecyclerViewAdapter adjustTabRecyclerViewAdapter = new AdjustTabRecyclerViewAdapter(CustomTabSP.getInstance(getActivity()).getTabs(), this);
        recyclerView.setAdapter(adjustTabRecyclerViewAdapter);
        // Long-press dragging follows the adapter flag, which the long-click listeners set. So a
        // fixed tab switches it off and a movable tab switches it on until its drag ends.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adjustTabRecyclerViewAdapter) {
                    @Override
                    public boolean isLongPressDragEnabled() {
                        return adjustTabRecyclerViewAdapter.isLongPressDragEnabled;
                    }
                };
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // Returning true consumes every touch on the background layout, so taps on empty space do
        // nothing and do not reach views beneath it.
        view.findViewById(R.id.ly_select_channel).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //点击背景为空不做任何操作
                return true;
            }
        });

        return view;
    }

    /**
     * Reports at most one event. A change wins over a plain drag, so a drag that was started but
     * moved nothing reports the second event, and no interaction reports nothing.
     */
    public void sendAnalytics() {
        if (isChanged) {
            AnalyticsHelper.addCustomEvent(getActivity(), 55);
        } else if (isDragged) {
            AnalyticsHelper.addCustomEvent(getActivity(), 56);
        }
    }

    class AdjustTabRecyclerViewAdapter extends RecyclerView.Adapter<AdjustTabRecyclerViewAdapter.TabViewHolder> implements ItemTouchHelperAdapter {

        private ArrayList<String> mData;

        /**
         * Read by the callback's isLongPressDragEnabled. It is true only between a movable tab's
         * long click and onItemClear.
         */
        public boolean isLongPressDragEnabled = false;

        private final OnStartDragListener mDragStartListener;

        public AdjustTabRecyclerViewAdapter(ArrayList<String> data, OnStartDragListener dragStartListener) {
            mData = data;
            mDragStartListener = dragStartListener;
        }

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new TabViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_item_tab_adjust, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final TabViewHolder holder, int position) {
            holder.mTextView.setText(mData.get(position));
            // getLayoutPosition is read at click time, so after drags the index passed matches the
            // tab's current place, not the place it was bound at.
            holder.mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).channelClicked(holder.getLayoutPosition(), isChanged);
                }
            });
            // The first two tabs are fixed: grey text, and a long click only shows a toast and
            // switches dragging off. Returning true consumes the long click.
            if (position < 2) {
                holder.mTextView.setTextColor(getActivity().getResources().getColor(R.color.grey_most));
                holder.mItemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ToastUtil.showMessage(getActivity(), "固定频道不可改变位置！");
                        isLongPressDragEnabled = false;
                        return true;
                    }
                });
            } else {
                // Movable tabs start the drag themselves through the fragment and then allow
                // long-press dragging. Returning false leaves the long click unconsumed.
                holder.mItemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        mDragStartListener.onStartDrag(holder);
                        isLongPressDragEnabled = true;
                        return false;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Both ends must be past the fixed pair. Example: moving from 3 to 1 is refused and
            // logs "no move". Moving from 3 to 5 removes the item at 3 and inserts it at index 5.
            // Returns true in both cases.
            if (toPosition > 1 && fromPosition > 1) {
                String item = mData.get(fromPosition);
                mData.remove(fromPosition);
                mData.add(toPosition, item);
                notifyItemMoved(fromPosition, toPosition);
                DebugLog.i("f: " + fromPosition + " to: " + toPosition);
                // The whole list is saved after every single step of a drag, not only when the
                // drag ends.
                CustomTabSP.getInstance(getActivity()).putChannelTabs(mData);
                DebugLog.i(CustomTabSP.getInstance(getActivity()).getTabs().toString());
                isChanged = true;
            } else {
                DebugLog.i("no move");
            }
            return true;
        }

        @Override
        public void onItemDismiss(int position) {
            mData.remove(position);
            notifyItemChanged(position);
        }

        class TabViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

            public View mItemView;
            public TextView mTextView;

            public TabViewHolder(View itemView) {
                super(itemView);
                mItemView = itemView;
                mTextView = (TextView) itemView.findViewById(R.id.tv_tab_adjust);
            }

            /**
             * Highlight while held: white text on a blue shape. onItemClear restores the normal
             * look.
             */
            @Override
            public void onItemSelected() {
                mTextView.setTextColor(Color.WHITE);
                mTextView.setBackgroundResource(R.drawable.shape_box_half_circle_blue);
            }

            /**
             * Restores the normal style once the drag or swipe ends, and switches long-press
             * dragging off again.
             */
            @Override
            public void onItemClear() {
                isLongPressDragEnabled = false;
                mTextView.setTextColor(getActivity().getResources().getColor(R.color.dark_little));
                mTextView.setBackgroundResource(R.drawable.shape_box_half_circle_grey_stroke);
            }
        }
    }

    /**
     * Precondition: onCreateView has already run, since mItemTouchHelper is only set there.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
        isDragged = true;
    }
}
