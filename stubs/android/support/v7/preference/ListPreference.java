package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Stand-in for the support library's ListPreference: only the member this app calls (getEntry,
 * the entry of the chosen value), plus the choice dialog its row opens, on the framework's
 * AlertDialog and SharedPreferences. The chosen entryValue is committed under the preference's
 * key, so OnSharedPreferenceChangeListeners hear of it.
 */
public class ListPreference extends Preference {
    CharSequence[] entries;
    CharSequence[] entryValues;
    String defaultValue;

    ListPreference(Context context) {
        super(context);
    }

    /** The stored value, or the default value while none is stored. */
    String getValue() {
        SharedPreferences sp = getSharedPreferences();
        if (key == null || sp == null || !sp.contains(key)) {
            return defaultValue;
        }
        return sp.getString(key, defaultValue);
    }

    int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (TextUtils.equals(entryValues[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The entry shown for the current value, or null when the value is not one of them. */
    public CharSequence getEntry() {
        int index = findIndexOfValue(getValue());
        return index >= 0 && entries != null && index < entries.length ? entries[index] : null;
    }

    /** Opens a single-choice list of the entries; picking one stores its value and closes it. */
    @Override
    void onClick() {
        if (entries == null || entryValues == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, findIndexOfValue(getValue()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which >= 0 && which < entryValues.length && key != null) {
                                    getSharedPreferences().edit()
                                            .putString(key, entryValues[which].toString())
                                            .commit();
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
