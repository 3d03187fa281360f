/*
 * Lets the user pan and pinch an image behind a fixed square crop window, then cuts that window
 * out of the screen. Each onDraw recomputes the window as a centered square two thirds of the
 * view's shorter side. It then runs the one-time initial fit against that window, dims the area
 * outside it and outlines it in white. onTouch passes pinches to the inherited scale detector and
 * pans by the average pointer position, stopping image edges from moving inside the window.
 * getBitmapByScreenShot copies the window's pixels from the activity's decor view.
 */
package com.sohu.health.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClipImageView extends ZoomImageView {
    private Paint paint = new Paint();
    private Paint borderPaint = new Paint();

    /**
     * These stay -1 until the first onDraw sets the window size; initImage relies on them, so it
     * runs only after that.
     */
    private int clipWidth = -1;
    private int clipHeight = -1;
    private int clipLeftMargin = 0;
    private int clipTopMargin = 0;
    /**
     * Stroke width in pixels of the white outline, which is drawn just outside the window.
     */
    private int clipBorderWidth = 1;

    public ClipImageView(Context context) {
        this(context, null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int imageWidth = getWidth();
        int imageHeight = getHeight();

        // Example: a 1080x1920 view gives a 720x720 window, a left margin of 180 and a top margin
        // of 600.
        if (imageHeight > imageWidth) {
            clipWidth = clipHeight = imageWidth * 2 / 3;
        } else {
            clipWidth = clipHeight = imageHeight * 2 / 3;
        }

        clipLeftMargin = (imageWidth - clipWidth) / 2;
        clipTopMargin = (imageHeight - clipHeight) / 2;

        // The initial fit depends on the clip size, so it runs once, after the window has been
        // computed and once there is a drawable to fit.
        if (!hasInit && getDrawable() != null) {
            initImage();
            hasInit = true;
        }

        // Alpha 102 of 255 makes the default black paint about 40% opaque. The four rectangles
        // below tile everything outside the window without overlapping.
        paint.setAlpha(102);
        // top
        canvas.drawRect(0, 0, imageWidth, clipTopMargin, paint);
        // left
        canvas.drawRect(0, clipTopMargin, clipLeftMargin,
                clipTopMargin + clipHeight, paint);
        // right
        canvas.drawRect(clipLeftMargin + clipWidth, clipTopMargin, imageWidth,
                clipTopMargin + clipHeight, paint);
        // bottom
        canvas.drawRect(0, clipTopMargin + clipHeight, imageWidth, imageHeight,
                paint);

        borderPaint.setStyle(Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // The outline rectangle is grown by the stroke width on each side so it surrounds the
        // window instead of covering its edge pixels.
        borderPaint.setStrokeWidth(clipBorderWidth);
        // rect
        canvas.drawRect(clipLeftMargin - clipBorderWidth, clipTopMargin
                - clipBorderWidth, clipLeftMargin + clipWidth + clipBorderWidth,
                clipTopMargin + clipHeight + clipBorderWidth, borderPaint);
    }

    /**
     * Uses the larger of the two ratios so the image fully covers the window. Example: a 1000x500
     * drawable with a 720 window gives 0.72 and 1.44, so 1.44 is used. That value becomes the
     * minimum zoom and five times it the maximum. The drawable is scaled about its own center and
     * then moved so that its center is at the view's center.
     */
    @Override
    protected void initImage() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        int drawableWidth = d.getIntrinsicWidth();
        int drawableHeight = d.getIntrinsicHeight();

        int imageWidth = getWidth();
        int imageHeight = getHeight();

        float initScale;
        float heightScale = clipHeight * 1.0f / drawableHeight;
        float widthScale = clipWidth * 1.0f / drawableWidth;
        initScale = Math.max(widthScale, heightScale);

        minScale = initScale;
        maxScale = minScale * 5;

        int dx = imageWidth / 2 - drawableWidth / 2;
        int dy = imageHeight / 2 - drawableHeight / 2;
        imageMatrix.postScale(initScale, initScale, drawableWidth / 2,
                drawableHeight / 2);
        imageMatrix.postTranslate(dx, dy);
        setImageMatrix(imageMatrix);
    }

    /**
     * Left empty, so layout passes do not refit the image; fitting happens only in onDraw, once
     * the window size is known.
     */
    @Override
    public void onGlobalLayout() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);

        // The pan anchor is the average of all pointer positions, so two-finger drags also pan.
        float x = 0, y = 0;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;

        // When a finger is added or lifted, the anchor is reset and movement must pass the slop
        // again, so the image does not jump.
        if (lastPointCount != pointerCount) {
            canMove = false;
            lastCenterX = x;
            lastCenterY = y;
        }
        lastPointCount = pointerCount;
        RectF rectF = getImageMatrixRectF();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // If the image is larger than the view, the parent is asked not to intercept, so that
            // it cannot take over the drag.
            if (rectF.width() > getWidth() + 0.01f || rectF.height() > getHeight() + 0.01f) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (rectF.width() > getWidth() + 0.01f || rectF.height() > getHeight() + 0.01f) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            float dX = x - lastCenterX;
            float dY = y - lastCenterY;
            if (!canMove) {
                // Panning starts only after the center moves farther than the system touch slop.
                canMove = (Math.sqrt((dX * dX) + (dY * dY))) > scaledTouchSlop;
            }

            if (canMove) {
                rectF = getImageMatrixRectF();
                int imageWidth = getWidth();
                int imageHeight = getHeight();

                // For horizontal moves, no move is allowed if the image is no wider than the
                // window. Otherwise dX is clipped so the left edge cannot pass the window's left
                // side and the right edge cannot pass its right side. For example, left = 150 with
                // margin 180 and dX = 50 becomes dX = 30.
                if (rectF.width() <= clipWidth) {
                    dX = 0;
                } else {
                    if (rectF.left > clipLeftMargin) {
                        dX = 0;
                    } else if (rectF.left + dX > clipLeftMargin) {
                        dX = clipLeftMargin - rectF.left;
                    }

                    if (rectF.right < imageWidth - clipLeftMargin) {
                        dX = 0;
                    } else if (rectF.right + dX < imageWidth - clipLeftMargin) {
                        dX = imageWidth - clipLeftMargin - rectF.right;
                    }
                }

                if (rectF.height() < clipHeight) {
                    dY = 0;
                } else {
                    if (rectF.top > clipTopMargin) {
                        dY = 0;
                    } else if (rectF.top + dY > clipTopMargin) {
                        dY = clipTopMargin - rectF.top;
                    }

                    if (rectF.bottom < imageHeight - clipTopMargin) {
                        dY = 0;
                    } else if (rectF.bottom + dY < imageHeight - clipTopMargin) {
                        dY = imageHeight - clipTopMargin - rectF.bottom;
                    }
                }

                imageMatrix.postTranslate(dX, dY);
                setImageMatrix(imageMatrix);
            }
            lastCenterX = x;
            lastCenterY = y;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Clearing the count makes the next touch reset the anchor.
            lastPointCount = 0;
            break;
        }
        // Every event is consumed, so this view receives the whole gesture.
        return true;
    }

    /**
     * Cuts the window out of the decor view's drawing cache. The x and y offsets add this view's
     * left and top on screen.
     */
    public Bitmap getBitmapByScreenShot(Activity context) {
        // Get the root layout of activity
        View rootView = context.getWindow().getDecorView();
        // Create new Bitmap for view
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        // Location relative screen
        int[] position = new int[2];
        this.getLocationOnScreen(position);
        // The cut starts at the window's margins and spans only clipWidth by clipHeight, so the
        // dimmed overlay and the white outline drawn just outside are left out.
        Bitmap finalBitmap = Bitmap.createBitmap(rootView.getDrawingCache(),
                clipLeftMargin + position[0], clipTopMargin + position[1], clipWidth,
                clipHeight);
        rootView.destroyDrawingCache();
        return finalBitmap;
    }
}
