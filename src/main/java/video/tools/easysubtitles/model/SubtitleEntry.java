package video.tools.easysubtitles.model;

import java.util.Locale;

/**
 * One line of a subtitle: type 1 a timed dialogue line, type 2 a style line (.ssa/.ass) whose text
 * is the style definition after "Style: ".
 */
public class SubtitleEntry {
	private String text;
	private long start, end;
	private String name;
	private int type = 1;
	private int number;
	/** Dialogue fields of an .ssa/.ass line as read, so the ones the app does not edit are kept. */
	String[] fields;
	/** Other [Events] lines (comments) that came before this line in the file. */
	String before;

	public SubtitleEntry(String text, String start, String end) {
		this.text = text;
		this.start = parseTime(start);
		this.end = parseTime(end);
	}

	public static SubtitleEntry styleLine(String text) {
		SubtitleEntry e = new SubtitleEntry(text, "0", "0");
		e.type = 2;
		return e;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getStartMillis() {
		return start;
	}

	public long getEndMillis() {
		return end;
	}

	public void setStartMillis(long ms) {
		start = Math.max(0, ms);
	}

	public void setEndMillis(long ms) {
		end = Math.max(0, ms);
	}

	public void setMillis(long ms) {
		setStartMillis(ms);
		setEndMillis(ms);
	}

	public String getStartString() {
		return formatTime(start);
	}

	public String getEndString() {
		return formatTime(end);
	}

	/** The style of a dialogue line; for a style line the name that its definition starts with. */
	public String getName() {
		if (type == 2)
			return text.split(",", 2)[0].trim();
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	/** Position among the dialogue lines, from 1 (set by Subtitle.renumber); 0 for style lines. */
	public int getNumber() {
		return number;
	}

	void setNumber(int number) {
		this.number = number;
	}

	public SubtitleEntry copy() {
		SubtitleEntry e = new SubtitleEntry(text, "0", "0");
		e.start = start;
		e.end = end;
		e.name = name;
		e.type = type;
		e.number = number;
		e.fields = fields == null ? null : fields.clone();
		e.before = before;
		return e;
	}

	/** "hh:mm:ss,mmm" (',' or '.' before the milliseconds) to milliseconds; unreadable parts count 0. */
	public static long parseTime(String time) {
		String[] parts = time.trim().split("[:,.]", -1);
		long[] weights = {1, 1000, 60000, 3600000};
		long ms = 0;
		for (int i = 0; i < parts.length && i < weights.length; i++) {
			try {
				ms += Long.parseLong(parts[parts.length - 1 - i].trim()) * weights[i];
			} catch (NumberFormatException e) {
				// counts as 0
			}
		}
		return ms;
	}

	public static String formatTime(long ms) {
		ms = Math.max(0, ms);
		return String.format(Locale.US, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}
}
