package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Stand-in for the support library's MenuItemCompat: only the two calls that start and stop the
 * refresh item's spinner, on the framework's MenuItem.setActionView and an indeterminate ProgressBar.
 */
public class MenuItemCompat {
    private MenuItemCompat() {
    }

    /** Stops the spinner: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the spinner: an indeterminate ProgressBar stands in the item's place. */
    public static void b(MenuItem item) {
        if (item.getActionView() instanceof ProgressBar) {
            return;
        }
        Context context = applicationContext();
        if (context == null) {
            return;
        }
        ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }

    /** A MenuItem does not expose its context, so the spinner is made on the application's. */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
