/*
 * Looks up resource ids by name at run time. Plain resources go through Resources.getIdentifier,
 * which returns 0 when nothing matches, and styleable entries are read by reflection from the app
 * package's R$styleable class.
 */
package com.beldelin.sns.channel.facebook.utils;

import android.content.Context;

/**
 * 按名字取资源 id
 */
public class ResourceUtil {

	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int[] getStyleableArray(Context context, String name) {
		return (int[]) getStyleableField(context, name);
	}

	public static int getStyleable(Context context, String name) {
		// The Integer cast fails with ClassCastException if the named field is an array.
		return (Integer) getStyleableField(context, name);
	}

	/**
	 * styleable 不在 resources.arsc 中，只能从生成的 R.styleable 读取
	 */
	private static Object getStyleableField(Context context, String name) {
		try {
			// A missing class or field ends as an IllegalArgumentException that names R.styleable
			// plus the field.
			return Class.forName(context.getPackageName() + ".R$styleable").getField(name).get(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("R.styleable." + name, e);
		}
	}
}
