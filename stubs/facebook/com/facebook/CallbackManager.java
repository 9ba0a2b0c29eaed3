/*
 * Stand-in for Facebook SDK's callback manager (the SDK is a sign-in service that can't be had here):
 * a dialog registers a callback under its request code, and the result handed on to
 * onActivityResult reaches that callback once.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

	public interface Callback {
		void onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	public void registerCallback(int requestCode, Callback callback) {
		callbacks.put(requestCode, callback);
	}

	/**
	 * Returns true when a callback waited for this request code.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Removed after one use; the SDK keeps registered callbacks.
		Callback callback = callbacks.remove(requestCode);
		if (callback == null) {
			return false;
		}
		callback.onActivityResult(resultCode, data);
		return true;
	}
}
