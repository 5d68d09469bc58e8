/*
 * Base activity for every screen. In onCreate it lays out the screen through the overridable
 * setContentView hook. When a toolbar view exists and the subclass allows it, it installs that
 * toolbar as the support action bar, with Up shown as isParentReachable says. After creation it
 * calls onToolbarSwatchReady and then onDelayedAdLoad. Up navigation and ParentChecker both use
 * getParentIntent, which resolves the first name from getParentClassNamesArray. Subclasses change
 * behaviour only by overriding the hooks, which by default do nothing or return false, an empty
 * array, the title or the class name.
 */
package com.elvenix.GeorgesWassouf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen's content, makes its toolbar the action bar and
 * leads Up to the parent that the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the first parent class that a screen names is an activity of this app.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String themeName) {
            return getParentIntent(activity) != null;
        }
    }

    /**
     * Builds an explicit Intent for names[0] and returns it only if the package manager resolves
     * it to an activity; later names are never tried. It returns null for an activity outside this
     * hierarchy, for a null or empty array and for an unresolvable class, so callers must check.
     */
    static Intent getParentIntent(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        Intent intent = new Intent().setClassName(activity, names[0]);
        return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before findViewById runs; a subclass that does not
        // override setContentView gets no toolbar here.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // Up is shown only where the subclass says its parent is reachable, which by default
            // it is not.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No toolbar image gives a swatch here: -1 leaves the colours to the toolbar theme.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    /** Lays out the screen; called from onCreate before it returns. */
    protected void setContentView() {
    }

    /**
     * Falls back to the window title when no toolbar became the action bar, for example when
     * isToolbarEnabled returns false.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * The default names no parent, so getParentIntent returns null and Up starts nothing.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public void onDelayedAdLoad() {
    }

    /**
     * An overload that also takes an inflater and a flag; this default ignores both and returns
     * what the platform's onCreateOptionsMenu returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the parent with CLEAR_TOP and SINGLE_TOP, so an instance already in the task
        // is brought forward instead of stacked. The screen finishes whether or not a parent was
        // found, so Up with no parent acts like Back.
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent(this);
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
