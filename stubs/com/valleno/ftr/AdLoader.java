package com.valleno.ftr;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service that filled the screen's ad area. This app shows no ads: the ad
 * area is hidden so it takes no room.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing is loaded, so there is nothing to resume. */
    public static void resume() {
    }
}
