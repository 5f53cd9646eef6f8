package com.britero.HolaComoEstas;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets the layout's Toolbar as the action bar,
 * reports the screen to Analytics and gives the subclass its hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which theme the app runs with, by the name of its theme resource.
     */
    static class ThemeHelper {
        /**
         * A substring match that ignores case, so asking for "dark" matches any theme whose entry
         * name contains it. A theme id of 0 means the application declares no theme, and it is
         * tested first so no name is looked up for it.
         */
        boolean isThemeSelected(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase()
                    .contains(themeName.toLowerCase());
        }
    }

    /**
     * Created on the thread that constructs the activity, so the delayed ad load runs on that
     * thread's looper.
     */
    private final Handler delayHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be in place before the toolbar can be found in it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow shows when the subclass reports a reachable parent or is a detail
            // screen.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        // The ad load waits one second after creation. It is skipped if the activity is finishing,
        // and onDestroy drops it if it is still pending.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, 1000);
    }

    /**
     * Once the subclass has built its views, it gets the toolbar's color; -1 as the index asks it
     * to take its text color from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        // -1 is the fallback when the attribute is missing. As ARGB it is opaque white, so a white
        // colorPrimary is treated as missing too.
        int color = a.getColor(0, -1);
        a.recycle();
        // Window.setStatusBarColor exists from API 21.
        if (getHandleCustomWindowColor() && color != -1 && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, -1);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending ad load so it never runs after the activity is destroyed.
        delayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Up goes to the first parent screen that is a class of this app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Names that don't resolve are skipped. With no names, or none resolving, Up only
            // finishes this screen.
            for (String name : getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != getClass()) {
                        // CLEAR_TOP closes the screens above the parent when it is already in the
                        // back stack. A name equal to this class only finishes.
                        startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // Tries the next name.
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the subclass once it has inflated its menu; shows the menu when asked to.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when both the framework and showMenu agree.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        // Also sets the activity's own title, for when there is no action bar.
        setTitle(titleId);
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int color, int index) {
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public void onDelayedAdLoad() {
    }
}
