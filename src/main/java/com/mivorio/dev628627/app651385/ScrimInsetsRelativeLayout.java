/*
 * Relative layout that paints a drawable over the strips of itself covered by system window
 * insets, drawn on top of its children. fitSystemWindows stores the insets and enables drawing,
 * and draw then fills four bands along the edges. The drawable is read from the first attribute of
 * the ScrimInsetsFrameLayout styleable, shared with the frame-layout variant.
 */
package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Manages the system bars by drawing the scrim. This is where the real magic
 * happens when having seamless content going behind the system bars.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Scrim taken from the layout attribute; when it is null the view has nothing of its own to
     * draw.
     */
    private Drawable scrimDrawable;

    private OnInsetsCallback insetsCallback;

    /**
     * insets stays null until fitSystemWindows runs, and draw paints nothing before then;
     * scrimBounds is reused for every band so draw allocates nothing.
     */
    private Rect insets;
    private Rect scrimBounds;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrimBounds = new Rect();
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scrimBounds = new Rect();
        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            this.scrimDrawable = a.getDrawable(0);
            a.recycle();
            // Flags the view as not drawing itself until insets arrive, so the framework can skip
            // its draw pass.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first by super.draw, so the scrim covers them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            int saved = canvas.save();
            // Offsets the scroll position so the bands stay at the view's edges while content
            // scrolls; restoreToCount removes the translation afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands run only between the top and bottom bands, so corners are painted once.
            // Example: 1080x1920 with top 63, bottom 126, left and right 0 gives top
            // (0,0,1080,63), bottom (0,1794,1080,1920) and empty side bands.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy keeps the stored insets apart from the Rect passed in; returning true reports the
        // insets as consumed.
        this.insets = new Rect(insets);
        // Drawing is switched on only when there is a scrim to paint, and a redraw is posted for
        // the next animation frame.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable request redraws of this view while attached; detaching clears it
            // so the drawable keeps no reference to the view.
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
    /**
     * Callback for system window insets.
     */
    public interface OnInsetsCallback {
    }
}
