package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the support library's Preference: only the members this app calls (setSummary),
 * plus what the list of a PreferenceScreen needs (key, title, summary, click).
 * Its value lives in the framework's SharedPreferences that PreferenceManager names.
 */
public class Preference {
    final Context context;
    String key;
    CharSequence title;
    CharSequence summary;
    /** The screen this preference is shown on, told when the summary changes; null for none. */
    PreferenceScreen parent;

    Preference(Context context) {
        this.context = context;
    }

    /** The second line of the preference's row. */
    public void setSummary(CharSequence summary) {
        if (summary == null ? this.summary == null : summary.equals(this.summary)) {
            return;
        }
        this.summary = summary;
        if (parent != null) {
            parent.notifyChanged();
        }
    }

    SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A tap on the preference's row; a plain preference does nothing. */
    void onClick() {
    }
}
