/* Stand-in for the maker's base library: opens an intent, saying so when no app can handle it. */
package com.appkit.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class ShareHelper {
	public static void open(Activity activity, Intent intent) {
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			Toast.makeText(activity, "No app can open this", Toast.LENGTH_LONG).show();
			return;
		}
		activity.startActivity(intent);
	}
}
