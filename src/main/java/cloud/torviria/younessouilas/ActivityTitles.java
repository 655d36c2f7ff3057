package cloud.torviria.younessouilas;

import android.content.Context;

/**
 * Titles of the app's top-level screens, in the order of R.array.activity_000_classes.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at parentIndex; "" when there is none.
     */
    public static String getTitle(Context context, int parentIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (parentIndex < 0 || parentIndex >= titles.length || titles[parentIndex] == null) {
            return "";
        }
        return titles[parentIndex];
    }
}
