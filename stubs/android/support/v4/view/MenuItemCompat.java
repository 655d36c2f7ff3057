package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the support library's MenuItemCompat: only setActionView, which starts and stops
 * the refresh item's spinner, on the framework's MenuItem.setActionView.
 */
public class MenuItemCompat {
    private MenuItemCompat() {
    }

    /** The view shown in the item's place; null shows the item's icon again. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    /** The layout resId, inflated, shown in the item's place. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
