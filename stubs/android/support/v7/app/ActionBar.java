package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar: only the members this app calls, each passed on
 * to the framework's android.app.ActionBar it wraps (AppCompatActivity.getSupportActionBar makes it).
 */
public class ActionBar {
    final android.app.ActionBar frameworkBar;

    ActionBar(android.app.ActionBar frameworkBar) {
        this.frameworkBar = frameworkBar;
    }

    public void show() {
        frameworkBar.show();
    }

    /** Shows or hides the title (set with setTitle(int)). */
    public void setDisplayShowTitleEnabled(boolean showTitle) {
        frameworkBar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Shows or hides the home icon/logo. */
    public void setDisplayShowHomeEnabled(boolean showHome) {
        frameworkBar.setDisplayShowHomeEnabled(showHome);
    }

    /** The up arrow at the start of the bar. */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        frameworkBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** The home button reports android.R.id.home to onOptionsItemSelected. */
    public void setHomeButtonEnabled(boolean enabled) {
        frameworkBar.setHomeButtonEnabled(enabled);
    }

    /** The title from a string resource. */
    public void setTitle(int titleRes) {
        frameworkBar.setTitle(titleRes);
    }
}
