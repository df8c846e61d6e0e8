/*
 * Stores bitmaps as PNG files in a ".caches" folder under a root path read from app preferences,
 * each named by converting the image URL to a file name. The constructor sets the shared folder
 * and trims it. Loads and existence checks decode the file and delete any that fail to decode.
 * Loads also refresh the file's modified time, so trimming, which removes the oldest files first,
 * spares recently used images.
 */
package com.brasarel.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.brasarel.util.AppPreferences;
import com.brasarel.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Image cache in local disk directory and named 'caches'
 */
public class ImageDiskCache {

	/**
	 * Static, so every instance reads the folder set by the latest constructor that found storage
	 * mounted.
	 */
	private static String cacheDir;

	/**
	 * 20 MiB, or 20,971,520 bytes, compared against the summed size of regular files in trimCache.
	 */
	private static final int MAX_CACHE_SIZE = 1024 * 1024 * 20;

	public ImageDiskCache() {
		if (isStorageMounted()) {
			String homePath = AppPreferences.getInstance().getString(
					AppPreferences.ROOT_PATH_KEY, "");
			cacheDir = homePath + "/.caches";
			File fileDir = new File(cacheDir);
			if (!fileDir.exists() || !fileDir.isDirectory()) {
				fileDir.mkdirs();
			}
			// Trimming runs on each construction; saveBitmap does not trim, so the limit is
			// enforced here.
			trimCache(cacheDir);
		}
	}

	public boolean isStorageMounted() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public Bitmap loadBitmap(String webFileName) {
		String bmpName = toFileName(webFileName);
		String bmpPath = cacheDir + "/" + bmpName;
		File bmpFile = new File(bmpPath);
		if (bmpFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(bmpPath);
			if (bitmap != null) {
				// Marks the file as recently used, so the oldest-first trim removes it after files
				// that have not been read.
				touch(bmpPath);
				return bitmap;
			} else {
				// A file that exists but does not decode is removed, so later calls report a miss
				// instead of decoding it again.
				bmpFile.delete();
			}
		}
		return null;
	}
	
	public String getCachePath(String imgUrl){
		// An empty or null URL yields an empty string; otherwise the path is returned whether or
		// not a file exists there.
		if(TextUtils.isEmpty(imgUrl)){
			return "";
		}else{
			String bmpName = toFileName(imgUrl);
			return cacheDir + "/" + bmpName;
		}
	}
	
	public boolean hasBitmap(String webFileName){
		String bmpName = toFileName(webFileName);
		String bmpPath = cacheDir + "/" + bmpName;
		File bmpFile = new File(bmpPath);
		if (bmpFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(bmpPath);
			if (bitmap != null) {
				// The image is decoded only to test it, so its pixel memory is freed at once.
				bitmap.recycle();
				return true;
			} else {
				bmpFile.delete();
			}
		}
		return false;
	}

	public void saveBitmap(Bitmap bitmap, String webFileName) {
		if (bitmap == null) {
			return;
		}
		if (!isStorageMounted()) {
			return;
		}
		// Skips saving when less than 10 MB is free; exactly 10 is allowed.
		if (10 > getAvailableMb()) {
			return;
		}
		String bmpName = toFileName(webFileName);
		File dir = new File(cacheDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File bmpFile = new File(cacheDir + "/" + bmpName);
		try {
			bmpFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(bmpFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cache trim strategy
	 * 
	 * @return true if remaining enough space ,otherwise false
	 */
	private boolean trimCache(String path) {
		File dir = new File(path);
		File[] subFiles = dir.listFiles();
		// listFiles returns null when the folder is missing or unreadable, which counts as enough
		// space.
		if (subFiles == null) {
			return true;
		}
		if (!isStorageMounted()) {
			return false;
		}
		int cacheTotal = 0;
		for (int i = 0; i < subFiles.length; i++) {
			if (subFiles[i].isFile()) {
				cacheTotal += subFiles[i].length();
			}
		}
		if (cacheTotal > MAX_CACHE_SIZE || 10 > getAvailableMb()) {
			// The count covers every entry, folders included: with 25 entries, (int)(25 * 0.4) =
			// 10 oldest entries are taken, and any folders among them are skipped.
			int delFileNum = (int) (subFiles.length * 0.4);// delete 40% cache
															// files
			Arrays.sort(subFiles, new LastModifiedComparator());
			for (int i = 0; i < delFileNum; i++) {
				if (subFiles[i].isFile()) {
					subFiles[i].delete();
				}
			}
		}
		return getAvailableMb() > 20;
	}

	/**
	 * Update cache file last modified time
	 */
	public void touch(String path) {
		File file = new File(path);
		file.setLastModified(System.currentTimeMillis());
	}

	/**
	 * @return return the available size within sdcard
	 */
	private int getAvailableMb() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		double availableBlocks = statFs.getAvailableBlocks();
		double blockSize = statFs.getBlockSize();
		// Free bytes divided by 1,048,576: 2,560 free blocks of 4,096 bytes give 10,485,760 bytes,
		// or 10.
		return (int) (availableBlocks * blockSize / (1024 * 1024));
	}

	private String toFileName(String bmpUrl) {
		return SystemUtil.toFileName(bmpUrl);
	}

	private class LastModifiedComparator implements Comparator<File> {
		@Override
		public int compare(File arg0, File arg1) {
			return compareFiles(arg0, arg1);
		}

		public int compareFiles(File f1, File f2) {
			if (f1.lastModified() > f2.lastModified()) {
				return 1;
			} else if (f1.lastModified() == f2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

}
