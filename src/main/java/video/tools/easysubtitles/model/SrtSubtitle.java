/*
 * Reads and writes SubRip text. parse turns each timing line, with the non-blank lines under it,
 * into one dialogue entry. format writes the entries back as numbered blocks, using "\n" line
 * ends.
 */
package video.tools.easysubtitles.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * SubRip (.srt): blocks of a number, "start --> end" and text lines, separated by a blank line.
 */
public class SrtSubtitle extends Subtitle {
	public SrtSubtitle(Context context) {
		super(context);
	}

	@Override
	public boolean supportsStyles() {
		return false;
	}

	@Override
	protected ArrayList<SubtitleEntry> parse(String text) {
		ArrayList<SubtitleEntry> list = new ArrayList<>();
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			// Only a line with the arrow opens a block. Number lines and stray lines are skipped,
			// so the file's own block numbers are never read.
			int arrow = lines[i].indexOf("-->");
			if (arrow < 0)
				continue;
			String start = lines[i].substring(0, arrow).trim();
			// Anything after the end time (positions) is not kept.
			String end = lines[i].substring(arrow + 3).trim().split("\\s+")[0];
			StringBuilder b = new StringBuilder();
			while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
				if (b.length() > 0)
					b.append('\n');
				b.append(lines[++i]);
			}
			list.add(new SubtitleEntry(b.toString(), start, end));
		}
		return list;
	}

	@Override
	protected String format(ArrayList<SubtitleEntry> entries) {
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (SubtitleEntry e : entries) {
			// Style entries have no SubRip form and are left out, so the numbering counts only the
			// blocks written, from 1.
			if (e.getType() == 2)
				continue;
			b.append(++n).append('\n').append(e.getStartString()).append(" --> ").append(e.getEndString()).append('\n')
					.append(e.getText()).append("\n\n");
		}
		return b.toString();
	}
}
