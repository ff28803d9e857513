/*
 * Checks a remote JSON manifest for a newer build of the installed package, then downloads,
 * verifies and launches installation of the new APK, reporting each step as an integer message
 * code. The constructor reads the installed version into static fields. startSelfUpdate then
 * fetches the manifest on a worker thread and posts 0 or -2 to updateHandler, which relays every
 * code to the caller's handler and, on 0, shows a confirm dialog. Confirming runs DownloadTask,
 * which streams the file with progress codes; its onPostExecute checks MD5 and signing
 * certificates before the installer starts. State passes between steps through static fields such
 * as UpdateState, appContext, activity and callbackHandler.
 */
package com.ixberel.mazanneh.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberel.mazanneh.AppConfig;
import com.ixberel.mazanneh.R;
import com.ixberel.mazanneh.model.Record;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfUpdater {
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;
	private static long lastCheckTime = 0;
	private static String versionName = "";
	private static int versionCode = 0;
	private static String packageName = "";
	private static String appLabel = "Apporteghal";
	private static boolean updateFlag = false;
	private static String localFilePath = "";
	private static String localChecksum = "";
	private static String appKey = "APP_KEY_PLACEHOLDER";

	// FOR SELF UPDATE!
	private static final String updateDir = AppConfig.appDirectory;
	/**
	 * The file name is appended with no separator, so updateDir must end with one.
	 */
	private static final String updateApkPath = updateDir + "app.apk";

	static Context appContext = null;
	static Activity activity = null;
	private static PackageInfo packageInfo = null;
	/**
	 * Worker thread of the latest startSelfUpdate call, kept so a new call can interrupt it.
	 */
	static Thread updateThread;
	static Handler callbackHandler = null;
    /**
     * When false, the download progress dialog and the checksum-error toast are skipped; codes
     * still reach callbackHandler.
     */
    boolean showProgress = true;
    /**
     * Resource ids for the confirm dialog, progress message and toast; the layout must contain
     * views with the button and text ids below for showUpdateDialog to wire them.
     */
    int dialogLayoutId = R.layout.dialog;
    int positiveButtonId = R.id.dg_right_button;
    int negativeButtonId = R.id.dg_left_button;
    int retrievingTextId = R.string.retrieving_update;
    int md5ErrorTextId = R.string.md5_auto_update_error;
    int titleTextId = R.string.update_self_title;
    int messageTextId = R.string.update_self_msg;
    int titleViewId = R.id.dg_title;
    int contentViewId = R.id.dg_content;
	
	public SelfUpdater(Context context) {
		if (context != null) {
			// Preferences live in a private file named after the package; the stored versionCode
			// key drives the one-time reset below.
			prefs = context.getSharedPreferences(context.getPackageName() + ".xml", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
			try {
				PackageInfo pkg = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				setLastCheckTime(0);
				setPackageName(pkg.packageName);
				setVersionName(pkg.versionName);
				setVersionCode(pkg.versionCode);
				loadLocalChecksum(localChecksum);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Runs once per stored version, compared with the installed version read above: the
			// database file is deleted (a connection that is already open keeps using it until the
			// process ends), then the new code is saved so later constructions skip this.
			if(getVersionCode() > prefs.getInt("versionCode", 0)){
                try {
                    context.getDatabasePath(AppDatabase.getDatabaseName()).delete();
                    // Constructing AppDatabase reopens the database so the helper creates a fresh
                    // file; any failure is ignored so the saved code is still updated.
                    new AppDatabase(context);
                } catch (Exception ignored) {}
				prefsEditor.putInt("versionCode", getVersionCode());
				prefsEditor.commit();
			}
		}
	}

	public static void setLastCheckTime(long time) {
		lastCheckTime = time;
	}

	public static void setVersionName(String nm) {
		versionName = nm;
	}

	public static int getVersionCode() {
		return versionCode;
	}

	public static void setVersionCode(int vnum) {
		versionCode = vnum;
	}

	public static void setPackageName(String pkg) {
		packageName = pkg;
	}

	/**
	 * The argument is unused; localChecksum is set only when the file at localFilePath exists,
	 * otherwise it keeps its previous value.
	 */
	public static void loadLocalChecksum(String checksum) {
		// Compute the checksum of the local file if it exists
		File localFile = new File(localFilePath);
		if (localFile != null) {
			if (localFile.exists()) {
				localChecksum = Md5Hasher.computeMd5(localFile);
			}
		}
	}

    /**
     * A null or empty manifestUrl does nothing. Results reach the UI as updateHandler codes: 0
     * means an update is available, -2 means already current.
     */
    public void startSelfUpdate(Context context, Handler handler, boolean showProgress, String manifestUrl) {
        if(manifestUrl != null && !manifestUrl.equals("")) {
            UpdateState.manifestUrl = manifestUrl;
            this.showProgress = showProgress;
            SelfUpdater.appContext = context;
            // The context must be an Activity, because installApk later starts the installer
            // through it; any other Context throws ClassCastException here.
            activity = (Activity) context;
            SelfUpdater.callbackHandler = handler;
            interruptThread(updateThread);
            updateThread = new Thread(new Runnable() {
                public void run() {
                    // When the manifest cannot be fetched or parsed, no code is sent at all, so
                    // callers receive neither 0 nor -2.
                    if (SelfUpdater.fetchUpdateInfo(context)) {
                        File dir = new File(updateDir);
                        if(!dir.exists()){
                            dir.mkdirs();
                        }
                        // Example: installed code 12 against manifest version 13 sends 0; 13
                        // against 13, or 14 against 13, sends -2.
                        if (versionCode < UpdateState.versionCodeValue) {
                            Log.d("selfUpdating-VersionCode", "Using version "
                                    + versionCode + ", suggest update!");
                            updateHandler.sendEmptyMessage(0);
                        } else{
                            updateHandler.sendEmptyMessage(-2);
                        }
                    }
                }
            });
            updateThread.start();
        }
    }

	/**
	 * Values from the last manifest, shared between the checking thread and DownloadTask;
	 * contentLength is filled only once a download starts.
	 */
	static class UpdateState {
		public static int versionCodeValue = 0;
		public static String md5 = "";
		public static String downloadUrl = "";
		public static String manifestUrl = "";
		public static long contentLength = 0;
	}

	/**
	 * Expects a body with a result holding version, url and md5. Result may be a nested object or
	 * a JSON string, since it is turned into text and parsed again.
	 */
	public static boolean fetchUpdateInfo(Context context) {
		boolean fetchResult = false;
		String json = fetchUpdateManifest();
        Record record = null;
        if(json != null && !json.equals("")) {
            record = new Record();
            try {
                JSONObject jsonObject = new JSONObject(json);
                String result = jsonObject.get("result").toString();
                JSONObject resultObject = new JSONObject(result);
                // Record fields serve as plain holders: count keeps the version code, title the
                // download URL, description the expected MD5.
                record.count = Integer.parseInt(resultObject.getString("version"));
                record.title = resultObject.getString("url");
                record.description = resultObject.getString("md5");
            } catch (JSONException e) {
                e.printStackTrace();
                record = null;
            }
        }
		// UpdateState is written only after a full parse, so a bad manifest leaves values from an
		// earlier check in place.
		if (record != null) {
			UpdateState.versionCodeValue = record.count;
			UpdateState.downloadUrl = record.title;
			UpdateState.md5 = record.description;
			fetchResult = true;
		}
		return fetchResult;
	}

	/**
	 * Returns an empty string when the URL is malformed or no stream comes back, and whatever
	 * bytes arrived before a read error otherwise.
	 */
	private static String fetchUpdateManifest() {
		InputStream stream = null;
		try {
			stream = (new HttpFetcher()).fetch(
                    new URL(UpdateState.manifestUrl), null, null, appContext);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (stream == null) {
			return "";
		} else {
			byte[] buffer = new byte[8192];
			String json = "";
			// Decoded once at the end, so a character split between two reads stays whole.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                while (true) {
                    int bytesRead = stream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    } else {
                        bytes.write(buffer, 0, bytesRead);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                json = bytes.toString("utf-8");
                stream.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
			return json;
		}
	}

	/**
	 * The digest is static and shared by all callers; digest() resets it after each file, so
	 * hashes computed one after another do not mix.
	 */
	public static class Md5Hasher {

		private static MessageDigest digest;

		public Md5Hasher() {

			// Init MessageDigest
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

		}

		public static String computeMd5(File file) {

			// Created lazily here too, since the static method can run without Md5Hasher ever
			// being constructed.
			if (digest == null) {
				try {
					digest = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}


			String result = null;

			byte[] buffer = new byte[1024];

			// Open file for reading
			InputStream inputStream;
			try {
				inputStream = new FileInputStream(file);
		    		int numRead = 0;

		        	while (numRead != -1) {
		            		numRead = inputStream.read(buffer);
		            		if (numRead > 0) digest.update(buffer, 0, numRead);
		    		}
				inputStream.close();

		   		// Calculate the hash
				byte[] hash = digest.digest();

				// Convert the hash bytes to a hex string
				result = new BigInteger(1, hash).toString(16);
			} catch (Exception e) {
			}
			
			// Add possible missing 0s
			if (result.length() != 33) {
				// BigInteger drops leading zeros in hex, so the 32-digit hash can come out
				// shorter. The loop adds 32 minus length zeros: 30 digits runs i = 1 and 2, adding
				// two zeros to reach 32.
				String missing = "";
				for (int i = 1; i < 33 - result.length(); i++) {
					missing = missing.concat("0");
				}

				result = missing.concat(result);
			}

			return result;
		}
	}

	/**
	 * Built with no Looper argument, so it runs on the thread that constructed this SelfUpdater,
	 * which must have one; the worker thread and DownloadTask post here to reach the UI. Codes: 1
	 * declined, 2 download started, 4 response received, 5 chunk written, 6 download finished or
	 * failed, 7 verified, -3 and -4 empty responses, -5 download error, -6 verification failed, -7
	 * checksum or signature mismatch.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress dialog is built on the first message of any code and reused for all
			// later ones.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(appContext);
				progressDialog.setMessage(appContext.getText(retrievingTextId).toString());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(true);
			}
			switch (msg.what) {
			case 0:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(0);
				}
				showUpdateDialog();
				break;
			case 1:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(1);
				}
				break;
			case 2:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(2);
				}
				break;
			case 3:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(3);
				}
				break;
			case 4:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(4);
				}
				if(!showProgress)
					break;
				// contentLength is cast to int; when the server sends no length it is negative and
				// so is the maximum.
				progressDialog.setMax((int) UpdateState.contentLength);
				progressDialog.setProgress(downloadedBytes);
				progressDialog.show();
				break;
			case 5:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(5);
				}
				// Progress is set even when the dialog was never shown.
				progressDialog.setProgress(downloadedBytes);
				break;
			case 6:
				// Dismissed on success and failure alike, since DownloadTask sends 6 on both
				// paths.
				progressDialog.dismiss();
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(6);
				}
				break;
			case 7:
				installApk();
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(7);
				}
				break;
			case -1:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(-1);
				}
				break;
			case -2:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(-2);
				}
				break;
			case -3:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(-3);
				}
				break;
			case -4:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(-4);
				}
				break;
			case -5:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(-5);
				}
				break;
			// -6 also follows every -7, because the mismatch branches throw into the catch that
			// sends -6.
			case -6:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(-6);
				}
				if(showProgress)
					Toast.makeText(appContext, appContext.getString(md5ErrorTextId),
							Toast.LENGTH_LONG).show();
				break;
			case -7:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(-7);
				}
				break;
			}
		}
	};

	/**
	 * Runs the download off the UI thread and the verification in onPostExecute on the UI thread,
	 * each stage reporting through updateHandler.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... unused) {

            /* 
            * Download the update package
            */
            try {
            	// Spaces are escaped because HttpGet parses its string as a URI, which rejects a
            	// literal space.
            	UpdateState.downloadUrl = UpdateState.downloadUrl.replace(" ", "%20");
            	DefaultHttpClient client = new DefaultHttpClient();
    			HttpGet request = new HttpGet(UpdateState.downloadUrl);
    			HttpResponse response = client.execute(request);
    			// An empty response gets one retry, sending -3 before it and -4 if the retry is
    			// empty too.
    			if(response == null){
    				Log.d("selfUpdating", "Problem in network... retry...");
    				updateHandler.sendEmptyMessage(-3);
    				response = client.execute(request);
    				if(response == null){
    					Log.d("selfUpdating", "Major network exception... Exiting!");
        				updateHandler.sendEmptyMessage(-4);
        				throw new TimeoutException();
    				}
    			}
    			
    			// A 401 status ends the download through the catch below, reported as -5.
    			if(response.getStatusLine().getStatusCode() == 401){
    				throw new TimeoutException();
    			}

    			InputStream in = response.getEntity().getContent();
    			UpdateState.contentLength = response.getEntity().getContentLength();
    			// downloadedBytes is reset before code 4 so the progress dialog starts at zero.
    			downloadedBytes = 0;
    			updateHandler.sendEmptyMessage(4);
    			
    			File oldApkFile = new File(updateApkPath);
    			// An existing file is deleted whether or not its length matches, so each run
    			// downloads afresh.
    			if(oldApkFile.exists()){
    				if(oldApkFile.length() != UpdateState.contentLength){
    					oldApkFile.delete();
    				} else{
    					// Old file found!?
    					oldApkFile.delete(); // Currently we insist on actually
    										// downloading it.
    				}
    			}
    			
    			FileOutputStream out = new FileOutputStream(updateApkPath);
    			
    			int maxSize = 8096;
    			byte[] buf = new byte[maxSize];
    			int len = in.read(buf, 0, maxSize);
    			
    			// Each chunk adds its length to downloadedBytes and posts 5, so the dialog
    			// advances by at most 8096 bytes per message.
    			while(len != -1){
    				downloadedBytes += len;
    				updateHandler.sendEmptyMessage(5);
    				out.write(buf, 0, len);
    				len = in.read(buf, 0, maxSize);
    			}
    			
    			Log.d("selfUpdating", "Download done!");
    			
    			out.flush();
    			out.close();
    			in.close();
            } catch(Exception e) {
            	e.printStackTrace();
                updateHandler.sendEmptyMessage(-5);
                Log.d("selfUpdating-Auto-Update", 
                "Update connection failed!  Keeping current version.");
            }
            // onPostExecute still runs after a failure and checks whatever file is at
            // updateApkPath.
            updateHandler.sendEmptyMessage(6);
            return null;
        }
        
        protected void onPostExecute(Void unused) {
        	super.onPostExecute(unused);
        	// Check MD5 checksum before installing!
        	if (UpdateState.md5 != null) {
        		try {
                                File f = new File(updateApkPath);
        			Md5Hasher hasher = new Md5Hasher();
        			String checksum = hasher.computeMd5(f);
        			// Compared case-insensitively, so an uppercase hex MD5 in the manifest still
        			// matches the lowercase hex from computeMd5.
        			if (!UpdateState.md5.equalsIgnoreCase(checksum)) {
        				// Downloaded .apk has bad checksum.. exit install routine!
        				Log.d("selfUpdating", UpdateState.md5 + " VS " + hasher.computeMd5(f));
        				updateHandler.sendEmptyMessage(-7);
        				throw new Exception(UpdateState.md5 + " VS " + hasher.computeMd5(f));
        			} else if (!hasMatchingSignature(appContext, f)) {
        				// Downloaded .apk is not signed like the installed package.. exit install routine!
        				Log.d("selfUpdating", "Update package signature does not match installed package");
        				updateHandler.sendEmptyMessage(-7);
        				throw new Exception("Update package signature does not match installed package");
        			} else {
        				updateHandler.sendEmptyMessage(7);
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        			updateHandler.sendEmptyMessage(-6);
        			Log.d("selfUpdating-Auto-Update", 
        			"Update package checksum failed!  Keeping current version.");
        			super.onPostExecute(unused);
        			return;
        		}
        	}
        }
    }
	
	private void interruptThread(Thread thread) {
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Returns true only when the APK declares this app's package name and its signing certificates
	 * equal the installed ones as sets, so their order does not matter; any missing info returns
	 * false.
	 */
	private static boolean hasMatchingSignature(Context context, File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private ProgressDialog progressDialog = null;
	int downloadedBytes = 0;
	private void installApk(){
		Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_VIEW);
    	// Request code 99 comes back to the activity's onActivityResult when the installer
    	// finishes.
    	intent.setDataAndType(Uri.parse("file://" + updateApkPath), "application/vnd.android.package-archive");

    	activity.startActivityForResult(intent, 99);
	}
	
	/**
	 * The positive button dismisses and starts DownloadTask, then sends 2; the negative one sends
	 * 1 and downloads nothing.
	 */
	private void showUpdateDialog(){
		final Dialog dialog = new Dialog(appContext);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(dialogLayoutId);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        Button btnStart = (Button) dialog
                .findViewById(positiveButtonId);
        // if button is clicked, close the custom dialog and start the download
        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                new DownloadTask().execute();
                updateHandler.sendEmptyMessage(2);
            }
        });

        Button btnDismiss = (Button) dialog
                .findViewById(negativeButtonId);
        // if button is clicked, close the custom dialog
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                updateHandler.sendEmptyMessage(1);
            }
        });
        
        TextView dialogText = (TextView) dialog.findViewById(contentViewId);
        dialogText.setText(appContext.getString(messageTextId));
        
        TextView dialogTitle = (TextView) dialog.findViewById(titleViewId);
        dialogTitle.setText(appContext.getString(titleTextId));

        dialog.show();
	}
}
