package android.support.v4.view;

import android.view.MenuItem;

import com.valleno.ftr.R;

/**
 * Stands in for the support library's menu item helper under its shrunk name
 * android.support.v4.view.g, which no served package holds. It shows and removes a spinning
 * progress as the item's framework action view.
 */
public final class g {
    private g() {
    }

    /** Starts the item's progress: the item shows a spinner instead of its title or icon. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    /** Stops the item's progress. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
