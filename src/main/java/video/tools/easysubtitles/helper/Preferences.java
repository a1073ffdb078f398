/*
 * Reads display settings from the default shared preferences: whether line numbers are shown and
 * which theme resource to apply, falling back to off and the light theme when the keys are unset.
 */
package video.tools.easysubtitles.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import video.tools.easysubtitles.R;

public class Preferences {

	public static boolean isLineNumbersEnabled(Context c) {
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pref_line_numbers", false);
	}

	public static int getThemeResId(Context c) {
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(c);
		if (prefs.getBoolean("pref_theme_dark", false)) {
			return R.style.ThemeDark;
		} else {
			return R.style.ThemeLight;
		}
	}
}
