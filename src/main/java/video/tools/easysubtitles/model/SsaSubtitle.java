/*
 * Reads and writes SubStation Alpha scripts. parse turns Style lines into style entries and
 * Dialogue lines into dialogue entries, and keeps every other line in head, events or tail. format
 * then rebuilds the styles section and the [Events] block around those kept lines, and the event
 * Format line's field names decide where each value goes. Before any parse, head is null and
 * format writes a default header. isSsa, from the path's extension, picks the dialect.
 */
package video.tools.easysubtitles.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * SubStation Alpha (.ssa) and Advanced SubStation Alpha (.ass). Style lines are entries of type 2,
 * Dialogue lines entries of type 1. The other lines of the file are kept as read.
 */
public class SsaSubtitle extends Subtitle {
	private static final String ASS_STYLE_FORMAT = "Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding";
	private static final String SSA_STYLE_FORMAT = "Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, TertiaryColour, BackColour, Bold, Italic, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, AlphaLevel, Encoding";

	/** Lines before [Events] without the Style lines, the [Events] lines after the last Dialogue, the lines after. */
	private ArrayList<String> head, events, tail;
	/**
	 * The first Format line of [Events]. It stays null until one is read, and eventFormat() then
	 * gives the dialect's default.
	 */
	private String eventFormat;

	public SsaSubtitle(Context context) {
		super(context);
	}

	@Override
	public boolean supportsStyles() {
		return true;
	}

	/**
	 * A path not ending in .ssa, or no path at all, is handled as .ass.
	 */
	private boolean isSsa() {
		return getFilePath() != null && getFilePath().toLowerCase(Locale.ROOT).endsWith(".ssa");
	}

	@Override
	protected void initNew() {
		// A new file gets one style, so that its lines have one to name.
		add(SubtitleEntry.styleLine(isSsa() ? "Default,Arial,20,16777215,65535,65535,-2147483640,-1,0,1,3,0,2,30,30,30,0,0"
				: "Default,Arial,20,&H00FFFFFF,&H000000FF,&H00000000,&H00000000,0,0,0,0,100,100,0,0,1,2,2,2,10,10,10,1"));
	}

	private String eventFormat() {
		return eventFormat != null ? eventFormat
				: "Format: " + (isSsa() ? "Marked" : "Layer") + ", Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text";
	}

	private List<String> eventFields() {
		String format = eventFormat();
		// Names are trimmed and lower-cased, so field() finds "start", "end" and "style" whatever
		// the file's case: "Format: Layer, Start" gives [layer, start].
		String[] names = format.substring(format.indexOf(':') + 1).split(",");
		for (int i = 0; i < names.length; i++)
			names[i] = names[i].trim().toLowerCase(Locale.ROOT);
		return Arrays.asList(names);
	}

	private static boolean startsWith(String line, String prefix) {
		return line.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	@Override
	protected ArrayList<SubtitleEntry> parse(String text) {
		ArrayList<SubtitleEntry> list = new ArrayList<>();
		head = new ArrayList<>();
		events = new ArrayList<>();
		tail = new ArrayList<>();
		eventFormat = null;
		ArrayList<String> part = head;
		List<String> names = null;
		String section = "";
		for (String line : text.split("\n", -1)) {
			String t = line.trim();
			// The [Events] header itself is not kept, since format writes it. Any later section
			// moves the kept lines into tail.
			if (t.startsWith("[")) {
				section = t.toLowerCase(Locale.ROOT);
				if (section.equals("[events]")) {
					part = events;
					continue;
				}
				if (part == events)
					part = tail;
			} else if (section.equals("[script info]") && startsWith(t, "Title:")) {
				setTitle(t.substring(6).trim());
			} else if (section.contains("styles") && startsWith(t, "Style:")) {
				list.add(SubtitleEntry.styleLine(t.substring(6).trim()));
				continue;
			} else if (part == events && startsWith(t, "Format:") && eventFormat == null) {
				eventFormat = t;
				continue;
			} else if (part == events && startsWith(t, "Dialogue:")) {
				if (names == null)
					names = eventFields();
				// The split limit keeps commas inside the last field, the text. With ten names,
				// "0,0:00:01.00,0:00:02.50,Default,,0,0,0,,Hi, you" gives ten fields ending in
				// "Hi, you". A line with fewer fields falls through and is kept as a plain line.
				String[] f = line.substring(line.indexOf(':') + 1).replaceFirst("^\\s+", "").split(",", names.size());
				if (f.length == names.size()) {
					SubtitleEntry e = new SubtitleEntry(f[names.size() - 1].replace("\\N", "\n"), "0", "0");
					e.setStartMillis(parseSsaTime(field(f, names, "start")));
					e.setEndMillis(parseSsaTime(field(f, names, "end")));
					e.setName(field(f, names, "style"));
					e.fields = f;
					// Lines since the previous Dialogue go with this entry, so after the loop
					// events holds only what follows the last Dialogue.
					if (!events.isEmpty())
						e.before = TextUtils.join("\n", events);
					events.clear();
					list.add(e);
					continue;
				}
			}
			part.add(line);
		}
		// The split leaves one empty string for the file's last line end, which format adds again.
		ArrayList<String> last = tail.isEmpty() ? events : tail;
		if (!last.isEmpty() && last.get(last.size() - 1).isEmpty())
			last.remove(last.size() - 1);
		return list;
	}

	private static String field(String[] f, List<String> names, String name) {
		int i = names.indexOf(name);
		// A field the format lacks gives "", which reads as time 0 or as an empty style.
		return i < 0 ? "" : f[i];
	}

	/** h:mm:ss.cc, the fraction read as a decimal fraction of a second. */
	private static long parseSsaTime(String time) {
		// "0:01:02.05" gives 62000 plus "050", so 62050 ms, because the fraction is padded and cut
		// to three digits. A time without four parts goes to SubtitleEntry.parseTime.
		String[] p = time.trim().split("[:.]");
		if (p.length < 4)
			return SubtitleEntry.parseTime(time);
		long ms = SubtitleEntry.parseTime(p[0] + ":" + p[1] + ":" + p[2] + ",0");
		try {
			ms += Long.parseLong((p[3].trim() + "00").substring(0, 3));
		} catch (NumberFormatException e) {
			// no fraction
		}
		return ms;
	}

	private static String formatSsaTime(long ms) {
		// Hours are unpadded and hundredths truncated: 62537 ms gives "0:01:02.53".
		return String.format(Locale.US, "%d:%02d:%02d.%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000 / 10);
	}

	@Override
	protected String format(ArrayList<SubtitleEntry> entries) {
		StringBuilder b = new StringBuilder();
		List<String> lines = head;
		// head is null only before a parse, as for a new file; a default script header is then
		// written.
		if (lines == null) {
			lines = new ArrayList<>(Arrays.asList("[Script Info]", "Title: ", "ScriptType: " + (isSsa() ? "v4.00" : "v4.00+"), "",
					isSsa() ? "[V4 Styles]" : "[V4+ Styles]", isSsa() ? SSA_STYLE_FORMAT : ASS_STYLE_FORMAT, ""));
		}
		String section = "";
		boolean stylesWritten = false;
		for (String line : lines) {
			String t = line.trim();
			if (t.startsWith("["))
				section = t.toLowerCase(Locale.ROOT);
			else if (section.equals("[script info]") && startsWith(t, "Title:") && getTitle() != null)
				line = "Title: " + getTitle();
			b.append(line).append('\n');
			// Styles go in once, after the first Format line of a styles section.
			if (!stylesWritten && section.contains("styles") && startsWith(t, "Format:")) {
				appendStyles(b, entries);
				stylesWritten = true;
			}
		}
		boolean hasStyles = false;
		for (SubtitleEntry e : entries)
			hasStyles |= e.getType() == 2;
		// If the header has no styles Format line but there are style entries, a styles section of
		// its own is added.
		if (!stylesWritten && hasStyles) {
			b.append(isSsa() ? "[V4 Styles]\n" + SSA_STYLE_FORMAT : "[V4+ Styles]\n" + ASS_STYLE_FORMAT).append('\n');
			appendStyles(b, entries);
			b.append('\n');
		}
		List<String> names = eventFields();
		// [Events] and its Format line are written anew here, since parse did not keep them.
		b.append("[Events]\n").append(eventFormat()).append('\n');
		for (SubtitleEntry e : entries) {
			if (e.getType() == 2)
				continue;
			// Kept fields are used only when their count fits the current format. The clone leaves
			// the entry's own array unchanged.
			String[] f = e.fields != null && e.fields.length == names.size() ? e.fields.clone() : new String[names.size()];
			// Start, end, style and the last field, the text, are always rewritten. Other fields
			// keep what was read or get a default.
			for (int i = 0; i < f.length; i++) {
				String n = names.get(i);
				if (n.equals("start"))
					f[i] = formatSsaTime(e.getStartMillis());
				else if (n.equals("end"))
					f[i] = formatSsaTime(e.getEndMillis());
				else if (n.equals("style"))
					f[i] = e.getName() == null ? "Default" : e.getName();
				else if (i == f.length - 1)
					f[i] = e.getText().replace("\n", "\\N");
				else if (f[i] == null)
					f[i] = n.equals("marked") ? "Marked=0" : n.equals("layer") || n.startsWith("margin") ? "0" : "";
			}
			if (e.before != null)
				b.append(e.before).append('\n');
			b.append("Dialogue: ").append(join(f)).append('\n');
		}
		if (events != null)
			for (String line : events)
				b.append(line).append('\n');
		if (tail != null)
			for (String line : tail)
				b.append(line).append('\n');
		return b.toString();
	}

	private void appendStyles(StringBuilder b, ArrayList<SubtitleEntry> entries) {
		for (SubtitleEntry e : entries)
			if (e.getType() == 2)
				b.append("Style: ").append(e.getText()).append('\n');
	}

	private static String join(String[] f) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < f.length; i++)
			b.append(i > 0 ? "," : "").append(f[i]);
		return b.toString();
	}
}
