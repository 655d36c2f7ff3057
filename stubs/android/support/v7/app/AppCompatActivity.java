package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity: only the members this app calls, on the
 * framework's Activity (its FragmentManager, its Toolbar action bar, its options menu and its
 * non-configuration instance). The activity's theme must have no window action bar
 * (windowActionBar false, windowNoTitle true) for setSupportActionBar to work.
 */
public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    /** The framework's fragment manager (fragments here are android.app.Fragment). */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /** Makes toolbar this activity's action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = null;
    }

    /** The activity's action bar, or null when it has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar frameworkBar = getActionBar();
        if (frameworkBar == null) {
            supportActionBar = null;
        } else if (supportActionBar == null || supportActionBar.frameworkBar != frameworkBar) {
            supportActionBar = new ActionBar(frameworkBar);
        }
        return supportActionBar;
    }

    /** Has onCreateOptionsMenu / onPrepareOptionsMenu run again. */
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Called during a configuration change; what it returns is kept across it. Nothing by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Routes the framework's retain call through onRetainCustomNonConfigurationInstance. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
