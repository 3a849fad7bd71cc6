/*
 * Turns a parameter map into a form body on the calling thread, posts it from a new background
 * thread, and returns to the main looper to dismiss the optional loading dialog and call the
 * listener. Each instance holds one endpoint, one method name and one request code. The listener
 * must be set before the reply arrives, or the reply is dropped. The request code is never sent;
 * it is only echoed back to the listener.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yw.views.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts a form to <endpoint>/<method> off the main thread and hands the reply body, as it is, to
 * the listener on the main thread. A network failure or a status other than 200 gives no callback.
 */
public class WebRequest {

	public interface ResponseListener {
		void onResponse(String method, int requestCode, String result);
	}

	private final Context context;
	private final String url;
	private final int requestCode;
	private final boolean showLoading;
	private final String method;
	private ResponseListener listener;

	public WebRequest(Context context, int requestCode, Boolean showLoading, String method) {
		// Reads AppConfig.serverPath once, when the request is built; a later change to it does
		// not reach this request.
		this(context, AppConfig.serverPath, requestCode, showLoading, method);
	}

	public WebRequest(Context context, String url, int requestCode, Boolean showLoading, String method) {
		this.context = context;
		this.url = url;
		this.requestCode = requestCode;
		// A null showLoading counts as false.
		this.showLoading = Boolean.TRUE.equals(showLoading);
		this.method = method;
	}

	public void setResponseListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void execute(Map<String, Object> params) {
		// A dialog is made only when one is asked for and the context is an Activity; otherwise
		// nothing is shown or dismissed.
		final LoadingDialog dialog = showLoading && context instanceof Activity
				? LoadingDialog.showLoading(context) : null;
		if (dialog != null) {
			dialog.show();
		}
		// Bound to the main looper, so the callback runs on the UI thread whichever thread calls
		// execute.
		final Handler handler = new Handler(Looper.getMainLooper());
		// The map is encoded before the worker starts, so changes made to it after execute returns
		// do not reach the body.
		final String body = encode(params);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = post(body);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (dialog != null) {
							dialog.dismiss();
						}
						// A null result stands for a failed or non-200 request: the dialog is
						// still dismissed, but the listener is skipped.
						if (result != null && listener != null) {
							listener.onResponse(method, requestCode, result);
						}
					}
				});
			}
		}).start();
	}

	private static String encode(Map<String, Object> params) {
		StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// The ampersand goes only between pairs, giving "a=1&b=2".
				if (body.length() > 0) {
					body.append('&');
				}
				// Keys and values are percent-encoded as UTF-8, so a space becomes "+"; a null
				// value is sent as the text "null".
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return body.toString();
	}

	private String post(String body) {
		try {
			// The method becomes a path segment: "…/PlaceService.asmx" with "SearchPlace" gives
			// "…/PlaceService.asmx/SearchPlace".
			HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + method).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Any status other than 200, other 2xx codes included, counts as failure.
			if (connection.getResponseCode() != 200) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				reply.write(buffer, 0, n);
			}
			in.close();
			// The reply is decoded as UTF-8 whatever charset the server declares.
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception ends here as null, so execute skips the listener.
			return null;
		}
	}
}
