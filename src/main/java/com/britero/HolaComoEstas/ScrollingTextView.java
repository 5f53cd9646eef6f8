/*
 * A TextView that always reports itself as focused and ignores loss of focus, so TextView
 * behaviour that needs focus, such as marquee scrolling, keeps running.
 */
package com.britero.HolaComoEstas;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(final Context context) {
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// Always true, so the view acts focused even when another view holds focus.
		return true;
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Only gains are passed on; a loss never reaches TextView, so its focused state is not
		// turned off.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}


}
