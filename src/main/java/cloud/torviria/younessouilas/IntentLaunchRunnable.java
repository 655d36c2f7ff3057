/*
 * Holds an activity and an intent from construction, so the activity start can be put off until
 * whatever executes this Runnable calls run.
 */
package cloud.torviria.younessouilas;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity with the intent when run.
 */
public class IntentLaunchRunnable implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public IntentLaunchRunnable(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Each call to run starts the same stored intent again.
        activity.startActivity(intent);
    }
}
