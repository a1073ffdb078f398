/*
 * Keeps the user's favourite folder paths in app-private shared preferences as one string in which
 * every path is followed by ";". Reading splits that string, while adding and removing edit it by
 * whole-entry text matches and write it back. For example, the stored value "/a;/b;" reads back as
 * ["/a", "/b"].
 */
package video.tools.easysubtitles.filechooser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class FavoriteFolders {
    public static ArrayList<String> getFavoriteFolders(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("GENERAL_PREFERENCES", Context.MODE_PRIVATE);
        String fav = preferences.getString("FOLDER_FAVORITE", "");
        ArrayList<String> folders = new ArrayList<String>();
        // An empty store splits into a single empty piece, which the check below skips, so the
        // result is an empty list.
        for (String folder : fav.split(";")) {
            if (!folder.equals("")) {
                folders.add(folder);
            }
        }
        return folders;
    }

    public static void addFavoriteFolder(Context context, String folder) {
        SharedPreferences preferences = context.getSharedPreferences("GENERAL_PREFERENCES", Context.MODE_PRIVATE);
        String favList = preferences.getString("FOLDER_FAVORITE", "");
        // Entries are ";"-terminated, so match whole entries only
        if (!(";" + favList).contains(";" + folder + ";")) {
            SharedPreferences.Editor editor = preferences.edit();
            // New favourites go in front, so adding "/c" to "/a;" stores "/c;/a;".
            favList = folder + ";" + favList;
            editor.putString("FOLDER_FAVORITE", favList);
            // apply() writes to disk in the background, but a following getString on the same
            // preferences already sees the new value.
            editor.apply();
        }
    }

    public static void removeFavoriteFolder(Context context, String folder) {
        SharedPreferences preferences = context.getSharedPreferences("GENERAL_PREFERENCES", Context.MODE_PRIVATE);
        String favList = preferences.getString("FOLDER_FAVORITE", "");
        if ((";" + favList).contains(";" + folder + ";")) {
            SharedPreferences.Editor editor = preferences.edit();
            // The leading ";" lets the first entry match too, and substring(1) drops it again:
            // removing "/a" from "/a;/b;" turns ";/a;/b;" into ";/b;" and then into "/b;".
            favList = (";" + favList).replace(";" + folder + ";", ";").substring(1);
            editor.putString("FOLDER_FAVORITE", favList);
            editor.apply();
        }
    }
}
