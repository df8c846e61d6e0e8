/*
 * A Toast whose view is inflated from a layout resource and filled with HTML-formatted text, plus
 * an optional icon, depending on which of two known layouts is passed. The toast spans the screen
 * width, and setContent must run before show because it is what sets the view.
 */
package com.brasarel.util;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast extends Toast {

    protected Context context;

    public CustomToast(Context context) {
        super(context);

        this.context = context;

        // FILL_HORIZONTAL with zero offsets stretches the toast across the full width.
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.FILL_HORIZONTAL, 0, 0);
    }


    public void setContent(String message, int layout, int icon) {

        // The layout's root must be a RelativeLayout, or this cast throws.
        RelativeLayout toastRoot = (RelativeLayout) LayoutInflater.from(context).inflate(
                layout, null, false);

        setView(toastRoot);

        if (toastRoot != null) {
            if (layout == ResourceIds.getInstance().getLayoutId("fc_view_toast")) {
                TextView textView = (TextView) toastRoot.findViewById(ResourceIds.getInstance().getViewId("fc_toast_default_text"));
                textView.setText(Html.fromHtml(message));
            } else if (layout == ResourceIds.getInstance().getLayoutId("fc_view_toast_pic")) {
                TextView textView = (TextView) toastRoot.findViewById(ResourceIds.getInstance().getViewId("fc_msg"));
                textView.setText(Html.fromHtml(message));
                ImageView iconView = (ImageView) toastRoot.findViewById(ResourceIds.getInstance().getViewId("fc_icon"));
                if (icon != 0) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setBackgroundResource(icon);
                } else {
                    // INVISIBLE keeps the icon's space in the layout, so the text does not shift.
                    iconView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
