/*
 * Reacts to denied file access by showing an error dialog that can send the user to
 * SettingsActivity; onAccessDenied overrides a hook of the FileAccess base class.
 */
package video.tools.easysubtitles.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.SettingsActivity;

public class SdCardErrorHandler extends com.appkit.core.file.FileAccess {
	/**
	 * The context must be an Activity, because onAccessDenied() casts it and would throw ClassCastException
	 * otherwise.
	 */
	public SdCardErrorHandler(Context context, String fileName) {
		super(context, fileName);
	}

	/**
	 * The dialog is posted to the UI thread so this hook can be called from any thread; confirming
	 * starts SettingsActivity with request code 0, and cancelling leaves the screen as it is.
	 */
	@Override
	protected void onAccessDenied() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new com.appkit.core.dialog.ErrorDialog(SdCardErrorHandler.this.context, new com.appkit.core.dialog.ErrorDialog.ConfirmListener() {
					@Override
					public void onConfirm() {
						Intent intent =
								new Intent(SdCardErrorHandler.this.context, SettingsActivity.class);
						((Activity) SdCardErrorHandler.this.context).startActivityForResult(intent, 0);
					}

					@Override
					public void onCancel() {
						// Do nothing
					}
				}).setTexts(R.string.SDCardAccessError,
						R.string.SDCardAccessErrorExplainL,
						R.string.Settings,
						R.string.Cancel).show();
			}
		});
	}
}
