/*
 * Abstract base for the app's screens: onCreate installs the layout through the subclass's
 * setContentView hook, and the other abstract methods are questions each screen answers about its
 * title, toolbar, type and parents. ParentResolver reads getParentClassNamesArray and tries to
 * load each listed name as a class to decide whether a parent screen exists. A subclass must call
 * super.onCreate before touching its views so the layout is already in place.
 */
package com.valleno.ftr;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It gives each screen its content through the setContentView() hook
 * and declares the hooks a screen answers about itself. This app shows no analytics and no ads, so
 * those hooks are only asked, never acted on, here.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be in place before the subclass's onCreate looks up its views.
        setContentView();
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        // Passes the id straight to Activity.setTitle, so resId must name a string resource.
        setTitle(resId);
    }

    /**
     * Ends a subclass's menu building. It must reach Activity.onCreateOptionsMenu so the menu is
     * shown. The base has no items of its own in this app, so addBaseItems changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /** Colours taken from the toolbar, -1 when there is none. */
    protected abstract void onToolbarSwatchReady(int toolbarTitleColor, int swatchTextColor);

    protected abstract boolean isToolbarEnabled();

    /** Class names of the screens above this one (the activity_000_classes style arrays). */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Called when the ad may be loaded late; the subclass loads it after calling this. */
    public void onDelayedAdLoad() {
    }

    /**
     * Answers whether a screen has a parent screen to go up to: one of its parent class names is a
     * class of the app.
     */
    public static class ParentResolver {
        /** The style names the look of the navigation; this app has one look, so it is not read. */
        public boolean isReachable(AndromoActivity activity, String style) {
            // A null array counts as having no parents, and an empty one ends the loop at once, so
            // both give false.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    try {
                        // The first name that loads decides: with two names where only the second
                        // is a class, the first throws ClassNotFoundException and the loop returns
                        // true on the second.
                        Class.forName(names[i]);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not a class of this app: try the next one
                    }
                }
            }
            return false;
        }
    }
}
