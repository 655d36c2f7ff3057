package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's PreferenceScreen: only the members this app calls
 * (findPreference, onDetached unbinds the screen), plus showing its preferences in the framework's
 * ListView through a BaseAdapter (one title + summary row each, a tap calls the preference).
 */
public class PreferenceScreen extends Preference {
    final List<Preference> preferences = new ArrayList<>();
    private ListView boundList;
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return preferences.size();
        }

        @Override
        public Object getItem(int position) {
            return preferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            Preference preference = preferences.get(position);
            TextView titleView = (TextView) row.findViewById(android.R.id.text1);
            TextView summaryView = (TextView) row.findViewById(android.R.id.text2);
            titleView.setText(preference.title);
            summaryView.setText(preference.summary);
            summaryView.setVisibility(TextUtils.isEmpty(preference.summary) ? View.GONE : View.VISIBLE);
            return row;
        }
    };

    PreferenceScreen(Context context) {
        super(context);
    }

    void addPreference(Preference preference) {
        preference.parent = this;
        preferences.add(preference);
        adapter.notifyDataSetChanged();
    }

    /** The preference with key, or null. */
    public Preference findPreference(CharSequence key) {
        if (key == null) {
            return null;
        }
        for (Preference preference : preferences) {
            if (TextUtils.equals(key, preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /** Unbinds the screen: the list it was shown in stops showing it. */
    public void onDetached() {
        if (boundList != null) {
            if (boundList.getAdapter() == adapter) {
                boundList.setAdapter(null);
                boundList.setOnItemClickListener(null);
            }
            boundList = null;
        }
    }

    /** Shows the preferences in list; a tap on a row is passed to its preference. */
    void bind(ListView list) {
        if (boundList != null && boundList != list) {
            onDetached();
        }
        boundList = list;
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                preferences.get(position).onClick();
            }
        });
    }

    /** A preference's row changed. */
    void notifyChanged() {
        adapter.notifyDataSetChanged();
    }
}
