package cloud.torviria.younessouilas;

/**
 * Attribute sets the app's custom views read (declared in res/values/attrs.xml).
 */
public final class AppStyles {
    private AppStyles() {
    }

    public static final class ScrimStyleable {
        /**
         * Index 0: insetForeground, the drawable painted over the window insets.
         */
        public static final int[] ScrimInsetsFrameLayout = {R.attr.insetForeground};

        private ScrimStyleable() {
        }
    }
}
