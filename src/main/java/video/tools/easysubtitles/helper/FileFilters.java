package video.tools.easysubtitles.helper;

import java.util.Locale;

/**
 * File name filters. The filter strings are regular expressions that the whole file name must
 * match, in any letter case.
 */
public class FileFilters {

	public static String[] getSubtitleExtensions() {
		return new String[]{"srt", "ssa", "ass", "smi", "sami"};
	}

	public static String[] getVideoExtensions() {
		return new String[]{"mp4", "mkv", "avi", "webm", "3gp", "mov", "m4v", "wmv", "flv", "mpg", "mpeg", "ts"};
	}

	public static boolean hasExtension(String name, String[] extensions) {
		String lower = name.toLowerCase(Locale.ROOT);
		for (String extension : extensions)
			if (lower.endsWith("." + extension))
				return true;
		return false;
	}

	public static String subtitleFilter() {
		return "(?i).*\\.(srt|ssa|ass|smi|sami)";
	}

	/** The types that SubtitleLoader.openFile reads for a merge. */
	public static String mergeFilter() {
		return "(?i).*\\.(srt|ssa|ass)";
	}
}
