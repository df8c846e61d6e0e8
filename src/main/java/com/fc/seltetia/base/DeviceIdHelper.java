/*
 * Fetches device identifiers through the mdid SDK and passes them to a callback. initDeviceIds
 * starts the SDK with this object as its listener, and the SDK then calls OnSupport. OnSupport
 * reads the IDs when support is reported, shuts the supplier down, logs the values and forwards
 * them.
 */
package com.fc.seltetia.base;

import android.content.Context;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.lingku.apploadlib.log.LogUtil;

public class DeviceIdHelper implements IIdentifierListener {

    public interface DeviceIdCallback {
        void onDeviceIdsReceived(boolean isSupported, String udid, String oaid, String vaid, String aaid);
    }


    private DeviceIdCallback callback;

    /**
     * The callback may be null; OnSupport then only logs the IDs.
     */
    public DeviceIdHelper(DeviceIdCallback callback) {
        this.callback = callback;
    }

    public int initDeviceIds(Context context) {
        int result = initMdidSdk(context);
        LogUtil.log("tag", "android Q getDeviceIds() initSdk result:" + result);

        // The InitSdk return code is logged and returned unchanged, so callers can inspect it.
        return result;
    }

    private int initMdidSdk(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        // udid is never filled here, so it always reaches the callback as an empty string. The
        // other IDs also stay empty when the supplier is null or support is false.
        String udid = "";
        String oaid = "";
        String vaid = "";
        String aaid = "";
        if (supplier != null) {
            if (isSupport) {
                oaid = supplier.getOAID();
                vaid = supplier.getVAID();
                aaid = supplier.getAAID();
            }
            // shutDown runs whenever a supplier is given, even when isSupport is false.
            supplier.shutDown();
        }
        LogUtil.log("tag", "android Q getDeviceIds():\nisSupport:" + isSupport + "\nudid=" + udid + "\noaid=" + oaid + "\nvaid=" + vaid + "\naaid=" + aaid);

        if (callback != null) {
            callback.onDeviceIdsReceived(isSupport, udid, oaid, vaid, aaid);
        }
    }
}
