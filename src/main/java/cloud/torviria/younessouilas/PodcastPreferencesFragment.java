package cloud.torviria.younessouilas;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preferences and keeps each list preference's summary set to its chosen entry. It
 * listens for changes only while resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		// This must run after super.onCreate, otherwise it throws.
		if (this.a == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		} else {
			PreferenceScreen prefScreen = this.a.a(d_3, b());
			PreferenceManager preferenceManager = this.a;
			boolean screenChanged = false;
			if (prefScreen != preferenceManager.c) {
				if (preferenceManager.c != null) {
					preferenceManager.c.l();
				}

				preferenceManager.c = prefScreen;
				screenChanged = true;
			}

			if (screenChanged && prefScreen != null) {
				this.b = true;
				// The hasMessages check keeps at most one message 1 pending.
				if (this.c && !this.e.hasMessages(1)) {
					this.e.obtainMessage(1).sendToTarget();
				}
			}
			// Cached for onResume, which relies on it being set. The key must match
			// PodcastPreferences.getDefaultPlayMode.
			playModePreference =
					(ListPreference) b().
							c("DEFAULT_PLAY_MODE");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Registration is paired with onResume, so a paused fragment gets no callbacks.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(null != sp)
			sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a((CharSequence)
				playModePreference.f().toString());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(null != sp)
			sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {
		// Any changed key whose preference is a ListPreference is handled, not only the play mode.
		// Other types and unknown keys are ignored.
		Preference defaultPlayModePreference = a(key);
		if(defaultPlayModePreference instanceof ListPreference)
			defaultPlayModePreference.a(((ListPreference)
					defaultPlayModePreference)
					.f());
	}
}
