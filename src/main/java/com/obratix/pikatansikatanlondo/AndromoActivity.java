package com.obratix.pikatansikatanlondo;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens. Its onCreate sets the layout through the
 * setContentView() hook and installs the R.id.toolbar Toolbar as the action bar;
 * the toolbar colour is handed to onToolbarSwatchReady once the subclass's
 * onCreate has finished.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen shows the up arrow to its parent screen.
     */
    public static class ActivityHelper {

        /**
         * True when the activity names at least one parent class. navStyle is the
         * app's navigation style ("material"), the only one there is.
         */
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    /**
     * Sets the content view; called from onCreate before the toolbar is set up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Delivers the toolbar colour to onToolbarSwatchReady; this runs after the
     * subclass's onCreate, so its views (the music controls) exist by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = isToolbarEnabled() ? ThemeUtils.getColorAttribute(this, R.attr.colorPrimary) : -1;
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * Called once the toolbar colour is known; -1 means no colour. The highlight
     * colour -1 means the toolbar theme's colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int highlightColor) {
    }

    /**
     * Shows the string resource as the action bar title (or the window title).
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called by subclasses after they have inflated their own menu; adding the
     * base's extra action is off here, so it returns the Activity's result.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addExtraAction) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded; does nothing here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Class names of the parent screens used for up navigation.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}
