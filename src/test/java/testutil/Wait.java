/*
 * Polls a condition between short runs of the main looper, failing with an AssertionError after 10
 * seconds of real time.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, its clock going on 10 ms at a time, until a condition holds: the app's
 * network work answers on other threads and its screens wait on timers.
 */
public final class Wait {

    private Wait() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real sleep lets the work on other threads go on, since idleFor alone only
                // moves the looper's fake clock.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the tasks already due once the condition holds.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
