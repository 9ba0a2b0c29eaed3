/*
 * Runs HTTP requests on a new thread for each call and reports the body or the failure through
 * RequestListener, and opens Facebook's game request dialog with a result callback. asyncRequest
 * and facebookGetInvitableFriends both go through request, which calls openUrl, which builds its
 * query string with encode. The listener runs on the worker thread unless a Handler is given, in
 * which case the reply is posted to that Handler's looper. The Graph base URL comes from
 * BeldelinSnsConf, and the dialog's callback manager is shared through BeldelinFbSdk.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.beldelin.platform.android.facebook.BeldelinFbSdk;
import com.beldelin.sns.channel.facebook.BeldelinSnsConf;
import com.facebook.CallbackManager;
import com.facebook.GameRequestDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 平台入口：网络请求与 Facebook 调用
 */
public class Beldelin {

	/**
	 * Exactly one method is called per request. The three exception methods split IOException by
	 * subtype, and onIOException gets every other kind.
	 */
	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);
	}

	/**
	 * One method is called for each dialog result, chosen by result code in the callback that
	 * facebookSendRequestByIds registers.
	 */
	public interface FbInviteListener {
		void onSuccess(Bundle result);

		void onError(String errorMsg);

		void onCancel();
	}

	/**
	 * Runs the request on a background thread; the listener is called on that thread.
	 */
	public static void asyncRequest(String url, Bundle params, String method, RequestListener listener) {
		// Passing no Handler is what makes request call the listener directly on its worker
		// thread.
		request(url, params, method, listener, null);
	}

	/**
	 * 可邀请的 Facebook 好友，一页 limit 个；回调在 UI 线程
	 */
	public static void facebookGetInvitableFriends(Activity activity, RequestListener listener, int limit, String after, String before) {
		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");
		params.putString("limit", String.valueOf(limit));
		// Paging cursors are sent only when non-empty, so passing null for both asks for the first
		// page.
		if (!TextUtils.isEmpty(after)) {
			params.putString("after", after);
		}
		if (!TextUtils.isEmpty(before)) {
			params.putString("before", before);
		}
		// graph_url is joined to the path with no separator, so the configured value must end with
		// a slash.
		request(BeldelinSnsConf.instance().getParamByKey("graph_url") + "me/invitable_friends", params, "GET",
				listener, new Handler(activity.getMainLooper()));
	}

	/**
	 * 打开 Facebook 请求对话框；发送后 result 含 requst_id 与 request_recipients
	 */
	public static void facebookSendRequestByIds(Activity activity, String message, String title, List<String> ids, final FbInviteListener listener) {
		CallbackManager callbackManager = BeldelinFbSdk.instance(activity).getCallbackManager();
		// CallbackManager keeps one callback per request code, so a later registration replaces an
		// earlier one that has not yet been answered.
		callbackManager.registerCallback(GameRequestDialog.REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				// Any other code takes the error branch; for example, RESULT_FIRST_USER (1) gives
				// onError("request failed: 1").
				if (resultCode == Activity.RESULT_OK) {
					Bundle result = new Bundle();
					// The key is spelled "requst_id", and callers must read it with that exact
					// spelling.
					result.putString("requst_id", data.getStringExtra(GameRequestDialog.EXTRA_REQUEST_ID));
					result.putStringArrayList("request_recipients", data.getStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS));
					listener.onSuccess(result);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					listener.onCancel();
				} else {
					listener.onError("request failed: " + resultCode);
				}
			}
		});
		// The callback is registered before the dialog is shown, so a result cannot arrive before
		// its callback is in place.
		GameRequestDialog.show(activity, callbackManager, title, message, ids);
	}

	private static void request(final String url, final Bundle params, final String method,
			final RequestListener listener, final Handler handler) {
		// Each call starts its own thread, and there is no pool or limit on how many run at once.
		new Thread() {
			@Override
			public void run() {
				String response = null;
				IOException error = null;
				try {
					response = openUrl(url, params, method);
				} catch (IOException e) {
					error = e;
				}
				final String body = response;
				final IOException e = error;
				// Both subclasses are tested before the IOException fallback, because either one
				// would otherwise be reported as a plain IOException.
				Runnable reply = new Runnable() {
					@Override
					public void run() {
						if (e == null) {
							listener.onComplete(body);
						} else if (e instanceof FileNotFoundException) {
							listener.onFileNotFoundException((FileNotFoundException) e);
						} else if (e instanceof MalformedURLException) {
							listener.onMalformedURLException((MalformedURLException) e);
						} else {
							listener.onIOException(e);
						}
					}
				};
				// Without a handler the reply runs on this worker thread, so UI work in the
				// listener must post itself.
				if (handler == null) {
					reply.run();
				} else {
					handler.post(reply);
				}
			}
		}.start();
	}

	/**
	 * GET 时参数拼在 url 后，POST 时作为表单发送
	 */
	private static String openUrl(String url, Bundle params, String method) throws IOException {
		String query = encode(params);
		boolean post = "POST".equals(method);
		if (!post && query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		// new URL throws MalformedURLException for an unknown protocol, so that failure reaches
		// onMalformedURLException.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and reading each give up after 15 seconds with an IOException.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod(method);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		// HttpURLConnection throws FileNotFoundException here for a 404 reply, and a plain
		// IOException for other error statuses.
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			// The whole body is held in memory and decoded as UTF-8.
			return body.toString("UTF-8");
		} finally {
			// The finally block closes the stream and disconnects even when reading fails.
			in.close();
			conn.disconnect();
		}
	}

	/**
	 * Bundle 的键值按 URL 编码拼接
	 */
	public static String encode(Bundle params) {
		StringBuilder query = new StringBuilder();
		try {
			// Pairs follow the Bundle's key order. Values go through String.valueOf, so a null
			// value is sent as "null". For example, act=give and fbid=1 become act=give&fbid=1,
			// and URLEncoder turns spaces into '+'.
			for (String key : params.keySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e); // UTF-8 总是存在
		}
		return query.toString();
	}
}
