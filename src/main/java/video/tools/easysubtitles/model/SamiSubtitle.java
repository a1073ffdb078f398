/*
 * Reads and writes SAMI subtitles. parse keeps the text before BODY as head, along with the title
 * and the first P class, then turns each SYNC block into a timed line that ends at the next SYNC's
 * start. format writes the kept head back with the current title, or a default head when none was
 * read. It then writes one SYNC per line, plus a blank SYNC wherever a line's end does not meet
 * the next line's start. Style lines are not written.
 */
package video.tools.easysubtitles.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SAMI (.smi, .sami): each line is a SYNC Start=ms block with a P text. A line ends at the next
 * SYNC; a SYNC holding only "&nbsp;" just ends the line before it.
 */
public class SamiSubtitle extends Subtitle {
	/**
	 * Group 1 is the Start value in milliseconds. Group 2 is the block's content up to the next
	 * SYNC, the end of BODY, or the end of the text.
	 */
	private static final Pattern SYNC = Pattern.compile("<SYNC[^>]*?Start\\s*=\\s*[\"']?(\\d+)[^>]*>(.*?)(?=<SYNC|</BODY|\\z)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern P_CLASS = Pattern.compile("<P[^>]*?Class\\s*=\\s*[\"']?(\\w+)", Pattern.CASE_INSENSITIVE);

	/** The file up to BODY as read, and the class of its P tags. */
	private String head;
	private String pClass = "ENCC";

	public SamiSubtitle(Context context) {
		super(context);
	}

	@Override
	public boolean supportsStyles() {
		return false;
	}

	@Override
	protected ArrayList<SubtitleEntry> parse(String text) {
		ArrayList<SubtitleEntry> list = new ArrayList<>();
		Matcher body = Pattern.compile("<BODY", Pattern.CASE_INSENSITIVE).matcher(text);
		head = body.find() ? text.substring(0, body.start()) : null;
		Matcher title = Pattern.compile("<TITLE>(.*?)</TITLE>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text);
		if (title.find())
			setTitle(title.group(1).trim());
		Matcher c = P_CLASS.matcher(text);
		if (c.find())
			pClass = c.group(1);
		SubtitleEntry open = null;
		Matcher m = SYNC.matcher(text);
		while (m.find()) {
			long time = Long.parseLong(m.group(1));
			if (open != null)
				open.setEndMillis(time);
			// P tags are stripped, raw line breaks with their surrounding spaces become one space,
			// and br tags become line breaks. For example, "<P>Hi" then a newline and "
			// there<br>you" gives "Hi there" and "you" on two lines.
			String t = m.group(2).replaceAll("(?i)</?P[^>]*>", "").replaceAll("\\s*\n\\s*", " ")
					.replaceAll("(?i)\\s*<br\\s*/?>\\s*", "\n").trim();
			if (t.replace("&nbsp;", "").trim().isEmpty()) {
				open = null;
				continue;
			}
			open = new SubtitleEntry(t.replace("&nbsp;", " "), "0", "0");
			open.setMillis(time);
			list.add(open);
		}
		// The last line, with no SYNC after it, is given two seconds.
		if (open != null)
			open.setEndMillis(open.getStartMillis() + 2000);
		return list;
	}

	@Override
	protected String format(ArrayList<SubtitleEntry> entries) {
		StringBuilder b = new StringBuilder();
		String title = getTitle() == null ? "" : getTitle();
		if (head != null)
			b.append(head.replaceFirst("(?is)<TITLE>.*?</TITLE>", "<TITLE>" + Matcher.quoteReplacement(title) + "</TITLE>"));
		else
			b.append("<SAMI>\n<HEAD>\n<TITLE>").append(title).append("</TITLE>\n<STYLE TYPE=\"text/css\">\n<!--\n")
					.append("P { margin-left:8pt; margin-right:8pt; margin-bottom:2pt; margin-top:2pt; text-align:center; font-size:20pt; font-family:Arial; color:white; }\n")
					.append(".ENCC { Name:English; lang:en-US; SAMIType:CC; }\n-->\n</STYLE>\n</HEAD>\n");
		b.append("<BODY>\n");
		ArrayList<SubtitleEntry> lines = new ArrayList<>();
		for (SubtitleEntry e : entries)
			if (e.getType() != 2)
				lines.add(e);
		for (int i = 0; i < lines.size(); i++) {
			SubtitleEntry e = lines.get(i);
			b.append("<SYNC Start=").append(e.getStartMillis()).append("><P Class=").append(pClass).append('>')
					.append(e.getText().replace("\n", "<br>")).append('\n');
			// The blank closing SYNC is left out when the next line starts exactly at this line's
			// end, since that SYNC already ends it. The last line always gets one.
			if (i + 1 == lines.size() || lines.get(i + 1).getStartMillis() != e.getEndMillis())
				b.append("<SYNC Start=").append(e.getEndMillis()).append("><P Class=").append(pClass).append(">&nbsp;\n");
		}
		return b.append("</BODY>\n</SAMI>\n").toString();
	}
}
