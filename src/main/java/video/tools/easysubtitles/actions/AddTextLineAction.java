/*
 * Inserts a new style line (type 2) right after the last existing style line, or at index 0 when
 * there is none, then renumbers the entries. It runs through EditCommand.execute, which keeps
 * copies from before and after for undo.
 */
package video.tools.easysubtitles.actions;

import java.util.ArrayList;

import video.tools.easysubtitles.commands.EditCommand;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;

/**
 * Adds a style line (the text after "Style: ") after the last style line.
 */
public class AddTextLineAction extends EditCommand {
	private String text;

	public AddTextLineAction setup(String text) {
		this.text = text;
		return this;
	}

	@Override
	protected void apply(Subtitle subtitle) {
		ArrayList<SubtitleEntry> entries = subtitle.getEntries();
		int i = 0;
		for (int k = 0; k < entries.size(); k++)
			if (entries.get(k).getType() == 2)
				i = k + 1;
		entries.add(i, SubtitleEntry.styleLine(text));
		subtitle.renumber();
	}
}
