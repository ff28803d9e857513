/*
 * Application entry point that prepares shared process-wide state before any activity runs.
 * onCreate starts crash reporting, then sets appContext, because the later steps read it.
 * initAppData picks the storage directory, loads preferences, and deletes the database when the
 * installed version code rises. It also ensures the databases directory exists and builds
 * DeviceInfo. initImageLoader configures image caching under that directory and a downloader that
 * consults network settings on each request. Last, the app typeface is loaded and written into
 * Typeface's static fields by reflection, so views that use the system defaults render with the
 * bundled font.
 */
package com.ixberel.mazanneh.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.ixberel.mazanneh.AppConfig;
import com.ixberel.mazanneh.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLConnection;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports appear as a toast and carry only the listed fields.
 */
@ReportsCrashes(
		formKey = "",
		mailTo = "support@mail.example",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.send_error_report,
		customReportContent = { ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
								ReportField.PACKAGE_NAME, ReportField.APP_VERSION_CODE, 
								ReportField.APP_VERSION_NAME, ReportField.DEVICE_ID, 
								ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, 
								ReportField.STACK_TRACE }
)
public class AppApplication extends Application {
	public static boolean enabled = false;
	public static DeviceInfo deviceInfo = null;
	public static Context appContext = null;
	public static Typeface appTypeface = null;
	public static DisplayImageOptions imageOptions = null; 
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor prefsEditor;
	// Cleared at the end of initAppData, so it reads true only until startup data is initialised.
	public static boolean firstLaunch = true;
	// Only ever set here to true, when a higher version code than the stored one is found.
	public static boolean dbResetNeeded = false;
		
	// Every reflection failure is swallowed. Because it runs after FontSetter in onCreate,
	// MONOSPACE ends up holding the typeface created here.
	private void overrideSystemTypefaces() {
		try {
			final Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
			final Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
			final Typeface italicTypeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
			final Typeface boldItalicTypeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
			
			Field field;
			field = Typeface.class.getDeclaredField("MONOSPACE");
			field.setAccessible(true);
			field.set(null, boldItalicTypeface);
			field = Typeface.class.getDeclaredField("MONOSPACE_BOLD");
			field.setAccessible(true);
			field.set(null, boldTypeface);
			
			final Field staticField = Typeface.class.getDeclaredField("sDefaults");
			staticField.setAccessible(true);
		
			staticField.set(null, new Typeface[] { boldItalicTypeface, boldTypeface, regularTypeface, italicTypeface });
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		} catch (Throwable e) {
		}
	}
	
	// Inner (non-static) class, because getStreamFromNetwork reads the enclosing instance's
	// connectivityHelper.
	public class TimeoutImageDownloader extends BaseImageDownloader {
		private int connectTimeout;
		private int readTimeout;
	
		public TimeoutImageDownloader() {
			// Defaults are a 5 s connect timeout and a 20 s read timeout.
			this(5 * 1000, 20 * 1000);
		}
		
		public TimeoutImageDownloader(int connectTimeout, int readTimeout) {
			super(appContext, connectTimeout, readTimeout);
			this.connectTimeout = connectTimeout;
			this.readTimeout = readTimeout;
		}
	
		@Override
		protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
			// Network settings are read on every request, so a settings change applies to the next
			// download. When the network is disallowed, no connection is opened and null is
			// returned.
			if(HttpFetcher.isAllowed(appContext, connectivityHelper.getNetworkSettings())) {
				URLConnection conn = URI.create(imageUri).toURL().openConnection();
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
				return new FlushedInputStream(new BufferedInputStream(conn.getInputStream(), 8192));
			}
			else {
				return null;
			}
		}
	}
	
	private PrefStore connectivityHelper;
	private void initImageLoader() {
		// Must be assigned before the loader can start a download that reads it.
		connectivityHelper = new PrefStore(appContext);
		
		// Images fade in over 1000 ms and show a stub while loading. They are cached in memory and
		// on disc.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new FadeInBitmapDisplayer(1000))
				.showStubImage(R.drawable.itm_tabligh2)
				.resetViewBeforeLoading()
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		// The disc cache lives under resourcesDirectory, which initAppData may redirect to
		// internal storage, so initAppData has to run before this.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration
				.Builder(getApplicationContext())
				.defaultDisplayImageOptions(imageOptions)
				.discCache(new UnlimitedDiscCache(new File(AppConfig.resourcesDirectory)))
				.imageDownloader(new TimeoutImageDownloader())
				.build();

		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public void onCreate() {
		// Initialised before anything else, so crashes in the rest of startup are reported.
		ACRA.init(this);
		super.onCreate();
		appContext = this.getApplicationContext();
		
		initAppData(appContext);
		initImageLoader();
		// Must run before FontSetter.applyFont, which writes appTypeface into Typeface; otherwise
		// it would write null.
		initTypeface(appContext);
		
		// replace the system typefaces with the app font
		FontSetter.applyFont(appContext, "DEFAULT");
		FontSetter.applyFont(appContext, "MONOSPACE");
		FontSetter.applyFont(appContext, "SANS_SERIF");
		
		overrideSystemTypefaces();
	}
			
	public static Typeface getAppTypeface() {
		return appTypeface;
	}
	
	public static void initTypeface(Context context) {
		appTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
	}
	
	public static void initAppData(Context context) {
		File root = new File(AppConfig.storageRoot);
		// When the storage root is missing or not writable, both paths move under the app's
		// private files directory, e.g. filesDir + appFolderName + resourcesFolderName.
		if(!root.exists() || !root.canWrite()) {
			AppConfig.appDirectory = context.getFilesDir() + AppConfig.appFolderName;
			AppConfig.resourcesDirectory = AppConfig.appDirectory + AppConfig.resourcesFolderName;
		}
		File resPath = new File(AppConfig.resourcesDirectory);
		if(!resPath.exists()) {
			resPath.mkdirs();
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		
		PackageInfo pi = null;
		
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (pi != null) {
			// Defaults to 0 when nothing is stored, so any positive installed version code
			// triggers the reset on first run.
			int storedVersionCode = prefs.getInt("versionCode", 0);
			int currentVersionCode = pi.versionCode;
			// E.g. stored 5 and installed 6: the database is deleted and 6 is stored. On the next
			// launch 6 > 6 is false, so nothing is deleted.
			if(currentVersionCode > storedVersionCode) {
				// new app version: drop the old database so it gets recreated
				try {
					dbResetNeeded = true;
					File dbPath = context.getDatabasePath(AppDatabase.getDatabaseName());
					if(dbPath.exists()) {
						dbPath.delete();
					}
					
					// Reached only if the deletion did not throw. Otherwise the old code stays
					// stored and the reset is tried again on the next launch.
					prefsEditor.putInt("versionCode", currentVersionCode);
					prefsEditor.commit();
				} catch(Exception e) {
				}
			} 
		}
		
		// Removes the database name from its full path to get the parent directory. String.replace
		// removes every occurrence of that name in the path.
		File databases = new File(context.getDatabasePath(AppDatabase.getDatabaseName()).getAbsolutePath().replace(AppDatabase.getDatabaseName(), ""));
		if(!databases.exists())
			databases.mkdirs();
		
		// Runs only after the databases directory is guaranteed to exist.
		new AppDatabase(context);
		
		firstLaunch = false;
		
		deviceInfo = new DeviceInfo(context);
	}
	
	/**
	 * Replaces static {@link Typeface} fields with the app typeface via reflection.
	 */
	public static final class FontSetter {
	
	    /**
	     * Set the default font.<br>
	     * <b>notes</b>
	     * <ul>
	     *     <li>Refer to {@link Typeface} for list of values of font.</li>
	     *     <li>This change applies app wide.</li>
	     * </ul>
	     * @param context
	     * @param font - A font to override (Refer {@link Typeface} for values)
	     */
	    public static void applyFont(final Context context, final String font) {
	    	// The context argument is not used. The value written is whatever initTypeface last
	    	// loaded.
	    	setTypefaceField(font, getAppTypeface());
	    }
	
		protected static void setTypefaceField(String fieldName, Typeface value) {
			Field typefaceField;
			try {
				// The name must match a declared static field of Typeface, e.g. "DEFAULT" or
				// "SANS_SERIF". An unknown name prints a trace and leaves every field unchanged.
				typefaceField = Typeface.class.getDeclaredField(fieldName);
	
				typefaceField.setAccessible(true);
				// The target is null because these are static fields.
				typefaceField.set(null, value);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
	
		}
	}
}
