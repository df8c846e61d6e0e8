/*
 * Adds a loading-more footer to the given ListView and toggles it. showLoading makes the footer's
 * inner layout visible and posts a restart of its frame animation. hideLoading removes that post
 * if it has not run yet and hides the layout again. The object itself only holds the footer
 * references.
 */
package com.fc.seltetia.view;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fc.seltetia.R;

public class ListViewBottomLoadingUI extends RelativeLayout {
    private ListView listView;
    private RelativeLayout loadingLayout;

    private View footerView;

    public ListViewBottomLoadingUI(ListView listView) {
        super(listView.getContext());
        this.listView = listView;

        footerView = LayoutInflater.from(listView.getContext()).inflate(R.layout.listview_loading_more, null, false);
        // Passing false makes the footer non-selectable, so tapping it produces no item click.
        listView.addFooterView(footerView, null, false);

        loadingLayout = (RelativeLayout) footerView.findViewById(R.id.rl);
        // INVISIBLE rather than GONE keeps the footer's height reserved, so the list does not jump
        // when loading is toggled.
        loadingLayout.setVisibility(INVISIBLE);
    }

    /**
     * 显示加载更多
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        // Queued on the view instead of run at once, which is why hideLoading can still cancel it
        // with removeCallbacks.
        loadingLayout.post(animationRunner);
    }

    /**
     * 隐藏加载更多
     */
    public void hideLoading() {
        try {
            loadingLayout.removeCallbacks(animationRunner);
            loadingLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
    }

    private Runnable animationRunner = new Runnable() {
        @Override
        public void run() {
            if (null != loadingLayout) {
                ImageView imageView = (ImageView) loadingLayout.findViewById(R.id.image);
                AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
                // Stopping first makes start() replay from the first frame when the drawable was
                // already running.
                if (drawable.isRunning())
                    drawable.stop();
                drawable.start();
            }
        }
    };
}
