/*
 * Grid adapter that shows picture thumbnails, each decoded at a fixed size and optionally rotated.
 * On a cache hit getView shows the bitmap at once; on a miss it shows a placeholder and stores the
 * image key in the ImageView's tag. The holder's refresh later reads that tag and calls loadImage,
 * which decodes, caches and posts the bitmap through the Handler to the holder's callback. The
 * cache key is the image key with the size appended, so getView and loadImage must build it the
 * same way.
 */
package com.fc.seltetia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fc.seltetia.R;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.ImagePicker;
import com.fc.seltetia.view.Refreshable;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;

import java.util.List;

public class PicFilterAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Created in the constructor, so results are posted to the thread that built the adapter.
	 */
	private Handler handler;
	private List<PicFilterItem> items;

	public static class PicFilterItem {
		public String imageKey;
		public int rotation;
	}

	private class PicFilterHolder extends Refreshable {
		private ImageView imageView, selectedView;
		private PicFilterItem item;
		private int size;

		LoadCallback loadListener = new LoadCallback() {
			@Override
			public void onLoadProgress(ImageRequest request, int percent) {
			}

			@Override
			public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
				// A null bitmap leaves the placeholder showing.
				if (bitmap != null) {
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onLoadFailed(ImageRequest request, int errorCode) {
			}
		};

		@Override
		public void refresh() {
			// A null tag means getView already showed a cached bitmap, so no load starts.
			if (imageView != null && imageView.getTag() != null) {
				String imageId = imageView.getTag().toString();
				if (!TextUtils.isEmpty(imageId))
					loadImage(imageId, size, loadListener, item.rotation);
			}
		}
	}

	public class ImageDeliveryTask implements Runnable {
		private Bitmap bitmap;
		private LoadCallback listener;

		public ImageDeliveryTask(LoadCallback listener, Bitmap bitmap) {
			this.listener = listener;
			this.bitmap = bitmap;
		}

		public void run() {
			// Runs on the handler's thread, and nothing is delivered when decoding returned null.
			if (bitmap != null)
				listener.onImageLoaded(null, bitmap);
		}
	}

	public PicFilterAdapter(Context context) {
		this.context = context;
		this.handler = new Handler();
	}

	/**
	 * The list is kept by reference, and observers are not notified here.
	 */
	public void setItems(List<PicFilterItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PicFilterHolder holder;
		if (convertView == null) {
			holder = new PicFilterHolder();
			convertView = View.inflate(context, R.layout.picfilter_grid_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.pic);
			holder.selectedView = (ImageView) convertView.findViewById(R.id.selected);
			convertView.setTag(holder);
		} else {
			holder = (PicFilterHolder) convertView.getTag();
		}
		PicFilterItem item = items.get(position);
		holder.item = item;
		ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
		// Images are decoded at a third of (AppState.screenWidth - 36), while the view is sized to
		// half of it. A value of 336 gives size 100 and a 150 by 150 view.
		int size = (AppState.screenWidth - 36) / 3;
		layoutParams.height = (AppState.screenWidth - 36) / 2;
		layoutParams.width = layoutParams.height;
		holder.imageView.setLayoutParams(layoutParams);
		holder.size = size;
		// With key "a" and size 100, this looks up "a100", the same key loadImage caches under.
		Bitmap bitmap = ImageLoader.getInstance().peekMemoryBitmap(item.imageKey + size);
		if (bitmap != null) {
			// Clearing the tag stops refresh from reloading a shown image; otherwise a recycled
			// row would keep its previous key.
			holder.imageView.setTag(null);
			holder.imageView.setImageBitmap(bitmap);
		} else {
			holder.imageView.setTag(item.imageKey);
			holder.imageView.setImageResource(R.drawable.loading_def);
		}
		return convertView;
	}

	public void loadImage(final String key, final int size, final LoadCallback listener, final int rotation) {
		// Decoding runs on the calling thread. The result is rotated by rotation when rotation is
		// positive, then cached before delivery.
		Bitmap bitmap = ImageLoader.getInstance().peekMemoryBitmap(key + size);
		if (bitmap == null) {
			bitmap = ImageLoader.getInstance().decodeScaled(key, size);
			if (bitmap != null) {
				if (rotation > 0)
					bitmap = ImagePicker.rotateBitmap(rotation, bitmap);
				// The bitmap is cached after rotation, so later hits under this key return it
				// already rotated, whatever rotation is passed then.
				ImageLoader.getInstance().cacheBitmap(key + size, bitmap);
			}
		}
		// A null bitmap is still posted, and ImageDeliveryTask drops it.
		handler.post(new ImageDeliveryTask(listener, bitmap));
	}
}
