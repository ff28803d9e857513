package com.ixberel.mazanneh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void afterTheSplashTheMainScreenShowsTheCoinTab() {
        MazanneActivity activity = Robolectric.buildActivity(MazanneActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("Coin", ((TextView) activity.findViewById(R.id.titleName)).getText().toString());
        assertEquals("Change", ((TextView) activity.findViewById(R.id.titleChange)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.hd_title)).getText().toString().startsWith("Last update:"));
    }
}
