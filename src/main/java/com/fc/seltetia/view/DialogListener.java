/*
 * Only onItemClick carries data, the clicked row's position; the other callbacks take no
 * arguments, so a listener tells its buttons apart by which method runs.
 */
package com.fc.seltetia.view;

/**
 * Callbacks of a DialogHelper dialog. Every method does nothing here; callers override the ones
 * their dialog type fires. DialogClickListener fires onLeftClick/onRightClick (two buttons),
 * onConfirm (the single button) and onItemClick (list rows); DialogWindow fires onCancel on the
 * back key.
 */
public class DialogListener {

    public void onLeftClick() {
    }

    public void onRightClick() {
    }

    public void onConfirm() {
    }

    public void onCancel() {
    }

    public void onItemClick(int position) {
    }
}
