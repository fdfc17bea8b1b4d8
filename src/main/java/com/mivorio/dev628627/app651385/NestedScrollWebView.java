/*
 * A WebView that acts as a nested-scrolling child, letting an enclosing parent consume vertical
 * drags before and after the WebView scrolls itself. Every NestedScrollingChild method forwards to
 * a NestedScrollingChildHelper. onTouchEvent starts nested scrolling on down, splits each move
 * between the parent and the page, and stops on up, cancel or pointer changes. It feeds the
 * WebView a copy of each event shifted by the total the parent took, so the page does not scroll
 * for that part twice.
 */
package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class
			.getSimpleName();
	private NestedScrollingChildHelper childHelper;
	/**
	 * Y of the previous touch event, minus what the parent took during it, used to compute each
	 * move's delta.
	 */
	private int lastMotionY;
	/**
	 * Running total of parent-consumed pixels in the current gesture; reset on each ACTION_DOWN
	 * and added to every copied event.
	 */
	private int nestedYOffset;
	/**
	 * Reused output arrays for the helper's dispatch calls; only index 1 (vertical) is read.
	 */
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollHelper();
	}
	
	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initScrollHelper();
	}

	private void initScrollHelper() {
		this.childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed,
				offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
				offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return this.childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return this.childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		// A copy is changed and handed to WebView so the caller's event stays as it was; it is
		// recycled at the end.
		MotionEvent motionEvent = MotionEvent.obtain(event);
		int action = MotionEventCompat.getActionMasked(event);
		if (action == MotionEvent.ACTION_DOWN) {
			this.nestedYOffset = 0;
		}
		int eventY = (int) event.getY();
		motionEvent.offsetLocation(0.0F, this.nestedYOffset);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			this.lastMotionY = eventY;
			// Must come before any dispatchNestedPreScroll, since the helper only dispatches once
			// a parent has accepted the scroll here.
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
			handled = super.onTouchEvent(motionEvent);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			stopNestedScroll();
			handled = super.onTouchEvent(motionEvent);
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = this.lastMotionY - eventY;
			// By argument position, the helper writes the parent's consumed pixels into
			// scrollOffset and the view's window shift into scrollConsumed.
			if (dispatchNestedPreScroll(0, deltaY, this.scrollOffset,
					this.scrollConsumed)) {
				deltaY -= this.scrollOffset[1];
				motionEvent.offsetLocation(0.0F, this.scrollConsumed[1]);
				this.nestedYOffset += this.scrollConsumed[1];
			}
			int scrollY = getScrollY();
			this.lastMotionY = (eventY - this.scrollConsumed[1]);
			// The page cannot scroll above 0, so any overshoot becomes unconsumed: scrollY 10 and
			// deltaY -30 give newScrollY 0 and unconsumedY -20, which goes to the parent.
			int newScrollY = Math.max(0, scrollY + deltaY);
			int unconsumedY = deltaY - (newScrollY - scrollY);
			if (dispatchNestedScroll(0, newScrollY - scrollY, 0, unconsumedY,
					this.scrollConsumed)) {
				this.lastMotionY -= this.scrollConsumed[1];
				motionEvent.offsetLocation(0.0F, this.scrollConsumed[1]);
				this.nestedYOffset += this.scrollConsumed[1];
			}
			// WebView receives the copy, shifted by all that the parent consumed in this gesture.
			handled = super.onTouchEvent(motionEvent);
			break;
		default:
			break;
		}

		// Frees the copy obtained above; returning without this would leak the pooled event.
		motionEvent.recycle();
		return handled;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		this.childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return this.childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		this.childHelper.stopNestedScroll();
	}
}
