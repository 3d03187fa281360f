/*
 * Draws a divider strip after each laid-out child of a RecyclerView and reserves the same space
 * for it. getItemOffsets adds mSize pixels below each item in a vertical list, or to its right in
 * a horizontal one. onDraw then paints the drawable into that gap across the list's padded width
 * or height. The drawable comes from the theme's listDivider attribute, with a light grey colour
 * as a fallback. setOrientation fixes both the direction and the strip thickness.
 */
package com.sohu.health.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider (android:listDivider) between the rows of a linear
 * RecyclerView, below each row for VERTICAL and right of each column for HORIZONTAL.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The array holds one attribute, so the constructor reads the drawable at index 0.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    public static final int HORIZONTAL_LIST = LinearLayoutManager.HORIZONTAL;
    public static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

    private Drawable mDivider;
    private int mSize;
    private int mOrientation;

    public DividerItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
        if (mDivider == null) {
            // A ColorDrawable reports no intrinsic size (-1), so setOrientation gives this
            // fallback a 1-pixel strip.
            mDivider = new ColorDrawable(Color.parseColor("#DDDDDD"));
        }
        // This is called last because it reads mDivider's intrinsic size.
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
        // The thickness is the intrinsic height for a vertical list and the width for a horizontal
        // one. A value of 0 or -1 becomes 1, so the divider stays visible and the offsets never
        // turn negative.
        int intrinsic = orientation == VERTICAL_LIST
                ? mDivider.getIntrinsicHeight() : mDivider.getIntrinsicWidth();
        mSize = intrinsic > 0 ? intrinsic : 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY makes the divider follow a row while it is being moved or
            // animated. Every child gets a divider, the last one included.
            final int top = child.getBottom() + params.bottomMargin
                    + Math.round(child.getTranslationY());
            final int bottom = top + mSize;
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // This is the horizontal mirror of drawVertical, placed after the child's right edge
            // and its right margin.
            final int left = child.getRight() + params.rightMargin
                    + Math.round(child.getTranslationX());
            final int right = left + mSize;
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            // For example, a 2px divider drawable makes every row take 2px more space on its
            // bottom side, the last row included.
            outRect.set(0, 0, 0, mSize);
        } else {
            outRect.set(0, 0, mSize, 0);
        }
    }
}
