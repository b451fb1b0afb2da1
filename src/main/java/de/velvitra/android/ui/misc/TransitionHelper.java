package de.velvitra.android.ui.misc;

import android.app.Activity;

/**
 * Screen change animations, from the framework's own: forward fades, back slides to the right.
 */
public class TransitionHelper {
    private TransitionHelper() {
    }

    /**
     * Call right after starting the next activity.
     */
    public static void applyNextTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Call right after finishing an activity to go back.
     */
    public static void applyBackTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public static void onBackPressed(Activity activity) {
        applyBackTransition(activity);
    }
}
