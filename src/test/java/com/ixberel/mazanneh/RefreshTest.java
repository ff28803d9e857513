package com.ixberel.mazanneh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberel.mazanneh.base.TimeFormatter;
import com.ixberel.mazanneh.rates.CoinRecord;
import com.ixberel.mazanneh.rates.CurrencyQuote;
import com.ixberel.mazanneh.rates.GoldQuote;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RefreshTest extends AppTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void refreshListsTheLastRatesAndStoresEveryInterval() throws Exception {
        startService(new File("stubs/sample"));
        MazanneActivity activity = startAppAndRefresh();

        ListView list = activity.findViewById(R.id.listview);
        // The adapter builds row 2 directly, which does not depend on the list being laid out.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(2, null, list);
        assertEquals("Quarter coin", text(row, R.id.row_title));
        assertEquals("4250000", text(row, R.id.row_today_sell));
        assertEquals("4180000", text(row, R.id.row_yesterday_buy));
        // The change is today's sell minus yesterday's buy: 4250000 − 4180000 = 70000, a rise,
        // hence the up arrow below.
        assertEquals("70000", text(row, R.id.row_change));
        assertEquals(R.drawable.itm_triangle_up, arrow(row));
        assertEquals(R.drawable.itm_triangle_down, arrow((ViewGroup) list.getAdapter().getView(1, null, list)));

        // One refresh stores all three intervals, with three rows per sub in each table.
        for (String interval : new String[] { "day", "twohours", "month" }) {
            assertEquals(3, CoinRecord.query("coin_q", interval).size());
            assertEquals(3, GoldQuote.query("gold_20", interval).size());
            assertEquals(3, CurrencyQuote.query("currency_e", interval).size());
        }
        // The title must carry the modification time of the served rates file, formatted as
        // year/month/day hour:minute.
        String updated = new TimeFormatter(new File("stubs/sample/rates.csv").lastModified()).format();
        assertEquals("Last update: " + updated, ((TextView) activity.findViewById(R.id.hd_title)).getText().toString());
    }

    @Test
    public void theCountdownRefreshesAtZeroAndTheButtonIsRefusedWhileAnUpdateRuns() throws Exception {
        startService(new File("stubs/sample"));
        MazanneActivity activity = startAppAndRefresh();
        // The countdown starts at 15 × 60 = 900 seconds, so once it has ticked, the button shows
        // 14 minutes and some seconds.
        assertTrue(((TextView) activity.findViewById(R.id.btn_sixty)).getText().toString().startsWith("14:"));

        // Set near zero so the countdown reaches zero within a few seconds and starts a refresh,
        // which shows the progress bar.
        MazanneActivity.countdownSeconds = 2;
        idleUntil(() -> activity.findViewById(R.id.refresh_progress).getVisibility() == View.VISIBLE);
        // Starting the refresh reset the countdown to 900, and only a few seconds have ticked off
        // since.
        assertTrue(MazanneActivity.countdownSeconds > 15 * 60 - 5);
        idleUntil(() -> !MazanneActivity.updateInProgress
                && activity.findViewById(R.id.refresh_progress).getVisibility() != View.VISIBLE);

        // With an update marked as running, a click on the update button must only toast
        // update_progress and leave the countdown at 500.
        MazanneActivity.updateInProgress = true;
        MazanneActivity.countdownSeconds = 500;
        activity.findViewById(R.id.btn_update).performClick();
        assertEquals(activity.getString(R.string.update_progress), ShadowToast.getTextOfLatestToast());
        assertEquals(500, MazanneActivity.countdownSeconds);
        MazanneActivity.updateInProgress = false;
    }

    @Test
    public void aDestroyedMainScreenStopsCountingDown() {
        ActivityController<MazanneActivity> controller = startAppController();
        controller.pause().stop().destroy();
        MazanneActivity.countdownSeconds = 500;
        // Three seconds of main-looper time would tick a live countdown down from 500, so an
        // unchanged 500 shows no tick ran after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(500, MazanneActivity.countdownSeconds);
    }

    @Test
    public void anUnreachableServiceEndsTheUpdateWithNothingStored() throws Exception {
        startService(folder.getRoot());
        // The proxy properties still point at the now-closed port, so every request the app makes
        // fails to connect.
        service.stop();
        MazanneActivity activity = startApp();
        // fetchThread has been set by the refresh that startApp triggers, so it is not null here.
        idleUntil(() -> !MazanneActivity.fetchThread.isAlive() && !MazanneActivity.updateInProgress
                && activity.findViewById(R.id.refresh_progress).getVisibility() != View.VISIBLE);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getCount());
        assertTrue(CoinRecord.query(null, "day").isEmpty());
    }

    @Test
    public void anErrorAnswerEndsTheUpdateWithNothingStored() throws Exception {
        Files.writeString(folder.newFile("ads.csv").toPath(), "url,mobile_img,tablet_img\n");
        startService(folder.getRoot()); // no rates.csv: every rates answer is an error
        MazanneActivity activity = startApp();
        idleUntil(() -> !MazanneActivity.fetchThread.isAlive() && !MazanneActivity.updateInProgress
                && activity.findViewById(R.id.refresh_progress).getVisibility() != View.VISIBLE);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getCount());
        // Even the "last" interval, which the list draws from, holds no rows.
        assertTrue(CoinRecord.query(null, "last").isEmpty());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int arrow(View row) {
        // The resource id the row's arrow drawable was created from, used to tell up from down.
        return shadowOf(((ImageView) row.findViewById(R.id.row_image)).getDrawable()).getCreatedFromResId();
    }
}
