package com.ixberel.mazanneh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics decode the downloaded PNG into real pixels, so colour can read what the banner
 * shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdBannerTest extends AppTestCase {
    /**
     * The colour of the top-left pixel of the sample ad image, used to tell that image from the
     * built-in drawable.
     */
    private static final int AD_COLOUR = 0xFFEF6C00; // stubs/sample/ad.png

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theAdsImageIsShownAndAClickOpensItsUrl() throws Exception {
        startService(new File("stubs/sample"));
        MazanneActivity activity = startApp();
        ImageView banner = activity.findViewById(R.id.pImageView);
        // Waits until the banner holds a bitmap whose first pixel matches the sample ad. Until
        // then, colour returns 0, which never matches.
        idleUntil(() -> colour(banner.getDrawable()) == AD_COLOUR);

        banner.performClick();
        assertEquals("http://ads.example/winter-sale", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAnswerWithNoAdsLeavesTheFixedAddress() throws Exception {
        // A header row with no data rows, so the ads answer lists no ads.
        Files.writeString(folder.newFile("ads.csv").toPath(), "url,mobile_img,tablet_img\n");
        startService(folder.getRoot());
        MazanneActivity activity = startApp();
        // The ads answer must have been served, and its handling settled, before the click, or the
        // click could race the banner update.
        idleUntil(() -> served("/webservice/ads"));
        settle();

        activity.findViewById(R.id.pImageView).performClick();
        assertEquals("http://ads.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noImageIsDownloadedOnANetworkTheSettingsDoNotAllow() throws Exception {
        // A mask of zero has no bit for any network type, so isAllowed is false whatever network
        // is active. commit writes it before the app starts and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.preferencesName, Context.MODE_PRIVATE)
                .edit().putInt("networkSettings", 0).commit();
        startService(new File("stubs/sample"));
        MazanneActivity activity = startApp();
        idleUntil(() -> served("/webservice/ads"));
        settle();
        // The ads list was fetched, but the image named in it was never requested.
        assertFalse(served("/files/ad.png"));
        // The banner still shows the drawable built from the placeholder resource.
        assertEquals(R.drawable.itm_tabligh2, shadowOf(((ImageView) activity.findViewById(R.id.pImageView)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRecreatedMainScreenKeepsOneAdTimer() {
        ActivityController<MazanneActivity> controller = startAppController();
        // The count before any recreation. The app's own timer already exists after
        // startAppController.
        long timers = timerThreads();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After two recreations, the number of timer threads must fall back to at most the
        // starting count, so each destroyed screen's timer has ended.
        idleUntil(() -> timerThreads() <= timers);
    }

    /**
     * java.util.Timer names its threads "Timer-" followed by a number, so this counts every live
     * Timer thread in the JVM.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static int colour(Drawable drawable) {
        // Anything but a BitmapDrawable yields 0, so idleUntil keeps waiting rather than failing
        // on a cast.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) : 0;
    }
}
