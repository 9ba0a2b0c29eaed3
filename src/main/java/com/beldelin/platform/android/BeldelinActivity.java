/*
 * Hosts a BeldelinActivityControl. start stores the control in a static field and launches this
 * activity for a result; onCreate then takes that control, sets its activity and forwards
 * creation, and key and result events are forwarded after that. start must run before each launch,
 * because onCreate reads whatever control was stored last.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.beldelin.platform.android.common.BeldelinActivityControl;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 承载 {@link BeldelinActivityControl} 的 Activity
 */
public class BeldelinActivity extends Activity {

	/**
	 * The control handed to the next activity started by {@link #start}.
	 */
	private static BeldelinActivityControl nextControl;

	/**
	 * This is set in onCreate, and the key and result handlers assume it is non-null.
	 */
	private BeldelinActivityControl control;

	public static void start(Activity from, BeldelinActivityControl control) {
		nextControl = control;
		from.startActivityForResult(new Intent(from, BeldelinActivity.class), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The image loader is initialised once per process, before the control's onCreate can use
		// it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		control = nextControl;
		control.activity = this;
		control.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The host's own key handling runs only when the control returns false.
		return control.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		control.onActivityResult(requestCode, resultCode, data);
	}
}
