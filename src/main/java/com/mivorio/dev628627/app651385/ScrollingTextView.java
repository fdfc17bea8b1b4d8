/*
 * TextView that always reports itself focused and passes only focus-gain events to the base class,
 * so focus-dependent behaviour such as marquee scrolling keeps running.
 */
package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    //
    // Constructors
    //

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //
    // Overrides
    //

    @Override
    public boolean isFocused() {
        // True whatever the real focus state is.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Loss of focus, in the view or in its window, is swallowed so TextView never reacts to
        // it.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
