package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.common.util.NoticateUtil;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ByappsWebView extends WebView {

	private boolean bannerShown = false;

	SwipeRefreshLayout swipeRefreshLayout;
	ProgressBar progressBar;
	private LinearLayout bottomBar;
	private RelativeLayout rootLayout;
	private ImageButton rightButton;
	private ImageButton favoriteButton;
	public WebView popupWebView;
	public WebView subWebView;
	private ValueCallback<Uri> uploadCallback;
	private ValueCallback<Uri[]> fileChooserCallback;
	private Uri cameraImageUri;
	private Uri fallbackImageUri;
	private GeolocationPermissions.Callback geoCallback;
	private String encodedItemData = "";
	private float lastBottomY = 0;
	private String geoOrigin = "";
	private boolean pendingReload = false;
	private boolean firstLoad = true;
	private boolean autoHide = false;
	private boolean bannerVisible = false;
	private int densityDpi = 160;
	private boolean fullScreen = false;
	private boolean overlayVisible = false;
	String currentUrl = "";
	private String pendingUrl = "";
	private int progressTarget = 0;
	public boolean pageLoaded = false;
	int dotPage = 0;
	public boolean popupOpened = false;
	Activity activity;
	boolean keepAlive = false;
	WebView webView = this;

	private void setLockItem(String encodedItemData) {
		try {
			// The item payload arrives URL-encoded JSON. A decoding failure drops the whole call
			// silently.
			encodedItemData = URLDecoder.decode(encodedItemData, "utf-8");

			String product_code = "";
			String product_name = "";
			String product_image = "";
			String product_url = "";
			try {
				JSONObject itemData = new JSONObject(encodedItemData.toString());

				if (itemData.has("code")) {
					product_code = itemData.getString("code");
				}
				if (itemData.has("title")) {
					product_name = itemData.getString("title");
				}
				if (itemData.has("thum")) {
					product_image = itemData.getString("thum");
				}
				if (itemData.has("link")) {
					product_url = itemData.getString("link");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// All four fields must be non-empty, otherwise nothing is stored.
			if (!product_code.equals("") && !product_name.equals("") && !product_image.equals("") && !product_url.equals("")) {
				boolean isItemExits = false;
				// 잠금화면 설정된 제품 데이즐 추척 개수 limit
				String lockItemStr = PreferenceStore.getString(activity.getApplicationContext(), "lockjson_item", "");
				int max_limit = PreferenceStore.getInt(activity.getApplicationContext(), "lock_limit", 3);
				JSONArray itemList = new JSONArray();
				// If nothing is stored yet or max_limit is 0 or less, itemList stays empty and the
				// new item is saved alone.
				if (!lockItemStr.equals("") && max_limit > 0) {
					try {
						JSONObject lockJson = new JSONObject(lockItemStr);
						JSONArray lockArray = lockJson.getJSONArray("items");
						for (int i = 0; i < lockArray.length(); ++i) {
							JSONObject data = lockArray.getJSONObject(i);
							String code = data.getString("code");
							// An item whose code is already stored is not re-added, and the
							// preference is left unchanged.
							if (code.equals(product_code)) {
								isItemExits = true;
							} else {
								// once the list is full, the oldest entry is dropped
								if (lockArray.length() < max_limit ||
									lockArray.length() >= max_limit && i > 0) {
									itemList.put(data);
								}
							}
						}
					} catch (JSONException e) {
						// On a parse error, itemList keeps the entries read before the failure,
						// and the new item is saved on top of that partial list.
						e.printStackTrace();
					}
				}
				if (!isItemExits) {
					try {
						JSONObject lockItem = new JSONObject();
						lockItem.put("code", product_code);
						lockItem.put("title", product_name);
						lockItem.put("thum", product_image);
						lockItem.put("link", product_url);
						itemList.put(lockItem);

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("items", itemList);
						String jsonString = jsonObject.toString();
						PreferenceStore.putString(activity.getApplicationContext(), "lockjson_item", jsonString);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
		}
	}

	private void setProductJsonData(String encodedItemData) {
		// An empty payload is ignored. The favorite button is added only once the page has loaded.
		if (!encodedItemData.equals("")) {
			this.encodedItemData = encodedItemData;
			if (pageLoaded) {
				addFavoriteButton();
			}
			// lock-screen items are only kept while the lock screen is enabled
			if (PreferenceStore.getBoolean(activity.getApplicationContext(), "lockScreen", false)) {
				setLockItem(encodedItemData);
			}
		}
	}

	private void setSwipeRefresh(SwipeTouchListener.ScrollInfo sc) {
		if (AppConfig.swipeRefreshEnabled && sc == SwipeTouchListener.ScrollInfo.down) {
			if (this.webView.getScrollY() <= 0) {
				// A pull at the top needs two downward scroll events: the first only arms
				// keepAlive, and the second enables refresh and shows the hint. Any other scroll
				// state disarms it.
				if (!keepAlive) {
					keepAlive = true;
				} else {
					swipeRefreshLayout.setEnabled(true);
					Toast.makeText(activity, activity.getString(R.string.pull_down), Toast.LENGTH_SHORT).show();
				}
			} else {
				keepAlive = false;
				swipeRefreshLayout.setEnabled(false);
			}
		} else {
			keepAlive = false;
			swipeRefreshLayout.setEnabled(false);
		}
	}

	// User-Agent 설정 함수
	private void setUserAgent(boolean show_wv){
		WebSettings settings = this.webView.getSettings();
		String userAgent = settings.getUserAgentString();
		if(!show_wv){
			// Every "wv" in the string is removed, not only the "; wv" token.
			userAgent = userAgent.replace("; wv", "").replace("wv", "");
		}
		// This check keeps repeated calls from appending the app tokens twice.
		if(!userAgent.contains("Byapps")){
			userAgent += " AppLang/"+ PushUtil.getLanguageCode(activity.getApplicationContext()) + " Byapps/5.5 AppVer/" +
				PushUtil.getAppVersion(activity.getApplicationContext());
		}

		settings.setUserAgentString(userAgent);
	}

	private final Handler handler = new Handler();
	private Timer progressTimer;
	private TimerTask progressTask;
	private int progressTarget2 = 0;
	private float progress = 0f;

	final void startRefreshTimer() {
		progressBar.setVisibility(View.VISIBLE);
		progressTarget2 = 0;
		progress = 0f;

		// With autoHide set, a new load clears the product data and hides the favorite button.
		if (autoHide && favoriteButton.getVisibility() == View.VISIBLE) {
			encodedItemData = "";
			favoriteButton.setVisibility(View.GONE);
		}

		// Any running timer is cancelled first so only one timer drives updateProgress.
		if (progressTask != null) {
			progressTask.cancel();
		}
		if (progressTimer != null) {
			progressTimer.cancel();
		}

		progressTask = new TimerTask() {
			@Override
			public void run() {
				// The Timer thread cannot touch views, so each 10 ms tick is posted to the
				// handler, which is bound to the thread that built this view.
				handler.post(new Runnable() {
					public void run() {
						updateProgress();
					}
				});
			}
		};
		progressTimer = new Timer();
		progressTimer.schedule(progressTask, 0, 10);
	}

	private void removeLockItem(String productCd) {
		String lockItemStr = PreferenceStore.getString(activity.getApplicationContext(), "lockjson_item", "");
		JSONArray lockItemList  = new JSONArray();
		if (!lockItemStr.equals("")) {
			try {
				JSONObject lockJson = new JSONObject(lockItemStr);
				JSONArray items = lockJson.getJSONArray("items");
				for (int i = 0; i < items.length(); ++i) {
					JSONObject obj = items.getJSONObject(i);
					String jsonCode = obj.getString("code");
					if (!jsonCode.equals(productCd)) {
						lockItemList.put(obj);
					}
				}
				// When no entries remain, the key is removed rather than stored as an empty list.
				// On a parse error, the stored value is left unchanged.
				if(lockItemList.length() > 0){
					JSONObject newJson = new JSONObject();
					newJson.put("items",lockItemList);
					String json = newJson.toString();
					PreferenceStore.putString(activity.getApplicationContext(), "lockjson_item", json);
				} else {
					PreferenceStore.remove(activity.getApplicationContext(), "lockjson_item");
				}

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void showNotice() {
		NoticateUtil.show(activity);
	}

	private void removeCloseButton(){
		if(favoriteButton != null){
			rootLayout.removeView((View)favoriteButton);
			favoriteButton = null;
			// Resetting autoHide keeps startRefreshTimer from dereferencing the now-null
			// favoriteButton.
			autoHide = false;
		}
	}

	private void resizeSwipeLayout() {
		// The float bottom position is truncated to int after subtracting progressTarget.
		swipeRefreshLayout.getLayoutParams().height = (int)this.lastBottomY - this.progressTarget;
		swipeRefreshLayout.requestLayout();
	}

	private void buildInjectScript() {
		String appId = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
		String rtsc = PreferenceStore.getString(activity.getApplicationContext(), "retarget_set", "");
		String mai = PreferenceStore.getString(activity.getApplicationContext(), "mai_set", "N");
		// Any value other than "Y" is sent to the script as "N".
		rtsc = rtsc.equals("Y")  ? "Y" : "N";

		List<String> scriptUrls = new ArrayList<String>();
		scriptUrls.add(AppConfig.scriptUrl);

		if (!mai.equals("N") && !mai.equals("")) {
			scriptUrls.add(AppConfig.extraScriptUrl);
		}

		// Joining with "','" yields the body of a JS array literal, e.g. two URLs give
		// ['u1','u2'].
		String scripts = TextUtils.join("','", scriptUrls);

		// Each script is appended to body when it exists, otherwise inserted before the first
		// script element.
		currentUrl = "(function(b,a,r,s){b[s]=b[s]||function(c,d){b[s][c]=d};var ij=['" +
			scripts + "'];for(var i=0;i<ij.length;i++){var aa=a.createElement(r);aa.type='text/javascript';aa.async=true;aa.defer=true;aa.charset='utf-8';aa.src=ij[i];" +
			"if(a.body!=null) a.body.appendChild(aa); else{var bb=a.getElementsByTagName(r)[0];bb.parentNode.insertBefore(aa,bb);}}" +
			"})(window,document,'script','barsQ');" +
			"barsQ('caid','hotpingcom');barsQ('cdid','app');barsQ('cuid','');barsQ('uuid','" + appId + "');" +
			"barsQ('rtsc','" + rtsc + "');barsQ('os','android');";
	}

	private void createHiddenWebView() {
		subWebView = new WebView(activity);
		rootLayout.addView(subWebView);
		subWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		subWebView.getSettings().setJavaScriptEnabled(true);
		subWebView.getSettings().setBuiltInZoomControls(true);
		subWebView.getSettings().setDisplayZoomControls(false);
		subWebView.getSettings().setSupportZoom(true);
		subWebView.getSettings().setUseWideViewPort(true);
		subWebView.getSettings().setLoadWithOverviewMode(true);
		subWebView.getSettings().setDomStorageEnabled(true);
		// The hidden view copies the main view's User-Agent, so it is assumed to be set by then.
		subWebView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());
		subWebView.setVisibility(View.GONE);
		subWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Alerts are auto-confirmed and confirms auto-cancelled, so the hidden page never
				// waits on a dialog.
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				result.cancel();
				return true;
			}
		});
		this.dotPage = 0;
		subWebView.setWebViewClient(new WebViewFinishHandler(this));
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(subWebView, true);
	}

	private void openSettings() {
		this.popupOpened = false;

		if(PushUtil.getAutoLogin(activity)){
			SettingsActivity.loggedIn = this.isLoggedIn();
		}

		Intent intent = new Intent(activity, SettingsActivity.class);
		intent.addFlags(4456448);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
	}

	private MessageDialog messageDialog;

	public void showPushAgreeDialog() {
		final String today = PushUtil.todayString();
		final boolean notifyAllowed = PushUtil.canNotify(activity, "message");

		// A new dialog is built only when none is showing, so repeated calls never stack dialogs.
		if (messageDialog == null || (messageDialog != null && !messageDialog.isShowing())) {
			messageDialog = new MessageDialog(activity, activity.getString(R.string.app_name),
				String.format(activity.getString(R.string.push_agree), activity.getString(R.string.app_name)), Gravity.CENTER,
				activity.getString(R.string.agree),
				activity.getString(android.R.string.cancel),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// notifyAllowed and today are captured when the dialog is created, not
						// when the button is pressed.
						if (notifyAllowed) {
							PreferenceStore.putString(activity.getApplicationContext(), "pushAgreeCheckDate", today);
							PreferenceStore.putBoolean(activity.getApplicationContext(), "pushEnable", true);
							PreferenceStore.putBoolean(activity.getApplicationContext(), "ps1", true);
							PreferenceStore.putBoolean(activity.getApplicationContext(), "ps2", true);
							PreferenceStore.putBoolean(activity.getApplicationContext(), "ps4", true);
							((MainActivity) MainActivity.appContext).sendPushState("", "1");
						} else {
							Intent intent;
							// Before Android O there is no per-app notification settings screen,
							// so the app details screen is opened instead.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
								intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.setData(Uri.parse("package:" + activity.getPackageName()));
							} else {
								intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
								intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
							}
							activity.startActivity(intent);
						}
						messageDialog.dismiss();
					}
				},
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						PreferenceStore.putString(activity.getApplicationContext(), "pushAgreeCheckDate", today);
						PreferenceStore.putBoolean(activity.getApplicationContext(), "pushEnable", false);
						((MainActivity) MainActivity.appContext).sendPushState("", "0");
						messageDialog.dismiss();
					}
				}
			);
			messageDialog.show();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1) {
			if (this.uploadCallback == null) {
				return;
			}
			// A cancelled or empty result is passed on as null. The callback is then cleared so it
			// is answered only once.
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
			this.uploadCallback.onReceiveValue(result);
			this.uploadCallback = null;
		} else if (requestCode == 10002) {
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
			FileChooserHelper.getInstance(activity, this.webView).handleResult(result);
		} else if (requestCode == 2) {
			if (this.fileChooserCallback == null) {
				return;
			}
			Uri[] results = null;

			if (resultCode == Activity.RESULT_OK) {
				String dataString;
				if (intent != null) {
					dataString = intent.getDataString();
					ClipData clipData = intent.getClipData();
					if (clipData != null) {
						results = new Uri[clipData.getItemCount()];
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}
				} else {
					try {
						MediaStore.Images.Media.getBitmap(activity.getContentResolver(), this.cameraImageUri);
						dataString = this.cameraImageUri.toString();
					} catch (IOException e) {
						dataString = this.fallbackImageUri.toString();
					}
				}

				// A non-null data string replaces any list built from clipData with that single
				// URI.
				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				}
			}

			// Passing null here reports a cancelled selection to the page.
			this.fileChooserCallback.onReceiveValue(results);
			this.fileChooserCallback = null;
			this.cameraImageUri = null;
			this.fallbackImageUri = null;
		} else if (requestCode == 1001) {
			showPushAgreeDialog();
		}
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 111) {
			// 0 is PackageManager.PERMISSION_GRANTED.
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.openFileChooser();
			} else {
				Toast.makeText(activity, activity.getString(R.string.toast_filechoose_disable), Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode != 1002) {
			return;
		}

		if (this.geoCallback != null) {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				// The last argument asks WebView to retain the decision for this origin.
				this.geoCallback.invoke(this.geoOrigin, true, true);
			} else {
				this.geoCallback.invoke(this.geoOrigin, false, true);
			}
		}
	}
}
