/*
 * Dialog button listener that cancels the dialog and then, only when built with a non-null intent,
 * starts that intent from the stored activity.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class DialogCancelListener implements android.content.DialogInterface.OnClickListener {

	private final Intent intent;
	private final Activity activity;

	DialogCancelListener(Intent intent, Activity activity) {

		this.intent = intent;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
		if (intent != null) {
			activity.startActivity(intent);
		}

	}

}
