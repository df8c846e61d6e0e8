/*
 * Static wrappers that hand each message, with an optional throwable, to one shared c logger.
 */
package com.airbnb.lottie.f;

public class d {
    private static com.airbnb.lottie.h a = new c();

    public static void a(String s) {
        a.a(s);
    }

    public static void b(String s) {
        a.b(s);
    }

    public static void a(String s, Throwable e) {
        a.a(s, e);
    }
}
