package video.tools.easysubtitles.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.SettingsActivity;

public class SdCardErrorHandler extends com.b.a.d.a_2 {
	/**
	 * The context must be an Activity, because e() casts it and would throw ClassCastException
	 * otherwise.
	 */
	public SdCardErrorHandler(Context context, String fileName) {
		super(context, fileName);
	}

	/**
	 * Posts to the UI thread so the dialog is built there, whichever thread calls this.
	 */
	@Override
	protected void e() {
		((Activity) a).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new com.b.a.b.a_2(SdCardErrorHandler.this.a, new com.b.a.b.a_2.a_3() {
					@Override
					public void a() {
						// Uses request code 0, so the result comes back to the host activity.
						Intent intent =
								new Intent(SdCardErrorHandler.this.a, SettingsActivity.class);
						((Activity) SdCardErrorHandler.this.a).startActivityForResult(intent, 0);
					}

					@Override
					public void b() {
						// Do nothing
					}
				}).a(R.string.SDCardAccessError,
						R.string.SDCardAccessErrorExplainL,
						R.string.Settings,
						R.string.Cancel).b();
			}
		});
	}
}
