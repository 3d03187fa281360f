package com.sohu.health.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * ImageView that fits its drawable into the view, then lets the user zoom it with two fingers
 * (between minScale and maxScale, about the pinch centre) and pan it once it is larger than the
 * view. The image never leaves a gap at an edge it overhangs, and a smaller image stays centred.
 * A new drawable (also one that arrives after the first layout) is fitted again.
 */
public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * True once the current drawable has been fitted into the view.
     */
    protected boolean hasInit;
    protected Matrix imageMatrix;
    protected float minScale;
    protected float maxScale;
    protected ScaleGestureDetector scaleGestureDetector;

    /**
     * Pointer count of the previous touch event; a change re-anchors the pan.
     */
    protected int lastPointCount;
    /**
     * True once the pointer centroid has moved farther than the touch slop.
     */
    protected boolean canMove;
    protected float lastCenterX;
    protected float lastCenterY;
    protected int scaledTouchSlop;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
        scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnTouchListener(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        onNewDrawable();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        onNewDrawable();
    }

    private void onNewDrawable() {
        // Also reached from the ImageView constructor, before this class's fields exist.
        if (imageMatrix == null) {
            return;
        }
        hasInit = false;
        imageMatrix.reset();
        setImageMatrix(imageMatrix);
        // A drawable set after the view has its size is fitted at once; otherwise the next
        // layout does it.
        if (getWidth() > 0 && getHeight() > 0) {
            onGlobalLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        if (!hasInit && getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            initImage();
            hasInit = true;
        }
    }

    /**
     * Scales the drawable to fit inside the view, centred. That scale is the minimum zoom and four
     * times it the maximum.
     */
    protected void initImage() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        int drawableWidth = d.getIntrinsicWidth();
        int drawableHeight = d.getIntrinsicHeight();
        int width = getWidth();
        int height = getHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }

        float initScale = Math.min(width * 1.0f / drawableWidth, height * 1.0f / drawableHeight);
        minScale = initScale;
        maxScale = initScale * 4;

        imageMatrix.reset();
        imageMatrix.postTranslate((width - drawableWidth) / 2.0f, (height - drawableHeight) / 2.0f);
        imageMatrix.postScale(initScale, initScale, width / 2.0f, height / 2.0f);
        setImageMatrix(imageMatrix);
    }

    /**
     * The drawable's bounds mapped through imageMatrix, i.e. where the image is drawn in the view.
     */
    protected RectF getImageMatrixRectF() {
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            imageMatrix.mapRect(rect);
        }
        return rect;
    }

    /**
     * Current zoom of imageMatrix.
     */
    protected float getScale() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null || !hasInit) {
            return true;
        }
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();
        if ((scale < maxScale && scaleFactor > 1.0f) || (scale > minScale && scaleFactor < 1.0f)) {
            if (scale * scaleFactor < minScale) {
                scaleFactor = minScale / scale;
            }
            if (scale * scaleFactor > maxScale) {
                scaleFactor = maxScale / scale;
            }
            imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            checkBorderAndCenter();
            setImageMatrix(imageMatrix);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);

        // Pans by the centroid of all pointers; a change in pointer count re-anchors it so the
        // image does not jump.
        float x = 0, y = 0;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;

        if (lastPointCount != pointerCount) {
            canMove = false;
            lastCenterX = x;
            lastCenterY = y;
        }
        lastPointCount = pointerCount;
        RectF rectF = getImageMatrixRectF();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While the image is larger than the view the drag belongs to this view, not to a
                // parent such as a ViewPager.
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
                    canMove = Math.sqrt((dX * dX) + (dY * dY)) > scaledTouchSlop;
                }
                if (canMove && getDrawable() != null) {
                    // An image no larger than the view along an axis is not moved along it.
                    if (rectF.width() <= getWidth()) {
                        dX = 0;
                    }
                    if (rectF.height() <= getHeight()) {
                        dY = 0;
                    }
                    imageMatrix.postTranslate(dX, dY);
                    checkBorderAndCenter();
                    setImageMatrix(imageMatrix);
                }
                lastCenterX = x;
                lastCenterY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastPointCount = 0;
                break;
        }
        return true;
    }

    /**
     * Along each axis, an image larger than the view is pushed back so it leaves no gap at the
     * view's edges, and a smaller one is centred.
     */
    private void checkBorderAndCenter() {
        RectF rect = getImageMatrixRectF();
        float deltaX = 0;
        float deltaY = 0;
        int width = getWidth();
        int height = getHeight();

        if (rect.width() >= width) {
            if (rect.left > 0) {
                deltaX = -rect.left;
            }
            if (rect.right < width) {
                deltaX = width - rect.right;
            }
        } else {
            deltaX = width / 2.0f - rect.right + rect.width() / 2.0f;
        }

        if (rect.height() >= height) {
            if (rect.top > 0) {
                deltaY = -rect.top;
            }
            if (rect.bottom < height) {
                deltaY = height - rect.bottom;
            }
        } else {
            deltaY = height / 2.0f - rect.bottom + rect.height() / 2.0f;
        }
        imageMatrix.postTranslate(deltaX, deltaY);
    }
}
