package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Item decoration for RecyclerView that draws a divider only between adjacent items
 * that satisfy the appropriate conditions.
 * <p>
 * This item decoration can be used to draw a divider along the horizontal or vertical edge of each
 * item in a RecyclerView, with paddings. Only items whose ViewHolder asks for it get a divider.
 * <p>
 * This item decoration can be added to the target RecyclerView like this:
 * <pre>
 *     RecyclerView r = ...;
 *     r.addItemDecoration(new SelectiveDividerItemDecoration(r.getContext(), null, LinearLayoutManager.VERTICAL));
 * </pre>
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Interface for ViewHolders to indicate whether an adjacent divider should be drawn.
     */
    public interface DividerVisibility {
        /**
         * Returns true if an adjacent divider should be drawn.
         */
        boolean hasDivider();
    }

    /**
     * Never assigned here, so it stays false, and holders that do not implement DividerVisibility
     * get no divider.
     */
    private boolean defaultDivided;
    private Drawable divider;
    private boolean leadingDivider;
    private int dividerPadding;
    private int edgePadding;
    private int orientation;

    /**
     * Constructor. The drawable used as the divider is specified by the theme attribute
     * android.R.attr.listDivider.
     *
     * @param context     context used to get the drawable for the divider
     * @param attrs       attrs to get the attribute for the divider drawable
     * @param orientation should be {@link android.widget.LinearLayout#HORIZONTAL} or
     *                    {@link android.widget.LinearLayout#VERTICAL}
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL &&
                orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        // With a leading divider, the leading edge padding goes to position 1 instead of position
        // 0.
        leadingDivider = true;
        dividerPadding = context.getResources().
                getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = dividerPadding;
    }

    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerVisibility) {
            return ((DividerVisibility) viewHolder).hasDivider();
        } else {
            return defaultDivided;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Example, vertical, with both paddings 16 and divider height 1: position 1 with a divider
        // gets top 16+16+1 = 33; the last item with a divider gets top 17 and bottom 16.
        int pos = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();

        // Offset at front and back.
        int leading = 0;
        int trailing = 0;
        // With two items and a leading divider, position 1 is both first and last; only the
        // leading padding applies.
        if (pos == (leadingDivider ? 1 : 0)) {
            leading = edgePadding;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            trailing = edgePadding;
        }

        // Offset between adjacent items.
        if (pos > 0 && shouldDivide(view, parent)) {
            leading += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, leading + divider.getIntrinsicHeight(), 0, trailing);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leading + divider.getIntrinsicWidth(), 0, trailing, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leading, 0, trailing);
            } else {
                outRect.set(leading, 0, trailing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Assumes that the item and decoration have no margins in the X direction.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int count = parent.getChildCount();
            int height = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child gets no line even when its
            // layout position is above 0.
            for (int i = 1; i < count; i++) {
                View view = parent.getChildAt(i);
                if (shouldDivide(view, parent)) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // Rounds the translation to the nearest pixel so the line follows item
                    // animations. Example: 2.6 becomes 3.
                    int translation = (int) (view.getTranslationY() + 0.5f);
                    int bottom = view.getTop() - lp.topMargin + translation;
                    divider.setBounds(left, bottom - height, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Assumes that the item and decoration have no margins in the Y direction.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int count = parent.getChildCount();
            int width = divider.getIntrinsicWidth();
            for (int i = 1; i < count; i++) {
                View view = parent.getChildAt(i);
                if (shouldDivide(view, parent)) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // Rounds the translation to the nearest pixel so the line follows item
                    // animations. Example: 2.6 becomes 3.
                    int translation = (int) (view.getTranslationX() + 0.5f);
                    int right = view.getLeft() - lp.leftMargin + translation;
                    divider.setBounds(right - width, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
