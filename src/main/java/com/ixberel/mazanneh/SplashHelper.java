package com.ixberel.mazanneh;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class SplashHelper  
{
	public static Activity activity;
	public Context context;
	
	/**
	 * Static, so only the first show call in a process displays the splash. Later calls notify the
	 * caller at once.
	 */
	private static boolean splashPending=true;
	/** The helper whose hide is still pending, until it has run. */
	private static SplashHelper pendingHide=null;
	
	private int splashDelay = 3000;
	/**
	 * Handler() binds to the Looper of the constructing thread, so the delayed hide runs on that
	 * thread.
	 */
	private Handler handler = new Handler();
	Handler callbackHandler=null;
	
	//********************************************************************************************************************************************************
	public void show( Context context, Handler cHandler )
	{
		callbackHandler=cHandler;
		
		SplashHelper.activity = (Activity) context;
		this.context = context;
		
		if ( !splashPending )
		{
			cHandler.sendEmptyMessage( 0 );
		}
		else
		{
			SplashHelper.activity.setContentView( R.layout.splash );
			// A show before the pending hide has run (the activity was recreated) hands that hide to
			// this caller, so only the latest caller is notified, once, at the first delay's end.
			if ( pendingHide != null )
				pendingHide.callbackHandler = cHandler;
			else
			{
				pendingHide = this;
				handler.postDelayed( hideSplashTask, splashDelay );
			}
		}
	}
	//********************************************************************************************************************************************************
	//Hide splash and notify the caller
	private Runnable hideSplashTask = new Runnable() 
	{
		public void run() 
		{
			// Drops any other pending posts of this task, so the caller is notified once per show.
			handler.removeCallbacks( hideSplashTask );
			callbackHandler.sendEmptyMessage( 0 );
			splashPending=false;
			pendingHide=null;
		}
	};	
	//********************************************************************************************************************************************************
}
