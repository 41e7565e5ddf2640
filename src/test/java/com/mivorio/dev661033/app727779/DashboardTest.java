/*
 * Checks that the launcher dashboard lists one tile per title in its resource arrays. It also
 * checks that clicking a tile starts the activity whose class name sits at the same index in the
 * classes array, and that a position past the end starts nothing. Both tests start the dashboard
 * the way the launcher does.
 */
package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Builds the activity with a MAIN/LAUNCHER intent; setup() takes it through create, start and
     * resume, so the grid and its adapter exist on return.
     */
    private static Dashboard_000 startDashboard() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
    }

    @Test
    public void eachTileOpensTheScreenAtItsPosition() {
        Dashboard_000 dashboard = startDashboard();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        grid.measure(0, 0);
        // The grid is laid out very tall so every row gets a bound view holder; rows laid out off
        // screen would make findViewHolderForAdapterPosition return null.
        grid.layout(0, 0, 1080, 100000);
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        for (int position = 0; position < titles.length; position++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
            assertEquals(titles[position], ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString());
            holder.itemView.performClick();
            // Runs any work the click posted to the main looper, so the started intent is recorded
            // before it is read.
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[position], started.getComponent().getClassName());
        }
    }

    @Test
    public void aPositionPastTheListStartsNothing() {
        Dashboard_000 dashboard = startDashboard();
        int count = dashboard.getResources().getStringArray(R.array.activity_000_classes).length;
        // Passes position equal to the array length, one past the last valid index.
        dashboard.onItemClick(null, count, count, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
