/*
 * Tests the self-update flow and the device registration request, each from the app's start
 * against a local web service serving a temporary folder. startWithVersion puts the sample package
 * and a version.csv offering a given version into that folder, starts the service on it and then
 * the app. updateDialog then waits for the "New version" dialog. signatures sets the certificates
 * the package manager reports for the installed app and for the file at SelfUpdater's
 * updateApkPath, and it must run before the download is checked. A refusal shows as the
 * md5_auto_update_error toast with no installer started.
 */
package com.ixberel.mazanneh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.ixberel.mazanneh.base.SelfUpdater;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Self-update and device registration, each from the app's own start, against the stand-in. */
public class SelfUpdateTest extends AppTestCase {
    private static final String PACKAGE = "com.ixberel.mazanneh";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startDownloadsTheCheckedPackageAndOpensTheInstaller() throws Exception {
        // The certificates match and the file is unchanged, so both checks pass. Version 2 is
        // above the installed versionCode 1, so the dialog appears.
        signatures("0102", "0102");
        MazanneActivity activity = startWithVersion("2");
        Dialog dialog = updateDialog();
        assertEquals("A new version of the app is available. Download and install it now?",
                ((TextView) dialog.findViewById(R.id.dg_content)).getText().toString());

        dialog.findViewById(R.id.dg_right_button).performClick();
        // The download finishes later. peek waits without taking the request, and get then takes
        // it for the checks.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        // The installer is opened for a result with request code 99, on a file URI of
        // updateApkPath and the package-archive MIME type.
        assertEquals(99, install.requestCode);
        assertEquals("file://" + apkPath(), install.intent.getDataString());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        // The download's ProgressDialog may already be dismissed, so it is searched among all
        // shown dialogs rather than the latest.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(Files.readString(Path.of("stubs/sample/update.apk")), Files.readString(Path.of(apkPath())));
    }

    @Test
    public void dismissDownloadsNothing() throws Exception {
        // No signatures call is needed, because declining never reaches the certificate check.
        MazanneActivity activity = startWithVersion("2");
        Dialog dialog = updateDialog();
        dialog.findViewById(R.id.dg_left_button).performClick();
        assertFalse(dialog.isShowing());
        // settle lets pending work run, so a late download would still be seen.
        settle();
        assertFalse(served("/files/update.apk"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aPackageWhoseMd5DiffersIsRefused() throws Exception {
        signatures("0102", "0102");
        MazanneActivity activity = startWithVersion("2");
        Dialog dialog = updateDialog();
        // The file is replaced after the service read the offered version, so the downloaded bytes
        // no longer match what was offered.
        Files.writeString(folder.getRoot().toPath().resolve("update.apk"), "changed after the version was read");
        assertRefused(activity, dialog);
    }

    @Test
    public void aPackageSignedByAnotherCertificateIsRefused() throws Exception {
        signatures("0102", "0304");
        MazanneActivity activity = startWithVersion("2");
        assertRefused(activity, updateDialog());
    }

    @Test
    public void aVersionThatIsNotHigherShowsNoDialog() throws Exception {
        // Version 1 equals the installed versionCode, which is not higher. Waiting for the version
        // request makes the missing dialog mean "declined", not "not asked yet".
        startWithVersion("1");
        idleUntil(() -> served("/webservice/lastVersion"));
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theDeviceIsRegisteredWithItsFacts() throws Exception {
        startWithVersion("1");
        // Registration is sent in the background. The first recorded request carries the package
        // name, versionCode 1, versionName 1.0 and the NORMAL screen size.
        idleUntil(() -> !service.devices.isEmpty());
        Map<String, String> facts = service.devices.get(0);
        assertEquals(PACKAGE, facts.get("package"));
        assertEquals("1", facts.get("versionCode"));
        assertEquals("1.0", facts.get("versionName"));
        assertEquals("NORMAL", facts.get("screen"));
    }

    /**
     * Version "2" gives the file "version,file\n2,update.apk\n". Files.copy throws if update.apk
     * already exists, so call this once per test.
     */
    private MazanneActivity startWithVersion(String version) throws Exception {
        Path data = folder.getRoot().toPath();
        Files.copy(Path.of("stubs/sample/update.apk"), data.resolve("update.apk"));
        Files.writeString(data.resolve("version.csv"), "version,file\n" + version + ",update.apk\n");
        startService(folder.getRoot());
        return startApp();
    }

    /**
     * Waits until a dialog is both created and showing, and checks its title so a different dialog
     * is not taken for the update one.
     */
    private static Dialog updateDialog() {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.dg_title)).getText().toString());
        return dialog;
    }

    /**
     * Starts the download and waits for the refusal toast. No installer request may follow it.
     */
    private static void assertRefused(MazanneActivity activity, Dialog dialog) {
        dialog.findViewById(R.id.dg_right_button).performClick();
        String refused = activity.getString(R.string.md5_auto_update_error);
        idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** The host's part: the installed package's certificates, and those its parser finds in the download. */
    private static void signatures(String installed, String downloaded) throws Exception {
        // Overwrites the installed package's certificates in Robolectric's package manager.
        // setPackageArchiveInfo makes the parse of updateApkPath return the given info, even
        // before the file exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures =
                new Signature[] { new Signature(installed) };
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.signatures = new Signature[] { new Signature(downloaded) };
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apkPath(), archive);
    }

    private static String apkPath() throws Exception {
        // The private static field is read by reflection, hence the null receiver. Its value is
        // the path where the app saves the download.
        Field path = SelfUpdater.class.getDeclaredField("updateApkPath");
        path.setAccessible(true);
        return (String) path.get(null);
    }
}
