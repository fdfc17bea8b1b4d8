/*
 * Covers three widgets. ScrollingTextView must still report focus after losing both view and
 * window focus. SelectiveDividerItemDecoration must add top room and draw a divider only for
 * holders whose DividerVisibility asks for one, while every row gets bottom padding. Glide must
 * find exactly one module, GlideConfiguration, declared in the manifest, and must initialise with
 * it.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void scrollingTextViewKeepsReportingFocus() {
        ScrollingTextView view = new ScrollingTextView(RuntimeEnvironment.getApplication());
        view.clearFocus();
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void dividerIsDrawnOnlyForHoldersThatAskForIt() {
        // The RecyclerView gets a themed activity context, so theme and dimension lookups resolve
        // as they do in the app.
        RecyclerView recycler = new RecyclerView(Robolectric.buildActivity(HomeActivity.class).setup().get());
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new FrameLayout(parent.getContext());
                // Four rows of 10 px fit in the 400 px height, so all are laid out and child index
                // equals adapter position.
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                if (viewType == 1) {
                    // A local class is used because the holder must both extend ViewHolder and
                    // implement DividerVisibility. Only view type 1, which is position 2, gets it.
                    class Divided extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
                        Divided(View view) { super(view); }
                        public boolean hasDivider() { return true; }
                    }
                    return new Divided(row);
                }
                // ViewHolder is abstract, so plain rows use an empty anonymous subclass.
                return new RecyclerView.ViewHolder(row) { };
            }
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override
            public int getItemViewType(int position) { return position == 2 ? 1 : 0; }
            @Override
            public int getItemCount() { return 4; }
        });
        // Measure and layout create the child views that getItemOffsets and onDraw read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 400);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(recycler.getContext(), null, LinearLayoutManager.VERTICAL);
        int padding = recycler.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect plain = new Rect();
        Rect divided = new Rect();
        decoration.getItemOffsets(plain, recycler.getChildAt(3), recycler, null);
        decoration.getItemOffsets(divided, recycler.getChildAt(2), recycler, null);
        // A plain row gets only material_padding at the bottom; the divided row must leave at
        // least that much space above itself for the divider.
        assertEquals(new Rect(0, 0, 0, padding), plain);
        assertTrue(divided.top >= padding);
        // The one-element array lets the anonymous drawable change a count that the test can read.
        final int[] drawn = {0};
        ColorDrawable counting = new ColorDrawable() {
            @Override
            public void draw(Canvas canvas) { drawn[0]++; }
        };
        try {
            // The private divider is swapped by reflection for a drawable that counts draw calls.
            // Renaming the field makes the test fail with an AssertionError.
            java.lang.reflect.Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
            divider.setAccessible(true);
            divider.set(decoration, counting);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A canvas with no bitmap is enough, because the counting drawable paints nothing.
        decoration.onDraw(new Canvas(), recycler, null);
        // Only one of the four holders asks for a divider, so exactly one draw is expected.
        assertEquals(1, drawn[0]);
    }

    @Test
    public void glideFindsTheModuleInTheManifest() {
        // ManifestParser builds modules from the manifest meta-data entries that declare Glide
        // modules.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // Building the Glide singleton applies the found module, so an error in its configuration
        // fails here.
        Glide.get(RuntimeEnvironment.getApplication());
    }
}
