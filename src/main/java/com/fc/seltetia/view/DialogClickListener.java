/*
 * Sends clicks from a dialog's views to one DialogListener, choosing the callback by view id: the
 * left, right and single buttons call onLeftClick, onRightClick and onConfirm. Taps on rows of
 * dialog_listView call onItemClick with the row position. Clicks on any other id are ignored.
 */
package com.fc.seltetia.view;

import android.view.View;
import android.widget.AdapterView;

import com.fc.seltetia.R;

class DialogClickListener implements View.OnClickListener,
        AdapterView.OnItemClickListener {
        private DialogListener callback;

        public DialogClickListener(DialogListener callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.dialog_btn_left:
                    callback.onLeftClick();
                    break;

                case R.id.dialog_btn_right:
                    callback.onRightClick();
                    break;

                case R.id.dialog_btn:
                    callback.onConfirm();
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.dialog_listView) {
                callback.onItemClick(position);
            }
        }
    }
