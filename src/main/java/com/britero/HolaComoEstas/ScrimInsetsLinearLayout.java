/*
 * A LinearLayout that paints a drawable over the system-window insets it receives, as strips along
 * each edge on top of its children. fitSystemWindows stores the insets and turns drawing on when a
 * scrim exists, and draw then paints the four strips after the normal content. The drawable is
 * bound to the view for invalidation only between attach and detach.
 */
package com.britero.HolaComoEstas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    private Rect insets;
    private Rect bounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // Reads the same styleable as ScrimInsetsFrameLayout, so all these layouts share the
        // insetForeground attribute.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until fitSystemWindows supplies insets to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int w = getWidth();
        final int h = getHeight();

        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible edges; the saved canvas
            // state is restored after all four are drawn.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            bounds.set(0, 0, w, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Bottom.
            bounds.set(0, h - insets.bottom, w, h);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Left.
            bounds.set(0, insets.top, insets.left, h - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Right.
            bounds.set(w - insets.right, insets.top, w, h - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy of the insets is kept; drawing is enabled only when a scrim exists, and
        // returning true consumes the insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The drawable can invalidate this view only while attached; the callback is cleared on
        // detach.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /* ----- CALLBACK ----------------------------------------------------- */

    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(final OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
