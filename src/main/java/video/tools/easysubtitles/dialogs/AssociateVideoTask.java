package video.tools.easysubtitles.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ListView;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.filechooser.FileChooserAdapter;
import video.tools.easysubtitles.helper.FileFilters;
import video.tools.easysubtitles.model.Subtitle;

/**
 * Lets the user pick a video file for the subtitle. The chosen path is set on the subtitle and the
 * listener is called; cancelling changes nothing.
 */
public class AssociateVideoTask {

	public interface Listener {
		void onAssociated();
	}

	private final Subtitle subtitle;
	private final Activity activity;
	private final Listener listener;
	private AlertDialog dialog;

	public AssociateVideoTask(Subtitle subtitle, Activity activity, Listener listener) {
		this.subtitle = subtitle;
		this.activity = activity;
		this.listener = listener;
	}

	public void start() {
		ListView list = new ListView(activity);
		FileChooserAdapter adapter = new FileChooserAdapter(activity, list);
		// Whole names ending in one of the video extensions, in any case.
		adapter.setFilter("(?i).*\\.(" + TextUtils.join("|", FileFilters.getVideoExtensions()).replace(".", "") + ")");
		adapter.setOnFileChosenListener(path -> onChosen(path));
		list.setAdapter(adapter);

		dialog = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.VideoAssociate))
				.setView(list)
				.setNegativeButton(activity.getString(R.string.Cancel), (d, which) -> d.dismiss())
				.create();
		dialog.show();
	}

	private void onChosen(String path) {
		subtitle.setVideoPath(path);
		dialog.dismiss();
		if (listener != null) listener.onAssociated();
	}
}
