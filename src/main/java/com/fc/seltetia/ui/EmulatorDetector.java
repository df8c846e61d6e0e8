/*
 * Decides whether the app is running on an emulator. isEmulator builds a detector on the
 * application context and tries its checks in order: build fields, then whether the phone app is
 * installed, then, below Android 10, the device id, subscriber id and SIM serial against fixed
 * lists. The first check that matches sets the result and a detail text. The detail is logged
 * whether or not any check matched. The three telephony getters share one lazily created
 * TelephonyManager.
 */
package com.fc.seltetia.ui;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fc.seltetia.utils.AppUtils;
import com.lingku.apploadlib.log.LogUtil;

class EmulatorDetector {
    /**
     * Holds the application context, so an activity passed in is not kept by the detector.
     */
    private final Context appContext;

    private String[] qemuPhoneNumbers = {
            "15555215554", "15555215556", "15555215558", "15555215560",
            "15555215562", "15555215564", "15555215566", "15555215568",
            "15555215570", "15555215572", "15555215574", "15555215576",
            "15555215578", "15555215580", "15555215582", "15555215584"
    };
    /**
     * Compared against the device id in hasFakeDeviceId, ignoring case.
     */
    private String[] deviceIds = {
            "000000000000000",
            "e21833235b6eef10",
            "012345678912345"
    };
    /**
     * Compared against the subscriber id in hasFakeImsi.
     */
    private String[] imsis = {
            "310260000000000"
    };
    /**
     * Compared against the SIM serial in hasFakeSimSerial.
     */
    private String[] simSerials = {
            "89014103211118510720"
    };
    private String[] qemuPipes = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe"
    };
    private String[] genymotionPaths = {
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd"
    };
    private String[] hardwareNames = {
            "goldfish"
    };
    private SystemProperty[] qemuProperties = {
            new SystemProperty("init.svc.qemud", null),
            new SystemProperty("init.svc.qemu-props", null),
            new SystemProperty("qemu.hw.mainkeys", null),
            new SystemProperty("qemu.sf.fake_camera", null),
            new SystemProperty("qemu.sf.lcd_density", null),
            new SystemProperty("ro.bootloader", "unknown"),
            new SystemProperty("ro.bootmode", "unknown"),
            new SystemProperty("ro.hardware", "goldfish"),
            new SystemProperty("ro.kernel.android.qemud", null),
            new SystemProperty("ro.kernel.qemu.gles", null),
            new SystemProperty("ro.kernel.qemu", "1"),
            new SystemProperty("ro.product.device", "generic"),
            new SystemProperty("ro.product.model", "sdk"),
            new SystemProperty("ro.product.name", "sdk"),
            new SystemProperty("ro.serialno", null)
    };

    private EmulatorDetector(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Creates the shared TelephonyManager on first use and turns a null serial into an empty
     * string, which matches no entry in simSerials.
     */
    private String getSimSerialNumberSafe() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getSimSerialNumber() == null ? "" : telephonyManager.getSimSerialNumber();
    }

    /**
     * Returns true when the serial equals any listed value, ignoring case; an absent serial never
     * matches.
     */
    private boolean hasFakeSimSerial() {
        String simSerial = getSimSerialNumberSafe();
        for (String o : simSerials) {
            if (o.equalsIgnoreCase(simSerial)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Uses the same lazy setup as the SIM serial getter; a null device id becomes an empty string,
     * so the comparison loop needs no null check.
     */
    private String getDeviceIdSafe() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getDeviceId() == null ? "" : telephonyManager.getDeviceId();
    }

    private boolean hasFakeDeviceId() {
        String device = getDeviceIdSafe();
        for (String o : deviceIds) {
            if (o.equalsIgnoreCase(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the subscriber id, or an empty string when the telephony service reports none.
     */
    private String getSubscriberIdSafe() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getSubscriberId() == null ? "" : telephonyManager.getSubscriberId();
    }

    private boolean hasFakeImsi() {
        String imsi = getSubscriberIdSafe();
        for (String o : imsis) {
            if (o.equalsIgnoreCase(imsi)) {
                return true;
            }
        }
        return false;
    }

    private static class SystemProperty {
        private String name;
        private String value;

        private SystemProperty(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Shared by the three telephony getters; it stays null until one of them runs.
     */
    private TelephonyManager telephonyManager = null;

    /**
     * Returns true when any single build field equals a listed value. TextUtils.equals treats a
     * null field as unequal, so a missing field causes no error. Example: MODEL "sdk" alone is
     * enough, whatever the brand.
     */
    private boolean hasEmulatorBuildInfo() {
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String hardware = Build.HARDWARE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;

        return TextUtils.equals(brand, "generic")
                || TextUtils.equals(device, "generic")
                || TextUtils.equals(model, "sdk")
                || TextUtils.equals(product, "sdk")
                || TextUtils.equals(hardware, "goldfish")
                || TextUtils.equals(model, "google_sdk");
    }

    // Checks build info, the phone app and, below Android 10, known emulator telephony ids.
    public static boolean isEmulator(Context context) {
        EmulatorDetector detector = new EmulatorDetector(context);
        // Starts as false with an empty detail; if no branch matches, both stay that way and the
        // log line shows an empty detail.
        boolean result = false;
        String detail = "";
        if (detector.hasEmulatorBuildInfo()) {
            detail = "Brand: " + Build.BRAND + "\n"
                    + "Device: " + Build.DEVICE + "\n"
                    + "Hardware: " + Build.HARDWARE + "\n"
                    + "Product: " + Build.PRODUCT + "\n"
                    + "Serial: " + Build.SERIAL + "\n"
                    + "Model: " + Build.MODEL + "\n";
            result = true;
        } else if (!AppUtils.isPackageInstalled(context, "com.android.phone")) {
            // Reached only when the build fields look real; a missing com.android.phone package is
            // then enough on its own to mark an emulator.
            detail = "no phone app";
            result = true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // These checks run in order and stop at the first hit, so the detail names only one id
            // even if several match.
            if (detector.hasFakeDeviceId()) {
                detail = "getDeviceId: " + detector.getDeviceIdSafe();
                result = true;
            } else if (detector.hasFakeImsi()) {
                detail = "getImsi: " + detector.getSubscriberIdSafe();
                result = true;
            } else if (detector.hasFakeSimSerial()) {
                detail = "getSerialNumber: " + detector.getSimSerialNumberSafe();
                result = true;
            }
        }

        // Logs the detail on every call, under a fixed tag.
        LogUtil.log("tag", "emulator detail-->" + detail);
        return result;
    }
}
