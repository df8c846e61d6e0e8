/*
 * Abstract base activity that keeps a static stack of open screens and drives each subclass
 * through initViews, initData and initListeners on creation. It also bundles image saving, sharing
 * to QQ and WeChat, and report calls to the app's HTTP API. Share state lives in static fields
 * (shareType, shareId), so a share started in one screen is reported from the same values by
 * reportShareResult and reportShareCount. The success of an intent-based share is inferred in
 * onResume from how long the user stayed away. The static helpers take the activity as an argument
 * and act on its fields.
 */
package cn.seltetia.base;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import cn.seltetia.R;
import cn.seltetia.config.AppConfig;
import cn.seltetia.ui.JsObject;
import cn.seltetia.utils.AppUtils;
import cn.seltetia.utils.Prefs;
import cn.seltetia.utils.RootUtils;
import cn.seltetia.utils.SessionTracker;
import cn.seltetia.view.LoadingView;
import cn.seltetia.view.MessageDialog;

import com.brasarel.base.BaseActivity;
import com.brasarel.image.TaskScheduler;
import com.brasarel.net.HttpClient;
import com.brasarel.net.RequestEncryptor;
import com.brasarel.util.DisplayUtils;
import com.brasarel.util.Logger;
import com.brasarel.util.ToastUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebView;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public abstract class ZKBaseActivity extends BaseActivity {
	/**
	 * Platform code of the current share: 1 to 4 when set by shareTo, 10 or 11 when set by
	 * shareContent. It is shared by all instances.
	 */
	public static int shareType;
	public static String shareId;
	public static boolean sharing;
	private LoadingView loadingView;
	static boolean restarting;
	private Tencent tencent;
	private IWXAPI wxApi;
	private QqShareListener qqListener;
	private JsObject jsObject;
	/**
	 * Zero means no intent share is pending. It is set when a WeChat intent starts, then read and
	 * cleared in onResume.
	 */
	private long shareStartTime;
	/**
	 * Holds the MainActivityNew instance, which is never pushed on activityStack. It is the
	 * fallback of getTopActivity.
	 */
	public static ZKBaseActivity mainActivity;

	public static ZKBaseActivity topActivity;
	/**
	 * Holds every created screen except MainActivityNew, oldest first. finishAll empties it from
	 * the newest end.
	 */
	private static Stack<ZKBaseActivity> activityStack = new Stack<ZKBaseActivity>();
	/**
	 * Checked once in onResume and cleared there whether or not a restart happened.
	 */
	boolean needsRestart;
	/**
	 * Keeps showAlertDialog from stacking duplicate dialogs until resetAlertShowing clears it.
	 */
	boolean alertShowing;

	/** Shows the alert dialog once until the flag is reset. */
	static void showAlertDialog(ZKBaseActivity activity) {
		if (!activity.alertShowing) {
			activity.alertShowing = true;
			MessageDialog dialog = new MessageDialog(activity);
			dialog.setType(2, new AlertDialogAction(activity, dialog));
			dialog.setTitleRes(2131034153);
			dialog.setMessageRes(2131034194);
			dialog.setButtonRes(2131034171);
			dialog.display();
		}
	}

	/** Sends a failed API call to the error log. */
	static void reportApiError(ZKBaseActivity activity, RequestEncryptor result) {
		Map params = new HashMap();
		params.put("api", result.api);
		// Time is sent in whole seconds, so 123456789 ms becomes "123456".
		params.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
		params.put("errorResult", result.errorResult);
		HttpClient.getInstance().request(null,
				"http://api.demoapp.example/api/app/v1/log/error_data",
				RequestEncryptor.encrypt(params, "ENCRYPT_KEY_PLACEHOLDER"),
				new ErrorLogCallback(activity, activity));
	}

	static void giveUpTask(ZKBaseActivity activity, String id) {
		// Unlike reportApiError, this request passes the activity as owner and shows a message
		// first. The type is always "3".
		activity.showMessage("giveup", 1);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		params.put("type", "3");
		HttpClient.getInstance().request(activity,
				"http://api.demoapp.example/api/app/v1/giveup",
				RequestEncryptor.encrypt(params, "ENCRYPT_KEY_PLACEHOLDER"),
				new GiveUpCallback(activity, activity, id));
	}

	static void markNeedsRestart(ZKBaseActivity activity) {
		activity.needsRestart = true;
	}

	/** Saves an image given either as an http url or as a base64 data url. */
	static void saveImage(ZKBaseActivity activity, String data) {
		// Null or empty data returns silently with no toast.
		if (!TextUtils.isEmpty(data)) {
			// Any string starting with "http", including https, is downloaded. Anything else is
			// treated as a comma-separated data url.
			if (data.startsWith("http")) {
				// The name is the text after the last slash, so ".../p/a.jpg" is saved as
				// DCIM/Camera/demoapp_a.jpg. A url ending in a slash gives the name "demoapp_".
				String name = data.substring(data.lastIndexOf("/") + 1, data.length());
				if (!DisplayUtils.isSdcardReady()) {
					ToastUtils.getInstance().show("请插入Sdcard，再进行保存", Toast.LENGTH_LONG);
				} else {
					String path = getCameraDir() + "demoapp_" + name;
					TaskScheduler.getInstance().download(data, path,
							new ImageDownloadCallback(activity, path));
				}
			} else {
				// For "data:image/png;base64,AAAA", header is "data:image/png;base64" and body is
				// "AAAA". With fewer than two parts the failure toast is shown.
				String[] parts = data.split(",");
				if (parts != null && parts.length >= 2) {
					String header = parts[0];
					String body = parts[1];
					Logger.debug("ViewWeb", "extra=" + data);
					Bitmap bitmap = decodeBase64Image(body);
					if (bitmap != null) {
						String baseName = "demoapp_" + System.currentTimeMillis();
						Bitmap.CompressFormat format;
						String fileName;
						// Only a header containing "png" yields PNG. Every other type, such as
						// gif, is re-encoded as JPEG.
						if (header.contains("png")) {
							format = Bitmap.CompressFormat.PNG;
							fileName = baseName + ".png";
						} else {
							format = Bitmap.CompressFormat.JPEG;
							fileName = baseName + ".jpg";
						}
						if (!DisplayUtils.isSdcardReady()) {
							ToastUtils.getInstance().show("请插入Sdcard，再进行保存", Toast.LENGTH_LONG);
						} else {
							String path = getCameraDir() + fileName;
							// An empty return from saveBitmap counts as failure. On success the
							// media scanner broadcast makes the file visible to gallery apps.
							if (!TextUtils.isEmpty(RootUtils.saveBitmap(path, bitmap, format))) {
								activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.parse("file://" + path)));
								showSaveSuccess();
							} else {
								showSaveFailed();
							}
						}
					} else {
						showSaveFailed();
					}
				} else {
					showSaveFailed();
				}
			}
		}
	}

	static void resetAlertShowing(ZKBaseActivity activity) {
		activity.alertShowing = false;
	}

	static void markRestarting() {
		restarting = true;
	}

	static void notifySaveSuccess() {
		showSaveSuccess();
	}

	static void notifySaveFailed() {
		showSaveFailed();
	}

	/**
	 * loadingView is only assigned in onCreate after the dataLoaded check, so the loading helpers
	 * require onCreate to have passed that check.
	 */
	public final void showLoading(int age) {
		loadingView.showResource(age);
	}

	protected abstract void initViews();

	public final void setJsObject(JsObject object) {
		this.jsObject = object;
	}

	public void onJsMessage(String message) {
	}

	protected abstract void initData();

	protected abstract void initListeners();

	public abstract void refreshData();

	public abstract void refreshViews();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// QQ share results arrive through onActivityResult and are forwarded only after shareTo
		// has created a listener.
		if (qqListener != null) {
			Tencent.onActivityResultData(requestCode, resultCode, data,
					qqListener);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 获取顶部Activity */
	public static ZKBaseActivity getTopActivity() {
		// Returns the newest stacked screen, or mainActivity when the stack is empty; that can be
		// null if no main screen was created.
		return activityStack != null && activityStack.size() > 0 ? activityStack
				.lastElement() : mainActivity;
	}

	/** 关闭所有Activity */
	public static void finishAll() {
		while (activityStack != null && !activityStack.isEmpty()) {
			// Each activity is removed before finish, so its later onDestroy finds nothing to
			// remove. mainActivity is not on the stack and stays open.
			BaseActivity a = activityStack.lastElement();
			if (a != null) {
				activityStack.remove(a);
				a.finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = this.getClass().getSimpleName();
		Logger.debug("ZKBaseActivity", "oncreate:" + name);

		// When dataLoaded is false the init methods are skipped and loadingView stays null.
		if (!AppConfig.dataLoaded && !name.equals("MainActivityNew")) {
			Logger.debug("ZKBaseActivity", "memory data has cleared," + name
					+ " finish()");
			this.finish();    //如果app已经被系统销毁了，重启后直接关闭当前页面
			return;			  //如果是闪屏页重启，则正常重新加载程序
		}
		if (!name.equals("MainActivityNew")) {
			// The contains check keeps a recreated call on the same instance from adding it twice.
			if (activityStack != null && !activityStack.contains(this)) {
				activityStack.add(this);
			}
		} else {
			mainActivity = this;
		}
		// Tracks the most recently created screen, not the most recently resumed one.
		// recordTopActivityName saves its class name.
		topActivity = this;
		loadingView = new LoadingView(this);
		// Views are built before data and listeners, so subclasses may touch views in initData.
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		String name = this.getClass().getSimpleName();
		if (!name.equals("MainActivity") && activityStack != null
				&& activityStack.contains(this)) {
			activityStack.remove(this);
		}
		if (loadingView != null) {
			loadingView.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SessionTracker.getInstance().refresh();
		// The restart runs only if memory data was lost. Otherwise the flag is simply dropped.
		if (needsRestart) {
			if (!AppConfig.dataLoaded) {
				finishAll();
				onRelogin();
			}
			needsRestart = false;
		}

		// Being away more than 3000 ms counts as a completed share, which is counted and reported
		// as 1; a quicker return reports 0. Started at 10000: a resume at 14000 gives 4000 and
		// success, while 12000 gives failure.
		if (shareStartTime > 0) {
			if (System.currentTimeMillis() - shareStartTime > 3000L) {
				ToastUtils.getInstance().show("分享成功", Toast.LENGTH_SHORT);
				reportShareCount();
				reportShareResult(1);
			} else {
				ToastUtils.getInstance().show("分享失败", Toast.LENGTH_SHORT);
				reportShareResult(0);
			}
			// Cleared so later resumes do not report the same share again.
			shareStartTime = 0;
		}
	}

	public static void recordTopActivityName() {
		if (topActivity != null) {
			String name = topActivity.getClass().getSimpleName();
			Prefs.getInstance().putString("topAtyName", name);
		}
	}

	/**
	 * Returns null on any decoding exception, and also when the bytes are not an image.
	 */
	private static Bitmap decodeBase64Image(String data) {
		byte[] decoded = null;
		Bitmap bmp = null;
		try {
			decoded = Base64.decode(data, Base64.DEFAULT);
			bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Type 3 goes to a chat session with the HY url and Title. Any other type goes to the timeline
	 * with the PYQ url and Content as its title. The thumbnail is the cached config icon, or the
	 * launcher icon, scaled to 150x150. Any exception ends in a toast only.
	 */
	private void shareToWeixin(int type) {
		try {
			wxApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
			Bitmap bitmap = TaskScheduler.getInstance()
					.getCachedBitmap(AppConfig.config.shareConfig.Icon);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
			}
			WXWebpageObject webpage = new WXWebpageObject();
			if (type == 3) {
				webpage.webpageUrl = AppConfig.config.shareConfig.UrlWeixinHY;
			} else {
				webpage.webpageUrl = AppConfig.config.shareConfig.UrlWeixinPYQ;
			}
			WXMediaMessage msg = new WXMediaMessage(webpage);
			if (type == 3) {
				msg.title = AppConfig.config.shareConfig.Title;
			} else {
				msg.title = AppConfig.config.shareConfig.Content;
			}
			msg.description = AppConfig.config.shareConfig.Content;
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
			msg.thumbData = RootUtils.toBytes(thumbBmp);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The millisecond time makes each transaction id distinct.
			req.transaction = "webPage" + System.currentTimeMillis();
			req.message = msg;
			req.scene = type == 3 ? SendMessageToWX.Req.WXSceneSession
					: SendMessageToWX.Req.WXSceneTimeline;
			wxApi.sendReq(req);
		} catch (Exception e) {
			ToastUtils.getInstance().show("分享异常", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Does nothing until setJsObject has supplied an object.
	 */
	public final void callJs(String function, String param) {
		if (jsObject != null) {
			jsObject.pushJump(function, param);
		}
	}

	public void onJsResult(String function, String params, int result) {
	}

	public final void shareContent(String param, String shareId, String content,
			String imageUrl) {

		ZKBaseActivity.shareId = shareId;
		// Integer.valueOf throws NumberFormatException for a non-numeric param. Codes other than
		// 10 and 11 do nothing and report nothing.
		shareType = Integer.valueOf(param);
		if (shareType == 10) {
			if (!AppUtils.isAppInstalled(getApplicationContext(), "com.tencent.mm")) {
				ToastUtils.getInstance().show("请先安装微信", Toast.LENGTH_SHORT);
				reportShareResult(0);
				return;
			}
			// Type 10 needs content to decode into a cached file. The image is then handed to the
			// WeChat chat share screen.
			File image = saveShareImage(content);
			if (image == null) {
				ToastUtils.getInstance().show("分享失败", Toast.LENGTH_SHORT);
				reportShareResult(0);
				return;
			}
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareImgUI");
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			Uri uri = Uri.fromFile(image);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(intent);
			// Marks the start for the away-time check in onResume.
			shareStartTime = System.currentTimeMillis();
		} else if (shareType == 11) {
			if (!AppUtils.isAppInstalled(getApplicationContext(), "com.tencent.mm")) {
				ToastUtils.getInstance().show("请先安装微信", Toast.LENGTH_SHORT);
				reportShareResult(0);
				return;
			}

			if (TextUtils.isEmpty(content) && TextUtils.isEmpty(imageUrl)) {
				ToastUtils.getInstance().show("分享失败", Toast.LENGTH_SHORT);
				reportShareResult(0);
				return;
			}
			File image = saveShareImage(content);
			// The timeline payload is chosen from what is available. For example, no decodable
			// image with imageUrl "hi" gives 1 (text only), an image alone gives 2, and both give
			// 3. imageUrl is sent as the description text.
			int type = 0;
			if (image == null) {
				if (TextUtils.isEmpty(imageUrl)) {
					ToastUtils.getInstance().show("分享失败", Toast.LENGTH_SHORT);
					reportShareResult(0);
					return;
				} else {
					type = 1;
				}
			} else {
				if (TextUtils.isEmpty(imageUrl)) {
					type = 2;
				} else {
					type = 3;
				}
			}

			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareToTimeLineUI");
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			switch (type) {
			case 1:
				intent.putExtra("Kdescription", imageUrl);
				break;
			case 2:
				Uri uri = Uri.fromFile(image);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				break;
			case 3:
				intent.putExtra("Kdescription", imageUrl);
				uri = Uri.fromFile(image);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}

			startActivity(intent);
			shareStartTime = System.currentTimeMillis();
		}
	}

	public void onShareCallback(int result) {
	}

	/**
	 * Decodes a data-url image into the share cache dir, named by a prefix plus a hash of the
	 * whole string. An existing file of that name is returned without decoding. Empty input, or no
	 * sdcard, returns null.
	 */
	private File saveShareImage(String base64Data) {
		File file_tmp = null;
		boolean isPng = false;
		if (TextUtils.isEmpty(base64Data)) {
			file_tmp = null;
		} else {
			String folderPath = "";
			String fileName = "";
			if (shareType == 10) {
				fileName = "share_friend_"
						+ DisplayUtils.hash(base64Data);
			} else if (shareType == 11) {
				fileName = "share_timeline_"
						+ DisplayUtils.hash(base64Data);
			}
			// The extension depends on whether the whole string contains "png", not only the
			// header.
			if (base64Data.contains("png")) {
				isPng = true;
				fileName = fileName + ".png";
			} else {
				fileName = fileName + ".jpg";
			}
			Logger.debug("tag", "fileName==" + fileName);

			boolean isExist = DisplayUtils.isSdcardReady();
			if (isExist) {
				Bitmap bitmap = null;
				folderPath = AppUtils.getShareCacheDir();
				String cacheFilePath = folderPath + "/" + fileName;
				file_tmp = new File(cacheFilePath);
				if (!file_tmp.exists()) {
					File file = new File(AppUtils.getShareCacheDir());
					File[] filesInp = file
							.listFiles(new ShareFileFilter(this));
					// With more than five matching cached files all of them are deleted before
					// writing; six files are all removed, five are kept.
					if (filesInp != null && filesInp.length > 5) {
						for (int i = 0; i < filesInp.length; i++) {
							filesInp[i].delete();
						}
					}
					String[] arrStr = base64Data.split(",");
					if (arrStr != null && arrStr.length >= 2) {
						bitmap = RootUtils.decodeBase64(arrStr[1]);
						if (bitmap == null) {
							return null;
						}
						String result;
						if (isPng) {
							result = RootUtils.saveBitmap(cacheFilePath,
									bitmap, Bitmap.CompressFormat.PNG);
						} else {
							result = RootUtils.saveBitmap(cacheFilePath,
									bitmap, Bitmap.CompressFormat.JPEG);
						}

						// On a failed save null is returned instead of a File pointing to nothing.
						if (TextUtils.isEmpty(result)) {
							file_tmp = null;
						}
					} else {
						file_tmp = null;
					}

					// The bitmap is recycled once written, since only the file is used afterwards.
					if (bitmap != null) {
						bitmap.recycle();
					}
				} else {
					Logger.debug("tag", "fileName:" + fileName
							+ " is exist");
				}
			}
		}

		return file_tmp;
	}

	/**
	 * Only image hits open the save dialog. Both paths return false, so the long press is never
	 * consumed.
	 */
	public final boolean onImageLongClick(WebView.HitTestResult r) {
		if (null != r && r.getType() == WebView.HitTestResult.IMAGE_TYPE) {
			String url = r.getExtra();
			Logger.debug("tag", "pic extra===" + url);
			final MessageDialog ad = new MessageDialog(this);
			ad.setType(11, new SaveImageAction(
					this, ad, url));
			ad.hideTitle();
			ad.display();
			return false;
		}
		return false;
	}

	/**
	 * Sends the static shareId and shareType with the result as strings. It does nothing without a
	 * jsObject.
	 */
	public final void reportShareResult(int result) {
		if (jsObject != null) {
			jsObject.shareResult("" + shareId, "" + shareType, ""
					+ result);
		}
	}

	public final void shareTo(String param) {
		// With no share config it only toasts; no result is reported to the page.
		if (AppConfig.config == null || AppConfig.config.shareConfig == null) {
			ToastUtils.getInstance().show("分享失败", Toast.LENGTH_SHORT);
			return;
		}
		// The share id comes from config here, while shareContent takes the caller's id.
		shareId = AppConfig.config.shareConfig.IDShare + "";
		int idPlat = Integer.valueOf(param);
		shareType = idPlat;
		Bundle bun = null;
		switch (idPlat) {
		case 1:
			// A fresh listener carries the platform code for each share. The Tencent instance is
			// created once per activity and reused.
			qqListener = new QqShareListener(this, 1);
			if (tencent == null) {
				tencent = Tencent.createInstance("QQ_APP_ID_PLACEHOLDER",
						getApplicationContext());
			}
			bun = new Bundle();
			bun.putInt("req_type", 1);
			bun.putString("title", AppConfig.config.shareConfig.Title);
			bun.putString("summary", AppConfig.config.shareConfig.Content);
			bun.putString("targetUrl", AppConfig.config.shareConfig.UrlQQHy);
			bun.putString("imageUrl", AppConfig.config.shareConfig.Icon);
			bun.putString("appName", "DemoApp");
			tencent.shareToQQ(this, bun, qqListener);
			break;
		case 2:
			qqListener = new QqShareListener(this, 2);
			if (tencent == null) {
				tencent = Tencent.createInstance("QQ_APP_ID_PLACEHOLDER",
						getApplicationContext());
			}
			bun = new Bundle();
			bun.putString("title", AppConfig.config.shareConfig.Title);
			bun.putString("summary", AppConfig.config.shareConfig.Content);
			bun.putString("targetUrl", AppConfig.config.shareConfig.UrlQQZone);
			ArrayList<String> imgs = new ArrayList<String>();
			imgs.add(AppConfig.config.shareConfig.Icon);
			// The Qzone share takes its image as a list rather than a single url.
			bun.putStringArrayList("imageUrl", imgs);
			tencent.shareToQzone(this, bun, qqListener);
			break;
		case 3:
			shareToWeixin(3);
			break;
		case 4:
			shareToWeixin(4);
			break;
		default:
			break;
		}
	}

	private static void showSaveFailed() {
		ToastUtils.getInstance().show("保存图片失败，请稍后重试", Toast.LENGTH_SHORT);
	}

	private static void showSaveSuccess() {
		ToastUtils.getInstance().show("保存图片成功", Toast.LENGTH_SHORT);
	}

	/**
	 * Creates DCIM/Camera under external storage if it is missing. The returned path ends with a
	 * slash, so callers append a file name directly.
	 */
	private static String getCameraDir() {
		File file2 = Environment.getExternalStorageDirectory();
		File file = new File(file2.toString()
				+ "/DCIM/Camera/");
		String cameraDir = file2.toString()
				+ "/DCIM/Camera/";
		if (!file.exists()) {
			file.mkdirs();
		}
		return cameraDir;
	}

	public void onRelogin() {
	}

	public final void showConfirmDialog(final String url) {
		final MessageDialog ad = new MessageDialog(this);
		ad.setType(1, new ShareConfirmAction(this, ad, url));
		// The dialog cannot be dismissed without choosing an action.
		ad.setClosable(false);
		ad.display();
	}

	/**
	 * Clears the static flag that markRestarting sets for all instances.
	 */
	public void resetRestartFlag() {
		restarting = false;
	}

	public void onVisibilityChanged(boolean visible) {

	}

	public void onDataLoaded() {

	}

	public void onFirstShow() {

	}

	public final void showLoadingMessage(String msg) {
		loadingView.showText(msg);
	}

	public final void hideLoading() {
		loadingView.close();
	}

	public final void showMessage(String msg, int duration) {
		loadingView.showMessage(msg, duration);
	}

	public final void showDefaultLoading() {
		loadingView.showDefault();
	}

	public void onExit() {
	}

	public final void exitApp() {
		// Only stacked screens are finished; the onExit hook handles the rest.
		finishAll();
		onExit();
	}

	/**
	 * Uses the static share fields, so it reports whichever share was started last. onResume calls
	 * it when a share is inferred as successful.
	 */
	public final void reportShareCount() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("shareId", shareId + "");
		params.put("shareType", shareType + "");
		HttpClient.getInstance().request(this,
				"http://api.demoapp.example/api/app/v1/share/count",
				RequestEncryptor.encrypt(params, "ENCRYPT_KEY_PLACEHOLDER"),
				new ShareCountCallback(this, this));
	}
}
