/*
 * Builds a dashboard screen as a grid of tiles. onCreate first runs the base setup, which sets the
 * content view. It then finds the recycler, gives it a grid layout whose column count comes from
 * the screen width, and fills the subclass's adapter with titles from a string array. Finally it
 * scrolls back to the position kept in DashboardState. Subclasses supply the adapter and the
 * layout numbers through the abstract getters.
 */
package com.mivorio.dev661033.app727779;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;

/**
 * A screen that shows the app's screens as a grid of tiles in R.layout.material_dashboard_vertical_main.
 */
public abstract class DashboardActivity extends MivorioActivity {
    /** Shared-element transitions exist from API 21. */
    protected boolean sharedElementsEnabled = Build.VERSION.SDK_INT >= 21;
    protected DetachingRecyclerView recyclerView;

    protected abstract boolean isRootDashboard();

    public abstract String[] getClassNamesArray(Context context);

    protected abstract ItemAdapter createAdapter();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isShareActionEnabled();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must come first, because the base onCreate calls setContentView(). Before it runs,
        // findViewById finds nothing.
        super.onCreate(savedInstanceState);
        // The view with id recycler in the layout must be a DetachingRecyclerView, or this cast
        // throws ClassCastException.
        recyclerView = (DetachingRecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        ItemAdapter adapter = createAdapter();
        adapter.setTitles(getResources().getStringArray(R.array.activity_000_titles));
        recyclerView.setAdapter(adapter);
        // scrollPosition is a static field, so it survives this activity being recreated within
        // the same process.
        recyclerView.scrollToPosition(DashboardState.scrollPosition);
    }

    // As many columns of at least getLayoutMinSpanSize() dp as the screen's width holds, at least
    // getLayoutMinSpans(), at most the orientation's maximum.
    private int getSpanCount() {
        Configuration configuration = getResources().getConfiguration();
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Example: 600 dp divided by a minimum span size of 150 gives 4 columns, which the
        // portrait maximum of 3 caps to 3. A width of 599 dp gives 3.99, which the cast truncates
        // to 3. When the minimum spans exceed the maximum, the minimum wins because Math.max is
        // applied last. A span size of 0 gives Infinity, which casts to Integer.MAX_VALUE and is
        // then capped.
        int spans = (int) (configuration.screenWidthDp / getLayoutMinSpanSize());
        return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
    }
}
