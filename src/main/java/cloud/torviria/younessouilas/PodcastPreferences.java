/*
 * An activity that shows the preferences fragment under a toolbar with an up arrow. It also
 * provides a static reader for the default play mode.
 */
package cloud.torviria.younessouilas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	/**
	 * Falls back to STREAM when the DEFAULT_PLAY_MODE key is absent; a stored value that matches
	 * no PlayMode constant makes valueOf throw.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode result = PlayMode.STREAM;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(null != sp)
			result = PlayMode.valueOf(sp.getString("DEFAULT_PLAY_MODE",
					PlayMode.STREAM.name()));
		return result;
	}
	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		PodcastPreferencesFragment preferencesFragment = new
				PodcastPreferencesFragment();
		// replace() puts a new fragment into the container on every onCreate.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content,
						 preferencesFragment)
				.commit();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			// Together with onOptionsItemSelected, this makes the up arrow close the activity.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home closes the activity, and the item is still passed to super afterwards.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// ActivityHelper is told each time this activity stops.
		ActivityHelper.onActivityStopped(this);
	}
}
