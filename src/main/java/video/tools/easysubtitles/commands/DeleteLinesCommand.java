/*
 * Removes the lines selected in the editor as one undoable edit and clears the selection
 * afterwards. When nothing is selected it only shows a toast, and nothing is recorded in the
 * history.
 */
package video.tools.easysubtitles.commands;

import android.widget.Toast;

import java.util.ArrayList;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.view.EditorView;

/**
 * Removes the selected lines.
 */
public class DeleteLinesCommand extends EditCommand {
	private ArrayList<Integer> lines;

	@Override
	public void execute(EditorView editor) {
		// Kept in the field so that apply, which runs inside super.execute, can read the same
		// list.
		lines = editor.getSubtitleStore().getSelectedLines();
		if (lines.isEmpty()) {
			Toast.makeText(editor.getActivity(), editor.getActivity().getString(R.string.MsgMustSelectAtLeastOne), Toast.LENGTH_SHORT).show();
			return;
		}
		super.execute(editor);
		editor.getSubtitleStore().clearSelection();
	}

	@Override
	protected void apply(Subtitle subtitle) {
		// Walks the list from its end so that, for indices in ascending order, each removal leaves
		// the positions still to come in place. Indices at or past the current size are skipped.
		for (int i = lines.size() - 1; i >= 0; i--)
			if (lines.get(i) < subtitle.size())
				subtitle.getEntries().remove((int) lines.get(i));
		subtitle.renumber();
	}
}
