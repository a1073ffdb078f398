/* Stand-in for the maker's base library: a two-button message dialog. */
package com.appkit.core.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class ErrorDialog {
	public interface ConfirmListener {
		void onConfirm();

		void onCancel();
	}

	private final Context context;
	private final ConfirmListener listener;
	private int title, message, positive, negative;
	private AlertDialog dialog;

	public ErrorDialog(Context context, ConfirmListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public ErrorDialog setTexts(int title, int message, int positive, int negative) {
		this.title = title;
		this.message = message;
		this.positive = positive;
		this.negative = negative;
		return this;
	}

	public ErrorDialog create() {
		dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positive, (d, which) -> listener.onConfirm())
				.setNegativeButton(negative, (d, which) -> listener.onCancel())
				.create();
		return this;
	}

	public void show() {
		if (dialog == null)
			create();
		dialog.show();
	}
}
