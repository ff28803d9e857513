package com.ixberel.mazanneh.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network checks and plain HTTP requests. The allowed networks are a bit mask of
 * ConnectivityManager types, as PrefStore stores them.
 */
public class HttpFetcher {

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean isOnline(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * True when online and the active network's type is set in allowedNetworks.
	 */
	public static boolean isAllowed(Context context, int allowedNetworks) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && (allowedNetworks & (1 << info.getType())) != 0;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * Returns the response body, or null when offline. A body, when given, is sent as a POST with
	 * that content type; otherwise the request is a GET.
	 */
	public InputStream fetch(URL url, String body, String contentType, Context context) throws IOException {
		if (!isOnline(context))
			return null;
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("utf-8"));
			out.close();
		}
		return conn.getInputStream();
	}
}
