/*
 * Provides a debug log that prints a null message as "null", and JSON object parsing that throws
 * JSONException on bad input.
 */
package com.beldelin.platform.android;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BeldelinUtil {

	public static void logd(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static JSONObject parseJson(String json) throws JSONException {
		return new JSONObject(json);
	}
}
