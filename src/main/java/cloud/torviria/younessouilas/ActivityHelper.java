package cloud.torviria.younessouilas;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service: shows no ads. Ad layouts are hidden, interstitials are skipped
 * (the action runs at once), and the delayed ad load still reaches the screen in front, once a
 * moment after each start, so a screen's onDelayedAdLoad runs as it would with ads.
 */
public final class ActivityHelper {
    /**
     * How long after a start the delayed ad load comes.
     */
    static final long DELAYED_AD_LOAD_MILLIS = 1000L;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The screen in front (started and not stopped since), or null.
     */
    private static WeakReference<AndromoActivity> foreground;
    private static Runnable pendingLoad;

    private ActivityHelper() {
    }

    /**
     * No ads are shown: the ad layout is hidden.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * No interstitial is shown before the action, so it runs at once.
     */
    public static void runWithInterstitial(Activity activity, Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * The screen is now in front; its delayed ad load is scheduled, replacing any pending one.
     */
    static void onActivityStarted(final AndromoActivity activity) {
        cancelPendingLoad();
        foreground = new WeakReference<AndromoActivity>(activity);

        pendingLoad = new Runnable() {
            @Override
            public void run() {
                pendingLoad = null;
                if (isForeground(activity) && !activity.isFinishing()) {
                    activity.onDelayedAdLoad();
                }
            }
        };
        handler.postDelayed(pendingLoad, DELAYED_AD_LOAD_MILLIS);
    }

    /**
     * The screen has left the front: its pending ad load is dropped.
     */
    public static void onActivityStopped(Activity activity) {
        if (activity != null && foreground != null && foreground.get() == activity) {
            foreground = null;
            cancelPendingLoad();
        }
    }

    /**
     * A stopped screen is coming back over the one in front, which is leaving: no screen is in
     * front until the returning one has started, and the leaving one's pending load is dropped.
     */
    public static void onActivityRestarted() {
        foreground = null;
        cancelPendingLoad();
    }

    static boolean isForeground(Activity activity) {
        return activity != null && foreground != null && foreground.get() == activity;
    }

    private static void cancelPendingLoad() {
        if (pendingLoad != null) {
            handler.removeCallbacks(pendingLoad);
            pendingLoad = null;
        }
    }
}
