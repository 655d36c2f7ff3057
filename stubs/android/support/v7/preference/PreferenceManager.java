package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the support library's PreferenceManager: only the members this app calls (the
 * default SharedPreferences, inflateFromResource, the screen shown), on the framework's Context,
 * XmlResourceParser and TypedArray. The XML may hold PreferenceScreen, ListPreference and plain
 * Preference elements (android:key, title, summary, entries, entryValues, defaultValue); children
 * of nested groups join the root screen.
 */
public class PreferenceManager {
    /** The preference attributes read from the XML, sorted as obtainStyledAttributes requires. */
    private static final int[] ATTRS = sorted(android.R.attr.key, android.R.attr.title,
            android.R.attr.summary, android.R.attr.entries, android.R.attr.entryValues,
            android.R.attr.defaultValue);

    /** The screen currently shown, or null. */
    public PreferenceScreen preferenceScreen;

    /** The app's default preferences: <package>_preferences, private. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Inflates the preferences XML resource xmlRes. With root null the XML's screen is returned;
     * otherwise its preferences are added to root, which is returned.
     */
    public PreferenceScreen inflateFromResource(Context context, int xmlRes, PreferenceScreen root) {
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            PreferenceScreen screen = root;
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                Preference preference = create(context, parser.getName(),
                        Xml.asAttributeSet(parser));
                if (screen == null) {
                    if (!(preference instanceof PreferenceScreen)) {
                        throw new InflateException(parser.getPositionDescription()
                                + ": the root element must be a PreferenceScreen");
                    }
                    screen = (PreferenceScreen) preference;
                } else if (!(preference instanceof PreferenceScreen)
                        && !parser.getName().endsWith("Category")) {
                    screen.addPreference(preference);
                }
            }
            return screen;
        } catch (XmlPullParserException | IOException e) {
            InflateException ie = new InflateException(e.getMessage());
            ie.initCause(e);
            throw ie;
        } finally {
            parser.close();
        }
    }

    /** One preference from its element name and attributes. */
    private static Preference create(Context context, String name, AttributeSet attrs) {
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        Preference preference;
        if ("PreferenceScreen".equals(simpleName)) {
            preference = new PreferenceScreen(context);
        } else if ("ListPreference".equals(simpleName)) {
            preference = new ListPreference(context);
        } else {
            preference = new Preference(context);
        }
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        try {
            preference.key = a.getString(index(android.R.attr.key));
            preference.title = a.getText(index(android.R.attr.title));
            preference.summary = a.getText(index(android.R.attr.summary));
            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                list.entries = a.getTextArray(index(android.R.attr.entries));
                list.entryValues = a.getTextArray(index(android.R.attr.entryValues));
                list.defaultValue = a.getString(index(android.R.attr.defaultValue));
            }
        } finally {
            a.recycle();
        }
        return preference;
    }

    private static int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    private static int[] sorted(int... attrs) {
        int[] result = attrs.clone();
        Arrays.sort(result);
        return result;
    }
}
