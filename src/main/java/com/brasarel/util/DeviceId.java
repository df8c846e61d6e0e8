/*
 * Produces one stable UUID for the device, held in a static volatile field and in a private
 * preferences file so it survives restarts. The first construction in a process fills the field
 * under a class lock with double-checked locking, and later constructions and getters reuse it.
 * When nothing is stored, the UUID is a name-based hash of ANDROID_ID, else of the telephony id
 * below Q, else random, and is then saved.
 */
package com.brasarel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceId {
    protected static volatile UUID deviceUuid;

    public DeviceId(Context context) {

        if (deviceUuid == null) {
            synchronized (DeviceId.class) {
                if (deviceUuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences("taojin_device_id.xml",
                            Context.MODE_PRIVATE);
                    String id = prefs.getString("device_id", null);

                    // A stored id wins over every other source, so the UUID stays the same even if
                    // ANDROID_ID later changes.
                    if (id != null) {
                        deviceUuid = UUID.fromString(id);
                    } else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        try {
                            // That one listed ANDROID_ID value, or none, seeds nothing. Such
                            // devices fall back to the telephony id (below Q only) or to a random
                            // UUID.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                String deviceId = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId() : null;

                                deviceUuid = !TextUtils.isEmpty(deviceId) ? UUID.nameUUIDFromBytes(deviceId
                                        .getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        // Only a freshly derived UUID is written back, and commit blocks until the
                        // file is saved.
                        prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return deviceUuid;
    }

    public String getDeviceIdMd5() {
        return toMd5(getDeviceUuid().toString());
    }


    /**
     * Hex-encodes the MD5 of value's bytes in the platform default charset. If MD5 is unavailable,
     * value is returned unchanged.
     */
    private String toMd5(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(value.getBytes());
            byte[] b = md.digest();
            int i;
            StringBuffer sb = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Bytes are signed, so -1 becomes 255 here and is emitted as ff.
                if (i < 0) {
                    i += 256;
                }

                // Pads values below 16, so 10 gives 0a, and each digest yields 32 characters.
                if (i < 16) {
                    sb.append("0");
                }

                sb.append(Integer.toHexString(i));
            }

            value = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return value;
    }
}
