package com.ixberel.mazanneh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.ixberel.mazanneh.base.AppDatabase;
import com.ixberel.mazanneh.rates.CoinRecord;
import com.ixberel.mazanneh.rates.CurrencyQuote;
import com.ixberel.mazanneh.rates.GoldQuote;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.RatesService;

/**
 * Starts the app as Android does, against the web service stand-in. The app's statics outlive a
 * test in this JVM as they outlive an activity in one process: each test begins with the state a
 * new process has (this test's database open, its tables made, no update running).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected RatesService service;

    @Before
    public void newProcessState() throws Exception {
        Field database = AppDatabase.class.getDeclaredField("database");
        database.setAccessible(true);
        ((SQLiteDatabase) database.get(null)).close();
        database.set(null, null);
        new AppDatabase(RuntimeEnvironment.getApplication());
        MazanneActivity.updateInProgress = false;
        MazanneActivity.suppressUpdateLabel = false;
        MazanneActivity.countdownSeconds = 15 * 60;
        CoinRecord.createTable();
        CurrencyQuote.createTable();
        GoldQuote.createTable();
    }

    @After
    public void stopService() throws InterruptedException {
        // a refresh still running would land in the next test
        idleUntil(() -> MazanneActivity.fetchThread == null || !MazanneActivity.fetchThread.isAlive());
        if (service != null)
            service.stop();
        ImageLoader.getInstance().destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Whether the stand-in has served a request for path. */
    protected boolean served(String path) {
        synchronized (service.served) {
            return service.served.contains(path);
        }
    }

    protected void startService(File folder) throws IOException {
        service = RatesService.start(0, folder);
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
    }

    /** The main screen, after the splash. */
    protected static MazanneActivity startApp() {
        return startAppController().get();
    }

    /** The main screen's controller, after the splash, for tests that recreate or destroy it. */
    protected static ActivityController<MazanneActivity> startAppController() {
        ActivityController<MazanneActivity> controller = Robolectric.buildActivity(MazanneActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller;
    }

    /** The main screen once the first refresh has landed: "last" listed, "all" stored. */
    protected static MazanneActivity startAppAndRefresh() {
        MazanneActivity activity = startApp();
        idleUntil(() -> ((ListView) activity.findViewById(R.id.listview)).getCount() > 0
                && !CoinRecord.query(null, "day").isEmpty() && !MazanneActivity.updateInProgress);
        return activity;
    }

    /** Lets background work run for a second of real time, running the main looper as it posts. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stores a row as RateLoader does. */
    protected static void storeCoin(String code, String sub, String interval, double today) {
        CoinRecord coin = new CoinRecord();
        coin.setCode(code);
        coin.setTitle(sub);
        coin.setMain("coin");
        coin.setSub(sub);
        coin.setInterval(interval);
        coin.setToday(today);
        coin.save(true);
    }

    protected static void storeGold(String code, String sub, String interval, double today, double yesterday) {
        GoldQuote gold = new GoldQuote();
        gold.setCode(code);
        gold.setTitle(sub);
        gold.setMain("gold");
        gold.setSub(sub);
        gold.setInterval(interval);
        gold.setToday(today);
        gold.setYesterday(yesterday);
        gold.save(true);
    }

    /** Runs the main looper, half a second at a time, while background work goes on, until done. */
    protected static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
