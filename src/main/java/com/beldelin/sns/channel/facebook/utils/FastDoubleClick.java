package com.beldelin.sns.channel.facebook.utils;

/**
 * 防止快速重复点击
 */
public class FastDoubleClick {

	private static final long INTERVAL = 500;

	private static long lastClickTime;

	/**
	 * True when called again within INTERVAL ms of the last call.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		boolean fast = now - lastClickTime < INTERVAL;
		// Every call moves the window, and the state is shared by all callers.
		lastClickTime = now;
		return fast;
	}
}
