/*
 * Static helpers for rendering code: building a line or cubic path, trimming a path to a fraction
 * of its length, reading a matrix's scale, caching screen density, and small checks on exceptions
 * and year/month/day order. The trim and matrix helpers reuse static scratch objects (a
 * PathMeasure, two Paths and a four-float array), so concurrent calls would share the same
 * buffers. The trim and saveLayer work is bracketed by c_2.a and c_2.b calls with matching labels,
 * and every return from the trim closes its bracket.
 */
package com.airbnb.lottie.f;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.provider.Settings;

import com.airbnb.lottie.a.a.s;
import com.airbnb.lottie.c_2;

import java.io.Closeable;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLException;

public final class h {

    private static final PathMeasure a = new PathMeasure();
    private static final Path b = new Path();
    private static final Path c = new Path();
    /**
     * Holds two points as x0, y0, x1, y1 and is overwritten by both matrix helpers before each
     * mapPoints call.
     */
    private static final float[] d = new float[4];

    /**
     * The point (sqrt2, sqrt2) lies at distance 2 from the origin, so half its mapped distance
     * gives the matrix scale.
     */
    private static final float e = (float) Math.sqrt(2);
    /**
     * Cached display density, where -1 means it has not been read yet.
     */
    private static float f = -1f;

    /**
     * Control points are offsets from the start and end points, not absolute positions; a straight
     * line is drawn unless both are present and at least one is non-zero.
     */
    public static Path a(PointF startPoint, PointF endPoint, PointF control1, PointF control2) {
        Path path = new Path();
        path.moveTo(startPoint.x, startPoint.y);
        if (control1 != null && control2 != null &&
                (control1.length() != 0 || control2.length() != 0)) {
            path.cubicTo(startPoint.x + control1.x, startPoint.y + control1.y, endPoint.x + control2.x,
                    endPoint.y + control2.y, endPoint.x, endPoint.y);
        } else {
            path.lineTo(endPoint.x, endPoint.y);
        }
        return path;
    }

    /**
     * A null closeable is ignored and checked exceptions from close are swallowed, but runtime
     * exceptions still propagate.
     */
    public static void a(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps the origin and (sqrt2, sqrt2), then halves the distance between them. For a uniform
     * scale of 3 the points become (0,0) and (4.24,4.24), which are 6 apart, so the result is 3;
     * translation cancels because both points move together.
     */
    public static float a(Matrix matrix) {
        d[0] = 0;
        d[1] = 0;
        d[2] = e;
        d[3] = e;
        matrix.mapPoints(d);
        return (float) Math.hypot(d[2] - d[0], d[3] - d[1]) / 2;
    }

    public static boolean b(Matrix matrix) {
        // True when the matrix maps two distinct points onto the same x or the same y.
        d[0] = 0;
        d[1] = 0;
        d[2] = 37394.73f;
        d[3] = 39575.234f;
        matrix.mapPoints(d);
        return d[0] == d[2] || d[1] == d[3];
    }

    /**
     * Start and end are read as percentages and the offset as degrees, each scaled to a fraction:
     * 25, 75 and 90 become 0.25, 0.75 and 0.25. Nothing happens when trimPath is null or
     * trimPath.g() is true.
     */
    public static void a(Path p, s trimPath) {
        if (trimPath == null || trimPath.g()) {
            return;
        }
        a(p,
                ((com.airbnb.lottie.a.b.c) trimPath.d()).i() / 100f,
                ((com.airbnb.lottie.a.b.c) trimPath.e()).i() / 100f,
                ((com.airbnb.lottie.a.b.c) trimPath.f()).i() / 360f);
    }

    /**
     * Trims {@code p} to the part between the given start and end fractions of its length,
     * shifted by the offset fraction.
     */
    public static void a(Path p, float startValue, float endValue, float offsetValue) {
        c_2.a("applyTrimPathIfNeeded");

        // getLength covers only the first contour of p.
        a.setPath(p, false);
        float length = a.getLength();
        // p is left unchanged for a start 1, end 0 pair, for paths shorter than one unit, and when
        // end minus start is within 0.01 of 1, such as a trim from 0 to 1.
        if (startValue == 1.0f && endValue == 0f) {
            c_2.b("applyTrimPathIfNeeded");
            return;
        }
        if (length < 1f || Math.abs(endValue - startValue - 1) < .01) {
            c_2.b("applyTrimPathIfNeeded");
            return;
        }
        float start = length * startValue;
        float end = length * endValue;
        // Reversed fractions are swapped, so start 0.8 and end 0.2 trim the same span as 0.2 to
        // 0.8.
        float newStart = Math.min(start, end);
        float newEnd = Math.max(start, end);

        float offset = offsetValue * length;
        newStart += offset;
        newEnd += offset;

        // Bring positions that fall outside the path back onto it.
        if (newStart >= length && newEnd >= length) {
            newStart = g.a(newStart, length);
            newEnd = g.a(newEnd, length);
        }

        if (newStart < 0) {
            newStart = g.a(newStart, length);
        }
        if (newEnd < 0) {
            newEnd = g.a(newEnd, length);
        }

        // A trim that starts and ends on the same point draws nothing.
        if (newStart == newEnd) {
            p.reset();
            c_2.b("applyTrimPathIfNeeded");
            return;
        }
        // When start lies after end, start moves back one length so the span crosses 0. For length
        // 100, start 80 and end 20, start becomes -20, getSegment clamps this to 0..20, and the
        // tail 80..100 is added below.
        if (newStart >= newEnd) {
            newStart -= length;
        }
        b.reset();
        // startWithMoveTo is true, so each piece begins its own contour.
        a.getSegment(newStart, newEnd, b, true);

        // A segment that wraps past the path's end is joined from two parts.
        if (newEnd > length) {
            c.reset();
            // For length 100, start 90 and end 130, the first piece covers 90..100 and this adds
            // 0..30.
            a.getSegment(0, newEnd % length, c, true);
            b.addPath(c);
        } else if (newStart < 0) {
            c.reset();
            a.getSegment(newStart + length, length, c, true);
            b.addPath(c);
        }
        p.set(b);
        c_2.b("applyTrimPathIfNeeded");
    }

    /**
     * The system density is read on the first call and then returned from f.
     */
    public static float a() {
        if (f == -1f) {
            f = Resources.getSystem().getDisplayMetrics().density;
        }
        return f;
    }

    /**
     * Returns the animator duration scale, or 1 when the setting is absent. The setting moved to
     * Settings.Global in API 17, and older releases read it from Settings.System.
     */
    public static float a(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } else {
            //noinspection deprecation
            return Settings.System.getFloat(context.getContentResolver(), Settings.System.ANIMATOR_DURATION_SCALE, 1f);
        }
    }

    /**
     * When sizes differ, the source is recycled after scaling, so callers must not use srcBitmap
     * again.
     */
    public static Bitmap a(Bitmap srcBitmap, int width, int height) {
        if (srcBitmap.getWidth() == width && srcBitmap.getHeight() == height) {
            return srcBitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(srcBitmap, width, height, true);
        srcBitmap.recycle();
        return scaled;
    }

    /**
     * True when t is an instance of any listed network or channel exception type, subclasses
     * included; null gives false.
     */
    public static boolean a(Throwable t) {
        return t instanceof SocketException ||
                t instanceof ClosedChannelException ||
                t instanceof InterruptedIOException ||
                t instanceof ProtocolException ||
                t instanceof SSLException ||
                t instanceof UnknownHostException ||
                t instanceof UnknownServiceException;
    }

    public static void a(Canvas canvas, RectF rect, Paint paint) {
        a(canvas, rect, paint, Canvas.ALL_SAVE_FLAG);
    }

    /**
     * From API 23 the overload without flags is used, so saveFlags only takes effect on older
     * releases.
     */
    public static void a(Canvas canvas, RectF rect, Paint paint, int saveFlags) {
        c_2.a("Utils#saveLayer");
        if (android.os.Build.VERSION.SDK_INT < 23) {
            canvas.saveLayer(rect, paint, saveFlags);
        } else {
            canvas.saveLayer(rect, paint);
        }
        c_2.b("Utils#saveLayer");
    }

    /**
     * Zeros are skipped so they cannot wipe out the product. All zeros give 17, and (2, 0, 0, 0)
     * gives (int)(31*17*2) = 1054; the int cast truncates fractions at each step.
     */
    public static int a(float a, float b, float c, float d) {
        int result = 17;
        if (a != 0) {
            result = (int) (31 * result * a);
        }
        if (b != 0) {
            result = (int) (31 * result * b);
        }
        if (c != 0) {
            result = (int) (31 * result * c);
        }
        if (d != 0) {
            result = (int) (31 * result * d);
        }
        return result;
    }

    /**
     * Compares year, then month, then day, and returns true when the date is on or after the
     * target, including when it is equal.
     */
    public static boolean a(int year, int month, int day,
                            int targetYear, int targetMonth, int targetDay) {
        if (year < targetYear) {
            return false;
        }
        if (year > targetYear) {
            return true;
        }

        if (month < targetMonth) {
            return false;
        }
        if (month > targetMonth) {
            return true;
        }

        return day >= targetDay;
    }
}
