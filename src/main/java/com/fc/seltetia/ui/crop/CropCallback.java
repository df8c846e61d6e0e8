package com.fc.seltetia.ui.crop;

/**
 * Receives the picked (and cropped) image from ImagePicker.
 */
public interface CropCallback {

    void onCropResult(CropResult result);
}
