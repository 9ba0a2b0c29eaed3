/*
 * Shows a short toast from any thread by posting it to the activity's UI thread.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.widget.Toast;

public class BeldelinToastUtil {

	/**
	 * 在 UI 线程显示提示，可在网络线程调用
	 */
	public static void showMessage(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
