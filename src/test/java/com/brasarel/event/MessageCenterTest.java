/*
 * Checks MessageCenter delivery: a post from a background thread reaches a registered listener
 * with its four values once the main looper is idled, and after unregister a post reaches nothing.
 */
package com.brasarel.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.brasarel.base.FCApplication;

import java.util.ArrayList;
import java.util.List;

import testutil.Device;

@RunWith(RobolectricTestRunner.class)
@Config(application = FCApplication.class)
public class MessageCenterTest {

    @Test
    public void deliversToRegisteredListenersOnlyUntilTheyUnregister() throws Exception {
        Device.freshBus();
        final List<String> got = new ArrayList<>();
        // Each delivery is recorded as what/arg1/arg2/obj, so the post below appears as
        // "2/1/0/42".
        EventListener listener = (what, arg1, arg2, obj) -> got.add(what + "/" + arg1 + "/" + arg2 + "/" + obj);
        MessageCenter.getInstance().register(listener);

        Thread poster = new Thread(() -> MessageCenter.getInstance().post(2, 1, 0, "42"));
        poster.start();
        poster.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2/1/0/42]", got.toString());

        MessageCenter.getInstance().unregister(listener);
        MessageCenter.getInstance().post(9, 1, 0, "42");
        shadowOf(Looper.getMainLooper()).idle();
        // Still one entry: the post of 9 after unregister was not delivered.
        assertEquals(1, got.size());
    }
}
