/*
 * Gives every screen the same start-up sequence. onCreate sets the subclass's layout, installs its
 * toolbar as the action bar with Up following isParentReachable, and posts ad loading until after
 * the first layout pass. onPostCreate then reads the toolbar's background colour and its first
 * title view's colour, may tint the status bar, and passes both colours to onToolbarSwatchReady.
 * The stored text colour later tints menu icons. ParentChecker lets a subclass answer
 * isParentReachable by testing whether a declared parent class is a registered activity of the
 * package; Up itself only finishes the screen.
 */
package com.dj.hotdisco;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Base of the app's screens: sets the screen's layout, makes its Toolbar the action bar, shows
 * the Up arrow when a parent screen is reachable, and hands the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen has a parent to go Up to: one of its parent class names must be
     * another activity of this app.
     */
    public static class ParentChecker {

        /**
         * @param navigationStyle the app's navigation style; only "material" navigation shows Up
         */
        public boolean check(Activity activity, String navigationStyle) {
            // Any style other than "material", or an activity that is not an AndromoActivity,
            // gives false before the package manager is queried.
            if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (String parent : parents) {
                // Empty entries and the screen's own class are skipped, so a screen never counts
                // as its own parent.
                if (parent == null || parent.length() == 0 || parent.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException unless the component is
                    // declared in this app, so reaching the return means the first declared parent
                    // ends the search.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }

    protected Toolbar toolbar;
    /**
     * Holds the colour of the toolbar's first TextView child. It stays -1 until onPostCreate finds
     * one, and onCreateOptionsMenu tints only when it is set.
     */
    private int toolbarTextColor = -1;

    /** Sets the screen's layout; it holds the Toolbar with id toolbar. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById, or the toolbar lookup finds nothing.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Both flags follow isParentReachable, so the home button is clickable only when
                // the arrow is shown.
                boolean showUp = isParentReachable();
                actionBar.setDisplayHomeAsUpEnabled(showUp);
                actionBar.setHomeButtonEnabled(showUp);
            }
        }
        // ads load once the screen has been laid out
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted run can arrive after the screen has started finishing, so ad loading
                // is skipped then.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The screen has built its views by now, so it can take the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null && isToolbarEnabled()) {
            int bgColor = -1;
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a gradient or image background
            // leaves -1.
            if (background instanceof ColorDrawable) {
                bgColor = ((ColorDrawable) background).getColor();
            }
            // The first TextView child is taken as the title. A toolbar without one leaves the
            // text colour at -1.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof TextView) {
                    toolbarTextColor = ((TextView) toolbar.getChildAt(i)).getCurrentTextColor();
                    break;
                }
            }
            // setStatusBarColor exists only from Lollipop on, and only screens that opt in through
            // getHandleCustomWindowColor are recoloured.
            if (bgColor != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(bgColor);
            }
            // Called even when both colours are still -1.
            onToolbarSwatchReady(bgColor, toolbarTextColor);
        }
    }

    /**
     * Called with the toolbar's background and title colours, -1 where the toolbar has none.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /**
     * Runs on the UI thread after the first layout pass, and only for a screen that is not
     * finishing; it does nothing by default.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets both the activity title and the toolbar's own title, so the toolbar shows it even when
     * it was not installed as the action bar.
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
    }

    /**
     * Finishes building the options menu the screen inflated.
     *
     * @param tintIcons whether the menu's icons take the toolbar's text colour
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // Tinting needs the colour read in onPostCreate, so menus built before then, or on
        // toolbars without a title view, keep their original icons.
        if (tintIcons && toolbarTextColor != -1) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives this icon its own state, so the filter does not spread to other
                    // users of the same drawable resource.
                    icon.mutate().setColorFilter(toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // The inflater is not used here; the caller must already have inflated the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this screen rather than starting its parent, so the user returns
        // to whatever screen is below it in the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
