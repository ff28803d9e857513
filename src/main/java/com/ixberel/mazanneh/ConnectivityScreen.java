/*
 * Replaces the host activity's content with an offline screen that has a retry button and
 * shortcuts to the Wi‑Fi and wireless settings screens. show stores the activity and handler and
 * then builds the layout, and every click listener reads those stored fields later. A retry sends
 * empty message 0 to the handler only when HttpFetcher reports a connection; otherwise it shows a
 * toast and leaves this screen in place. Both settings screens are started with request code 0, so
 * returning from either of them reaches the host's onActivityResult.
 */
package com.ixberel.mazanneh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberel.mazanneh.base.HttpFetcher;

public class ConnectivityScreen {

    Context context = null;
    Activity activity = null;
    Handler handler = null;

    /**
     * The same activity is kept as both Activity and Context, and the listeners created below read
     * these fields when clicked, so they must be set before setupLayout runs.
     */
    public void show(Activity activity,Handler handler) {
        this.activity = activity;
        this.context  = activity;
        this.handler = handler;

        setupLayout();
    }

    /**
     * Depends on show having filled the fields first; called on its own, activity is still null.
     */
    public void setupLayout() {

        activity.setContentView(R.layout.no_net);

        TextView tvTitle = (TextView) activity.findViewById(R.id.title_net);
        Button btnRefresh = (Button) activity.findViewById(R.id.refresh_net);
        Button btnWifi = (Button) activity.findViewById(R.id.wifi_net);
        Button btnData = (Button) activity.findViewById(R.id.data_net);

        tvTitle.setText(context.getResources().getString(R.string.fp_text));
        btnRefresh.setText(context.getResources().getString(R.string.fp_ref));
        btnWifi.setText(context.getResources().getString(R.string.fp_net));
        btnData.setText(context.getResources().getString(R.string.fp_data));

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Message 0 is the only signal sent, and the handler's owner decides what a
                // restored connection leads to.
                if (HttpFetcher.isOnline(context)) {
                    handler.sendEmptyMessage(0);
                } else {
                    Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.txt_no_net),
                            Toast.LENGTH_LONG).show();
                }

            }
        });

        btnWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 makes the activity recheck the network on return.
                // startActivity throws if no settings screen handles the intent. The exception is
                // caught so the tap just does nothing.
                try {
                    activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        btnData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // This button shares request code 0 and the catch-and-log handling with the
                    // Wi‑Fi button, so both return paths lead to the same result handling.
                    activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

}
