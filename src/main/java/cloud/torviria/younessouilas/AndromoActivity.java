package cloud.torviria.younessouilas;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. onCreate sets the screen's layout (setContentView()), makes its
 * toolbar (R.id.toolbar) the action bar when isToolbarEnabled(), and shows the up arrow on a
 * detail screen whose parent screen is in the manifest. Once the screen is set up it reports the
 * toolbar colours (onToolbarSwatchReady), and after each start ActivityHelper calls
 * onDelayedAdLoad once.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    private boolean swatchReported;

    /**
     * Sets the screen's layout; onCreate calls it before looking for the toolbar.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the status bar takes the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Class names of the possible parent screens, relative to the app package.
     */
    public abstract String[] getParentClassNamesArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            View view = findViewById(R.id.toolbar);
            if (view instanceof Toolbar) {
                toolbar = (Toolbar) view;
                setSupportActionBar(toolbar);

                // The up arrow reports android.R.id.home to onOptionsItemSelected.
                if (isDetailActivity() && isParentReachable()) {
                    android.app.ActionBar actionBar = getActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeButtonEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * The swatch is reported here, after the subclass's onCreate has built all its views (the
     * episode screen inflates its controls there).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null && !swatchReported) {
            swatchReported = true;
            reportToolbarSwatch();
        }
    }

    /**
     * The toolbar colour is the colour of the toolbar theme (R.attr.toolbar_theme) over this
     * screen's theme, the title colour the one that reads on it; -1 for each when unknown.
     */
    private void reportToolbarSwatch() {
        int toolbarColor = -1;
        int titleColor = -1;

        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColor = ThemeAttributes.getThemeColor(this, toolbarTheme);
            if (toolbarColor != -1) {
                titleColor = ThemeAttributes.getContrastingColor(toolbarColor);
            }
        }

        if (getHandleCustomWindowColor() && toolbarColor != -1) {
            getWindow().setStatusBarColor(toolbarColor);
        }

        onToolbarSwatchReady(toolbarColor, titleColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        ActivityHelper.onActivityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityHelper.onActivityStopped(this);
    }

    /**
     * Sets the screen title, shown in the toolbar.
     */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * Ends the subclass's menu set-up: the framework's own items are added, and show says whether
     * the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /**
     * Home (the up arrow) goes back to the parent screen, which is under this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar colour and its title colour once the screen is set up; -1 means
     * unknown.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
    }

    /**
     * Called once, a moment after each start, while the screen is in front. Subclasses load
     * their ad views here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether a screen's parent screen can be reached: one of its parent class names is an
     * activity of the manifest. The answer is kept per activity class.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        public boolean isReachable(AndromoActivity activity, String theme) {
            String key = activity.getClass().getName();
            synchronized (answers) {
                Boolean answer = answers.get(key);
                if (answer != null) {
                    return answer;
                }
            }

            boolean reachable = false;
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                PackageManager packageManager = activity.getPackageManager();
                String basePackage = activity.getPackageName() + '.';
                for (String className : classNames) {
                    if (className == null || className.length() == 0) {
                        continue;
                    }
                    try {
                        packageManager.getActivityInfo(new ComponentName(activity, basePackage + className), 0);
                        reachable = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app; try the next name
                    }
                }
            }

            synchronized (answers) {
                answers.put(key, reachable);
            }
            return reachable;
        }
    }
}
