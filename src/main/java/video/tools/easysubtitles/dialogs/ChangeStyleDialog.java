/*
 * Shows a dialog listing the names of the subtitle's styles; picking one sets that name on each
 * selected timed line as one undoable EditCommand. withSubtitle and withEditor must be called
 * before the fragment is shown, because onCreateDialog reads the subtitle and the chosen item
 * reads the editor's selection.
 */
package video.tools.easysubtitles.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.commands.EditCommand;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;
import video.tools.easysubtitles.view.EditorView;

/**
 * Lists the subtitle's styles; the chosen one is set on every selected line.
 */
public class ChangeStyleDialog extends DialogFragment {

	private Subtitle subtitle;
	private EditorView editor;

	public ChangeStyleDialog withSubtitle(Subtitle subtitle) {
		this.subtitle = subtitle;
		return this;
	}

	public ChangeStyleDialog withEditor(EditorView editor) {
		this.editor = editor;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system without subtitle and editor: nothing to show.
		if (subtitle == null || editor == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ArrayList<String> names = new ArrayList<>();
		for (SubtitleEntry style : subtitle.getStyles())
			names.add(style.getName());
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.PanelChangeStyle))
				.setItems(names.toArray(new String[0]), (dialog, which) -> onStyleChosen(names.get(which)))
				.setNegativeButton(getString(R.string.Cancel), null)
				.create();
	}

	private void onStyleChosen(String name) {
		// The selection is copied at the moment of the choice, so the edit and its undo copies
		// apply to those lines even if the selection changes later.
		final ArrayList<Integer> lines = new ArrayList<>(editor.getSubtitleStore().getSelectedLines());
		new EditCommand() {
			@Override
			protected void apply(Subtitle s) {
				// Indices at or past the end and style lines are left unchanged; only timed lines
				// take the style name.
				for (int i : lines)
					if (i < s.size() && s.get(i).getType() != 2)
						s.get(i).setName(name);
			}
		}.execute(editor);
	}
}
