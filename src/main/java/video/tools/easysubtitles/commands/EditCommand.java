package video.tools.easysubtitles.commands;

import java.util.ArrayList;

import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;
import video.tools.easysubtitles.view.EditorView;

/**
 * An edit of the subtitle's entries that can be undone: execute keeps copies of the entries
 * before and after apply and puts the command in the editor's history.
 */
public abstract class EditCommand {
	private ArrayList<SubtitleEntry> before, after;
	private EditorView editor;

	public void execute(EditorView editor) {
		this.editor = editor;
		Subtitle subtitle = editor.getSubtitleFile();
		before = copy(subtitle.getEntries());
		apply(subtitle);
		after = copy(subtitle.getEntries());
		editor.getCommandHistory().add(this);
		editor.refreshList();
	}

	protected abstract void apply(Subtitle subtitle);

	void undo() {
		restore(before);
	}

	void redo() {
		restore(after);
	}

	private void restore(ArrayList<SubtitleEntry> entries) {
		Subtitle subtitle = editor.getSubtitleFile();
		subtitle.setEntries(copy(entries));
		subtitle.renumber();
		editor.refreshList();
	}

	private static ArrayList<SubtitleEntry> copy(ArrayList<SubtitleEntry> entries) {
		ArrayList<SubtitleEntry> list = new ArrayList<>();
		for (SubtitleEntry e : entries)
			list.add(e.copy());
		return list;
	}
}
