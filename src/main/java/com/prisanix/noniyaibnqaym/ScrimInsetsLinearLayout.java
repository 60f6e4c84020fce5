/*
 * Same scrim logic as the frame variant, applied to a LinearLayout: the scrim is painted over the
 * children in the system window inset strips. fitSystemWindows copies the insets, enables drawing
 * when a drawable is set and schedules a redraw. draw then fills the top and bottom bands across
 * the full width and the side bands between them, so no area is painted twice. The drawable's
 * callback is linked to this view only while it is attached.
 */
package com.prisanix.noniyaibnqaym;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * Taken from index 0 of the styleable; if it is null, no scrim is drawn.
     */
    private Drawable scrimDrawable;

    /**
     * Reused for every band, so draw allocates nothing.
     */
    private Rect insetBounds;
    /**
     * Stays null until fitSystemWindows runs, and until then draw paints no scrim.
     */
    private Rect insets;

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        insetBounds = new Rect();
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        insetBounds = new Rect();
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so both layouts accept the same scrim
        // attribute. The array is recycled after reading, and drawing stays off until insets
        // arrive.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (array == null) {
            return;
        }

        scrimDrawable = array.getDrawable(0);
        array.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn before the scrim, so the scrim covers them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            final int sc = canvas.save();
            // The canvas is shifted by the scroll offset, so the bands track the view's visible
            // edges, not the scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            insetBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(insetBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            insetBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(insetBounds);
            scrimDrawable.draw(canvas);

            // Left
            insetBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Spans from the bottom of the top band to the top of the bottom band; with insets
            // left 0 the rectangle has zero width and nothing shows.
            scrimDrawable.setBounds(insetBounds);
            scrimDrawable.draw(canvas);

            // Right
            insetBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(insetBounds);
            scrimDrawable.draw(canvas);

            // Restores the canvas to its state before the translate.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect systemInsets) {
        // Copied so later edits to the caller's Rect do not change the stored insets.
        this.insets = new Rect(systemInsets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so the children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The callback is set on attach and cleared on detach, so the drawable can redraw this
        // view only while it is in a window.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {

    }

}
