package cloud.torviria.younessouilas;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;

/**
 * The app's label and accent colour.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The accent colour of the context's theme (android:colorAccent), or -1 when the theme has
     * none.
     */
    public static int resolve(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.hasValue(0) ? a.getColor(0, -1) : -1;
        } finally {
            a.recycle();
        }
    }

    /**
     * The application label from the manifest. The accent colour does not change it.
     */
    public static String getLabel(Context context, int accentColor) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info.loadLabel(context.getPackageManager());
        return label != null ? label.toString() : "";
    }
}
