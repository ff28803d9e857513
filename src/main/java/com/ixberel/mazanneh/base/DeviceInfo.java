/*
 * Gathers the facts a login request carries: the package name, its version code and name from the
 * package manager, the build's model and OS release, and a screen size class. measureScreen writes
 * the size class into the static tag. Each DeviceInfo copies tag into screen when it is built, so
 * measureScreen must run before startLogin, or the request carries "UNDEFINED". startLogin builds
 * a URL-encoded form body from a fresh DeviceInfo and posts it through HttpFetcher on a new
 * thread, closing the response unread.
 */
package com.ixberel.mazanneh.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The device's facts: its screen size class, measured once per activity, and what the service's
 * device URL is sent on login.
 */
public class DeviceInfo {
	private static String tag = "UNDEFINED";

	String packageName;
	int versionCode;
	String versionName = "";
	String model = Build.MODEL;
	String release = Build.VERSION.RELEASE;
	/**
	 * Copied from tag once, at construction; a later measureScreen call does not change an
	 * existing instance.
	 */
	String screen = tag;

	public DeviceInfo(Context context) {
		packageName = context.getPackageName();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// When the package is not found, versionCode stays 0 and versionName stays empty.
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the screen's size class, named as AdBanner names it.
	 */
	public static void measureScreen(Activity activity) {
		// The mask keeps only the size bits of screenLayout. A layout whose size bits equal
		// SCREENLAYOUT_SIZE_LARGE stores "LARGE". A size-undefined layout, or any size not listed,
		// stores "UNDEFINED".
		switch (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_XLARGE: tag = "XLARGE"; break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE: tag = "LARGE"; break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL: tag = "NORMAL"; break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL: tag = "SMALL"; break;
			default: tag = "UNDEFINED";
		}
	}

	public static String getTag() {
		return tag;
	}

	/**
	 * Posts the device's facts to url on a background thread. Failures are only logged.
	 */
	public static void startLogin(final Context context, final String url) {
		final DeviceInfo info = new DeviceInfo(context);
		new Thread(new Runnable() {
			public void run() {
				try {
					// String.valueOf turns a null version name, model or release into the text
					// "null" before it is encoded.
					String body = "package=" + URLEncoder.encode(info.packageName, "UTF-8")
							+ "&versionCode=" + info.versionCode
							+ "&versionName=" + URLEncoder.encode(String.valueOf(info.versionName), "UTF-8")
							+ "&model=" + URLEncoder.encode(String.valueOf(info.model), "UTF-8")
							+ "&release=" + URLEncoder.encode(String.valueOf(info.release), "UTF-8")
							+ "&screen=" + info.screen;
					InputStream in = new HttpFetcher().fetch(new URL(url), body, "application/x-www-form-urlencoded", context);
					if (in != null)
						in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
