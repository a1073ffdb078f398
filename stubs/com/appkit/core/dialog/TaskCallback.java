/* Stand-in for the maker's base library: the work a BackgroundTask runs. */
package com.appkit.core.dialog;

public interface TaskCallback {
	int getResult();

	/** Runs on a worker thread. */
	void doInBackground();

	/** Runs on the UI thread once doInBackground has returned. */
	void onFinished();
}
