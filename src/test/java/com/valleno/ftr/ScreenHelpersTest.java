package com.valleno.ftr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void timeFormatterWritesMinutesAndSecondsAndHoursOnlyFromAnHour() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void titleBlinkerRepeatsWhileRunningAndStopsWhenCleared() {
        final int[] runs = {0};
        TitleBlinker blinker = new TitleBlinker(() -> runs[0]++);
        blinker.handler.postDelayed(blinker.runnable, blinker.interval);
        blinker.running = true;

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(blinker.interval * 3));
        assertEquals(3, runs[0]);

        blinker.running = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(blinker.interval * 3));
        assertEquals(4, runs[0]);
    }
}
