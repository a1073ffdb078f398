/* Stand-in for the maker's base library: runs a TaskCallback on a worker thread behind a progress dialog. */
package com.appkit.core.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

public class BackgroundTask {
	private final Activity activity;
	private TaskCallback callback;
	private String title, message;

	public BackgroundTask(Activity activity) {
		this.activity = activity;
	}

	public void setCallback(TaskCallback callback) {
		this.callback = callback;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void execute() {
		final ProgressDialog progress = ProgressDialog.show(activity, title, message, true, false);
		new Thread(() -> {
			try {
				callback.doInBackground();
			} catch (RuntimeException e) {
				// as on a device, an exception the task lets through ends the app
				activity.runOnUiThread(() -> {
					throw e;
				});
			} finally {
				activity.runOnUiThread(() -> {
					progress.dismiss();
					callback.onFinished();
				});
			}
		}).start();
	}
}
