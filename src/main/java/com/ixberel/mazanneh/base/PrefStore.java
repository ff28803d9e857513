package com.ixberel.mazanneh.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberel.mazanneh.AppConfig;

/**
 * The app's stored settings.
 */
public class PrefStore {
	private SharedPreferences prefs;

	public PrefStore(Context context) {
		prefs = context.getSharedPreferences(AppConfig.preferencesName, Context.MODE_PRIVATE);
	}

	/**
	 * Networks the app may download images on, a bit per ConnectivityManager type (1 << type).
	 * Every network is allowed until a mask is stored under "networkSettings".
	 */
	public int getNetworkSettings() {
		return prefs.getInt("networkSettings", ~0);
	}
}
