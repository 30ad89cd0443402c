package com.ixlerel.dev14189.app877130;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base of the player screens. onCreate calls the screen's setContentView(), sets the Toolbar
 * (id toolbar) as the action bar when isToolbarEnabled(), and reports its colours through
 * onToolbarSwatchReady once the screen has built its views. onDelayedAdLoad runs once, after the first start. The Up button leads to
 * the first reachable class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends FragmentActivity {

    private boolean delayedAdLoaded;

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the activities that Up may lead to, first match wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /**
     * Called once with the toolbar's background and title colours; -1 for a colour the toolbar
     * does not have.
     */
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarForegroundColor) {
    }

    /** Called once, after the first start, when the ads may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setActionBar(toolbar);
                final ActionBar actionBar = getActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports the toolbar's background colour once the screen's onCreate has built its views; the
     * title colour is left to the screen's toolbar theme (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = -1;
        final View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE && toolbar.getBackground() instanceof ColorDrawable) {
            background = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(background, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!delayedAdLoaded) {
            delayedAdLoaded = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /** Shows the title on the toolbar (or the window, without one). */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens build their options menu and hand it on here; the base adds no items of its
     * own. Returns true so the menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Class<?> parent = activityParent(this);
            if (parent != null) {
                final Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray() that is another activity of this app. */
    static Class<?> activityParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            if (name == null || name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                final Class<?> type = Class.forName(name);
                if (Activity.class.isAssignableFrom(type)) {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, type), 0);
                    return type;
                }
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                // Not part of this app: try the next one.
            }
        }
        return null;
    }

    /**
     * Tells whether a screen has a parent activity to go Up to.
     */
    public static class ParentHelper {

        /** `navigationStyle` names the screen's navigation style ("material": toolbar Up button). */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return activityParent(activity) != null;
        }
    }
}
