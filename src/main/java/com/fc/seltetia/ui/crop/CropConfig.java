package com.fc.seltetia.ui.crop;

import android.net.Uri;

/**
 * What ImagePicker is asked for: how to pick and crop, and how the result is saved (fileName in
 * the share image folder, longest side maxSize, at most maxKb).
 */
public class CropConfig {

    /**
     * Request codes start here (the bits ViewWebNew.handleActivityResult checks for the picker's
     * results); the tag is added so callers can tell their pickers apart.
     */
    private static final int REQUEST_CODE_BASE = 0xf0000;

    /** The step ImagePicker is at: 1 camera file, 2 gallery pick, 3 crop output. */
    public int mode;
    /** The file the crop screen writes to. */
    public Uri outputUri;
    /** Crop the picked image before it is delivered (the page's file input goes through the crop screen). */
    public boolean directCrop = true;
    /** Longest side of the delivered bitmap, in pixels. */
    public int maxSize;
    /** Accept only pictures of this phone's screen size (or rotated). */
    public boolean checkOrientation;
    /** Handed back in CropResult.tag. */
    public int tag;
    /** Name of the saved JPEG in the share image folder. */
    public String fileName;
    /** Size cap of the saved JPEG in KB. */
    public int maxKb = 100;

    public int getRequestCode() {
        return REQUEST_CODE_BASE + tag;
    }
}
