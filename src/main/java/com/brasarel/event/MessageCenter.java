package com.brasarel.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用内消息中心: a message posted from any thread reaches every registered listener on the main
 * thread, in the order they registered.
 */
public class MessageCenter {

    private static MessageCenter instance;

    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized MessageCenter getInstance() {
        if (instance == null) {
            instance = new MessageCenter();
        }
        return instance;
    }

    public synchronized void register(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    public void post(final int what, final int arg1, final int arg2, final Object obj) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<EventListener> targets;
                synchronized (MessageCenter.this) {
                    targets = new ArrayList<EventListener>(listeners);
                }
                for (EventListener listener : targets) {
                    // a listener that unregistered while an earlier one ran gets nothing
                    if (listeners.contains(listener)) {
                        listener.onEvent(what, arg1, arg2, obj);
                    }
                }
            }
        });
    }
}
