/*
 * Wraps an AlertDialog builder. The constructor sets the title, message, cancelability and
 * buttons. show displays the dialog and only then right-aligns the message view, because that view
 * exists only once the dialog is shown.
 */
package com.fenmeza.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An alert whose message is right-justified. The first button runs the action (may be null); the
 * second, when asked for, only closes.
 */
public class RightJustifyAlertDialog {
	private final AlertDialog.Builder builder;

	public RightJustifyAlertDialog(Context context, String buttonLabel, String title, String message,
			Boolean cancelable, final Runnable action, Boolean hasSecondButton, String secondLabel) {
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(cancelable);
		builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (action != null)
					action.run();
			}
		});
		// With a null listener, the second button only dismisses the dialog.
		if (hasSecondButton)
			builder.setNegativeButton(secondLabel, null);
	}

	public AlertDialog show() {
		AlertDialog dialog = builder.show();
		// The message view is looked up after show because the dialog creates its views then; the
		// null check covers a dialog that has no such view.
		TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
		if (messageView != null)
			messageView.setGravity(Gravity.RIGHT);
		return dialog;
	}
}
