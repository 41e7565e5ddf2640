/*
 * onCreate calls super, then the subclass's setContentView(). When the toolbar is enabled, it then
 * looks up the view with id toolbar and makes it the action bar, showing the up button when
 * isParentReachable says so. onPostCreate then calls onDelayedAdLoad. Selecting the home item
 * finishes the screen. ActivityHelper tells whether a screen appears in its own parent class-name
 * list for the material style.
 */
package com.mivorio.dev661033.app727779;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the screen's content view through {@link #setContentView()}, its
 * toolbar and title, and offers the hooks that the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /** Sets the screen's own layout; the screen calls setContentView(int) here. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the dashboard that lists this screen. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** True when the toolbar shows the up button that leads back to the dashboard. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Called once the screen is shown, so that an ad loads after the content. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar colours taken from the app bar's image; -1 where none was found. */
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before any findViewById, so subclasses such as
        // DashboardActivity can find their views as soon as super.onCreate returns.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout with no toolbar view leaves the field null. setToolbarTitle checks for
            // that.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onStart and onRestoreInstanceState, so the ad load starts only
        // after the content is set up.
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (toolbar != null) toolbar.setTitle(titleId);
    }

    /** Ends the menu set-up of a screen that inflated its own items; the base adds none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // inflater and addItems are ignored; only the base menu result is returned.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button finishes this screen instead of starting its parent, so the user
            // returns to whatever is beneath it in the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's dashboard is reachable from it in the given style. */
    public static class ActivityHelper {
        public boolean isReachable(MivorioActivity activity, String style) {
            // True only for the style "material" and when the activity's own fully qualified class
            // name appears in getParentClassNamesArray(). The base list is empty, so the result is
            // false unless a screen overrides that method.
            return "material".equals(style)
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    public static class ParentChecker extends ActivityHelper {
    }
}
