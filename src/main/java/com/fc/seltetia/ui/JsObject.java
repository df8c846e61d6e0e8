/*
 * Bridges a web page to its host activity. The page calls the @JavascriptInterface methods, and
 * most of them post their work through a Handler bound to the thread that built this object, so
 * dialogs, toasts and activity starts run on that thread. Jump requests arrive as JSON and are
 * parsed into tagJsJump. Their type selects an activity, a view intent or finishing the page, and
 * afterwards the current page may be closed or refreshed. showDialog builds a DialogBuilder from
 * JSON whose buttons can run page script and the same jump dispatch, while callWebPushJump and
 * callShareResultJump call named page functions through javascript: URLs with single-quote-escaped
 * arguments.
 */
package com.fc.seltetia.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.JavascriptInterface;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.data.AppData;
import com.fc.seltetia.stat.StatReporter;
import com.fc.seltetia.model.tagJsDialog;
import com.fc.seltetia.model.tagJsJump;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.JsonUtils;
import com.fc.seltetia.view.DialogBuilder;
import com.fc.seltetia.view.DialogCallbackAdapter;
import com.brasarel.toast.ToastHelper;
import com.google.gson.Gson;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js对象
 * 
 */
public class JsObject {
	/**
	 * Created with the no-argument constructor, so it captures the Looper of the constructing
	 * thread; every posted Runnable below runs on that thread.
	 */
	private Handler handler;
	/**
	 * Receives closePage, share, refresh and token requests, and serves as the context for
	 * dialogs, clipboard access and activity starts.
	 */
	private ZKBaseActivity activity;
	/**
	 * Target of loadUrl when dialog button callbacks or the native-to-page calls run script in the
	 * page.
	 */
	private WebView webView;

	/**
	 * Time in milliseconds of the latest clickOnJump call, ignored repeats included, used by the
	 * one-second repeat filter.
	 */
	private long lastJumpTime;
	/**
	 * Raw JSON of the last accepted jump, compared by string equality, so the same target written
	 * with different spacing counts as a new jump.
	 */
	private String lastJumpUrl;

	public JsObject(ZKBaseActivity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
		// Gives the activity a reference to this bridge.
		this.activity.setJsObject(this);
		// Built here, so the constructor must run on a thread that has a Looper, normally the main
		// thread; otherwise creating the Handler throws.
		handler = new Handler();
	}

	/**
	 * 关闭页面
	 */
	@JavascriptInterface
	public void exit() {
		// Calls closePage directly on the thread the script call arrives on, without going through
		// the handler.
		activity.closePage();
	}

	/**
	 * token失效
	 */
	@JavascriptInterface
	public void tokenInvalid() {
		// Posted so that the activity's token handling runs on the handler's thread and not on the
		// script call's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.onTokenInvalid();
			}
		});

	}

	/**
	 * 找回帐号成功
	 */
	@JavascriptInterface
	public void restoreSuccess() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Back and outside touches cannot close this dialog. Its single button dismisses
				// it and then sends message 10 with arguments 0 and null through MessageCenter.
				final DialogBuilder dialogBuilder = new DialogBuilder(activity);
				dialogBuilder.setStyle(2,
						new DialogCallbackAdapter() {
							@Override
							public void onFirstButtonClick() {
								super.onFirstButtonClick();
								dialogBuilder.dismiss();
								com.brasarel.event.MessageCenter.getInstance().send(10, 0, null);
							}

						});
				dialogBuilder.setTitle("找回帐号成功");
				dialogBuilder.setMessage("软件需要重新登录您找回的赚客号");
				dialogBuilder.setOneButtonBackground(R.drawable.view_dialog_btn_one_selector);
				dialogBuilder.setOneButtonText("好的");
				dialogBuilder.setCancelable(false);
				dialogBuilder.setCanceledOnTouchOutside(false);
				dialogBuilder.show();
			}
		});

	}

	/**
	 * 复制
	 *
	 * @param toast
	 *            复制成功提示文字
	 */
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void textCopy(String text, String toast) {

		// Any exception from the clipboard service or the toast is caught and dropped, so if
		// copying throws, no toast appears either.
		try {
			int sdk = Build.VERSION.SDK_INT;
			// From Honeycomb on, the content ClipboardManager stores a ClipData labelled "url".
			// Older systems use the text ClipboardManager, guarded against a null service.
			if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
				android.content.ClipboardManager cmb = (android.content.ClipboardManager) activity
						.getSystemService(activity.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("url", text);
				cmb.setPrimaryClip(clipData);
			} else {
				android.text.ClipboardManager cmb = (android.text.ClipboardManager) activity
						.getSystemService(activity.CLIPBOARD_SERVICE);
				if (cmb != null) {
					cmb.setText(text);
				}
			}
			// Shown only for a non-empty toast argument, so null or "" copies silently.
			if (!TextUtils.isEmpty(toast)) {
				ToastHelper.getInstance().show(toast, 0);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * 显示toast,msg-提示信息，length-1长1短否则
	 */
	@JavascriptInterface
	public void showToast(final String msg, final String length) {
		// Only the exact string "1" selects length 1; null, "", "0" or "2" all give length 0.
		if (TextUtils.isEmpty(length) || !length.equals("1")) {
			ToastHelper.getInstance().show(msg, 0);
		} else {
			ToastHelper.getInstance().show(msg, 1);
		}

	}

	/**
	 * 点击版本更新
	 */
	@JavascriptInterface
	public void clickOnVersionUpdate() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ZKBaseActivity instance = activity;
				// With no loaded config or no updateInfo, the user is told the app is already
				// current and nothing else happens.
				if (AppData.appConfig == null || AppData.appConfig.updateInfo == null) {
					ToastHelper.getInstance().show("已是最新版本", 0);
					return;
				}
				// Otherwise the stored updateInfo is handed to VersionUpdater with the argument 3.
				new com.fc.seltetia.utils.VersionUpdater(instance).showUpdate(AppData.appConfig.updateInfo,
						3);
			}
		});
	}

	@JavascriptInterface
	public void clickOnShare(final String shareInfo) {
		// The share string reaches activity.share unchanged, on the handler thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.share(shareInfo);
			}
		});

	}

	@JavascriptInterface
	public void clickOnShareBySys(final String type, final String shareid,
			final String content, final String picData) {
		new StringBuilder("clickOnShareBySys js to share type==").append(type)
				.append("\nshareid==").append(shareid)
				.append("\ncontent==").append(picData)
				.append("\npicData==.....");
		// All four values are passed unchanged to shareBySystem on the handler thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.shareBySystem(type, shareid, content, picData);
			}
		});

	}

	/**
	 * Page-driven navigation: the JSON describes a tagJsJump whose type picks the target and whose
	 * data may ask to close or refresh this page afterwards.
	 */
	@JavascriptInterface
	public void clickOnJump(final String jsonUrl) {

		// 同一跳转1秒内重复点击时忽略
		if (!TextUtils.isEmpty(lastJumpUrl) && lastJumpUrl.equals(jsonUrl)
				&& (System.currentTimeMillis() - lastJumpTime) < 1000) {
			// Updating the time on an ignored repeat extends the window. With taps at 0, 800 and
			// 1600 ms carrying the same JSON, each gap is under 1000 ms, so only the first tap
			// goes through.
			lastJumpTime = System.currentTimeMillis();
			return;
		}
		// Recorded before parsing, so JSON that later fails to parse is still debounced and still
		// reported.
		lastJumpUrl = jsonUrl;
		lastJumpTime = System.currentTimeMillis();
		StatReporter.reportClick(jsonUrl);
		handler.post(new Runnable() {
			@Override
			public void run() {

				// Invalid JSON is printed and drops the jump. A null result from
				// JsonUtils.fromJson does nothing at all.
				try {
					JSONObject jsonObj = new JSONObject(jsonUrl);
					final tagJsJump tagJump = JsonUtils.fromJson(jsonObj,
							tagJsJump.class);
					if (tagJump != null) {
						Bundle bundle;
						switch (tagJump.type) {
						// Type 0 navigates nowhere but still reaches the close/refresh step after
						// the switch.
						case 0:
							break;
						case -1:
							// Type -1 finishes the page; the close/refresh step after the switch
							// still runs when data is present.
							ActivityNavigator.finish(activity);
							break;
						case 1:
						case 2:
						case 10:
							bundle = new Bundle();
							// disIndex mapping: type 1 gives "0", type 10 gives "1", and type 2
							// falls to the else branch and gives "2".
							if (tagJump.type == 10) {
								bundle.putString("disIndex", "1");
							} else if (tagJump.type == 1) {
								bundle.putString("disIndex", "0");
							} else {
								bundle.putString("disIndex", tagJump.type + "");
							}
							// titleBg carries the color number as decimal text, for example
							// 16711680 becomes "16711680"; it is left out when the value is 0.
							if (tagJump.data != null
									&& tagJump.data.titleBgColor != 0) {
								bundle.putString("titleBg",
										tagJump.data.titleBgColor + "");
							}
							ActivityNavigator.startActivity(activity, TaskListActivity.class,
									bundle);
							break;
						case 3:
							// Starts PicTaskListAty with no extras; any data in the jump is not
							// used.
							ActivityNavigator.startActivity(activity, PicTaskListAty.class,
									null);
							break;
						case 5:
							bundle = new Bundle();
							// The whole jump object, data included, is serialised again with Gson
							// and passed under "data" for WebActivity.
							String json = new Gson().toJson(tagJump);
							bundle.putString("data", json);
							ActivityNavigator.startActivity(activity, WebActivity.class,
									bundle);
							break;
						case 6:
							bundle = new Bundle();
							// Unlike the other cases, this requires titleBgColor above zero, so a
							// negative value is not passed to SetActivity.
							if (tagJump.data != null
									&& tagJump.data.titleBgColor > 0) {
								bundle.putString("titleBg",
										tagJump.data.titleBgColor + "");
							}
							ActivityNavigator.startActivity(activity, SetActivity.class,
									bundle);
							break;
						case 4:
							// Opens data.url in whatever handles ACTION_VIEW. Any exception, for
							// example no matching app or null data, is swallowed and nothing
							// opens.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(tagJump.data.url));
								activity.startActivity(intent);
							} catch (Exception e) {
							}
							break;
						case 11:
							Bundle duibaBundle = new Bundle();
							// With null data, DuibaActivity starts with an empty bundle and no
							// "url" entry.
							if (tagJump.data != null) {
								if (tagJump.data.titleBgColor != 0) {
									duibaBundle.putString("titleBg",
											tagJump.data.titleBgColor + "");
								}
								duibaBundle.putString("url", tagJump.data.url);
							}
							ActivityNavigator.startActivity(activity, DuibaActivity.class,
									duibaBundle);
							break;
						case 12:
							// Same Gson pass-through as type 5, sent to LargeTaskDetailActivity.
							Bundle taskBundle2 = new Bundle();
							String json12 = new Gson().toJson(tagJump);
							taskBundle2.putString("data", json12);
							ActivityNavigator.startActivity(activity,
									LargeTaskDetailActivity.class, taskBundle2);
							break;
						}
						// Runs after every type, unknown types included. isCloseSelf 1 finishes
						// the page; otherwise refreshFlag 1 refreshes it, so when both are 1 the
						// page only closes.
						if (tagJump.data != null) {
							if (tagJump.data.isCloseSelf == 1) {
								ActivityNavigator.finish(activity);
							} else {
								if (tagJump.data.refreshFlag == 1) {
									activity.refresh();
								}
							}
						}
					}
				} catch (JSONException e) {
					// A parse failure is printed, and no navigation or close/refresh happens.
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * 在线客服
	 */
	@JavascriptInterface
	public void onlineService(final String link) {
		// Posted so the intent start, or the fallback dialog, runs on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The link is opened with ACTION_VIEW. If starting it throws, for example
					// because no installed app handles the link, a failure dialog appears instead.
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(link));
					activity.startActivity(intent);
				} catch (Exception e) {
					final DialogBuilder dialogBuilder = new DialogBuilder(
							activity);
					// Both the single button and back simply dismiss. The dialog is also
					// cancelable by back or by an outside touch.
					dialogBuilder.setStyle(2,
							new DialogCallbackAdapter() {
								@Override
								public void onFirstButtonClick() {
									super.onFirstButtonClick();
									dialogBuilder.dismiss();
								}

								@Override
								public void onBackClick() {
									super.onBackClick();
									dialogBuilder.dismiss();
								}
							});
					dialogBuilder.setTitle("联系失败");
					dialogBuilder.setMessage("请先安装最新版本QQ再打开");
					dialogBuilder.setOneButtonBackground(R.drawable.view_dialog_btn_one_selector);
					dialogBuilder.setOneButtonText("好的");
					dialogBuilder.setCancelable(true);
					dialogBuilder.setCanceledOnTouchOutside(true);
					dialogBuilder.show();
				}

			}
		});
	}

	/**
	 * js 显示对话框
	 */
	@JavascriptInterface
	public void showDialog(final String dialogJson) {
		// Builds and shows a native dialog described by JSON. Each button's click dismisses the
		// dialog, may run page script, and may perform a jump.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Invalid JSON is printed and no dialog appears; a null parse result also
					// shows nothing.
					JSONObject jsonObj = new JSONObject(dialogJson);
					final tagJsDialog dialog = JsonUtils.fromJson(jsonObj,
							tagJsDialog.class);
					if (dialog != null) {
						final DialogBuilder dialogBuilder = new DialogBuilder(
								activity);
						int type = dialog.type;
						// The style passed to DialogBuilder is remapped from the page's type: 3
						// becomes 9, 4 becomes 11, and 1, 2 or any other value pass unchanged. The
						// button setup further down still switches on the unmapped dialog.type.
						if (type == 3) {
							type = 9;
						} else if (type == 4) {
							type = 11;
						}
						dialogBuilder.setStyle(type, new DialogCallbackAdapter() {
							@Override
							public void onFirstButtonClick() {
								// Per-button order: dismiss, run the callback string through
								// loadUrl (such as a javascript: URL), then dispatch btnAction the
								// way clickOnJump does, but without its debounce or click report.
								dialogBuilder.dismiss();
								if (!TextUtils.isEmpty(dialog.oneBtn.callback)) {
									webView.loadUrl(dialog.oneBtn.callback);
								}
								final tagJsJump tagJump = dialog.oneBtn.btnAction;
								if (tagJump != null) {
									Bundle bundle;
									switch (tagJump.type) {
									case 0:
										// This repeats the dismiss at the top of the handler;
										// otherwise type 0 does nothing.
										if (dialogBuilder != null) {
											dialogBuilder.dismiss();
										}
										break;
									case -1:
										if (dialogBuilder != null) {
											dialogBuilder.dismiss();
										}
										ActivityNavigator.finish(activity);
										break;
									case 1:
									case 2:
									case 10:
										bundle = new Bundle();
										if (tagJump.type == 10) {
											bundle.putString("disIndex", "1");
										} else if (tagJump.type == 1) {
											bundle.putString("disIndex", "0");
										} else {
											bundle.putString("disIndex",
													tagJump.type + "");
										}
										// titleBg is the decimal text of a non-zero color number,
										// as in clickOnJump.
										if (tagJump.data != null
												&& tagJump.data.titleBgColor != 0) {
											bundle.putString(
													"titleBg",
													tagJump.data.titleBgColor
															+ "");
										}
										ActivityNavigator.startActivity(activity,
												TaskListActivity.class, bundle);
										break;
									case 3:
										ActivityNavigator.startActivity(activity,
												PicTaskListAty.class, null);
										break;
									case 5:
										bundle = new Bundle();
										String json = new Gson().toJson(tagJump);
										bundle.putString("data", json);
										ActivityNavigator.startActivity(activity,
												WebActivity.class, bundle);
										break;
									case 6:
										bundle = new Bundle();
										if (tagJump.data != null
												&& tagJump.data.titleBgColor > 0) {
											bundle.putString("titleBg",
													tagJump.data.titleBgColor
															+ "");
										}
										ActivityNavigator.startActivity(activity,
												SetActivity.class, bundle);
										break;
									case 4:
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(tagJump.data.url));
											activity.startActivity(intent);
										} catch (Exception e) {
										}
										break;
									case 11:
										Bundle duibaBundle = new Bundle();
										if (tagJump.data != null) {
											if (tagJump.data.titleBgColor != 0) {
												duibaBundle
														.putString(
																"titleBg",
																tagJump.data.titleBgColor
																		+ "");
											}
											duibaBundle.putString("url",
													tagJump.data.url);
										}
										ActivityNavigator.startActivity(activity,
												DuibaActivity.class,
												duibaBundle);
										break;
									case 12:
										Bundle ldBundle = new Bundle();
										String jsonLd = new Gson()
												.toJson(tagJump);
										ldBundle.putString("data", jsonLd);
										ActivityNavigator.startActivity(activity,
												LargeTaskDetailActivity.class,
												ldBundle);
										break;
									}
									// The same close-or-refresh step as clickOnJump follows every
									// action type.
									if (tagJump.data != null) {
										if (tagJump.data.isCloseSelf == 1) {
											ActivityNavigator.finish(activity);
										} else {
											if (tagJump.data.refreshFlag == 1) {
												activity.refresh();
											}
										}
									}
								}
							}

							@Override
							public void onBackClick() {
								// Back dismisses only when backEnable is 1, matching the
								// setCancelable choice below; any other value ignores back
								// presses.
								if (dialog.backEnable == 1) {
									dialogBuilder.dismiss();
								}
							}

							@Override
							public void onLeftButtonClick() {
								// The left button follows the same dismiss, callback and action
								// sequence as the single button, reading from leftBtn.
								dialogBuilder.dismiss();
								if (!TextUtils
										.isEmpty(dialog.leftBtn.callback)) {
									webView.loadUrl(dialog.leftBtn.callback);
								}
								final tagJsJump tagJump = dialog.leftBtn.btnAction;
								if (tagJump != null) {
									Bundle bundle;
									switch (tagJump.type) {
									case 0:
										if (dialogBuilder != null) {
											dialogBuilder.dismiss();
										}
										break;
									case -1:
										if (dialogBuilder != null) {
											dialogBuilder.dismiss();
										}
										ActivityNavigator.finish(activity);
										break;
									case 1:
									case 2:
									case 10:
										bundle = new Bundle();
										if (tagJump.type == 10) {
											bundle.putString("disIndex", "1");
										} else if (tagJump.type == 1) {
											bundle.putString("disIndex", "0");
										} else {
											bundle.putString("disIndex",
													tagJump.type + "");
										}
										if (tagJump.data != null
												&& tagJump.data.titleBgColor != 0) {
											bundle.putString(
													"titleBg",
													tagJump.data.titleBgColor
															+ "");
										}
										ActivityNavigator.startActivity(activity,
												TaskListActivity.class, bundle);
										break;
									case 3:
										ActivityNavigator.startActivity(activity,
												PicTaskListAty.class, null);
										break;
									case 5:
										bundle = new Bundle();
										String json = new Gson().toJson(tagJump);
										bundle.putString("data", json);
										ActivityNavigator.startActivity(activity,
												WebActivity.class, bundle);
										break;
									case 6:
										bundle = new Bundle();
										if (tagJump.data != null
												&& tagJump.data.titleBgColor > 0) {
											bundle.putString("titleBg",
													tagJump.data.titleBgColor
															+ "");
										}
										ActivityNavigator.startActivity(activity,
												SetActivity.class, bundle);
										break;
									case 4:
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(tagJump.data.url));
											activity.startActivity(intent);
										} catch (Exception e) {
										}
										break;
									case 11:
										Bundle duibaBundle = new Bundle();
										if (tagJump.data != null) {
											if (tagJump.data.titleBgColor != 0) {
												duibaBundle
														.putString(
																"titleBg",
																tagJump.data.titleBgColor
																		+ "");
											}
											duibaBundle.putString("url",
													tagJump.data.url);
										}
										ActivityNavigator.startActivity(activity,
												DuibaActivity.class,
												duibaBundle);
										break;
									case 12:
										Bundle ldBundle = new Bundle();
										String jsonLd = new Gson()
												.toJson(tagJump);
										ldBundle.putString("data", jsonLd);
										ActivityNavigator.startActivity(activity,
												LargeTaskDetailActivity.class,
												ldBundle);
										break;
									}
									if (tagJump.data != null) {
										if (tagJump.data.isCloseSelf == 1) {
											ActivityNavigator.finish(activity);
										} else {
											if (tagJump.data.refreshFlag == 1) {
												activity.refresh();
											}
										}
									}
								}
							}

							@Override
							public void onRightButtonClick() {
								// The right button follows the same sequence, reading from
								// rightBtn.
								dialogBuilder.dismiss();
								if (!TextUtils.isEmpty(dialog.rightBtn.callback)) {
									webView.loadUrl(dialog.rightBtn.callback);
								}
								final tagJsJump tagJump = dialog.rightBtn.btnAction;
								if (tagJump != null) {
									Bundle bundle;
									switch (tagJump.type) {
									case 0:
										if (dialogBuilder != null) {
											dialogBuilder.dismiss();
										}
										break;
									case -1:
										if (dialogBuilder != null) {
											dialogBuilder.dismiss();
										}
										ActivityNavigator.finish(activity);
										break;
									case 1:
									case 2:
									case 10:
										bundle = new Bundle();
										if (tagJump.type == 10) {
											bundle.putString("disIndex", "1");
										} else if (tagJump.type == 1) {
											bundle.putString("disIndex", "0");
										} else {
											bundle.putString("disIndex",
													tagJump.type + "");
										}
										if (tagJump.data != null
												&& tagJump.data.titleBgColor != 0) {
											bundle.putString(
													"titleBg",
													tagJump.data.titleBgColor
															+ "");
										}
										ActivityNavigator.startActivity(activity,
												TaskListActivity.class, bundle);
										break;
									case 3:
										ActivityNavigator.startActivity(activity,
												PicTaskListAty.class, null);
										break;
									case 5:
										bundle = new Bundle();
										String json = new Gson().toJson(tagJump);
										bundle.putString("data", json);
										ActivityNavigator.startActivity(activity,
												WebActivity.class, bundle);
										break;
									case 6:
										bundle = new Bundle();
										if (tagJump.data != null
												&& tagJump.data.titleBgColor > 0) {
											bundle.putString("titleBg",
													tagJump.data.titleBgColor
															+ "");
										}
										ActivityNavigator.startActivity(activity,
												SetActivity.class, bundle);
										break;
									case 4:
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(tagJump.data.url));
											activity.startActivity(intent);
										} catch (Exception e) {
										}
										break;
									case 11:
										Bundle duibaBundle = new Bundle();
										if (tagJump.data != null) {
											if (tagJump.data.titleBgColor != 0) {
												duibaBundle
														.putString(
																"titleBg",
																tagJump.data.titleBgColor
																		+ "");
											}
											duibaBundle.putString("url",
													tagJump.data.url);
										}
										ActivityNavigator.startActivity(activity,
												DuibaActivity.class,
												duibaBundle);
										break;
									case 12:
										Bundle ldBundle = new Bundle();
										String jsonLd = new Gson()
												.toJson(tagJump);
										ldBundle.putString("data", jsonLd);
										ActivityNavigator.startActivity(activity,
												LargeTaskDetailActivity.class,
												ldBundle);
										break;
									}
									if (tagJump.data != null) {
										if (tagJump.data.isCloseSelf == 1) {
											ActivityNavigator.finish(activity);
										} else {
											if (tagJump.data.refreshFlag == 1) {
												activity.refresh();
											}
										}
									}
								}
							}
						});
						// backEnable 1 makes the dialog cancelable; any other value, 0 included,
						// does not.
						if (dialog.backEnable == 1) {
							dialogBuilder.setCancelable(true);
						} else {
							dialogBuilder.setCancelable(false);
						}
						dialogBuilder.setContent(dialog.content);
						// contentGravity 2 centers the content, 1 aligns it left and centers it
						// vertically, and any other value passes 0.
						int gravity = 0;
						if (dialog.contentGravity == 2) {
							gravity = Gravity.CENTER;
						} else if (dialog.contentGravity == 1) {
							gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
						}
						dialogBuilder.setContentGravity(gravity);
						// Buttons are set from the original type: 1 has two buttons and a title, 2
						// has one button and a title, 3 has one button and no title, and 4 has two
						// buttons and no title. Other types set neither. For example, type 4 uses
						// style 11 with left and right buttons and no title.
						switch (dialog.type) {
						case 1:
							dialogBuilder.setLeftButtonText(dialog.leftBtn.btnText);
							// btnBg 1 gives gray_12 text on the plain selector; any other value
							// gives white text on the purple selector. The same rule applies to
							// every button below.
							if (dialog.leftBtn.btnBg == 1) {
								dialogBuilder.setLeftButtonTextColor(activity.getResources()
										.getColor(R.color.gray_12));
								dialogBuilder
										.setLeftButtonBackground(R.drawable.view_dialog_btn_left_selector);

							} else {
								dialogBuilder.setLeftButtonTextColor(activity.getResources()
										.getColor(R.color.white));
								dialogBuilder
										.setLeftButtonBackground(R.drawable.view_dialog_btn_purple_left_selector);
							}
							dialogBuilder.setRightButtonText(dialog.rightBtn.btnText);
							if (dialog.rightBtn.btnBg == 1) {
								dialogBuilder.setRightButtonTextColor(activity.getResources()
										.getColor(R.color.gray_12));
								dialogBuilder
										.setRightButtonBackground(R.drawable.view_dialog_btn_right_selector);
							} else {
								dialogBuilder.setRightButtonTextColor(activity.getResources()
										.getColor(R.color.white));
								dialogBuilder
										.setRightButtonBackground(R.drawable.view_dialog_btn_purple_right_selector);
							}
							dialogBuilder.setTitle(dialog.title);
							break;
						case 2:
							dialogBuilder.setOneButtonText(dialog.oneBtn.btnText);
							if (dialog.oneBtn.btnBg == 1) {
								dialogBuilder.setOneButtonTextColor(activity.getResources()
										.getColor(R.color.gray_12));
								dialogBuilder
										.setOneButtonBackground(R.drawable.view_dialog_btn_one_selector);
							} else {
								dialogBuilder.setOneButtonTextColor(activity.getResources()
										.getColor(R.color.white));
								dialogBuilder
										.setOneButtonBackground(R.drawable.view_dialog_btn_one_purple_selector);
							}
							dialogBuilder.setTitle(dialog.title);
							break;
						case 3:
							dialogBuilder.setOneButtonText(dialog.oneBtn.btnText);
							if (dialog.oneBtn.btnBg == 1) {
								dialogBuilder.setOneButtonTextColor(activity.getResources()
										.getColor(R.color.gray_12));
								dialogBuilder
										.setOneButtonBackground(R.drawable.view_dialog_btn_one_selector);
							} else {
								dialogBuilder.setOneButtonTextColor(activity.getResources()
										.getColor(R.color.white));
								dialogBuilder
										.setOneButtonBackground(R.drawable.view_dialog_btn_one_purple_selector);

							}
							break;
						case 4:
							dialogBuilder.setLeftButtonText(dialog.leftBtn.btnText);
							if (dialog.leftBtn.btnBg == 1) {
								dialogBuilder.setLeftButtonTextColor(activity.getResources()
										.getColor(R.color.gray_12));
								dialogBuilder
										.setLeftButtonBackground(R.drawable.view_dialog_btn_left_selector);

							} else {
								dialogBuilder.setLeftButtonTextColor(activity.getResources()
										.getColor(R.color.white));
								dialogBuilder
										.setLeftButtonBackground(R.drawable.view_dialog_btn_purple_left_selector);
							}
							dialogBuilder.setRightButtonText(dialog.rightBtn.btnText);
							if (dialog.rightBtn.btnBg == 1) {
								dialogBuilder.setRightButtonTextColor(activity.getResources()
										.getColor(R.color.gray_12));
								dialogBuilder
										.setRightButtonBackground(R.drawable.view_dialog_btn_right_selector);

							} else {
								dialogBuilder.setRightButtonTextColor(activity.getResources()
										.getColor(R.color.white));
								dialogBuilder
										.setRightButtonBackground(R.drawable.view_dialog_btn_purple_right_selector);
							}
							break;
						}
						// Shown only after style, callbacks, cancelability, content and buttons
						// are all set.
						dialogBuilder.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Calls the page's selteTiaHelperTool.wPushJump with both values as single-quoted strings.
	 * loadUrl runs directly on the caller's thread, not through the handler. A null value arrives
	 * in the page as the string 'null', because escapeJs returns null and concatenation prints it.
	 */
	public final void callWebPushJump(String taskid, String openType) {
		webView.loadUrl("javascript:selteTiaHelperTool.wPushJump('" + escapeJs(taskid)
				+ "','" + escapeJs(openType) + "')");
	}

	public final void callShareResultJump(String taskid, String channel,
			String result) {
		new StringBuilder("share back to web: channel==").append(channel)
				.append(",result==").append(result);
		// Same pattern as callWebPushJump, calling shareResultJump with three quoted arguments.
		webView.loadUrl("javascript:selteTiaHelperTool.shareResultJump('"
				+ escapeJs(taskid) + "','" + escapeJs(channel) + "','" + escapeJs(result) + "')");
	}

	/**
	 * 转义单引号字符串中的反斜杠和单引号
	 */
	private static String escapeJs(String value) {
		// Null is returned as-is, and callers concatenate it as the literal text null.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again. For example, it's\ becomes it\'s\\, which stays inside one
		// single-quoted JavaScript string.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
