/*
 * Shows a rotating ad banner: the constructor stores the activity and image view in static fields,
 * sets a default click target, classifies the screen size once, and schedules a repeating task on
 * a new Timer. Each tick calls fetchAdJson on the timer's background thread, parses the "result"
 * array, and picks one entry at random. It takes the tablet image for extra-large screens and the
 * mobile image otherwise. It then moves to the UI thread to load that image and point clicks at
 * the entry's "url". Creating a new banner cancels the previous timer.
 */
package com.ixberel.mazanneh.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.ixberel.mazanneh.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * activity and bannerView are static, so each new instance points the banner at the latest view,
 * and its timer replaces the earlier one.
 */
public class AdBanner {
	static Activity activity = null;
	static ImageView bannerView = null;
	/** The latest banner's timer. A new banner cancels it, as every timer serves the latest view. */
	static Timer timer = null;
	
	/**
	 * Set once by the constructor and read on every tick; if no size check matches, it stays ""
	 * and the tick uses the mobile image.
	 */
	String screenSize = "";
	String targetUrl = "";
	String imageUrl = "";
	Random random = new Random();
	
	public AdBanner(Activity activity, ImageView bannerView) {
		AdBanner.activity = activity;
		AdBanner.bannerView = bannerView;
		
		// Returns before any click listener or timer is set up.
		if(AdBanner.activity == null || AdBanner.bannerView == null)
			return;
		
		AdBanner.bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AdBanner.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://ads.example")));
			}
		});
		
		// The SIZE_MASK isolates the size bits of screenLayout from the other layout flags packed
		// into the same int.
		Configuration configuration = AdBanner.activity.getResources().getConfiguration();
		if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			screenSize = "XLARGE";
		}
		else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			screenSize = "LARGE";
		} else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			screenSize = "NORMAL";
		} else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			screenSize = "SMALL";
		} else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
			screenSize = "UNDEFINED";
		}
	
		TimerTask bannerChangeTask = new TimerTask() {
			@Override
			public void run() {
				String json = fetchAdJson();
		
				JSONArray arr;
				try {
					// A failed fetch yields "", and parsing it throws a JSONException that is
					// caught below, so that tick changes nothing.
					arr = new JSONObject(json).getJSONArray("result");
					if (arr.length() == 0)
						return;
					// nextInt(n) returns 0..n-1; with 3 entries, any of index 0, 1 or 2 may be
					// shown. The length check above matters because nextInt(0) throws.
					JSONObject randObj = arr.getJSONObject(random.nextInt(arr.length()));
					
					targetUrl = randObj.getString("url");
					imageUrl = "";
					if (screenSize.equals("XLARGE")) {
						imageUrl = randObj.getString("tablet_img");
					} else if (screenSize.equals("LARGE")) {
						imageUrl = randObj.getString("mobile_img");
					} else if (screenSize.equals("NORMAL")) {
						imageUrl = randObj.getString("mobile_img");
					} else if (screenSize.equals("SMALL")) {
						imageUrl = randObj.getString("mobile_img");
					} else {
						// consider a normal layout as default
						imageUrl = randObj.getString("mobile_img");
					}
					
					if(imageUrl != null && !imageUrl.trim().equals("")) {
						// The shown ad's own URL, so a later tick with a blank image keeps this image's link.
						final String adUrl = targetUrl;
						// TimerTask runs on the Timer's own thread, and views may only be changed
						// on the UI thread.
						AdBanner.activity.runOnUiThread(new Runnable() {
							public void run() {
								ImageLoader.getInstance().displayImage(imageUrl, AdBanner.bannerView);
								AdBanner.bannerView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										AdBanner.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)));
									}
								});
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		};
		
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// A delay of 0 fetches at once, then every 15000 ms (15 s) until cancelled.
		timer.schedule(bannerChangeTask, 0, 15000);
	}

	/**
	 * Returns the response body decoded as UTF-8, or "" when the URL is malformed, the fetch
	 * throws, or no stream comes back.
	 */
	private static String fetchAdJson() {
		String json = "";

		InputStream adJsonStream = null;
		try {
			adJsonStream = new HttpFetcher().fetch(new URL(AppConfig.adsUrl), null, null, activity);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(adJsonStream == null)
			return json;
		
		byte[] buf = new byte[8192];
		int num_read = 0;
		// Decoded once at the end, so a character split between two reads stays whole.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// read returns -1 at end of stream; if an IOException stops the loop early, the bytes
			// read so far are still decoded.
			while ((num_read = adJsonStream.read(buf)) != -1) {
			    bytes.write(buf, 0, num_read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			json = bytes.toString("utf-8");
			adJsonStream.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return json; 
	}
}
