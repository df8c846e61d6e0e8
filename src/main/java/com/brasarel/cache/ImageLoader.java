/*
 * Loads bitmaps for URLs through a memory cache, a disk cache and HTTP downloads, running blocking
 * work on a five-thread pool and posting results back through a Handler. load checks memory on the
 * caller's thread, and on a miss a LoadTask tries the disk and then falls back to downloadBytes
 * and fetchBitmap. fetchBitmap decodes the bytes, stores them by cache policy and reports progress
 * and failure as LoadResult objects. saveToDisk and loadFromFile write raw downloads to files, the
 * former through a temporary file. Tasks that take the same lock from keyLocks run one at a time.
 */
package com.brasarel.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class ImageLoader {

	/**
	 * Created lazily by getInstance, and the constructor is private, so all callers share one set
	 * of caches and one pool.
	 */
	private static ImageLoader instance;
	/**
	 * At most five loads or downloads run at once, and further submissions wait in the queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Bound to the looper of the thread that first calls getInstance, so every posted callback
	 * runs on that thread.
	 */
	private Handler handler = new Handler();
	private MemoryCache memoryCache;
	private ImageDiskCache diskCache;
	private KeyLockPool keyLocks;
	private SSLSocketFactory sslSocketFactory;
	/**
	 * Passes every check to the platform default verifier. It is set on HTTPS connections together
	 * with sslSocketFactory.
	 */
	private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String s, SSLSession sslSession) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
		}
	};

	private ImageLoader() {
		this.memoryCache = new MemoryCache();
		this.diskCache = new ImageDiskCache();
		this.sslSocketFactory = createSslContext().getSocketFactory();
		this.keyLocks = new KeyLockPool();
	}

	public static ImageLoader getInstance() {
		if (instance == null)
			instance = new ImageLoader();
		return instance;
	}

	/**
	 * Passing null key managers, trust managers and random source makes the JSSE use its defaults.
	 * On failure the exception is printed and null is returned, so the constructor's
	 * getSocketFactory call would throw.
	 */
	private SSLContext createSslContext() {
		SSLContext sslContext = null;

		try {
			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, null, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sslContext;
	}

	/**
	 * Asks only the disk cache, so a bitmap held only in memory counts as not cached.
	 */
	public boolean isDiskCached(String url) {
		if (TextUtils.isEmpty(url))
			return false;
		return this.diskCache.hasBitmap(url);
	}

	/**
	 * Empty requests fail at once with code 1 on the caller's thread, and memory hits are also
	 * delivered there, synchronously. Misses go to the pool, and their result arrives later
	 * through the handler.
	 */
	public void load(ImageRequest request, LoadCallback callback) {
		if (request == null || TextUtils.isEmpty(request.url)) {
			if (callback != null)
				callback.onLoadFailed(request, 1);
			return;
		}

		Bitmap bitmap = peekMemoryBitmap(request.url);
		if (bitmap != null) {
			if (callback != null)
				callback.onImageLoaded(request, bitmap);
			return;
		}

		// The lock is fetched now on the caller's thread but only acquired once the task runs.
		executor.submit(new LoadTask(request, callback, keyLocks.getLock(request.url)));
	}

	/**
	 * Runs on the pool and tries the disk first, then the network, posting success as a type-1
	 * LoadResult. fetchBitmap posts its own failures, and an exception thrown here is swallowed
	 * without any callback.
	 */
	class LoadTask implements Runnable {

		private ImageRequest request;
		private LoadCallback callback;
		private ReentrantLock lock;

		public LoadTask(ImageRequest request, LoadCallback callback, ReentrantLock lock) {
			this.request = request;
			this.callback = callback;
			this.lock = lock;
		}

		@Override
		public void run() {
			// Taken before the try, so the finally unlock only runs once the lock is held.
			lock.lock();

			try {
				Bitmap bitmap = loadDiskBitmap(request.url);
				if (bitmap != null) {
					handler.post(new ResultDispatcher(this.request, new LoadResult(1, bitmap), callback));
				}
				else {
					bitmap = fetchBitmap(this.request, callback);
					if (bitmap != null)
						handler.post(new ResultDispatcher(this.request, new LoadResult(1, bitmap), callback));
				}
			}
			catch (Exception e) {
			}
			finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Returns at once, and nothing reports whether the write succeeded.
	 */
	public void saveToDisk(String url) {
		if (TextUtils.isEmpty(url))
			return;

		executor.submit(new CacheWriter(url, keyLocks.getLock(url)));
	}

	class CacheWriter implements Runnable {

		private String key;
		private ReentrantLock lock;

		public CacheWriter(String key, ReentrantLock lock) {
			this.key = key;
			this.lock = lock;
		}

		@Override
		public void run() {
			// Held for the whole download and rename, so a LoadTask with the same lock waits until
			// the file is in place.
			lock.lock();

			String path = diskCache.getCachePath(key);
			try {
				// An empty path means nothing can be written; the finally block still releases the
				// lock.
				if (TextUtils.isEmpty(path))
					return;

				// download to a temporary file first, then move it into place
				String location = path + "_tmp";
				if (downloadFile(key, location)) {
					File tmp = new File(location);
					// A missing or zero-length temporary file never replaces the cached file.
					if (tmp.exists() && tmp.length() > 0L) {
						final File file = new File(path);
						tmp.renameTo(file);
					}
				}
			}
			catch (Exception e) {
			}
			finally {
				lock.unlock();
			}
		}
	}

	/**
	 * An existing file at path is decoded directly and handed over with a null request. A file
	 * that fails to decode is deleted and downloaded again.
	 */
	public void loadFromFile(String url, final String path, LoadCallback callback) {
		if (TextUtils.isEmpty(url)) {
			if (callback != null)
				callback.onLoadFailed(null, 1);
			return;
		}

		final File file = new File(path);
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				if (callback != null) {
					callback.onImageLoaded(null, bitmap);
					return;
				}
			}
			else
				file.delete();
		}
		executor.submit(new DownloadTask(url, path, callback));
	}

	/**
	 * Downloads url into path, following 301 and 302 by recursing within the same task, then
	 * decodes the file on the handler thread. Failure code 2 means an HTTP or I/O error, and 3
	 * means a file that does not decode, which is then deleted.
	 */
	class DownloadTask implements Runnable {

		private File file;
		private String url, path;
		private LoadCallback callback;

		public DownloadTask(String url, String path, LoadCallback callback) {
			this.url = url;
			this.path = path;
			this.callback = callback;
		}

		@Override
		public void run() {
			download(url);
		}

		private void download(String location) {
			HttpURLConnection httpUrl = null;
			InputStream buf = null;
			OutputStream out = null;
			try {
				file = new File(path);

				URL url = new URL(location);
				httpUrl = (HttpURLConnection)url.openConnection();

				int responseCode = httpUrl.getResponseCode();
				// The recursive call opens its own connection and streams, and this connection is
				// closed in finally after it returns.
				if (HttpURLConnection.HTTP_MOVED_TEMP == responseCode || HttpURLConnection.HTTP_MOVED_PERM == responseCode) {
					String redirect = httpUrl.getHeaderField("Location");
					if (!TextUtils.isEmpty(redirect)) {
						download(redirect);
					}
					return;
				}
				else if (responseCode != HttpURLConnection.HTTP_OK) {
					handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null)
									callback.onLoadFailed(null, 2);
							}
						});
					return;
				}

				if (httpUrl instanceof HttpsURLConnection) {
					((HttpsURLConnection)httpUrl).setSSLSocketFactory(sslSocketFactory);
					((HttpsURLConnection)httpUrl).setHostnameVerifier(hostnameVerifier);
				}
				buf = httpUrl.getInputStream();
				out = new FileOutputStream(file);
				byte[] bytes = new byte[2048];
				int c = 0;
				while (c != -1) {
					c = buf.read(bytes);
					if (c != -1)
						out.write(bytes, 0, c);
				}

				// Decoding runs on the handler thread, not on the pool.
				handler.post(new Runnable() {
						@Override
						public void run() {
							Bitmap bitmap = BitmapFactory.decodeFile(path);
							if (callback != null) {
								if (bitmap != null) {
									callback.onImageLoaded(null, bitmap);
								}
								else {
									if (file.exists())
										file.delete();
									callback.onLoadFailed(null, 3);
								}
							}
						}
					});
			}
			catch (final Exception e) {
				// Removes a partial download before failure code 2 is posted.
				if (file.exists())
					file.delete();
				e.printStackTrace();
				handler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null)
								callback.onLoadFailed(null, 2);
						}
					});
			}
			finally {
				if (out != null) {
					try {
						out.flush();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					try {
						out.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (buf != null) {
					try {
						buf.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpUrl != null)
					httpUrl.disconnect();
			}
		}
	}

	/**
	 * Only computes the path; the file may not exist.
	 */
	public String getDiskPath(String url) {
		return this.diskCache.getCachePath(url);
	}

	/**
	 * Checks memory first, then disk, and copies a disk hit into memory so later calls skip the
	 * disk.
	 */
	public Bitmap getBitmap(String url) {
		if (TextUtils.isEmpty(url))
			return null;

		Bitmap bitmap = this.memoryCache.get(url);
		if (bitmap == null) {
			bitmap = this.diskCache.loadBitmap(url);
			if (bitmap != null)
				this.memoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * Always reads the disk, skipping memory, and refreshes the memory entry on a hit; LoadTask
	 * calls this on pool threads.
	 */
	public Bitmap loadDiskBitmap(String url) {
		if (TextUtils.isEmpty(url))
			return null;

		Bitmap bitmap = this.diskCache.loadBitmap(url);
		if (bitmap != null)
			this.memoryCache.put(url, bitmap);
		return bitmap;
	}

	/**
	 * The key is chosen by the caller and need not be a URL.
	 */
	public void cacheBitmap(String key, Bitmap bitmap) {
		if (memoryCache != null)
			memoryCache.put(key, bitmap);
	}

	public Bitmap peekMemoryBitmap(String url) {
		if (TextUtils.isEmpty(url))
			return null;
		return this.memoryCache.get(url);
	}

	/**
	 * Keyed by the file path itself. RGB_565 stores two bytes per pixel instead of the four of
	 * ARGB_8888.
	 */
	public Bitmap decodeAndCache(String path) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null)
				this.memoryCache.put(path, bitmap);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * A sample size of 2 halves each dimension, so an 800x600 file decodes to 400x300. index only
	 * changes the memory key: path "a.jpg" with index 3 is stored under "a.jpg3".
	 */
	public Bitmap decodeHalfSize(String path, int index) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null)
				this.memoryCache.put(path + index, bitmap);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The first pass reads only the dimensions. The sample size is outWidth / maxWidth by integer
	 * division, e.g. 1000 / 300 = 3. It stays at the default when the image is already narrow
	 * enough or maxWidth is not positive. The result is keyed by path plus maxWidth.
	 */
	public Bitmap decodeScaled(String path, int maxWidth) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth > maxWidth && maxWidth > 0)
				options.inSampleSize = options.outWidth / maxWidth;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null)
				this.memoryCache.put(path + maxWidth, bitmap);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Writes the body to path and returns false for non-200 codes. Exceptions propagate to the
	 * caller, and CacheWriter swallows them.
	 */
	private boolean downloadFile(String url, String path) throws Exception {
		HttpURLConnection httpUrl = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			httpUrl = (HttpURLConnection)new URL(url).openConnection();
			httpUrl.setConnectTimeout(5000);
			httpUrl.setReadTimeout(15000);

			int responseCode = httpUrl.getResponseCode();

			// Integer division matches 300 to 399, e.g. 307 / 100 = 3, so any redirect with a
			// Location header is followed recursively.
			if (responseCode / 100 == 3) {
				String location = httpUrl.getHeaderField("Location");
				return !TextUtils.isEmpty(location) && downloadFile(location, path);
			}

			if (responseCode != HttpURLConnection.HTTP_OK)
				return false;

			if (httpUrl instanceof HttpsURLConnection) {
				((HttpsURLConnection)httpUrl).setSSLSocketFactory(sslSocketFactory);
				((HttpsURLConnection)httpUrl).setHostnameVerifier(hostnameVerifier);
			}

			is = httpUrl.getInputStream();
			os = new FileOutputStream(path);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = is.read(buf)) >= 0) {
				os.write(buf, 0, len);
			}
			return true;
		}
		finally {
			try {
				if (httpUrl != null)
					httpUrl.disconnect();
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null on failure after posting a type-3 result: error 2 when no bytes arrived, 3 when
	 * the bytes do not decode. A decoded bitmap is stored by cachePolicy, where values other than
	 * 0, 1 and 2 store nothing. LoadTask posts the type-1 success.
	 */
	private Bitmap fetchBitmap(ImageRequest request, LoadCallback callback) {
		byte[] data = downloadBytes(request, callback, request.url);
		Bitmap bitmap = null;
		if (data == null)
			handler.post(new ResultDispatcher(request, new LoadResult(3, 2), callback));
		else
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); 
		if (bitmap != null) {
			// 0: disk and memory, 1: disk only, 2: memory only
			switch (request.cachePolicy) {
				case 0:
					this.diskCache.saveBitmap(bitmap, request.url);
					this.memoryCache.put(request.url, bitmap);
				case 1:
					this.diskCache.saveBitmap(bitmap, request.url);
					break;
				case 2:
					this.memoryCache.put(request.url, bitmap);
					break;
			}
		}
		else if (data != null)
			handler.post(new ResultDispatcher(request, new LoadResult(3, 3), callback));
		return bitmap;
	}

	/**
	 * Follows only 301 and 302. Other non-200 codes and all exceptions yield null, which
	 * fetchBitmap reports as error 2.
	 */
	private byte[] downloadBytes(ImageRequest request, LoadCallback callback, String location) {
		HttpURLConnection httpUrl = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			URL url = new URL(location);
			httpUrl = (HttpURLConnection)url.openConnection();
			httpUrl.setConnectTimeout(5000);
			httpUrl.setReadTimeout(15000);

			int responseCode = httpUrl.getResponseCode();
			if (HttpURLConnection.HTTP_MOVED_TEMP == responseCode || HttpURLConnection.HTTP_MOVED_PERM == responseCode) {
				String redirect = httpUrl.getHeaderField("Location");
				if (!TextUtils.isEmpty(redirect)) {
					return downloadBytes(request, callback, redirect);
				}
				return null;
			}
			else if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			if (httpUrl instanceof HttpsURLConnection) {
				((HttpsURLConnection)httpUrl).setSSLSocketFactory(sslSocketFactory);
				((HttpsURLConnection)httpUrl).setHostnameVerifier(hostnameVerifier);
			}

			in = httpUrl.getInputStream();
			out = new ByteArrayOutputStream();
			byte[] bytes = new byte[2048];
			int c = 0, l = 0;
			// getContentLength returns -1 when no length is sent, so the percentage comes out
			// negative and no progress is posted.
			int len = httpUrl.getContentLength();
			int perc = -1;
			while ((c = in.read(bytes)) != -1) {
				if (c != -1) {
					out.write(bytes, 0, c);
					out.flush();
					l += c;
					// With len 4096, after 2048 bytes this gives 2048 * 100 / 4096 = 50. A
					// progress result is posted only when the whole percentage changes.
					int percentage = l * 100 / len;
					if (perc != percentage) {
						if (percentage >= 0 && percentage <= 100)
							handler.post(new ResultDispatcher(request, new LoadResult(2, percentage), callback));
						perc = percentage;
					}
				}
			}
			return out.toByteArray();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (httpUrl != null)
					httpUrl.disconnect();
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
