/*
 * Main screen of a rates viewer with coin, currency and gold lists. A splash signals
 * connectivityHandler, which shows either the offline screen or the main layout with tabs and a
 * list. A background thread loads rates through RateLoader. A once-per-second countdownHandler
 * tick hides the refresh spinner, rebuilds the adapter for the current chartType, and starts a new
 * load when the 15-minute countdown reaches zero. chartType, countdownSeconds, fetchThread, the
 * header and the tab controller are static, so every instance shares them. Settings screens opened
 * with request code 0 return through onActivityResult to recheck the connection.
 */
package com.ixberel.mazanneh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberel.mazanneh.ui.HeaderBar;
import com.ixberel.mazanneh.ui.TabController;
import com.ixberel.mazanneh.rates.CoinRecord;
import com.ixberel.mazanneh.rates.CurrencyQuote;
import com.ixberel.mazanneh.rates.GoldQuote;
import com.ixberel.mazanneh.rates.RateLoader;
import com.ixberel.mazanneh.base.AdBanner;
import com.ixberel.mazanneh.base.AppApplication;
import com.ixberel.mazanneh.base.DeviceInfo;
import com.ixberel.mazanneh.base.HttpFetcher;
import com.ixberel.mazanneh.base.SelfUpdater;
import com.ixberel.mazanneh.base.TimeFormatter;

public class MazanneActivity extends Activity {


    SelfUpdater selfUpdater;

    /**
     * Name of the tab currently shown. listHandler sets it, finishRefresh reads it to rebuild the
     * same list, and the chart screen receives it. Only "coin", "currency" and "gold" are
     * assigned.
     */
    static String chartType = "coin";
    public static boolean updateInProgress = false;
    public static boolean suppressUpdateLabel = false;

    /**
     * Period of the countdown tick; at 1000 ms, countdownSeconds counts real seconds.
     */
    int tickIntervalMs = 1000;
    int fetchTimeoutMs = 40000;

    /**
     * Seconds until the next automatic load: 15 * 60 = 900, so the first tick shows 14:59.
     */
    static int countdownSeconds = 15 * 60;
    static Thread fetchThread = null;

    public boolean isInitialLoad = true;

    /**
     * Receives message 0 from the splash or from the offline screen's retry button, and any
     * message triggers a fresh connectivity check.
     */
    Handler connectivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isInitialLoad = false;

            checkConnectivityAndLoad(); //recheck network connection
        }
    };

    Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.what selects the tab: 0 is coin, 1 is currency, 2 is gold, and other values are
            // ignored. Each branch stores chartType before building its adapter, so a later
            // finishRefresh rebuilds the same tab.
            switch (msg.what) {
                case 0:
                    chartType = "coin";
                    listAdapter = CoinRecord.createAdapter(MazanneActivity.this, null, "last");
                    refreshListAdapter();
                    break;
                case 1:
                    chartType = "currency";
                    listAdapter = CurrencyQuote.createAdapter(MazanneActivity.this, null, "last");
                    refreshListAdapter();
                    break;
                case 2:
                    chartType = "gold";
                    listAdapter = GoldQuote.createAdapter(MazanneActivity.this, null, "last");
                    refreshListAdapter();
                    break;
            }
        }
    };


    /**
     * Ticks once a second and reschedules itself until the activity is destroyed. Each tick closes
     * an outstanding refresh, unless suppressed, and updates the countdown.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // While suppressUpdateLabel is set, the title and list are left alone but the
                // countdown keeps running.
                if(!suppressUpdateLabel) {
                    finishRefresh();

                    TextView tvTitle = ((TextView)findViewById(R.id.hd_title));
                    // When no update time has been stored yet, this falls back to the current
                    // time, so the label shows now.
                    Long lng = AppApplication.prefs.getLong("lastUpdateTime", System.currentTimeMillis());

                    tvTitle.setText(getString(R.string.last_update) + " " + new TimeFormatter(lng).format());
                }

                countdownSeconds--;

                // Seconds are not zero-padded, so 845 is shown as 14:5.
                countdownButton.setText((countdownSeconds / 60) + ":" + (countdownSeconds % 60));

                // refreshData puts the count back to 900, so the next tick shows 14:59 again.
                if (countdownSeconds == 0) {
                    //reset
                    refreshData();
                }

                // Re-posting at the end keeps the tick going; onDestroy removes the pending what
                // == 1 messages to stop it.
                countdownHandler.sendEmptyMessageDelayed(1, tickIntervalMs);
            }
        }
    };






    Handler selfUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };




    SplashHelper splashHelper = new SplashHelper();
    Context appContext = null;

    ListView listView = null;
    Button countdownButton = null;
    ImageView refreshImage = null;
    ProgressBar refreshProgress = null;

    SimpleAdapter listAdapter = null;


    /**
     * Shows the spinner in place of the refresh icon. The next countdown tick hides it again
     * through finishRefresh, independent of when the fetch thread ends.
     */
    private void refreshData() {
        countdownSeconds = 15 * 60;
        refreshProgress.setVisibility(View.VISIBLE);
        refreshImage.setVisibility(View.INVISIBLE);

        // Interrupts the previous fetch thread, if any, before the shared static reference is
        // replaced.
        interruptThread(fetchThread);

        fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loads in two passes, with "last" and then "all" as the final argument; the list
                // adapters are built with "last".
                RateLoader.fetchRates(MazanneActivity.this, "all", "all", "last");
                RateLoader.fetchRates(MazanneActivity.this, "all", "all", "all");
            }
        });

        fetchThread.start();
    }

    private void interruptThread(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Acts only while the spinner is visible, so the first tick after a refresh swaps the icons
     * back and rebuilds the list once, and later ticks skip this.
     */
    private void finishRefresh() {
        if (refreshProgress.getVisibility() == View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshProgress.setVisibility(View.INVISIBLE);
                    refreshImage.setVisibility(View.VISIBLE);
                }
            });

            // Goes through listHandler so the per-tab switch is reused; a chartType outside the
            // three names rebuilds nothing.
            if (chartType.equals("coin")) {
                listHandler.sendEmptyMessage(0);
            } else if (chartType.equals("currency")) {
                listHandler.sendEmptyMessage(1);
            } else if (chartType.equals("gold")) {
                listHandler.sendEmptyMessage(2);
            }
        }
    }

    static HeaderBar headerBar = new HeaderBar();
    static TabController tabController = new TabController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;

        DeviceInfo.measureScreen(this);

        // Extra-large screens are locked to landscape before any layout is shown.
        if (DeviceInfo.getTag().equals("XLARGE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        splashHelper.show(this, connectivityHandler);

        if(selfUpdater == null) {
            selfUpdater = new SelfUpdater(this);
            selfUpdater.startSelfUpdate(this, selfUpdateHandler, true, AppConfig.lastVersionUrl);
        }

        DeviceInfo.startLogin(this, AppConfig.deviceUrl);
    }


    /**
     * Runs after the splash, after a retry, and on return from settings. When offline it shows the
     * retry screen; when online it builds the main views and starts the tick.
     */
    private void checkConnectivityAndLoad() {
        if (!HttpFetcher.isOnline(this)) {
            //go to network settings
            new ConnectivityScreen().show(this, connectivityHandler);

            headerBar.init(this, 3);
        } else {
            //show main activity
            setupViews();

            //start the countdown
            countdownHandler.sendEmptyMessageDelayed(1, tickIntervalMs);

            listAdapter = CoinRecord.createAdapter(this, null, "last");
            refreshListAdapter();
        }
    }

    private void setupViews() {
        // Swaps in the main layout; the list, buttons and refresh views looked up below exist only
        // after this call.
        setContentView(R.layout.main);

        // Column view ids are static on each record type and must be set before any createAdapter
        // call. All three tabs share the list_item layout and the same ids.
        CoinRecord.CoinColumnIds.layoutId = R.layout.list_item;
        CoinRecord.CoinColumnIds.setViewIds(R.id.ctrl, R.id.row_title, R.id.row_today_sell, R.id.row_yesterday_buy, R.id.row_change, R.id.row_image);

        CurrencyQuote.CurrencyColumnIds.layoutId = R.layout.list_item;
        CurrencyQuote.CurrencyColumnIds.setViewIds(R.id.ctrl, R.id.row_title, R.id.row_today_sell, R.id.row_yesterday_buy, R.id.row_change, R.id.row_image);

        GoldQuote.GoldColumnIds.layoutId = R.layout.list_item;
        GoldQuote.GoldColumnIds.setViewIds(R.id.ctrl, R.id.row_title, R.id.row_today_sell, R.id.row_yesterday_buy, R.id.row_change, R.id.row_image);

        headerBar.init(this, 1);
        tabController.attach(this, listHandler);

        bindButtons();
        listView = (ListView) findViewById(R.id.listview);

        // Shows the coin tab right away, then starts a load. bindButtons must run before this,
        // because refreshData uses refreshProgress and refreshImage.
        listHandler.sendEmptyMessage(0);
        refreshData();

        new AdBanner(this, (ImageView) findViewById(R.id.pImageView));

        showCreditsOnLongPress(findViewById(R.id.hd_title));
    }

    private void bindButtons() {

        countdownButton = (Button) findViewById(R.id.btn_sixty);
        countdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While updateInProgress is set, a manual refresh is refused with a toast.
                // Otherwise loading restarts and the countdown returns to 900 seconds.
                if(updateInProgress) {
                    Toast.makeText(MazanneActivity.this, getString(R.string.update_progress), Toast.LENGTH_SHORT).show();
                } else {
                    refreshData();
                    countdownSeconds=15*60;
                }
            }
        });

        refreshImage = (ImageView) findViewById(R.id.refresh_image);
        refreshProgress = (ProgressBar) findViewById(R.id.refresh_progress);

        findViewById(R.id.btn_show_chart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(updateInProgress) {
                    Toast.makeText(MazanneActivity.this, getString(R.string.update_progress), Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent(MazanneActivity.this, XYChartBuilderActivity.class);
                    // The chart screen receives the current tab name under "chart_type".
                    i.putExtra("chart_type", chartType);
                    startActivity(i);
                }
            }
        });
    }

    private void refreshListAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(listAdapter);
                listView.invalidate();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-rescheduling tick; without this the handler keeps posting after the
        // activity is gone.
        countdownHandler.removeMessages(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 comes from the offline screen's settings buttons. Returning re-runs the
        // check, which shows either the offline screen or the main screen.
        switch (requestCode) {
            case 0:
                checkConnectivityAndLoad();
                break;
        }

    }

    /**
     * Static counter of long presses on the title, shared across instances.
     */
    private static int tapCount = 0;
    private void showCreditsOnLongPress(View v) {
        final AlertDialog dialog = new AlertDialog.Builder(v.getContext()).create();
        dialog.setMessage("PROGRAMMER:\n\n\t J A N E \n\t\t\t D O E \n\t\t\t\t\t S M I T H");

        if(v!=null) {
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    tapCount++;

                    // The dialog opens on the sixth long press, when the counter first exceeds 5,
                    // and the count then restarts.
                    if(!dialog.isShowing() && tapCount > 5) {
                        dialog.show();
                        tapCount = 0;
                    }

                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }
}
