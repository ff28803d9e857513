/*
 * Drives the app's screens through Robolectric from its own start: the offline screen with its
 * refresh, data and Wi-Fi buttons, the header's about dialog, the credits reached by long-pressing
 * the title, and ACRA crash reporting. Each test first calls startApp and then acts on views of
 * the activity it returns. Where the result does not appear at once, the test waits with
 * idleUntil. Connectivity is faked by the online helper. The screen shown at start follows the
 * state set before startApp, and a later change shows only after a refresh or after a return from
 * the settings screens.
 */
package com.ixberel.mazanneh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The offline screen, the header, the credits and crash reporting. */
public class ScreensTest extends AppTestCase {

    @Test
    public void offlineTheSettingsScreensOpenAndRefreshOrComingBackOnlineShowsTheMainScreen() {
        online(false);
        MazanneActivity activity = startApp();
        // The fp_text title means the offline layout is showing; on it the header hides the back
        // button and keeps the about button.
        assertEquals(activity.getString(R.string.fp_text), text(activity, R.id.title_net));
        assertEquals(View.GONE, activity.findViewById(R.id.hd_back_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hd_about_button).getVisibility());

        // Still offline, so the refresh shows the txt_no_net toast and leaves the offline layout
        // in place.
        activity.findViewById(R.id.refresh_net).performClick();
        assertEquals(activity.getString(R.string.txt_no_net), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.title_net));

        activity.findViewById(R.id.data_net).performClick();
        // Both buttons open system settings for a result; the Wi-Fi one uses request code 0, which
        // the result below is matched against.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.findViewById(R.id.wifi_net).performClick();
        ShadowActivity.IntentForResult wifi = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        assertEquals(0, wifi.requestCode);

        // A cancelled result while still offline keeps the offline layout, but an OK result once
        // online replaces it with the main list.
        shadowOf(activity).receiveResult(wifi.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(activity.findViewById(R.id.title_net));
        online(true);
        shadowOf(activity).receiveResult(wifi.intent, Activity.RESULT_OK, null);
        assertNotNull(activity.findViewById(R.id.listview));
    }

    @Test
    public void offlineRefreshOnceOnlineShowsTheMainScreen() {
        online(false);
        MazanneActivity activity = startApp();
        online(true);
        activity.findViewById(R.id.refresh_net).performClick();
        // The refresh does not land at once, so the test waits for the list; the offline title
        // must then be gone.
        idleUntil(() -> activity.findViewById(R.id.listview) != null);
        assertNull(activity.findViewById(R.id.title_net));
    }

    @Test
    public void aboutShowsTheAboutDialogWhoseCloseAndLogoWork() {
        MazanneActivity activity = startApp();
        activity.findViewById(R.id.hd_about_button).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dg_about_title), ((TextView) about.findViewById(R.id.dg_title)).getText().toString());
        assertEquals(activity.getString(R.string.dg_about_content), ((TextView) about.findViewById(R.id.dg_content)).getText().toString());

        // The logo opens the studio's web page, and the close button dismisses the dialog.
        about.findViewById(R.id.ara_image).performClick();
        assertEquals("http://studio.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        about.findViewById(R.id.dg_button).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void theSixthLongPressOnTheTitleOpensTheCreditsOnceAndTheCountStartsAgain() {
        MazanneActivity activity = startApp();
        View title = activity.findViewById(R.id.hd_title);
        // Two rounds prove the count starts again after the credits open: each round needs five
        // more presses and then a sixth.
        for (int round = 0; round < 2; round++) {
            for (int press = 0; press < 5; press++)
                title.performLongClick();
            // The latest dialog may be a different kind of dialog or the credits dismissed in the
            // previous round, so only a showing AlertDialog fails.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            title.performLongClick();
            AlertDialog credits = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(credits.isShowing());
            assertTrue(shadowOf(credits).getMessage().toString().startsWith("PROGRAMMER:"));
            credits.dismiss();
        }
    }

    @Test
    public void aCrashIsReportedWithTheAppsToast() {
        startApp();
        // The exception is passed straight to ACRA's reporter. The app's send_error_report toast
        // appears later, so the test waits for it.
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
        String toast = RuntimeEnvironment.getApplication().getString(R.string.send_error_report);
        idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A null active network reads as offline, and a connected Wi-Fi NetworkInfo reads as online;
     * the setting holds until the next call.
     */
    private static void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
