package video.tools.easysubtitles.model;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * History of opened subtitle files (newest first, kept in the preferences) and telling Android's
 * media store about written or deleted files.
 */
public class MediaScanner {
	private static final String HISTORY_KEY = "file_history";

	public static ArrayList<String> getHistory(Context context) {
		String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(HISTORY_KEY, "");
		ArrayList<String> list = new ArrayList<>();
		if (!saved.isEmpty())
			list.addAll(Arrays.asList(saved.split("\n")));
		return list;
	}

	private static void setHistory(Context context, ArrayList<String> list) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(HISTORY_KEY, TextUtils.join("\n", list)).apply();
	}

	public static void clearHistory(Context context) {
		setHistory(context, new ArrayList<String>());
	}

	/** Paths are kept as java.io.File writes them ("a//b" as "a/b"), so one file is one entry. */
	public static void addFile(Context context, String path) {
		path = new File(path).getPath();
		ArrayList<String> list = getHistory(context);
		list.remove(path);
		list.add(0, path);
		setHistory(context, list);
	}

	public static void removeFile(Context context, String path) {
		ArrayList<String> list = getHistory(context);
		if (list.remove(new File(path).getPath()))
			setHistory(context, list);
	}

	public static void scanFile(Context context, String path) {
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
	}
}
