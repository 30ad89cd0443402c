/*
 * Checks, under Robolectric, that ColumnGridLayoutManager derives its span count from the screen
 * configuration and the grid's laid-out width, that DetachingRecyclerView gives up its adapter
 * when removed from its parent, and that GlideConfiguration sets Glide's decode format. Both grid
 * tests go through attachGrid, which lays the RecyclerView out at an exact pixel width inside a
 * live activity before the span count is read.
 */
package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutAndConfigTest {

    /**
     * Builds a resumed activity and a FrameLayout root so the RecyclerView sits in a real window.
     * Height is fixed at 500 px; only the width varies between tests.
     */
    private static RecyclerView attachGrid(ColumnGridLayoutManager manager, int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new ViewGroup.LayoutParams(width, 500));
        activity.setContentView(root);
        // EXACTLY specs force the measured width to the given pixels, so the column computation on
        // re-attach has a known width.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 500);
        // Re-attaching after layout runs the column computation with a known width.
        root.removeView(view);
        root.addView(view, new ViewGroup.LayoutParams(width, 500));
        view.layout(0, 0, width, 500);
        return view;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void largeScreenPicksColumnCountNearestTheTargetWidth() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        // Target column width 1280 / 2 = 640 px; on a 2000 px grid 3 columns (666 px) come closest.
        attachGrid(manager, 2000);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "small")
    public void smallScreenKeepsTheBaseCount() {
        // On a screen with the small qualifier the manager is expected to keep the count given to
        // its constructor, 3, even on a narrow 300 px grid.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        attachGrid(manager, 300);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return 0; }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Adding and then removing the view runs it through attach and detach, and the adapter is
        // read only after detach.
        root.addView(view);
        root.removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void glideConfigurationDecodesArgb8888() throws Exception {
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
        // GlideBuilder has no getter for the format, so its private "decodeFormat" field is read
        // by reflection; renaming that field in the library breaks this test rather than the app.
        Field field = GlideBuilder.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(builder));
    }
}
