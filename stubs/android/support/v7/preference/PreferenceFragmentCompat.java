package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Stand-in for the support library's PreferenceFragmentCompat: only the members this app's
 * fragment uses, on the framework's android.app.Fragment and a ListView. The app's fragment sets
 * its screen itself, so these fields are open to it: havePrefs = a screen has been set, initDone =
 * the list view exists, handler = the handler whose message MSG_BIND_PREFERENCES binds the screen to
 * the list.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    protected static final int MSG_BIND_PREFERENCES = 1;

    public PreferenceManager preferenceManager;
    public boolean havePrefs;
    public boolean initDone;
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            } else {
                super.handleMessage(msg);
            }
        }
    };
    private ListView list;

    /** Called from onCreate, once preferenceManager exists, to set the screen. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** The screen shown, or null. */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager != null ? preferenceManager.preferenceScreen : null;
    }

    /** The shown screen's preference with key, or null. */
    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen != null ? screen.findPreference(key) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager();
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND_PREFERENCES);
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            screen.onDetached();
        }
        list = null;
        initDone = false;
        super.onDestroyView();
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && list != null) {
            screen.bind(list);
        }
    }
}
