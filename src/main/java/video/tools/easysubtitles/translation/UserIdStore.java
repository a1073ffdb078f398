/*
 * Keeps the translation server's user id in the app's default shared preferences under one key;
 * getUserId returns null until saveUserId has stored an id.
 */
package video.tools.easysubtitles.translation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserIdStore {
    public static String getUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_translations_user_id", null);
    }

    public static void saveUserId(Context context, String userId) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putString("pref_translations_user_id", userId);
        e.commit();
    }
}
