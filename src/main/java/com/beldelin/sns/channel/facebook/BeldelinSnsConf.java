/*
 * Loads beldelin_sns.properties from the classpath once, as UTF-8, on the first instance() call,
 * and then serves its keys; a read failure becomes an IllegalStateException. getActUrl builds game
 * server URLs that always carry act and fbid.
 */
package com.beldelin.sns.channel.facebook;

import android.os.Bundle;

import com.beldelin.platform.android.Beldelin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 渠道配置，读自 classpath 上的 beldelin_sns.properties
 */
public class BeldelinSnsConf {

	private static BeldelinSnsConf instance;

	private final Properties params = new Properties();

	private BeldelinSnsConf() {
		try {
			InputStream in = BeldelinSnsConf.class.getClassLoader().getResourceAsStream("beldelin_sns.properties");
			params.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("beldelin_sns.properties", e);
		}
	}

	public static synchronized BeldelinSnsConf instance() {
		if (instance == null) {
			instance = new BeldelinSnsConf();
		}
		return instance;
	}

	public String getParamByKey(String key) {
		// Returns null for a key the file lacks.
		return params.getProperty(key);
	}

	/**
	 * 游戏服务器地址，带 act 与 fbid
	 */
	public String getActUrl(String act) {
		return getActUrl(act, new Bundle());
	}

	public String getActUrl(String act, Bundle params) {
		Bundle query = new Bundle();
		query.putString("act", act);
		query.putString("fbid", getParamByKey("fbid"));
		// Caller parameters are added after act and fbid, so a caller key with the same name
		// overrides them. For example, act "give" with to=5 gives
		// game_server_url?act=give&fbid=…&to=5, with pairs in Bundle key order.
		query.putAll(params);
		return getParamByKey("game_server_url") + "?" + Beldelin.encode(query);
	}
}
