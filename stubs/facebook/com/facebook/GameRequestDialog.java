/*
 * Stand-in for Facebook's request dialog: a plain dialog showing the title, the message and the
 * recipients. Send hands a new request id and the recipients to the callback manager as
 * RESULT_OK; Cancel, or backing out, hands RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {

	public static final int REQUEST_CODE = 0xface;
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_RECIPIENTS = "recipients";

	private static long lastRequestId = System.currentTimeMillis();

	public static void show(Activity activity, final CallbackManager callbackManager, String title,
			String message, final List<String> recipients) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message + "\n\nTo: " + TextUtils.join(", ", recipients))
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent data = new Intent();
						data.putExtra(EXTRA_REQUEST_ID, String.valueOf(++lastRequestId));
						data.putStringArrayListExtra(EXTRA_RECIPIENTS, new ArrayList<String>(recipients));
						callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
					}
				})
				.show();
	}
}
