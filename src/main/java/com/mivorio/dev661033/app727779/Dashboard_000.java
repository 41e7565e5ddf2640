/*
 * Configures a root dashboard activity that shows a grid of items and, when an item is tapped,
 * launches the activity whose class name sits at the same position in the activity_000_classes
 * string array. Layout, ads, toolbar, analytics and decoration settings are fixed values returned
 * to DashboardActivity through overrides. When shared elements are enabled, the click handler
 * reads the target activity's theme to learn its app bar layout. From that it decides which
 * transition names the tapped item's image and title are paired with. Every launch, with or
 * without that step, ends by resetting the static DashboardState.
 */
package com.mivorio.dev661033.app727779;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev661033.app727779.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemBindingProvider {
    private static final boolean rootDashboard = true;
    /**
     * Static, so one instance is shared by every Dashboard_000; getItemBindingUtils creates it on
     * first use and reuses it afterwards.
     */
    private static com.mivorio.dev661033.app727779.ItemBindingUtilsImpl itemBindingUtils;

    private boolean loaded = true;

    private boolean visible = true;

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads through the given context's resources, while getParentClassNamesArray uses this
        // activity's own resources; both return the same array.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new ItemAdapter(this, this, "16:9");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The instance is created lazily on the first call and returned unchanged on every later
        // call, from any instance of this activity.
        if (itemBindingUtils == null) itemBindingUtils = new com.mivorio.dev661033.app727779.ItemBindingUtilsImpl();
        return itemBindingUtils;
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With CLEAR_TOP, an instance already in the task is brought forward and the activities
        // above it are finished, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onItemClick(View view, ItemViewHolder viewHolder) {
        // Unpacks the holder into the position, stable id and data binding that the overload below
        // needs.
        onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
    }

    @SuppressWarnings({"WeakerAccess", "ConstantConditions", "unchecked"})
    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        Resources res = getResources();
        res.getStringArray(R.array.activity_000_titles);
        // The class array is indexed by adapter position, so its order must match the order of
        // items in the dashboard.
        String[] classNames = res.getStringArray(R.array.activity_000_classes);

        // Now launch the selected activity
        if (position < classNames.length) {
            final String activityClassName = classNames[position];

            if (sharedElementsEnabled) {
                // Check if new dashboard/activity is using toolbar over image
                Resources.Theme theme = ThemeUtils.getActivityTheme(this, activityClassName);
                // Resolves the app_bar_layout attribute of the target activity's theme to a layout
                // resource id, which the switch turns into two flags.
                int appBarTheme = ThemeUtils.resolveAttribute(theme, R.attr.app_bar_layout);
                boolean toolbarOverImage;
                boolean collapsingToolbar;

                switch (appBarTheme) {
                    case R.layout.collapsing_app_bar_no_image:
                        toolbarOverImage = false;
                        collapsingToolbar = true;
                        break;

                    case R.layout.collapsing_app_bar_with_image:
                        toolbarOverImage = true;
                        collapsingToolbar = true;
                        break;

                    case R.layout.standard_app_bar_no_image:
                        toolbarOverImage = false;
                        collapsingToolbar = false;
                        break;

                    default:
                        // Standard toolbar over an image, or an unrecognized app bar layout
                        toolbarOverImage = true;
                        collapsingToolbar = false;
                        break;
                }

                // The cast assumes the adapter inflated ItemBinding rows, which
                // getItemBindingClass also reports.
                final ItemBinding b = (ItemBinding) binding;
                ConstraintLayout root = b.itemRoot;
                // Suffixing the item id keeps names unique per row; an item with id 42 gets
                // "item_root_42" and "item_image_42".
                if (root != null) ViewCompat.setTransitionName(root, "item_root_" + id);

                ImageView image = b.itemImage;
                if (image != null) ViewCompat.setTransitionName(image, "item_image_" + id);

                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);

                // Transitioning
                List<Pair<View, String>> pairs = new ArrayList<>(8);

                if (image != null) {
                    // Only transition into the activity image when the new activity shows one and the source is not a plain color
                    Drawable imageSource = image.getDrawable();
                    // A target with a collapsing app bar and image has toolbarOverImage true, so a
                    // bitmap thumbnail pairs with "activity_image"; a ColorDrawable thumbnail, or
                    // any target without an image, pairs with "app_bar_layout".
                    if ((imageSource instanceof ColorDrawable) || (!toolbarOverImage)) {
                        pairs.add(Pair.create((View) image, "app_bar_layout"));
                    } else {
                        pairs.add(Pair.create((View) image, "activity_image"));
                    }
                }

                TextView title = b.itemTitle;
                if (title != null) {
                    ViewCompat.setTransitionName(title, "item_title_" + id);
                    // The title pairs with "collapsing_toolbar" for both collapsing layouts and
                    // with "toolbar" for both standard ones.
                    if (collapsingToolbar) { // collapsing toolbar;
                        pairs.add(Pair.create((View) title, "collapsing_toolbar"));
                    } else {
                        pairs.add(Pair.create((View) title, "toolbar"));
                    }
                }

                // The system bar background views are paired under the framework's own transition
                // names.
                pairs.add(Pair.create(statusBar, "android:status:background"));
                pairs.add(Pair.create(navigationBar, "android:navigation:background"));
                pairs.add(Pair.create((View) toolbar, "toolbar"));

                pairs.toArray(new Pair[pairs.size()]);
                ActivityLauncher.launch(this, classNames[position]);
            } else {
                ActivityLauncher.launch(this, classNames[position]);
            }

            // Both launch branches reach this reset: loading is cleared and the shared scroll
            // position goes back to 0.
            DashboardState.loading = false;
            DashboardState.scrollPosition = 0;
        }
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected int getLayoutStyle() {
        return 2;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 2;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 8;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 3;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public ItemBinding getBinding(ViewDataBinding viewDataBinding) throws ClassCastException {
        // Class.cast throws ClassCastException when the binding is some other type; a null binding
        // comes back as null.
        return ItemBinding.class.cast(viewDataBinding);
    }

    public Class<ItemBinding> getItemBindingClass() {
        // Returns the binding type that getBinding casts to.
        return ItemBinding.class;
    }

    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected float getDecorationSize() {
        return 1.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static final MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // A root dashboard never reports a reachable parent; because rootDashboard is true, the &&
        // short-circuits and navigationHelper is never called.
        return !this.isRootDashboard() && navigationHelper.isReachable(this, "material");
    }
}
