package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's ViewCompat: only postInvalidateOnAnimation(View), on the
 * framework's View.postInvalidateOnAnimation.
 */
public class ViewCompat {
    private ViewCompat() {
    }

    /** Redraws view on the next animation frame (after its window insets changed). */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
