/*
 * Routes a chosen file to the subtitle editor, or parses a subtitle file into a Subtitle object,
 * reporting each outcome through Callback. loadFile checks the path in order: a video file opens a
 * dialog offering a new subtitle or another file, a missing file is dropped from the media store,
 * a subtitle file launches SubtitleEditActivity, and anything else is rejected. openFile instead
 * builds an SrtSubtitle or SsaSubtitle in place, loads it and keeps it for getSubtitle.
 */
package video.tools.easysubtitles.helper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.SubtitleEditActivity;
import video.tools.easysubtitles.dialogs.OpenDialog;
import video.tools.easysubtitles.dialogs.SaveDialog;
import com.appkit.core.dialog.ErrorDialog;
import video.tools.easysubtitles.model.MediaScanner;
import video.tools.easysubtitles.model.SrtSubtitle;
import video.tools.easysubtitles.model.SsaSubtitle;
import video.tools.easysubtitles.model.Subtitle;

public class SubtitleLoader {
	Activity activity;
	Callback listener;

	Subtitle subtitle;
	/**
	 * Updated on every loadFile call; the video dialog reads it when the user answers, not when
	 * the dialog opened.
	 */
	String filePath;

	public SubtitleLoader(Activity activity, Callback listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void loadFile(String fileName) {
		filePath = fileName;
		Log.d("ES_SUBTITLELOADER", "Loading file: " + filePath);

		final File subtitleFile = new File(fileName);
		// The video test comes before the existence test, so a video path gets the dialog even if
		// the file is gone.
		if (FileFilters.hasExtension(fileName, FileFilters.getVideoExtensions())) {
			ErrorDialog confirmDialog =
					new ErrorDialog(activity, new ErrorDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							//new file
							String presetName =
								filePath.substring(filePath.lastIndexOf("/") +
										1, filePath.lastIndexOf("."));
							SaveDialog saveDialog =
									new SaveDialog(0, null, activity, new
											SaveDialog.SaveListener() {
												@Override
												public void onDialogValidated(Subtitle
																				  subtitleFile) {
													// A null subtitle leaves the listener uncalled.
													if (subtitleFile != null) {
														MediaScanner.addFile(activity, subtitleFile.getFilePath());
														Intent intent = new
																Intent(activity,
																SubtitleEditActivity.class);
														intent.putExtra("FILENAME", subtitleFile.getFilePath());
														activity.startActivityForResult(intent, 0);
														listener.onLoaded();
													}
												}
											});
							saveDialog.setPresetName(presetName).show();
						}

						@Override
						public void onCancel() {
							//existing file
							OpenDialog ofd = new OpenDialog(activity, new OpenDialog.OpenListener() {
								// The picked file re-enters loadFile and goes through the same
								// checks, including this dialog again if it is another video.
								@Override
								public void onFileSelected(String filePath) {
									//Check filepath pertinence
									loadFile(filePath);
								}

								@Override
								public void onCancelled() {
									listener.onCancelled();
								}
							});
							ofd.show();
						}
					});
			confirmDialog.setTexts(R.string.WrongType,
					R.string.MsgVideoFileInstead,
					R.string.FileNew,
					R.string.FileOpen).show();
		} else if (!subtitleFile.exists()) {
			Log.d("ES_SUBTITLELOADER", "File not found");
			Toast.makeText(activity,
							activity.
									getString(R.string.MsgFileNotFound),
						   Toast.LENGTH_LONG).show();
			// The missing path is removed from the media store before the listener hears of the
			// cancel.
			MediaScanner.removeFile(activity, fileName);
			listener.onCancelled();
		} else if (FileFilters.hasExtension(fileName, FileFilters.getSubtitleExtensions())) {
			MediaScanner.addFile(activity, fileName);
			Intent intent = new Intent(activity,
					SubtitleEditActivity.class);
			intent.putExtra("FILENAME", fileName);
			activity.startActivityForResult(intent, 0);
			listener.onLoaded();
		} else {
			Log.d("ES_SUBTITLELOADER", "Wrong extension");
			Toast.makeText(activity,
							activity.
									getString(R.string.MsgFileWrongExtension),
						   Toast.LENGTH_LONG).show();
			listener.onCancelled();
		}
	}

	public void openFile(String fileName) {
		Log.d("ES_SUBTITLELOADER", "Loading file: " + fileName);

		final File f = new File(fileName);

		if (f.exists()) {
			String extension;

			if (fileName.lastIndexOf(".") < 0) {
				listener.onCancelled();
				return;
			} else {
				// The extension is taken from the last dot in the whole path and compared in lower
				// case: "Show.Part1.SRT" gives ".srt" and an SrtSubtitle.
				extension = fileName.substring(
						fileName.lastIndexOf("."), fileName.length());
				extension = extension.toLowerCase();

				if (extension.equals(".srt")) {
					subtitle = new SrtSubtitle(activity);
				} else if (extension.equals(".ssa")) {
					subtitle = new SsaSubtitle(activity);
				} else if (extension.equals(".ass")) {
					subtitle = new SsaSubtitle(activity);
				} else {
					listener.onCancelled();
					return;
				}
			}
		} else {
			// A file that is gone, e.g. deleted after it was picked, loads nothing.
			listener.onCancelled();
			return;
		}

		subtitle.load(fileName);
		// The freshly loaded state is recorded as the saved one.
		subtitle.setSavedState(subtitle.getCurrentState());
		listener.onLoaded();
	}

	/**
	 * Null until an openFile call succeeds; a later failed call keeps the previous subtitle.
	 */
	public Subtitle getSubtitle() {
		return subtitle;
	}

	public interface Callback {
		void onLoaded();
		void onCancelled();
	}
}
