/*
 * Fills a preference screen from R.xml.podcast_preferences and keeps list-preference summaries
 * showing the chosen entry. It listens to the default shared preferences only between onResume and
 * onPause.
 */
package cloud.torviria.younessouilas;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		if (this.preferenceManager == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		} else {
			PreferenceScreen prefScreen = this.preferenceManager.inflateFromResource(
					getActivity(), R.xml.podcast_preferences, getPreferenceScreen());
			boolean screenChanged = false;
			if (prefScreen != this.preferenceManager.preferenceScreen) {
				if (this.preferenceManager.preferenceScreen != null) {
					this.preferenceManager.preferenceScreen.onDetached();
				}

				this.preferenceManager.preferenceScreen = prefScreen;
				screenChanged = true;
			}

			if (screenChanged && prefScreen != null) {
				this.havePrefs = true;
				// The hasMessages check keeps at most one bind message pending.
				if (this.initDone && !this.handler.hasMessages(MSG_BIND_PREFERENCES)) {
					this.handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
				}
			}
			// The XML must hold a ListPreference with key DEFAULT_PLAY_MODE, since the cast and
			// onResume depend on it.
			playModePreference =
					(ListPreference) getPreferenceScreen().
							findPreference("DEFAULT_PLAY_MODE");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Paired with the register call in onResume, so no callbacks arrive while the fragment is
		// paused.
		if(null != sp)
			sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on resume because the listener is off while paused, so values changed
		// elsewhere in the meantime still show.
		playModePreference.setSummary(
				playModePreference.getEntry().toString());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(null != sp)
			sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {
		// findPreference returns null for keys not on this screen, which fails the instanceof
		// test, so only list preferences on this screen get their summary updated.
		Preference changedPreference = findPreference(key);
		if(changedPreference instanceof ListPreference)
			changedPreference.setSummary(((ListPreference)
					changedPreference)
					.getEntry());
	}
}
