/*
 * Clears and hides a screen's ad container so that no ad is ever shown; the restart hook does
 * nothing.
 */
package com.dj.hotdisco;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ad and keeps the
 * screens' ad container hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * A null container is ignored, and the activity argument is not used.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** The ad service would reload its ads here; the stand-in has none. */
    public static void onActivityRestart() {
    }
}
