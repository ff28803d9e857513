/*
 * Pins the rules the rest of the app rests on. AppDatabase deletes nothing without a where clause
 * and replaces a row by id. Rate queries order by today without a sub and by code with one, keep
 * quotes intact, and match every interval when none is given. Gold is shown in tenths, with the
 * ounce whole, and a row's arrow follows the sign of its change, including on recycled rows. The
 * tests also cover tab titles, the splash in a second call and across recreation, MD5 hex output,
 * dropping the database on a new version code, and the network mask for image downloads.
 */
package com.ixberel.mazanneh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixberel.mazanneh.base.AppApplication;
import com.ixberel.mazanneh.base.AppDatabase;
import com.ixberel.mazanneh.base.HttpFetcher;
import com.ixberel.mazanneh.base.PrefStore;
import com.ixberel.mazanneh.base.SelfUpdater;
import com.ixberel.mazanneh.rates.CoinRecord;
import com.ixberel.mazanneh.rates.CurrencyQuote;
import com.ixberel.mazanneh.rates.GoldQuote;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the jobs rest on. */
public class RulesTest extends AppTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The application context, which persists across the test; each test's database state comes
     * from newProcessState.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appDatabaseDeletesNothingWithoutAWhereAndReplacesOnInsertWithOne() {
        // Both saves use the same _id with replace on, so the second overwrites the first rather
        // than adding a row.
        AppDatabase.save(true, "coin", "_id='a'", coinValues("a", 1));
        AppDatabase.save(true, "coin", "_id='a'", coinValues("a", 2));
        // An empty or null where clause deletes no rows, instead of the whole table.
        assertEquals(0, AppDatabase.delete("coin", ""));
        assertEquals(0, AppDatabase.delete("coin", null));
        Vector<CoinRecord> rows = CoinRecord.query(null, "day");
        assertEquals(1, rows.size());
        assertEquals(2.0, rows.get(0).getToday(), 0);
    }

    @Test
    public void rateQueriesOrderByTodayWithoutASubAndByCodeWithOneAndKeepQuotes() {
        storeCoin("b", "coin_q", "day", 5);
        storeCoin("a", "coin_q", "day", 9);
        storeCoin("c'd", "coin_h", "day", 7);
        // Without a sub, rows come by today descending: a (9), c'd (7), b (5). With a sub, they
        // come by code: a, then b. The quote in c'd matches as text.
        assertEquals(List.of("a", "c'd", "b"), coinCodes(CoinRecord.query(null, "day")));
        assertEquals(List.of("a", "b"), coinCodes(CoinRecord.query("coin_q", "day")));
        assertEquals(List.of("c'd"), coinCodes(CoinRecord.query("coin_h", "day")));

        currency("y", "currency_d", 5, 6);
        currency("x", "currency_d", 3, 2);
        currency("z", "O'Neil", 9, 9);
        Vector<CurrencyQuote> currencies = CurrencyQuote.query(null, "day");
        // Without a sub, z comes first with the highest today value, 9.
        assertEquals("z", currencies.get(0).getCode());
        // With the sub, rows come by code, so x comes before y.
        assertEquals("x", CurrencyQuote.query("currency_d", "day").get(0).getCode());
        assertEquals("O'Neil", CurrencyQuote.query("O'Neil", "day").get(0).getSub());

        storeGold("q", "gold_18", "day", 10, 10);
        storeGold("p", "gold_18", "day", 30, 30);
        // p leads both orders: it has the higher today value, 30, and sorts first by code.
        assertEquals("p", GoldQuote.query(null, "day").get(0).getCode());
        GoldQuote first = GoldQuote.query("gold_18", "day").get(0);
        assertEquals("p", first.getCode());
        // Rows read back carry their interval and main group as stored.
        assertEquals("day", first.getInterval());
        assertEquals("gold", first.getMain());
    }

    @Test
    public void goldIsShownInTenthsButTheOunceWholeAndTheArrowFollowsTheChangesSign() {
        startApp(); // the main screen sets the list layout and view ids
        storeGold("a", "gold_18", "day", 123456, 123466);
        storeGold("b", "gold_o", "day", 2651.75, 2640.5);
        storeGold("c", "gold_20", "day", 1005, 1000);
        SimpleAdapter adapter = GoldQuote.createAdapter(context, null, "day");
        List<Map<String, Object>> rows = rows(adapter);
        // Gold 123456 shows as 12345 and 123466 as 12346, cut to tenths rather than rounded. The
        // change is 12345 − 12346 = −1.
        assertEquals(List.of(12345, 12346, -1), List.of(rows.get(0).get("today"), rows.get(0).get("yesterday"), rows.get(0).get("change")));
        // The ounce (gold_o) keeps its fractions: 2651.75 − 2640.5 = 11.25.
        assertEquals(List.of(2651.75, 2640.5, 11.25), List.of(rows.get(1).get("today"), rows.get(1).get("yesterday"), rows.get(1).get("change")));
        // gold_20 shows 1005 and 1000 both as 100 in tenths, so its change is 0.
        assertEquals(0, rows.get(2).get("change"));

        ListView list = new ListView(context);
        assertEquals(R.drawable.itm_triangle_down, RefreshTest.arrow(adapter.getView(0, null, list)));
        assertEquals(R.drawable.itm_triangle_up, RefreshTest.arrow(adapter.getView(1, null, list)));
        // A zero change shows no arrow at all.
        assertNull(((android.widget.ImageView) adapter.getView(2, null, list).findViewById(R.id.row_image)).getDrawable());

        currency("d", "currency_d", 100.9, 102);
        // The expected −1 means 100.9 is shown rounded to 101, since 101 − 102 = −1.
        assertEquals(-1, rows(CurrencyQuote.createAdapter(context, null, "day")).get(0).get("change"));
    }

    @Test
    public void aSubWithoutAnIntervalMatchesItsRowsOfEveryInterval() {
        storeCoin("a", "coin_q", "day", 5);
        storeCoin("b", "coin_q", "month", 6);
        storeCoin("c", "coin_h", "day", 7);
        // A null interval matches the sub's rows in both day and month, but not coin_h.
        assertEquals(List.of("a", "b"), coinCodes(CoinRecord.query("coin_q", null)));
        currency("x", "currency_d", 3, 2);
        assertEquals("x", CurrencyQuote.query("currency_d", null).get(0).getCode());
        storeGold("p", "gold_18", "month", 30, 30);
        assertEquals("p", GoldQuote.query("gold_18", null).get(0).getCode());
    }

    @Test
    public void aRecycledRowWhoseChangeIsZeroLosesTheArrowItHeld() {
        startApp(); // the main screen sets the list layout and view ids
        ListView list = new ListView(context);
        storeCoin("a", "coin_q", "day", 5);
        storeCoin("b", "coin_h", "day", 0);
        currency("x", "currency_d", 6, 5);
        currency("y", "currency_e", 5, 5);
        storeGold("g", "gold_18", "day", 2000, 1000);
        storeGold("h", "gold_20", "day", 1000, 1000);
        SimpleAdapter[] adapters = { CoinRecord.createAdapter(context, null, "day"), CurrencyQuote.createAdapter(context, null, "day"),
                GoldQuote.createAdapter(context, null, "day") };
        for (SimpleAdapter adapter : adapters) {
            // Row 0 of each adapter is built fresh and must show a rising arrow.
            android.view.View up = adapter.getView(0, null, list);
            assertEquals(R.drawable.itm_triangle_up, RefreshTest.arrow(up));
            // Row 1, with zero change, is built into the view that held the up arrow, and must
            // clear it.
            assertNull(((android.widget.ImageView) adapter.getView(1, up, list).findViewById(R.id.row_image)).getDrawable());
        }
    }

    @Test
    public void anEmptyTableGivesNoRows() {
        startApp(); // the main screen sets the list layout and view ids
        assertTrue(CoinRecord.query(null, "day").isEmpty());
        // With empty tables, every adapter has no rows, rather than failing.
        assertEquals(0, CoinRecord.createAdapter(context, null, "last").getCount());
        assertEquals(0, CurrencyQuote.createAdapter(context, null, "last").getCount());
        assertEquals(0, GoldQuote.createAdapter(context, null, "last").getCount());
    }

    @Test
    public void eachTabShowsItsTitlesAndSelectsItsList() {
        MazanneActivity activity = startApp();
        int[] tabs = { R.id.tab_currency, R.id.tab_gold, R.id.tab_coin };
        String[] titles = { "Currency", "Gold", "Coin" };
        String[] types = { "currency", "gold", "coin" };
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each tab sets the title and the static chartType that the chart button later sends.
            assertEquals(titles[i], ((TextView) activity.findViewById(R.id.titleName)).getText().toString());
            assertEquals(types[i], MazanneActivity.chartType);
        }
    }

    @Test
    public void aSecondSplashAnswersAtOnce() {
        MazanneActivity activity = startApp();
        List<Integer> answers = new ArrayList<>();
        // The splash already ran during startApp, so this call answers at once with message 0.
        new SplashHelper().show(activity, new Handler(Looper.getMainLooper(), msg -> answers.add(msg.what)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), answers);
        // The second call leaves the main screen's list in place.
        assertNotNull(activity.findViewById(R.id.listview));
    }

    @Test
    public void aRecreationDuringTheSplashShowsTheMainScreenOnceInTheNewActivityWhenTheSplashEnds() throws Exception {
        Field splashPending = SplashHelper.class.getDeclaredField("splashPending");
        splashPending.setAccessible(true);
        // Marks the splash as not yet shown, so the new activity starts with it.
        splashPending.set(null, true); // as in a new process
        ActivityController<MazanneActivity> controller = Robolectric.buildActivity(MazanneActivity.class).setup();
        MazanneActivity first = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.recreate();
        // One second into the splash, the activity is recreated. Two more seconds end the splash,
        // and the main screen must appear only in the new activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(first.findViewById(R.id.listview));
        assertNotNull(controller.get().findViewById(R.id.listview));
    }

    @Test
    public void md5KeepsLeadingZeros() throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), "leading zeros 383");
        // The expected value begins with two zeros, so a hex conversion that dropped leading zeros
        // would give a shorter, different string.
        assertEquals("00fe7cca63d57593e11a1cc32fa20387", SelfUpdater.Md5Hasher.computeMd5(file));
    }

    @Test
    public void aNewVersionCodeDropsTheDatabase() {
        File db = context.getDatabasePath(AppDatabase.getDatabaseName());
        AppApplication.initAppData(context);
        assertTrue(db.exists());
        // A stored version code of 0 differs from the app's own, so the next initAppData deletes
        // the database file and stores 1.
        AppApplication.prefsEditor.putInt("versionCode", 0).commit();
        AppApplication.initAppData(context);
        assertFalse(db.exists());
        assertEquals(1, AppApplication.prefs.getInt("versionCode", 0));

        // Clears the version code held in SelfUpdater's static, so its constructor compares afresh
        // and stores 1 under the package-named preferences.
        SelfUpdater.setVersionCode(0); // as in a new process
        new SelfUpdater(context);
        assertEquals(1, context.getSharedPreferences(context.getPackageName() + ".xml", Context.MODE_PRIVATE).getInt("versionCode", 0));
    }

    @Test
    public void imagesAreAllowedOnlyOnTheStoredNetworks() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // No mask is stored yet, and the default ~0 sets every type's bit, so Wi-Fi is allowed.
        assertTrue(HttpFetcher.isAllowed(context, new PrefStore(context).getNetworkSettings()));
        // A mask holding only the mobile bit refuses the active Wi-Fi network, but allows a mobile
        // one.
        context.getSharedPreferences(AppConfig.preferencesName, Context.MODE_PRIVATE).edit()
                .putInt("networkSettings", 1 << ConnectivityManager.TYPE_MOBILE).commit();
        assertFalse(HttpFetcher.isAllowed(context, new PrefStore(context).getNetworkSettings()));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(HttpFetcher.isAllowed(context, new PrefStore(context).getNetworkSettings()));
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, even a mask of all bits gives false.
        assertFalse(HttpFetcher.isAllowed(context, ~0));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(SimpleAdapter adapter) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each SimpleAdapter item is the map of column values for that row, read as the list would
        // see it.
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add((Map<String, Object>) adapter.getItem(i));
        return rows;
    }

    private static ContentValues coinValues(String code, double today) {
        ContentValues values = new ContentValues();
        // The keys are the table's underscore-prefixed column names, with the code stored as _id.
        values.put("_id", code);
        values.put("_title", "t");
        values.put("_main", "coin");
        values.put("_sub", "coin_q");
        values.put("_today", today);
        values.put("_yesterday", today);
        values.put("_interval", "day");
        return values;
    }

    private static List<String> coinCodes(Vector<CoinRecord> coins) {
        List<String> codes = new ArrayList<>();
        for (CoinRecord coin : coins)
            codes.add(coin.getCode());
        return codes;
    }

    private static void currency(String code, String sub, double today, double yesterday) {
        CurrencyQuote quote = new CurrencyQuote();
        quote.setCode(code);
        quote.setTitle("t");
        quote.setMain("currency");
        quote.setSub(sub);
        quote.setInterval("day");
        quote.setToday(today);
        quote.setYesterday(yesterday);
        // Saves with replace on, as the other store helpers do, so a repeated code overwrites its
        // row.
        quote.save(true);
    }
}
