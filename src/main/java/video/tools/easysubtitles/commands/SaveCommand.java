package video.tools.easysubtitles.commands;

import android.widget.Toast;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.view.EditorView;

/**
 * Writes the subtitle to its file, then has the editor read it again.
 */
public class SaveCommand {
	public void execute(EditorView editor) {
		Subtitle subtitle = editor.getSubtitleFile();
		if (!subtitle.save()) {
			Toast.makeText(editor.getActivity(), editor.getActivity().getString(R.string.SDCardAccessError), Toast.LENGTH_LONG).show();
			return;
		}
		subtitle.clearModified();
		editor.reload();
	}
}
