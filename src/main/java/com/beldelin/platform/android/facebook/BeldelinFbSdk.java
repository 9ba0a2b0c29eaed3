/*
 * Holds one lazily created, process-wide instance that owns one CallbackManager, so dialogs and
 * activity results share the same callbacks. Creation is synchronized.
 */
package com.beldelin.platform.android.facebook;

import android.app.Activity;

import com.facebook.CallbackManager;

/**
 * Facebook SDK 的入口，全局一个实例
 */
public class BeldelinFbSdk {

	private static BeldelinFbSdk instance;

	private final CallbackManager callbackManager = new CallbackManager();

	public static synchronized BeldelinFbSdk instance(Activity activity) {
		if (instance == null) {
			instance = new BeldelinFbSdk();
		}
		return instance;
	}

	public CallbackManager getCallbackManager() {
		return callbackManager;
	}
}
