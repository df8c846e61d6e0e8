package com.fc.seltetia.ui.high;

/**
 * Taps on a ViewChoicePicItem: pick a screenshot for a slot, or show the slot's example picture.
 */
public interface ResultCallback {

    void onPickPicture(int position);

    void onShowExample(String url);
}
