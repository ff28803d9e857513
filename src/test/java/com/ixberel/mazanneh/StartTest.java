/*
 * Starts the app through startApp and checks the main screen it lands on: the Coin and Change
 * column titles, and a header that begins with the last-update label.
 */
package com.ixberel.mazanneh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void afterTheSplashTheMainScreenShowsTheCoinTab() {
        MazanneActivity activity = startApp();

        assertEquals("Coin", ((TextView) activity.findViewById(R.id.titleName)).getText().toString());
        assertEquals("Change", ((TextView) activity.findViewById(R.id.titleChange)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.hd_title)).getText().toString().startsWith("Last update: "));
    }
}
