package cloud.torviria.younessouilas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the context's theme.
 */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /**
     * The resource id the theme attribute points at (a style, drawable, colour...), 0 if none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour of the theme style themeResId laid over the context's theme (a toolbar theme
     * overlay keeps the screen's colours): its android:colorPrimary, or, when that is not set, its
     * android:textColorPrimary; -1 when neither is.
     */
    public static int getThemeColor(Context context, int themeResId) {
        Context themed = new ContextThemeWrapper(context, themeResId);
        int color = getColor(themed, android.R.attr.colorPrimary);
        if (color == -1) {
            color = getColor(themed, android.R.attr.textColorPrimary);
        }
        return color;
    }

    /**
     * The colour of the theme attribute (the default colour of a colour state list), -1 if none.
     */
    private static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.hasValue(0) ? a.getColor(0, -1) : -1;
        } finally {
            a.recycle();
        }
    }

    /**
     * Black for a light colour, white for a dark one (by perceived luminance).
     */
    public static int getContrastingColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
