package com.airbnb.lottie.f;

import android.util.Log;

import com.airbnb.lottie.c_2;

import java.util.HashSet;
import java.util.Set;

public class c implements com.airbnb.lottie.h {
    /**
     * Messages already warned about. The set is shared by every instance and never cleared, so
     * each distinct text is logged once per process.
     */
    private static final Set<String> a = new HashSet<>();

    @Override
    public void a(String message) {
        b(message, null);
    }

    // Debug output is only written while the debug flag is set.
    public void b(String message, Throwable e) {
        if (c_2.a) {
            Log.d("LOTTIE", message, e);
        }
    }

    @Override
    public void b(String message) {
        a(message, null);
    }

    // Each warning message is logged only once.
    @Override
    public void a(String message, Throwable e) {
        if (a.contains(message)) {
            return;
        }
        Log.w("LOTTIE", message, e);
        a.add(message);
    }
}
