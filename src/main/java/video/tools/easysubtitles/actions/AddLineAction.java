package video.tools.easysubtitles.actions;

import java.util.ArrayList;

import video.tools.easysubtitles.commands.EditCommand;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;

/**
 * Adds a timed line after the lines that start no later than it.
 */
public class AddLineAction extends EditCommand {
	private SubtitleEntry entry;

	/** start and end as "hh:mm:ss,mmm"; style may be null. */
	public AddLineAction setup(String text, String start, String end, String style) {
		entry = new SubtitleEntry(text, start, end);
		entry.setName(style);
		return this;
	}

	@Override
	protected void apply(Subtitle subtitle) {
		ArrayList<SubtitleEntry> entries = subtitle.getEntries();
		int i = entries.size();
		while (i > 0 && entries.get(i - 1).getType() != 2 && entries.get(i - 1).getStartMillis() > entry.getStartMillis())
			i--;
		entries.add(i, entry.copy());
		subtitle.renumber();
	}
}
