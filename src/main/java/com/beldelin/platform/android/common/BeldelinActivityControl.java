package com.beldelin.platform.android.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 由 BeldelinActivity 承载的页面控制器
 */
public abstract class BeldelinActivityControl {

	/**
	 * The hosting activity, set before {@link #onCreate} is called.
	 */
	public Activity activity;

	/**
	 * Called once by the host, after activity is set; does nothing by default.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	/**
	 * Returns true when the key is handled; the host then skips its own handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Runs after the host's own onActivityResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
