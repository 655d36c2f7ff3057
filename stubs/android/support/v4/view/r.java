package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's ViewCompat (here under the name the app calls): only c(View),
 * on the framework's View.postInvalidateOnAnimation.
 */
public class r {
    private r() {
    }

    /** Redraws view on the next animation frame (after its window insets changed). */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
