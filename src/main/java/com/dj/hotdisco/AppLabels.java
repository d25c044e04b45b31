/*
 * Resolves the app's display name from the manifest label, either as a string resource or through
 * the package manager.
 */
package com.dj.hotdisco;

import android.content.Context;

/**
 * The app's label, used where a share text has no track to name.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /** The string resource of the application's label, 0 when the label is not a resource. */
    public static int getDefaultLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label resource's text; without one, the label the package manager gives. */
    public static String getLabel(Context context, int labelRes) {
        // A resource id of 0 means the label is not a resource, so the package manager's loadLabel
        // is used instead.
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
