/*
 * Abstract refresh hook kept in a view's tag. refreshChildren, queued with post(), calls refresh()
 * on each direct child of a group whose tag is a Refreshable, and skips null groups and nested
 * views.
 */
package com.fc.seltetia.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class Refreshable {

    public abstract void refresh();

    public static void refreshChildren(final ViewGroup group) {
        if (group != null) {
            group.post(new Runnable() {
                @Override
                public void run() {
                    for(int i=0; i<group.getChildCount(); i++) {
                        View view = group.getChildAt(i);
                        if (view.getTag() instanceof Refreshable) {
                            ((Refreshable)view.getTag()).refresh();
                        }
                    }
                }
            });
        }
    }
}
