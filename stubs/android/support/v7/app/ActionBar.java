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

    /** Shows the action bar. */
    public void a() {
        frameworkBar.show();
    }

    /** Shows the title (set with a(int)). */
    public void b() {
        frameworkBar.setDisplayShowTitleEnabled(true);
    }

    /** Shows or hides the home icon/logo. */
    public void c(boolean showHome) {
        frameworkBar.setDisplayShowHomeEnabled(showHome);
    }

    /** setDisplayHomeAsUpEnabled: the up arrow at the start of the bar. */
    public void a(boolean showHomeAsUp) {
        frameworkBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled: the home button reports android.R.id.home to onOptionsItemSelected. */
    public void b(boolean enabled) {
        frameworkBar.setHomeButtonEnabled(enabled);
    }

    /** setTitle from a string resource. */
    public void a(int titleRes) {
        frameworkBar.setTitle(titleRes);
    }
}
