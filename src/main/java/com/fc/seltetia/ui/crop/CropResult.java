package com.fc.seltetia.ui.crop;

import android.graphics.Bitmap;

/**
 * The outcome of a pick: status 1 with the saved file and its bitmap, or status 0.
 */
public class CropResult {

    /** CropConfig.tag of the request. */
    public int tag;
    /** 1 saved, 0 failed. */
    public int status;
    /** Path of the saved JPEG. */
    public String filePath;
    public Bitmap bitmap;
    /** For a gallery pick, the picked image's Uri as a string. */
    public String dataUri;
}
