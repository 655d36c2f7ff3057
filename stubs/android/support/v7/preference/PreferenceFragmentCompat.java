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
 * fragment uses, on the framework's android.app.Fragment and a ListView. Fields keep the names
 * the app calls: a = the PreferenceManager, b = a screen has been set, c = the list view exists,
 * d_3 = the preferences XML resource (the app's R.xml.podcast_preferences), e = the handler whose
 * message 1 binds the screen to the list.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    private static final int MSG_BIND_PREFERENCES = 1;

    public PreferenceManager a;
    public boolean b;
    public boolean c;
    public int d_3;
    public final Handler e = new Handler(Looper.getMainLooper()) {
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

    /** onCreatePreferences: called from onCreate, once a exists, to set the screen. */
    public abstract void a();

    /** getPreferenceScreen: the screen shown, or null. */
    public PreferenceScreen b() {
        return a != null ? a.c : null;
    }

    /** findPreference: the shown screen's preference with key, or null. */
    public Preference a(String key) {
        PreferenceScreen screen = b();
        return screen != null ? screen.c(key) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager(getActivity());
        // The stand-in is built for one app; its preferences XML is found by name.
        d_3 = getResources().getIdentifier("podcast_preferences", "xml",
                getActivity().getPackageName());
        a();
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
        if (b) {
            bindPreferences();
        }
        c = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(MSG_BIND_PREFERENCES);
        PreferenceScreen screen = b();
        if (screen != null) {
            screen.l();
        }
        list = null;
        c = false;
        super.onDestroyView();
    }

    private void bindPreferences() {
        PreferenceScreen screen = b();
        if (screen != null && list != null) {
            screen.bind(list);
        }
    }
}
