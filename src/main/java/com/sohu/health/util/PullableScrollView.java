/*
 * Builds a vertical layout of a head TextView, a FrameLayout holding an inner ScrollView, and a
 * foot TextView, and sends every child added from outside into that ScrollView.
 * onInterceptTouchEvent watches each move and takes over the gesture when one step is more than 6
 * px and canPull allows it. onTouchEvent then grows the head's top padding on a pull down at the
 * top, or the foot's top padding on a pull up at the bottom, and resets both when the finger lifts
 * or the gesture is cancelled. Both touch methods share lastY.
 */
package com.sohu.health.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 滚动视图
 */
public class PullableScrollView extends LinearLayout {

    /**
     * Raw screen y of the reference point. It is set on down in both touch methods and on every
     * move in onInterceptTouchEvent, but onTouchEvent never moves it. Padding there is therefore
     * the whole drag since interception: lastY 300 and finger at 380 give a head padding of 80.
     */
    private int lastY;          // 上次的y值

    private ScrollView mScrollView;        // 滚动视图
    private TextView mHeadView;  // 头部刷新
    private TextView mFootView; // 底部加载更多
    private FrameLayout mPullableViewWrapper; // 滚动视图外壳

    public PullableScrollView(Context context) {
        super(context);
        init(context, null);
    }

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PullableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * 利用 ScrollView、FrameLayout 和 LinearLayout 来合成一个带有头部和尾部的 ScrollView<br>
     *
     * @param context 上下文
     * @param attrs   Attribute
     */
    private void init(Context context, AttributeSet attrs) {
        // Children are added through super.addView throughout, because this class's own addView
        // forwards into the ScrollView.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 可滚动视图
        mScrollView = new ScrollView(context, attrs);
        mPullableViewWrapper = new FrameLayout(context);
        mPullableViewWrapper.addView(mScrollView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Index -1 appends. The wrapper fills the layout, and the head and foot are placed around
        // it.
        super.addView(mPullableViewWrapper, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mHeadView = new TextView(context);
        mFootView = new TextView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Index 0 puts the head before the wrapper, and the foot is appended after it, so the
        // order is head, scroll area, foot.
        super.addView(mHeadView, 0, lp); // 第一个 view 作为 HeadView
        super.addView(mFootView, -1, lp);
        // The head stays hidden until a downward pull. The foot stays in the layout with zero
        // padding.
        mHeadView.setVisibility(GONE);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // XML children and code-added children all land in the ScrollView with their own index and
        // params. A ScrollView accepts only one direct child.
        mScrollView.addView(child, index, params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Raw coordinates are screen based, so they do not shift when the padding changes move
        // this view's content.
        int y = (int) motionEvent.getRawY();    // 用raw是真实点击位置
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                DebugLog.i("down");
                lastY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                int dy = y - lastY;
                if (canPull(dy)) {
                    if (dy > 0) {
                        if (mHeadView.getVisibility() == GONE) {
                            mHeadView.setVisibility(VISIBLE);
                        }
                        mHeadView.setPadding(0, dy, 0, 0);  // 直接显示dy
                    } else {
                        DebugLog.i("end: " + dy);
                        // The foot grows by the pull distance: dy = -50 gives a top padding of 50.
                        mFootView.setPadding(0, -dy, 0, 0); // 直接显示dy是负数，此值只能为正
                    }
                    DebugLog.i("y: " + y + " padding: " + dy);
                } else {
                    // No pull, e.g. the finger is back past its starting point: head and foot
                    // shrink back.
                    mHeadView.setPadding(0, 0, 0, 0);
                    mFootView.setPadding(0, 0, 0, 0);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                DebugLog.i("scroll up");
                mHeadView.setPadding(0, 0, 0, 0);
                mFootView.setPadding(0, 0, 0, 0);
                mHeadView.setVisibility(GONE);
                break;
        }
        // Every event that reaches here is consumed, including the down, so the rest of the
        // gesture keeps coming here.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int y = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;       // 记录初始 y 值，作为第一个点
                break;
            case MotionEvent.ACTION_MOVE:
                // dy is measured between successive move events, because lastY is updated just
                // below.
                int dy = y - lastY;     // 计算滑动的距离
                DebugLog.i("linear move: " + dy);
                lastY = y;
                // Example: lastY 200 and y 210 give dy 10, which is over the 6 px threshold; with
                // the ScrollView at scrollY 0 the gesture is intercepted as a pull down.
                if (Math.abs(dy) > 6  && canPull(dy)) {   // 判断两次滑动时的距离
                    // Once this returns true, the child receives ACTION_CANCEL and later events go
                    // to onTouchEvent.
                    return true;    // 拦截事件，让事件传递到 onTouchEvent
                }
                break;
        }
        return false;   // 其他情况不拦截
    }

    /**
     * 是否可以滑动
     *
     * @param dy y轴的距离
     * @return true
     * 滚动距离为正则为下拉； 如果不能滚动了，则可以拉动，显示 Head <br>
     * 滚动距离为负则为上拉； 如果已滚动且不能再向下滚动（到底部），就可以拉动，显示 Foot <br>
     * 其他情况不做处理
     */
    private boolean canPull(int dy) {
        // A scrollY of 0 or less means the content is at its top, so a downward finger move shows
        // the head.
        if (dy > 0 && mScrollView.getScrollY() <= 0) {
            return true;
        }
        DebugLog.i("total: " + getMeasuredHeight() + " this h: " + mScrollView.getHeight() + " y： " + mScrollView.getScrollY());
        // A pull-up counts only when the view has scrolled more than 6 px and cannot scroll any
        // further down, i.e. it is at the bottom.
        if (dy < 0 && mScrollView.getScrollY() > 6
                && !mScrollView.canScrollVertically(1)) {
            return true;
        }
        DebugLog.i("can't pull");
        return false;   // 都不满足则不能拉动
    }
}
