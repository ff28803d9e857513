/*
 * Checks the chart screen that the main screen's chart button opens. The tests cover which stored
 * rows are charted for each tab and interval, how more than a hundred rows are thinned, how gold
 * is scaled and the y axis padded, an unknown chart type, and state kept across recreation. The
 * screen's state is read through its saved instance state under "current_series", "dataset" and
 * "renderer", so each helper saves into a fresh Bundle rather than reaching into the activity.
 * Rows are stored directly through the app's tables, without the service.
 */
package com.ixberel.mazanneh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChartTest extends AppTestCase {

    @Test
    public void theChartButtonChartsTheCoinTabAndTheTabsSelectTheRows() {
        // Two coin subs in the "day" interval plus one "twohours" row, so each tab and the
        // interval switch pick a distinct set of values.
        storeCoins("coin_q", "day", 100, 110, 120);
        storeCoins("coin_h", "day", 200, 210);
        storeCoins("coin_h", "twohours", 300);
        MazanneActivity main = startApp();
        // The chart button sends an intent whose "chart_type" names the main screen's current tab,
        // here "coin".
        main.findViewById(R.id.btn_show_chart).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("coin", intent.getStringExtra("chart_type"));
        ActivityController<XYChartBuilderActivity> chart = open(intent);
        // The first load charts the coin_q day rows, in the order they were stored.
        assertEquals(List.of(100.0, 110.0, 120.0), ys(chart));

        // btn_center switches to coin_h, so only its two day rows remain.
        chart.get().findViewById(R.id.btn_center).performClick();
        assertEquals(List.of(200.0, 210.0), ys(chart));
        // tab_chart_online switches coin_h to its "twohours" row, giving the single value 300.
        chart.get().findViewById(R.id.tab_chart_online).performClick();
        assertEquals(List.of(300.0), ys(chart));
        assertTrue(((LinearLayout) chart.get().findViewById(R.id.chart)).getChildAt(0) instanceof GraphicalView);

        // The back button finishes the screen. A second screen is opened to test the logo button,
        // because the first one is already finishing.
        chart.get().findViewById(R.id.hd_back_button).performClick();
        assertTrue(chart.get().isFinishing());
        ActivityController<XYChartBuilderActivity> again = open(intent);
        again.get().findViewById(R.id.hd_logo_button).performClick();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void aboveAHundredRowsEveryFourthIsChartedUpToIndex120() {
        // 200 rows valued 1000 to 1199, so a point's y value tells which row it came from.
        double[] rates = new double[200];
        for (int i = 0; i < rates.length; i++)
            rates[i] = 1000 + i;
        storeCoins("coin_q", "day", rates);
        XYSeries series = series(open(chartIntent("coin")));
        // Indices 0, 4, … 116 are charted: 116 / 4 + 1 = 30 points. The last point has x 116 and y
        // 1000 + 116 = 1116.
        assertEquals(30, series.getItemCount());
        assertEquals(116.0, series.getX(29), 0);
        assertEquals(1116.0, series.getY(29), 0);
    }

    @Test
    public void goldIsChartedInTenthsAndTheYAxisSpansAQuarterPastTheData() {
        // Gold values are charted divided by ten: 1000 becomes 100 and 1800 becomes 180.
        storeGold("t0", "gold_18", "day", 1000, 0);
        storeGold("t1", "gold_18", "day", 1800, 0);
        ActivityController<XYChartBuilderActivity> chart = open(chartIntent("gold"));
        assertEquals(List.of(100.0, 180.0), ys(chart));
        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) saved(chart).getSerializable("renderer");
        // The data spans 100 to 180, a range of 80. A quarter of that is 20, so the axis runs from
        // 100 − 20 = 80 to 180 + 20 = 200.
        assertEquals(80.0, renderer.getYAxisMin(), 1e-9);
        assertEquals(200.0, renderer.getYAxisMax(), 1e-9);

        // Stored after the screen opened. The click must load it afresh for 150 (1500 / 10) to
        // appear.
        storeGold("t2", "gold_20", "day", 1500, 0);
        RadioButton center = chart.get().findViewById(R.id.btn_center);
        center.performClick();
        assertEquals("20 carat", center.getText().toString());
        assertEquals(List.of(150.0), ys(chart));
    }

    @Test
    public void aTypeOtherThanCoinGoldOrCurrencyLeavesTheChartEmpty() {
        storeCoins("coin_q", "day", 100);
        // open cannot be used, because it waits for at least one point. This test waits only until
        // a series has been saved at all.
        ActivityController<XYChartBuilderActivity> chart = Robolectric.buildActivity(XYChartBuilderActivity.class, chartIntent("silver")).setup();
        idleUntil(() -> saved(chart).getSerializable("current_series") != null);
        // A coin row exists, yet the "silver" type charts none of it.
        assertEquals(0, series(chart).getItemCount());
    }

    @Test
    public void theChartIsRestoredAfterRecreation() throws InterruptedException {
        storeCoins("coin_q", "day", 100, 140);
        ActivityController<XYChartBuilderActivity> chart = open(chartIntent("coin"));
        chart.recreate();
        // The recreated screen restores the series. The wait passes once it again holds both
        // points.
        idleUntil(() -> series(chart) != null && series(chart).getItemCount() == 2);
        settle(); // the new screen's own load has ended
        // One series, not two, so the restored series and the new screen's own load did not both
        // get added.
        assertEquals(1, ((XYMultipleSeriesDataset) saved(chart).getSerializable("dataset")).getSeriesCount());
        assertEquals(List.of(100.0, 140.0), ys(chart));
        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) saved(chart).getSerializable("renderer");
        // The data spans 100 to 140, a range of 40. A quarter is 10, so the axis minimum is 100 −
        // 10 = 90.
        assertEquals(90.0, renderer.getYAxisMin(), 1e-9);
        assertTrue(((LinearLayout) chart.get().findViewById(R.id.chart)).getChildAt(0) instanceof GraphicalView);
    }

    private static void storeCoins(String sub, String interval, double... rates) {
        // Codes t000, t001, … keep the stored order, and each row's sub doubles as its title.
        for (int i = 0; i < rates.length; i++)
            storeCoin(String.format("t%03d", i), sub, interval, rates[i]);
    }

    private static Intent chartIntent(String type) {
        // Names the activity by its class in the app's package, so buildActivity gets a complete
        // intent as the chart button would send.
        return new Intent().putExtra("chart_type", type).setClassName("com.ixberel.mazanneh", XYChartBuilderActivity.class.getName());
    }

    /** The chart screen, once its first load has filled the series. */
    private static ActivityController<XYChartBuilderActivity> open(Intent intent) {
        ActivityController<XYChartBuilderActivity> chart = Robolectric.buildActivity(XYChartBuilderActivity.class, intent).setup();
        // Returns only after the first background load has put at least one point into the series.
        idleUntil(() -> series(chart) != null && series(chart).getItemCount() > 0);
        return chart;
    }

    private static Bundle saved(ActivityController<XYChartBuilderActivity> chart) {
        Bundle state = new Bundle();
        // Every call saves afresh, so each reading reflects the screen's current state.
        chart.saveInstanceState(state);
        return state;
    }

    private static XYSeries series(ActivityController<XYChartBuilderActivity> chart) {
        // Null until the screen has saved a series under this key.
        return (XYSeries) saved(chart).getSerializable("current_series");
    }

    private static List<Double> ys(ActivityController<XYChartBuilderActivity> chart) {
        XYSeries series = series(chart);
        List<Double> ys = new ArrayList<>();
        // Collects y values in series order, so assertions compare both values and order.
        for (int i = 0; i < series.getItemCount(); i++)
            ys.add(series.getY(i));
        return ys;
    }
}
