/*
 * Hosts the app's main web view shell: it opens the splash screen, restores the saved language and
 * device identifiers, builds the bottom tab menu from stored settings and loads a start URL chosen
 * from the launch intent. Settings live in PreferenceStore. sendAppLog posts device and app data,
 * handleAppCheckResponse writes the returned settings back to the store, and applyAppCheckResult
 * then shows popups, update or expiry dialogs, clears the cache and installs shortcuts. The
 * lifecycle callbacks work with these: onResume re-runs the check once the day changes and
 * consumes pendingUrl, and leaving the app schedules reminder alarms and may post a push banner.
 * The small Volley POSTs to the app API share one cookie stored under the key "cookie": each
 * response saves it and each request sends it back.
 */
package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the install-referrer listener so onCreate can pass itself to startConnection; the
 * callbacks below store the referrer, which sendAppLog later reports as app_refer.
 */
public class MainActivity extends AppCompatActivity implements InstallReferrerStateListener {
    /**
     * Main page view. Callbacks read and write its public flags (popupOpened, overlayVisible,
     * keyboardShown, landscape, relayoutPending, actionTabShown) to coordinate back presses, the
     * keyboard and rotation. onDestroy sets it to null, so nothing may touch it after that.
     */
    ByappsWebView webView;
    /**
     * Created and connected in onCreate; the connection is ended only after a referrer read that
     * returned OK.
     */
    private InstallReferrerClient referrerClient;

    private RelativeLayout mainBody;
    private LinearLayout bottomMenu;

    /**
     * Static hand-off slot that is consumed on the next onResume: "reload" reloads the current
     * page, any other non-empty value is loaded as a URL, and the slot is then reset to empty.
     */
    public static String pendingUrl = "";

    /**
     * Static reference to this activity, assigned in onCreate before any helper reads settings
     * through it; PreferenceStore calls, dialogs and toasts in this class all use it as their
     * context.
     */
    public static Context appContext;
    /**
     * Stays "init" until the first app check has been applied, then holds PushUtil.todayString().
     * onResume compares it with today to decide whether to resend the app log, and
     * resolveLaunchUrl starts auto-login only while it is still "init".
     */
    private String lastCheckDate = "init";
    /**
     * Set from the check reply when the server's updatever is ordered after the installed version;
     * applyAppCheckResult then shows the update dialog, unless the service has expired.
     */
    private boolean hasUpdate = false;
    /**
     * URL to open in a separate WebviewActivity rather than in the main view. resolveLaunchUrl
     * sets it, and openPendingUrl or onNewIntent opens it after 1.5 s and then clears it.
     */
    private String redirectUrl = "";

    /**
     * Side popup banner from the app check. All three must be non-empty for it to show, and
     * openPopBanner clears them so each banner opens once.
     */
    private String sidePopupIdx = "", sidePopupImg = "", sidePopupUrl = "";
    /**
     * Set when the check asks for the web-based app popup instead of an image banner; cleared as
     * soon as that popup is opened.
     */
    private boolean appPopupReq = false;

    /**
     * Limits the web-based finish popup to one showing per activity instance.
     */
    private boolean isFinishAppPop = false;
    /**
     * isRedirect keeps startup popups from opening over a notice screen or redirect page.
     * isClearCache asks applyAppCheckResult to wipe the web cache after a new clear_cache value
     * has arrived.
     */
    private boolean isRedirect = false, isClearCache = false;
    /**
     * Update mode from the server: "force1" and "force2" select the forced dialogs in
     * showUpdateDialog, and any other value selects the optional one.
     */
    private String forceUpdate = "";

    /**
     * messageDialog shows server messages. popupDialog is shared by the finish confirm and the
     * update dialogs, so showUpdateDialog dismisses an open one before replacing it.
     */
    private MessageDialog messageDialog, popupDialog;

    /**
     * End popup banner from the check. showFinishPopup shows it on back press, or startPushBanner
     * turns it into a push banner when the user leaves; each path clears the fields after use.
     */
    private String epopupIdx = "", epopupImg = "", epopupUrl = "", epopupTitle = "";
    /**
     * Only "Y" makes startPushBanner eligible to post the end popup as a reminder banner.
     */
    private String epopupReminder = "";

    /**
     * Epoch seconds of the last shop login. -1 means none is recorded, and onResume then skips the
     * 30-minute re-login check.
     */
    long lastShopLoginTime = -1L;
    /**
     * Request code for the notice screen started in runStartupChecks; its result reaches
     * onActivityResult, which forwards every result to the web view.
     */
    private int noticeRequestCode = 1001;

    /**
     * 화면회전 감지 리스너 (autoRotate false 일 경우 미사용)
     */
    private ContentObserver settingsObserver;

    {
        // Built in an instance initializer so the observer exists before onResume registers it.
        // new Handler() binds to the looper of the thread constructing the activity, which is the
        // main thread, so onChange runs on the UI thread.
        settingsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                ((ByappsApplication) getApplication()).rotation = getWindowManager().getDefaultDisplay().getRotation();
                PushUtil.applyOrientation(MainActivity.this);
            }
        };
    }

    /**
     * Loads the SNS login page 1 s later. The stored relative path is appended to homeurl, or to
     * the base URL when homeurl is empty, and passed to loadUrlDelayed with no POST data. Does
     * nothing when sns_login_url is empty.
     */
    private void loadSnsLogin() {
        String snsUrl = PreferenceStore.get(appContext, "sns_login_url", "");
        if (!snsUrl.equals("")) {
            String loginUrl = PreferenceStore.get(appContext, "homeurl", "");
            String url = (loginUrl.equals("") ? PushUtil.getBaseUrl(appContext) : loginUrl) + snsUrl;
            loadUrlDelayed(url, "", "reload", 1000);
        }
    }

    /**
     * Downloads the splash image only when the server's splash URL differs from savedsplash, the
     * source URL of the last saved file. The save routines write savedsplash only after a
     * successful write, so a failed download is tried again on the next check.
     */
    private void showSplashIfChanged() {
        String newsSplash = PreferenceStore.get(appContext, "splash", "");
        String savedSplash = PreferenceStore.get(appContext, "savedsplash", "");
        if (!newsSplash.equals("")) {
            if (!newsSplash.equals(savedSplash)) {
                loadSplashImage(newsSplash);
            }
        }
    }

    /**
     * Picks one exit behaviour in priority order: the end popup banner from the app check; then
     * the web finish popup (once per instance, and not if dismissed today through notToday_rp);
     * then a yes/no confirm dialog if finish_popup is set; otherwise a toast. onBackPressed marks
     * popupOpened after calling this, so the next back press leaves the app.
     */
    private void showFinishPopup() {
        Boolean isFinPop = PreferenceStore.get(appContext, "finish_popup", false);
        Boolean fAppPop = PreferenceStore.get(appContext, "finish_app_popup", false);
        String notToday = PreferenceStore.get(appContext, "notToday_rp", "");

        if (!epopupIdx.equals("") && !epopupImg.equals("") && !epopupUrl.equals("")) {
            openPopBanner(epopupIdx, epopupUrl, epopupImg, "https://api.appbuilder.example/API5.5/app_finish_popup.php");
            // Cleared so the banner shows only once and startPushBanner cannot reuse it when the
            // user leaves.
            epopupIdx = ""; epopupUrl = ""; epopupImg = ""; epopupTitle = "";
        } else if (!isFinishAppPop && fAppPop && !notToday.equals(PushUtil.todayString())) {
            openWebviewActivity("https://api.appbuilder.example/API5.5/app_finish_popup.php");
            isFinishAppPop = true;
        } else if (isFinPop) {
            popupDialog = new MessageDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.back_finish_popup), getString(R.string.app_name)), Gravity.CENTER, getString(android.R.string.yes), getString(android.R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    popupDialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing "no" resets the flag, so the next back press shows this popup again
                    // instead of exiting.
                    webView.popupOpened = false;
                    popupDialog.dismiss();
                }
            });
            popupDialog.show();
        } else {
            Toast.makeText(appContext, getString(R.string.back_finish), Toast.LENGTH_LONG).show();
        }
    }

    private void openMarket() {
        String pkgName = PreferenceStore.get(appContext, "packagename", "");
        if (pkgName.equals("")) {
            pkgName = appContext.getPackageName();
        }
        if (pkgName.equals("byapps")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.appbuilder.example/market/?id=YOUR_APP_ID")));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
        }
    }

    /**
     * Sets up the identifiers that sendAppLog reports: the device uid (ANDROID_ID, saved and set
     * as a cookie if missing), the push token and the advertising id. With resetIdEnabled, a token
     * whose reg_time is more than 1,296,000 seconds old counts as missing, and the token and the
     * GAID are both fetched again.
     */
    private void initAppIdentity() {
        String unique = PreferenceStore.get(appContext, "app_uid", "");
        final String devId = PreferenceStore.get(appContext, "device_id", "");
        final String gaid = PreferenceStore.get(appContext, "app_gaid", "");
        Long regTime = PreferenceStore.get(appContext, "reg_time", 0L);

        if (unique.equals("")) {
            saveAndroidId(false);
        } else {
            // The uid cookie is rewritten with a 7-day expiry on every start.
            setBarsCookie("bars_uuid=" + unique, 7);
        }

        // 등록 후 15일이 지난 토큰은 다시 받음
        Boolean tokenExpired = false;
        if (AppConfig.resetIdEnabled && !devId.equals("")) {
            // Example: a reg_time of 1,000,000 gives an expiry of 2,296,000; once the current
            // epoch seconds pass that, tokenExpired becomes true.
            Long expire = regTime + 1296000L;
            if (expire < System.currentTimeMillis() / 1000L) {
                tokenExpired = true;
            }
        }

        String savedId = tokenExpired ? "" : devId;
        String savedGaid = tokenExpired ? "" : gaid;

        // A token is requested when none is stored, when it has expired, or when it starts with
        // "APA9"; the request is skipped if Play services are unavailable.
        if (savedId.equals("") || savedId.startsWith("APA9")) {
            if (checkPlayServices()) {
                registerFirebaseToken();
            }
        }

        // getAdvertisingIdInfo blocks, so it runs in an AsyncTask rather than on the main thread.
        if (savedGaid.equals("")) {
            new GaidFetchTask().execute();
        }
    }

    /**
     * GAID 비동기 수집 AsyncTask
     */
    private class GaidFetchTask extends AsyncTask<String, Integer, String> {
        /**
         * Runs on a background thread. It returns an empty string when the lookup throws or the
         * user has limited ad tracking, and the real id only otherwise.
         */
        @Override
        protected String doInBackground(String... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            if (adInfo == null) {
                return "";
            }
            if (!adInfo.isLimitAdTrackingEnabled()) {
                return adInfo.getId();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String gaid) {
            // An empty result leaves the stored value untouched, so initAppIdentity tries again on
            // the next launch.
            if (!gaid.equals("")) {
                PreferenceStore.put(appContext, "app_gaid", gaid);
            }
        }
    }

    /**
     * GIF 스플래시 이미지 다운로드
     */
    private class SplashGifTask extends AsyncTask<String, Void, Void> {
        /**
         * Copies the GIF at urls[0] into files/splash.gif in 2,048-byte chunks. GIFs are streamed
         * here as raw bytes, while other formats go through Volley's ImageRequest in
         * loadSplashImage.
         */
        @Override
        protected Void doInBackground(String... urls) {
            String dirPath = getFilesDir().getAbsolutePath();
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File splashFile = new File(dirPath + "/splash.gif");
            try {
                splashFile.createNewFile();
                try (InputStream input = new URL(urls[0]).openStream();
                     OutputStream output = new FileOutputStream(splashFile)) {
                    byte[] buffer = new byte[2048];
                    int read;
                    // read returns -1 at the end of the stream, which ends the loop; each write
                    // uses only the count actually read.
                    while ((read = input.read(buffer, 0, buffer.length)) >= 0) {
                        output.write(buffer, 0, read);
                    }
                }
                // The preferences are updated only after the whole copy succeeded. Any exception
                // skips them, which leaves savedsplash unchanged, so the next check tries again.
                String splashUrl = PreferenceStore.get(appContext, "splash", "");
                PreferenceStore.put(appContext, "newsplash", dirPath + "/splash.gif");
                PreferenceStore.put(appContext, "savedsplash", splashUrl);
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * The referrer string is stored only when setup returns OK; other response codes save nothing
     * and leave the connection open.
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                PreferenceStore.put(appContext, "app_refer", referrerClient.getInstallReferrer().getInstallReferrer());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            referrerClient.endConnection();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * Order matters here. The saved locale is applied before setContentView so inflated text uses
     * it. appContext is assigned before any helper reads settings through it. setupViews runs last
     * because it needs the identity values and starts the first page load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 저장된 언어설정 적용
        String userLang = PreferenceStore.get(this, "set_lang", "");
        if (!userLang.equals("")) {
            // set_lang is expected as language_COUNTRY; for example "ko_KR" becomes Locale("ko",
            // "KR"), which is set as the default and applied to the resources.
            String[] langParts = userLang.split("_");
            Locale locale = new Locale(langParts[0], langParts[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // Without auto-rotation the activity is locked to portrait; with it, settingsObserver
        // follows the system rotation setting while the activity is visible.
        if (!AppConfig.autoRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Resizes the layout when the soft keyboard opens, instead of panning the window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.activity_main);

        appContext = this;
        CookieManager.getInstance().setAcceptCookie(true);

        // Connects asynchronously; onInstallReferrerSetupFinished receives the result.
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(this);

        // 스플래시 무조건 재실행
        openSplashActivity();

        // 루팅 체크
        if (AppConfig.rootCheckEnabled) {
            // A positive root check shows a dialog whose only button closes the activity.
            checkRootAndWarn();
        }

        // uid 기본값 저장
        initAppIdentity();

        // View 바인딩
        setupViews();
    }

    /**
     * View 초기화: 웹뷰, 탭메뉴, 키보드 리스너 설정
     */
    private void setupViews() {
        // Reads the tab layout from settings, binds the six tab buttons, wires the keyboard
        // listeners, initialises the web view and loads the start URL. Each button's tag carries
        // its action name, and the value "none" hides that tab's container.
        String wvEncode = PreferenceStore.get(appContext, "txtencode", "utf-8");
        String tabstyleVal = PreferenceStore.get(appContext, "tabstyle", "default|text_2");
        Boolean isShowBottomMenu = PreferenceStore.get(appContext, "bottom_menu_show", AppConfig.bottomMenuShowDefault);
        Boolean isScrollHide = PreferenceStore.get(appContext, "bottom_menu_ani", AppConfig.bottomMenuAniDefault);
        String tabMenuSet = PreferenceStore.get(appContext, "tab_menu_sets", "");
        String homeurl = PreferenceStore.get(appContext, "homeurl", "");
        if (homeurl.equals("")) {
            homeurl = PushUtil.getBaseUrl(appContext);
        }
        String tab1 = "prev", tab2 = "next", tab3 = "home", tab4 = "reload", tab5 = "push", tab6 = "settings";
        String tab1Url = "", tab2Url = "", tab3Url = "", tab4Url = "", tab5Url = "", tab6Url = "";

        // 하단 고정 탭메뉴 연결
        if (isScrollHide && !isShowBottomMenu) {
            // Hide-on-scroll is turned off whenever the bottom menu itself is hidden.
            isScrollHide = false;
        }
        if (!tabMenuSet.equals("")) {
            // tab_menu_sets holds slots separated by "{|}", each written as "action{}url". Example
            // "prev{|}cart{}/basket.html{|}none": slot 1 keeps action prev with no URL, slot 2
            // becomes cart with that URL, and slot 3 is "none", so its tab is hidden. Slots not
            // given keep their defaults, and slots after the sixth are ignored.
            String[] sets = tabMenuSet.split(Pattern.quote("{|}"));
            for (int i = 0; i < sets.length; i++) {
                if (!sets[i].equals("")) {
                    String[] btns = sets[i].split(Pattern.quote("{}"));
                    // "{}" alone, with neither action nor url, keeps the slot's default
                    if (btns.length == 0) continue;
                    if (i == 0) {
                        // A slot with only an action, such as "reload{}", splits to one element
                        // and gets an empty URL.
                        tab1 = btns[0]; tab1Url = btns.length > 1 ? btns[1] : "";
                    } else if (i == 1) {
                        tab2 = btns[0]; tab2Url = btns.length > 1 ? btns[1] : "";
                    } else if (i == 2) {
                        tab3 = btns[0]; tab3Url = btns.length > 1 ? btns[1] : "";
                    } else if (i == 3) {
                        tab4 = btns[0]; tab4Url = btns.length > 1 ? btns[1] : "";
                    } else if (i == 4) {
                        tab5 = btns[0]; tab5Url = btns.length > 1 ? btns[1] : "";
                    } else if (i == 5) {
                        tab6 = btns[0]; tab6Url = btns.length > 1 ? btns[1] : "";
                    }
                }
            }
        }
        final ProgressBar prgBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        mainBody = (RelativeLayout) findViewById(R.id.mainBody);
        bottomMenu = (LinearLayout) findViewById(R.id.bottomMenu);

        webView = (ByappsWebView) findViewById(R.id.webview);
        ImageButton prevBtn = (ImageButton) findViewById(R.id.prevBtn);
        prevBtn.setTag(tab1);
        if (tab1.equals("none")) {
            ((RelativeLayout) findViewById(R.id.tabmenu1)).setVisibility(View.GONE);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.nextBtn);
        nextBtn.setTag(tab2);
        if (tab2.equals("none")) {
            ((RelativeLayout) findViewById(R.id.tabmenu2)).setVisibility(View.GONE);
        }
        ImageButton homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        homeBtn.setTag(tab3);
        if (tab3.equals("none")) {
            ((RelativeLayout) findViewById(R.id.tabmenu3)).setVisibility(View.GONE);
        }
        ImageButton reloadBtn = (ImageButton) findViewById(R.id.reloadBtn);
        reloadBtn.setTag(tab4);
        if (tab4.equals("none")) {
            ((RelativeLayout) findViewById(R.id.tabmenu4)).setVisibility(View.GONE);
        }
        ImageButton newsBtn = (ImageButton) findViewById(R.id.newsBtn);
        newsBtn.setTag(tab5);
        if (tab5.equals("none")) {
            ((RelativeLayout) findViewById(R.id.tabmenu5)).setVisibility(View.GONE);
        }
        ImageButton settingBtn = (ImageButton) findViewById(R.id.settingBtn);
        settingBtn.setTag(tab6);
        if (tab6.equals("none")) {
            ((RelativeLayout) findViewById(R.id.tabmenu6)).setVisibility(View.GONE);
        }

        // Final copy so the anonymous keyboard listeners below can read it.
        final Boolean isBottomMenu = isShowBottomMenu;

        // 일반 웹뷰 하단메뉴 키보드감지
        KeyboardWatcherView keyboardWatcherView = new KeyboardWatcherView(MainActivity.this);
        // Added as a full-size overlay view; the callbacks registered below hide the bottom menu
        // and action tab while the keyboard is up and restore them afterwards.
        addContentView(keyboardWatcherView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Hides the bottom menu only if it is enabled and visible, and the action tab only when it
        // is meant to be shown. The keyboardShown flag set here is what onConfigurationChanged
        // checks before it does a relayout.
        keyboardWatcherView.setOnShownKeyboard(new KeyboardWatcherView.KeyboardShownListener() {
            @Override
            public void onShown() {
                MainActivity.this.webView.keyboardShown = true;
                if (isBottomMenu) {
                    if (bottomMenu.getVisibility() == View.VISIBLE) {
                        bottomMenu.setVisibility(View.GONE);
                    }
                }
                if (MainActivity.this.webView.actionTabShown) {
                    MainActivity.this.webView.actionTabLayout.setVisibility(View.GONE);
                }
            }
        });

        // Restores the bottom menu if it is enabled, and restores the action tab only in portrait,
        // matching onConfigurationChanged, which hides it in landscape.
        keyboardWatcherView.setOnHiddenKeyboard(new KeyboardWatcherView.KeyboardHiddenListener() {
            @Override
            public void onHidden() {
                MainActivity.this.webView.keyboardShown = false;
                if (isBottomMenu) {
                    if (bottomMenu.getVisibility() == View.GONE) {
                        bottomMenu.setVisibility(View.VISIBLE);
                    }
                }
                if (MainActivity.this.webView.actionTabShown && !MainActivity.this.webView.landscape) {
                    MainActivity.this.webView.actionTabLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Resolved before the web view is initialised. Besides returning the URL, this may set
        // redirectUrl, send push or retarget tracking requests, and start auto-login.
        String startUrl = resolveLaunchUrl(homeurl);

        // ByappsWebView 초기화
        webView.initWebView(
            MainActivity.this, wvEncode, prgBar, 0,
            bottomMenu, tabstyleVal, true,
            isShowBottomMenu, isScrollHide,
            prevBtn, nextBtn, homeBtn, reloadBtn, newsBtn, settingBtn,
            null, null
        );

        // MainActivity 전용 상태 설정
        webView.baseUrl = homeurl.equals("") ? PushUtil.getBaseUrl(appContext) : homeurl;
        // Per-tab target URLs parsed above; empty for tabs that have none.
        webView.tab1Url = tab1Url;
        webView.tab2Url = tab2Url;
        webView.tab3Url = tab3Url;
        webView.tab4Url = tab4Url;
        webView.tab5Url = tab5Url;
        webView.tab6Url = tab6Url;

        // 시작 URL 로드
        loadStartUrl(startUrl);
    }

    /**
     * 앱체크 이후 화면 처리 (팝업, 업데이트, 캐시, 바로가기)
     */
    private void applyAppCheckResult() {
        // Applies the check results in order: status bar colour, tab menu refresh and splash
        // update first; then, unless a redirect or notice screen is opening, one popup after 1 s;
        // then the expiry or update dialog, the uid backfill, the cache wipe and the shortcuts.
        // Stamping lastCheckDate here switches onResume from first-launch to daily-check
        // behaviour.
        applyStatusBarColor();
        webView.updateTabMenu(true);
        showSplashIfChanged();

        if (!isRedirect) {
            // The side banner takes priority over the web popup. Both also need
            // ByappsApplication.enabled, which onResume sets while the app is in the foreground
            // and the leave paths clear.
            if (!sidePopupIdx.equals("") && !sidePopupImg.equals("") && !sidePopupUrl.equals("") && ByappsApplication.enabled) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After the 1 s delay the banner is opened through the web view's own
                        // queue; the side popup fields are read at that point, not when the delay
                        // starts.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                openPopBanner(sidePopupIdx, sidePopupUrl, sidePopupImg, "https://api.appbuilder.example/API5.5/app_popup.php");
                            }
                        });
                    }
                }, 1000);
            } else if (appPopupReq && ByappsApplication.enabled) {
                // Cleared before the delay, so onResume cannot open the same popup a second time.
                appPopupReq = false;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openWebviewActivity("https://api.appbuilder.example/API5.5/app_popup.php");
                    }
                }, 1000);
            }
        }

        lastCheckDate = PushUtil.todayString();

        // "Y" means the service has ended: a non-cancelable dialog offers only OK, which closes
        // the activity, and the update dialog is not shown.
        if (PreferenceStore.get(appContext, "expire", "").equals("Y")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setCancelable(false);
            builder.setIcon(R.mipmap.ic_launcher).setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.service_end))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        } else if (hasUpdate) {
            showUpdateDialog();
        }

        // If the uid is still empty, it is saved now and openPendingUrl runs again, which also
        // resends the app log.
        if (PreferenceStore.get(appContext, "app_uid", "").equals("")) {
            saveAndroidId(true);
        }

        // isClearCache is set by handleAppCheckResponse when a new clear_cache value arrives; this
        // wipes the cache, the history and the cache files.
        if (isClearCache) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearCacheFiles(null);
        }

        Boolean isShortcut = PreferenceStore.get(appContext, "isShortcut", false);
        // The pin request is made only once: isShortcut is stored as true before asking, so later
        // checks skip it even if the user declines.
        if (PreferenceStore.get(appContext, "isAddShortcut", AppConfig.addShortcutDefault) && !isShortcut) {
            PreferenceStore.put(appContext, "isShortcut", true);
            requestPinShortcut();
        }

        // On Android O and later, the dynamic launcher shortcuts are rebuilt from appShortcut
        // after every check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDynamicShortcuts();
        }
    }

    /**
     * Besides resuming the web view, this re-enables the app and cancels reminder alarms when in
     * the foreground, fixes a stale landscape layout, re-runs the app check on a new day, shows
     * any popup left from the last check and consumes pendingUrl.
     */
    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();

        if (AppConfig.autoRotate) {
            // Registered here and unregistered in onPause, onUserLeaveHint and onDestroy, so
            // rotation changes are followed only while the activity is shown.
            getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, settingsObserver);
        }

        ByappsApplication shopApp = (ByappsApplication) getApplication();
        // Coming back to the foreground cancels the reminder alarms that scheduleRetargetAlarms
        // set when the user left.
        if (shopApp.isInForeground()) {
            ByappsApplication.enabled = true;
            cancelAlarms();
        }

        // On phones, if the view still believes it is in landscape but the display is upright
        // (rotation 0 or 180), the flag is corrected and a relayout is queued.
        if (webView.landscape && !PushUtil.isLargeScreen(appContext)) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                webView.landscape = false;
                webView.relayoutPending = true;
            }
        }

        if (webView.relayoutPending) {
            webView.relayoutPending = false;
            // The relayout runs 400 ms later, posted through bottomMenu so it runs on the UI
            // queue; the action tab is shown again only in portrait.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.adjustLayoutForWindow();
                            if (webView.actionTabShown && !webView.landscape) {
                                webView.showActionTab("");
                            }
                        }
                    });
                }
            }, 400);
        }

        // Skipped before the first check, because applyAppCheckResult makes its own
        // updateTabMenu(true) call.
        if (!lastCheckDate.equals("init")) {
            webView.updateTabMenu(false);
        }

        // 30분 이상 지난 경우 쇼핑몰 재로그인
        if (PushUtil.getAutoLogin(appContext) && lastShopLoginTime != -1L) {
            // Example: a last login at 10,000 gives 11,800; once the epoch seconds exceed that,
            // the shop login runs again.
            Long idleTime = lastShopLoginTime + 1800L;
            if (idleTime < System.currentTimeMillis() / 1000L) {
                startShopLogin();
            }
        }

        // At most one branch runs. A new day resends the app log, whose reply may bring fresh
        // popups; otherwise a side banner or web popup still pending from the last check is shown
        // now.
        if (!lastCheckDate.equals("init") && !lastCheckDate.equals(PushUtil.todayString())) {
            sendAppLog();
        } else if (!sidePopupIdx.equals("") && !sidePopupImg.equals("") && !sidePopupUrl.equals("")) {
            openPopBanner(sidePopupIdx, sidePopupUrl, sidePopupImg, "https://api.appbuilder.example/API5.5/app_popup.php");
        } else if (appPopupReq) {
            appPopupReq = false;
            openWebviewActivity("https://api.appbuilder.example/API5.5/app_popup.php");
        }

        // A pending URL is consumed once: "reload" reloads the page, anything else is loaded, and
        // the slot is then cleared.
        if (!pendingUrl.equals("")) {
            if (pendingUrl.equals("reload")) {
                webView.reload();
            } else {
                webView.loadUrl(pendingUrl);
            }
            pendingUrl = "";
        }
    }

    /**
     * Called when the user leaves by their own action. When this is the only activity, the app is
     * marked disabled, reminder alarms are scheduled and the end popup may be posted as a banner.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (AppConfig.autoRotate) {
            getContentResolver().unregisterContentObserver(settingsObserver);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ByappsApplication shopApp = (ByappsApplication) getApplication();
        if (shopApp.isSingleActivity()) {
            ByappsApplication.enabled = false;
            scheduleRetargetAlarms();
            startPushBanner();
        }
    }

    /**
     * Adapter bound to this activity's support fragment manager.
     */
    public TabPagerAdapter createTabPagerAdapter() {
        return new TabPagerAdapter(getSupportFragmentManager());
    }

    /**
     * 상태바, 푸시 동의, 공지 확인 후 대기 URL 오픈
     */
    public void runStartupChecks() {
        // Runs the first-launch prompts: status bar colour, default push sub-settings, then either
        // the notice screen or the push consent dialog when one is due, and finally
        // openPendingUrl, which also sends the app log.
        final String pushDate = PreferenceStore.get(appContext, "pushAgreeCheckDate", "");
        Boolean isPush = PreferenceStore.get(appContext, "pushEnable", false);
        int pushPer = PreferenceStore.get(appContext, "push_confirm", 0);
        String noticeDate = PreferenceStore.get(appContext, "notice_confirm", "");

        applyStatusBarColor();

        // When push is on but ps1 or ps2 has never been stored, ps1, ps2 and ps4 are all set to
        // true.
        if (isPush && (!PreferenceStore.contains(appContext, "ps1") || !PreferenceStore.contains(appContext, "ps2"))) {
            PreferenceStore.put(appContext, "ps1", true);
            PreferenceStore.put(appContext, "ps2", true);
            PreferenceStore.put(appContext, "ps4", true);
        }

        // Consent counts only when push is enabled and PushUtil.canNotify allows "message"
        // notifications.
        Boolean hasNotifyPer = isPush ? PushUtil.canNotify(appContext, "message") : isPush;

        // The notice screen shows only for the Korean locale when it has never been confirmed. It
        // takes priority and sets isRedirect, which keeps applyAppCheckResult from opening a popup
        // on top of it.
        if (noticeDate.equals("") && Locale.getDefault().equals(Locale.KOREA)) {
            isRedirect = true;
            Intent noticeIntent = new Intent(appContext, NoticeActivity.class);
            noticeIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(noticeIntent, noticeRequestCode);
        } else if (!hasNotifyPer && (pushDate.equals("") || (pushPer > 0 && PushUtil.daysSince(pushDate) >= pushPer))) {
            // Shown when consent is missing and either it was never asked or push_confirm days
            // have passed. Example: push_confirm 7 and 8 days since pushAgreeCheckDate shows it;
            // push_confirm 0 prompts only when never asked.
            showPushSettings();
        }

        openPendingUrl();
    }

    /**
     * Opens redirectUrl in a WebviewActivity after 1.5 s, setting isRedirect so no startup popup
     * competes with it, and then sends the app log in every case.
     */
    private void openPendingUrl() {
        if (!redirectUrl.equals("")) {
            isRedirect = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openWebviewActivity(redirectUrl);
                    redirectUrl = "";
                }
            }, 1500);
        }
        sendAppLog();
    }

    /**
     * 스플래쉬 인트로 액티비티 오픈
     */
    private void openSplashActivity() {
        // Started on every onCreate. FLAG_ACTIVITY_NO_USER_ACTION keeps this launch from calling
        // onUserLeaveHint, which can schedule the leave-time alarms.
        Intent intent = new Intent(appContext, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }

    /**
     * Cancels the reminder broadcasts with request codes 0, 1 and 3, both in AlarmManager and as
     * PendingIntents. Intent matching ignores extras, so a bare intent to NotiReceiver matches the
     * alarms that scheduleRetargetAlarms created with code 0 (retarget) and code 3 (MAI).
     */
    private void cancelAlarms() {
        Intent intent = new Intent(appContext, NotiReceiver.class);
        PendingIntent pendingIntent0 = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(appContext, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent0);
        pendingIntent0.cancel();
        alarmManager.cancel(pendingIntent1);
        pendingIntent1.cancel();
        alarmManager.cancel(pendingIntent3);
        pendingIntent3.cancel();
    }

    /**
     * pauseTimers pauses timers for every web view in the process; onResume calls resumeTimers to
     * undo it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        webView.pauseTimers();

        if (AppConfig.autoRotate) {
            getContentResolver().unregisterContentObserver(settingsObserver);
        }
    }

    /**
     * Clears the caches and detaches the clients before destroying the view, then sets the field
     * to null. The application's rotation and tracking code are reset, and if this was the only
     * activity the same leave steps as in onUserLeaveHint run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.clearCache(true);
        webView.clearCacheFiles(null);
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.removeAllViews();
        webView.destroy();
        webView = null;

        if (AppConfig.autoRotate) {
            getContentResolver().unregisterContentObserver(settingsObserver);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ((ByappsApplication) getApplication()).rotation = 0;
        ((ByappsApplication) getApplication()).trackingCode = "";

        if (((ByappsApplication) getApplication()).isSingleActivity()) {
            ByappsApplication.enabled = false;
            scheduleRetargetAlarms();
            startPushBanner();
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling works from the innermost view outwards: the overlay window's history, then
        // closing the overlay, then the main history, and finally the exit flow.
        if (webView.overlayVisible && webView.windowWebView.canGoBack()) {
            webView.windowWebView.goBack();
        } else if (webView.overlayVisible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes the overlay by running self.close() in its page.
                    webView.windowWebView.evaluateJavascript("self.close()", null);
                }
            });
        } else if (webView.canGoBack()) {
            // Going back in history resets popupOpened, so the exit flow starts over at the first
            // back press on the root page.
            webView.popupOpened = false;
            webView.goBack();
        } else {
            // The first back press on the root page shows the exit behaviour and marks it, and the
            // next one exits. The confirm dialog's "no" clears the mark.
            if (!webView.popupOpened) {
                showFinishPopup();
                webView.popupOpened = true;
            } else {
                // On Android O and later, exiting by back also marks the app disabled, schedules
                // the reminders and may post the end banner before finishing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ByappsApplication.enabled = false;
                    scheduleRetargetAlarms();
                    startPushBanner();
                }
                super.onBackPressed();
            }
        }
    }

    /**
     * Forwards every activity result, including the notice screen's, to the web view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Permission results are passed on to the web view.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On phones with the action tab active, rotations 0 and 180 show it and other rotations
        // hide it, and the landscape flag is kept in step.
        if (webView.actionTabShown && !PushUtil.isLargeScreen(appContext)) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                webView.landscape = false;
                webView.actionTabLayout.setVisibility(View.VISIBLE);
            } else {
                webView.landscape = true;
                webView.actionTabLayout.setVisibility(View.GONE);
            }
        }

        // No relayout while the keyboard is up; the keyboard-hidden listener restores the layout
        // later.
        if (webView.keyboardShown) {
            return;
        }
        // The same 400 ms delayed relayout that onResume uses for a pending relayout.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomMenu.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.adjustLayoutForWindow();
                        if (webView.actionTabShown && !webView.landscape) {
                            webView.showActionTab("");
                        }
                    }
                });
            }
        }, 400);
    }

    /**
     * 새 인텐트로 액티비티 실행 푸시,프리뷰,스킴
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a push, preview or link delivered to the running instance. Launcher taps are
        // ignored, the new intent replaces the stored one so resolveLaunchUrl reads it, and the
        // resulting URL is loaded into the main view.
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }
        // A plain launcher tap has category.LAUNCHER in its string form and is dropped, so the
        // current page stays.
        if (intent.toString().contains("category.LAUNCHER")) {
            return;
        }

        setIntent(intent);
        // An empty home URL makes resolveLaunchUrl fall back to the base URL.
        String openurl = resolveLaunchUrl("");
        // Unlike the onCreate path, which waits for openPendingUrl, the redirect is scheduled
        // directly here after 1.5 s.
        if (!redirectUrl.equals("")) {
            isRedirect = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openWebviewActivity(redirectUrl);
                    redirectUrl = "";
                }
            }, 1500);
        }

        loadStartUrl(openurl);
    }

    /**
     * 구글 플레이서비스 사용 가능 여부 체크
     */
    private boolean checkPlayServices() {
        // Any result other than 0 (success) returns false; a message is shown only for errors the
        // user can resolve.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(appContext);
        if (resultCode != 0) {
            if (googleAPI.isUserResolvableError(resultCode)) {
                showMessageDialog("Google Play is Not available(" + resultCode + ")", false);
            }
            return false;
        }
        return true;
    }

    /**
     * FCM push 토큰값 구함
     */
    private void registerFirebaseToken() {
        // Requests the instance id asynchronously. The listener is bound to this activity, so it
        // is dropped if the activity stops first. A non-empty token is saved together with
        // reg_time, and the notice topics are subscribed.
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String token = instanceIdResult.getToken();
                    if (token != null && !token.equals("")) {
                        saveDeviceId(token);
                        subscribeFcmTopic(true);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * FCM 푸시 조회 API
     */
    private void sendPushCheck(final String idx) {
        // Reports that push idx was opened and sets the tracking code to "push_" + idx. A plain
        // "ok" reply is ignored. Otherwise code "1" may raise the stored point total and shows msg
        // as a dialog when msg_pop is "1", or as a toast.
        final String langCode = PushUtil.getLanguageShort(appContext);
        final String uid = PreferenceStore.get(appContext, "app_uid", "");
        final String userId = PreferenceStore.get(appContext, "byappsID", "");
        final String loginStatus = PreferenceStore.get(appContext, "mem_type", "");

        ByappsApplication shopApp = (ByappsApplication) getApplication();
        shopApp.trackingCode = "push_" + idx;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.appbuilder.example/API5.5/push_checker.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.equals("ok")) {
                    try {
                        JSONObject jsonResult = new JSONObject(response);
                        JSONArray jsonArray = jsonResult.getJSONArray("result");
                        JSONObject jObject = jsonArray.getJSONObject(0);

                        int apppoint = PreferenceStore.get(appContext, "apppoint", 0);
                        String code = jObject.getString("code");
                        if (code.equals("1")) {
                            // The stored total only rises: stored 100 and a reply of 80 keeps 100,
                            // while a reply of 150 stores 150.
                            if (apppoint < Integer.parseInt(jObject.getString("point"))) {
                                PreferenceStore.put(appContext, "apppoint", Integer.parseInt(jObject.getString("point")));
                            }
                            Boolean dialog = false;
                            String msg = jObject.getString("msg");
                            if (!msg.equals("")) {
                                if (jObject.has("msg_pop") && jObject.getString("msg_pop").equals("1")) {
                                    dialog = true;
                                }
                                showMessageDialog(jObject.getString("msg"), dialog);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Saves the reply's Set-Cookie value so getHeaders sends it on later requests; the
                // other app API POSTs here repeat the same pair.
                String setCookie = response.headers.get("Set-Cookie");
                PushUtil.saveString(appContext, "cookie", setCookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!PushUtil.getStringOrClear(appContext, "cookie").equals("")) {
                    headers.put("Cookie", PushUtil.getStringOrClear(appContext, "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Sent form-encoded as the POST body, matching the Content-Type header above.
                Map<String, String> params = new HashMap<>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_ver", PushUtil.getAppVersion(appContext));
                params.put("app_lang", langCode);
                params.put("msg_idx", idx);
                params.put("mem_id", userId);
                params.put("mem_type", loginStatus);
                return params;
            }
        };
        VolleyQueue.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * Posts the banner id and the app and user fields as a form body straight into the main web
     * view, so the server's answer page replaces the current page.
     */
    public void requestBannerPoint(String idx) {
        final String byappsVersion = PushUtil.getAppVersion(appContext);
        final String langCode = PushUtil.getLanguageShort(appContext);
        final String uid = PreferenceStore.get(appContext, "app_uid", "");
        final String userId = PreferenceStore.get(appContext, "byappsID", "");
        final String loginStatus = PreferenceStore.get(appContext, "mem_type", "");
        String data = new StringBuilder()
                .append("app_id=YOUR_APP_ID")
                .append("&app_os=android")
                .append("&app_ver=").append(byappsVersion)
                .append("&app_uid=").append(uid)
                .append("&app_lang=").append(langCode)
                .append("&mem_id=").append(userId)
                .append("&mem_type=").append(loginStatus)
                .append("&rid=").append(idx)
                .toString();
        webView.postUrl("https://api.appbuilder.example/API5.5/check_banner_point.php", data.getBytes());
    }

    /**
     * 팝업 배너 클릭 API
     */
    public void sendPopupClick(final String idx, final String url) {
        // Reports a popup banner click to url and ignores the reply; the tracking code becomes
        // "pop_" + idx first.
        ByappsApplication shopApp = (ByappsApplication) getApplication();
        shopApp.trackingCode = "pop_" + idx;

        final String langCode = PushUtil.getLanguageShort(appContext);
        final String uid = PreferenceStore.get(appContext, "app_uid", "");
        final String userId = PreferenceStore.get(appContext, "byappsID", "");
        final String loginStatus = PreferenceStore.get(appContext, "mem_type", "");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String setCookie = response.headers.get("Set-Cookie");
                PushUtil.saveString(appContext, "cookie", setCookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!PushUtil.getStringOrClear(appContext, "cookie").equals("")) {
                    headers.put("Cookie", PushUtil.getStringOrClear(appContext, "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("op", "click_pop");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_lang", langCode);
                params.put("idx", idx);
                params.put("mem_id", userId);
                params.put("mem_type", loginStatus);
                return params;
            }
        };
        VolleyQueue.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * FCM 리타겟팅 아이템 푸시 확인체크 API
     */
    private void sendRetargetCheck(final String url, final String op, final String idx) {
        // Reports a retarget or MAI notification click. Op "retarget_click" goes to the push
        // checker endpoint and any other op to the retarget check endpoint. The visit code is idx,
        // or the current epoch seconds when idx is empty; it becomes the tracking code and a 7-day
        // bars_vcode cookie.
        final String langCode = PushUtil.getLanguageShort(appContext);
        final String uid = PreferenceStore.get(appContext, "app_uid", "");
        final String userId = PreferenceStore.get(appContext, "byappsID", "");
        final String loginStatus = PreferenceStore.get(appContext, "mem_type", "");
        final int retargetNo = PreferenceStore.get(appContext, "no_retarget", 0);

        String pSite = "https://api.appbuilder.example/API5.5/app_retarget_check.php";
        if (op.equals("retarget_click")) {
            pSite = "https://api.appbuilder.example/API5.5/push_checker.php";
        }
        String vdata = "" + System.currentTimeMillis() / 1000L;
        if (!idx.equals("")) {
            vdata = idx;
        }

        ByappsApplication shopApp = (ByappsApplication) getApplication();
        shopApp.trackingCode = "retarget_" + vdata;
        setBarsCookie("bars_vcode=" + vdata, 7);

        final String api = pSite;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, api, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.equals("ok")) {
                    try {
                        JSONObject jsonResult = new JSONObject(response);
                        if (jsonResult.has("point")) {
                            // Unlike sendPushCheck, this reply's point value replaces the stored
                            // total outright.
                            PreferenceStore.put(appContext, "apppoint", Integer.parseInt(jsonResult.getString("point")));
                        }

                        if (jsonResult.has("msg")) {
                            String msg = jsonResult.getString("msg");
                            if (!msg.equals("")) {
                                Boolean msgPop = false;
                                if (jsonResult.has("msg_pop") && jsonResult.getString("msg_pop").equals("1")) {
                                    msgPop = true;
                                }
                                showMessageDialog(jsonResult.getString("msg"), msgPop);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String setCookie = response.headers.get("Set-Cookie");
                PushUtil.saveString(appContext, "cookie", setCookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!PushUtil.getStringOrClear(appContext, "cookie").equals("")) {
                    headers.put("Cookie", PushUtil.getStringOrClear(appContext, "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_op", op);
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_ver", PushUtil.getAppVersion(appContext));
                params.put("app_lang", langCode);
                params.put("retarget_url", url);
                params.put("mem_id", userId);
                // Optional fields are added only when retarget_no is positive or idx is non-empty.
                if (retargetNo > 0) {
                    params.put("retarget_no", "" + retargetNo);
                }
                if (!idx.equals("")) {
                    params.put("retarget_idx", "" + idx);
                }
                params.put("mem_type", loginStatus);
                return params;
            }
        };
        VolleyQueue.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * 팝업 배너 오픈
     */
    private void openPopBanner(String idx, String url, String img, String api) {

        // FLAG_ACTIVITY_NO_USER_ACTION keeps this launch from calling onUserLeaveHint. The side
        // popup fields are cleared afterwards, so a banner passed from them opens only once.
        Intent intent = new Intent(appContext, PopBannerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("openidx", idx);
        intent.putExtra("openurl", url);
        intent.putExtra("imgurl", img);
        intent.putExtra("apiurl", api);
        startActivity(intent);

        sidePopupIdx = "";
        sidePopupUrl = "";
        sidePopupImg = "";
    }

    /**
     * Shows a server message either as a dialog with one button or as a short toast.
     */
    private void showMessageDialog(String msg, boolean dialog) {
        // A dialog is used only when one is asked for and no message dialog is already showing.
        // Otherwise, including a second dialog request while one is open, the text becomes a
        // toast.
        if (dialog && (messageDialog == null || messageDialog != null && !messageDialog.isShowing())) {
            messageDialog = new MessageDialog(appContext, getString(R.string.app_name), msg, "", Gravity.CENTER, getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } else {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 안드로이드 플랫폼 단말기 정보 및 앱정보 전송 API ( 서버와 인증체크 )
     */
    private void sendAppLog() {
        // Sends device, app and user data to the app-log API and hands the reply to
        // handleAppCheckResponse. It runs from openPendingUrl, from onResume on a new day and
        // again after an init reply.
        final String byappsVersion = PushUtil.getAppVersion(appContext);
        final String byappsOS = Build.VERSION.RELEASE;
        final String deviceModel = Build.MODEL;
        final String langCode = PushUtil.getLanguageShort(appContext);
        final String uid = PreferenceStore.get(appContext, "app_uid", "");
        final String gaid = PreferenceStore.get(appContext, "app_gaid", "");
        final String devId = PreferenceStore.get(appContext, "device_id", "");
        final String referral = PreferenceStore.get(appContext, "app_refer", "");
        final String userId = PreferenceStore.get(appContext, "byappsID", "");
        final String loginStatus = PreferenceStore.get(appContext, "mem_type", "1");
        final String update = PreferenceStore.get(appContext, "update", "0");

        // For push_agree, a missing pushEnable key counts as enabled, and any enabled state must
        // still pass PushUtil.canNotify.
        Boolean notifyPer = PreferenceStore.get(appContext, "pushEnable", false);
        if (!PreferenceStore.contains(appContext, "pushEnable")) {
            notifyPer = true;
        }
        if (notifyPer) {
            notifyPer = PushUtil.canNotify(appContext, "message");
        }
        final String pushAgree = notifyPer ? "1" : "0";
        // leave_time is the epoch second that scheduleRetargetAlarms stored when the app was last
        // left, or 0 if none is stored.
        final Long leaveTime = PreferenceStore.get(appContext, "leaveTime", 0L);

        // dau_mau marks the first activity of a period. Same day as the stored value sends ""; a
        // different day with the same first six characters sends "dau"; anything else, including
        // no stored value, sends "dau_mau". Today's string is stored whenever it differs.
        String datamode = "";
        String lastActiveDate = PreferenceStore.get(appContext, "dau_mau", "");
        String today = PushUtil.todayString();
        if (lastActiveDate.equals(today)) {
            datamode = "";
        } else {
            if (!lastActiveDate.equals("") && lastActiveDate.substring(0, 6).equals(today.substring(0, 6))) {
                datamode = "dau";
            } else {
                datamode = "dau_mau";
            }
            PreferenceStore.put(appContext, "dau_mau", today);
        }
        final String dau_mau = datamode;

        // 앱 무결성 검증 정보 수집
        final PackageManager pm = getPackageManager();
        final String pkgName = appContext.getPackageName();
        // A null installer package is sent as an empty string.
        String installer = pm.getInstallerPackageName(pkgName);
        if (installer == null) {
            installer = "";
        }
        String signatureStr = null;
        try {
            // app_cert is the Base64 SHA-1 digest of the first signing certificate; Base64.DEFAULT
            // adds a trailing newline that is sent with it. If the lookup fails, the value is sent
            // empty.
            final Signature[] signatures = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
            final MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(signatures[0].toByteArray());
            signatureStr = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        final String appInstaller = installer;
        final String appCert = signatureStr != null ? signatureStr : "";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.appbuilder.example/API5.5/app_log.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleAppCheckResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String setCookie = response.headers.get("Set-Cookie");
                PushUtil.saveString(appContext, "cookie", setCookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!PushUtil.getStringOrClear(appContext, "cookie").equals("")) {
                    headers.put("Cookie", PushUtil.getStringOrClear(appContext, "cookie"));
                }

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_gaid", gaid);
                params.put("app_os", "android");
                params.put("app_lang", langCode);
                params.put("byapps_ver", "5.5");
                params.put("app_ver", byappsVersion);
                params.put("app_refer", referral);
                params.put("app_installer", appInstaller);
                params.put("app_cert", appCert);
                params.put("push_agree", pushAgree);
                params.put("device_id", devId);
                params.put("device_name", deviceModel);
                params.put("device_ver", byappsOS);
                params.put("mem_id", userId);
                params.put("mem_type", loginStatus);
                params.put("update", update);
                params.put("dau_mau", dau_mau);
                params.put("leave_time", "" + leaveTime);
                return params;
            }
        };
        VolleyQueue.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * 앱체크 API 응답 처리
     */
    private void handleAppCheckResponse(String response) {
        // Reads the app-check reply, shaped as {"result":[{...}]} with code "1" on success. Badge
        // counters and popup state are updated, the layout settings are stored only when update is
        // non-empty, and applyAppCheckResult finishes the work. A parse error stops at once and
        // keeps the earlier settings.
        String byappsVersion = PushUtil.getAppVersion(appContext);
        String uid = PreferenceStore.get(appContext, "app_uid", "");
        String notToday = PreferenceStore.get(appContext, "notToday", "");
        String notTodayRp = PreferenceStore.get(appContext, "notToday_rp", "");
        int nNew = PreferenceStore.get(appContext, "badge_news", 0);
        String nData = PreferenceStore.get(appContext, "newnews", "");
        int cNew = PreferenceStore.get(appContext, "badge_coupon", 0);
        String cData = PreferenceStore.get(appContext, "newcoupon", "");
        int pNew = PreferenceStore.get(appContext, "badge_push", 0);
        String pData = PreferenceStore.get(appContext, "newpush", "");
        Boolean lockEnable = PreferenceStore.get(appContext, "lockEnable", false);

        // Pending popup state is cleared before parsing. A banner needs its idx, image and url all
        // non-empty, so clearing image and url is enough to keep an old one from showing.
        appPopupReq = false;
        sidePopupImg = "";
        sidePopupUrl = "";
        epopupImg = ""; epopupUrl = ""; epopupTitle = "";
        epopupReminder = "";

        try {
            JSONObject jsonResult = new JSONObject(response);
            JSONArray jsonArray = jsonResult.getJSONArray("result");
            JSONObject jObject = jsonArray.getJSONObject(0);
            String code = jObject.getString("code");

            if (code.equals("1")) {
                PreferenceStore.put(appContext, "expire", jObject.getString("expire"));

                // A news or coupon badge counts up only when the new value differs and is ordered
                // after the stored one, or when none is stored. Example: badge 2 and a newer
                // newnews value give 3, and that value is stored.
                if (!jObject.getString("newnews").equals("")) {
                    if (!jObject.getString("newnews").equals(nData)) {
                        if (nData.equals("") || PushUtil.isAfter(nData, jObject.getString("newnews"))) {
                            nNew += 1;
                            PreferenceStore.put(appContext, "badge_news", nNew);
                            PreferenceStore.put(appContext, "newnews", jObject.getString("newnews"));
                        }
                    }
                }

                if (!jObject.getString("newcoupon").equals("")) {
                    if (!jObject.getString("newcoupon").equals(cData)) {
                        if (cData.equals("") || PushUtil.isAfter(cData, jObject.getString("newcoupon"))) {
                            cNew += 1;
                            PreferenceStore.put(appContext, "badge_coupon", cNew);
                            PreferenceStore.put(appContext, "newcoupon", jObject.getString("newcoupon"));
                        }
                    }
                }

                // Any changed newpush value counts up, with no ordering check, and the count and
                // value are stored even when the value is unchanged.
                if (!jObject.getString("newpush").equals("")) {
                    if (!jObject.getString("newpush").equals(pData)) {
                        pNew += 1;
                    }
                    PreferenceStore.put(appContext, "badge_push", pNew);
                    PreferenceStore.put(appContext, "newpush", jObject.getString("newpush"));
                }

                PreferenceStore.put(appContext, "apppoint", Integer.parseInt(jObject.getString("point")));
                PreferenceStore.put(appContext, "loginPoint", jObject.getString("loginpoint").equals("Y") || jObject.getString("loginpoint").equals("V"));
                PreferenceStore.put(appContext, "lockScreen", jObject.getString("lockscreen").equals("Y"));

                PreferenceStore.put(appContext, "updatever", jObject.getString("updatever"));
                PreferenceStore.put(appContext, "txtencode", jObject.getString("txtencode"));

                PreferenceStore.put(appContext, "isAddShortcut", jObject.getString("addshortcut").equals("Y"));
                PreferenceStore.put(appContext, "appShortcut", jObject.getString("appshortcut"));
                PreferenceStore.put(appContext, "packagename", jObject.getString("packagename"));
                PreferenceStore.put(appContext, "app_lang", jObject.getString("app_lang"));

                // The layout and behaviour settings below (splash, tabs, status bar, home URL,
                // finish popups) are written only when update is non-empty; otherwise the earlier
                // values stay.
                if (!jObject.getString("update").equals("")) {
                    PreferenceStore.put(appContext, "auto_login", jObject.getString("auto_login").equals("Y"));
                    PreferenceStore.put(appContext, "cscall", jObject.getString("cscall"));
                    PreferenceStore.put(appContext, "settings_menu", jObject.getString("settings_menu"));
                    PreferenceStore.put(appContext, "settings_links", jObject.getString("settings_links"));

                    PreferenceStore.put(appContext, "splash", jObject.getString("splash"));
                    PreferenceStore.put(appContext, "splash_showtime", Integer.parseInt(jObject.getString("splash_showtime")));
                    PreferenceStore.put(appContext, "splash_ani", jObject.getString("splash_ani"));

                    PreferenceStore.put(appContext, "push_confirm", Integer.parseInt(jObject.getString("push_confirm")));
                    PreferenceStore.put(appContext, "tabstyle", jObject.getString("tabstyle"));
                    PreferenceStore.put(appContext, "status_set", jObject.getString("status_set"));
                    PreferenceStore.put(appContext, "navi_set", jObject.getString("navi_set"));
                    PreferenceStore.put(appContext, "bottom_menu_show", jObject.getString("bottom_menu_show").equals("Y"));
                    PreferenceStore.put(appContext, "bottom_menu_ani", jObject.getString("bottom_menu_ani").equals("Y"));
                    PreferenceStore.put(appContext, "tab_menu_sets", jObject.getString("tab_menu_set"));

                    PreferenceStore.put(appContext, "finish_popup", jObject.getString("finish_popup").equals("Y"));
                    PreferenceStore.put(appContext, "finish_app_popup", jObject.getString("finish_app_popup").equals("Y"));

                    PreferenceStore.put(appContext, "homeurl", jObject.getString("homeurl"));
                    PreferenceStore.put(appContext, "lc_title1", jObject.getString("lc_title1"));
                    PreferenceStore.put(appContext, "lc_url1", jObject.getString("lc_url1"));
                    PreferenceStore.put(appContext, "lc_title2", jObject.getString("lc_title2"));
                    PreferenceStore.put(appContext, "lc_url2", jObject.getString("lc_url2"));

                    PreferenceStore.put(appContext, "update", jObject.getString("update"));
                }

                PreferenceStore.put(appContext, "mai_set", jObject.getString("mai"));
                PreferenceStore.put(appContext, "retarget_set", jObject.getString("retarget"));

                PreferenceStore.put(appContext, "script_api", jObject.getString("script_api"));

                // The launcher badge gets the sum of the three counters, for example 1 + 2 + 0 =
                // 3; a sum of zero leaves the badge as it is.
                if ((pNew + cNew + nNew) > 0) {
                    PushUtil.updateBadge(appContext, (pNew + cNew + nNew));
                }

                // The lock-screen service follows the server flag only while the user has it
                // enabled: "N" turns the setting off and stops the service, and "Y" starts it, as
                // a foreground service on O and later.
                if (jObject.getString("lockscreen").equals("N") && lockEnable) {
                    PreferenceStore.put(appContext, "lockEnable", false);
                    stopService(new Intent(appContext, LockScreenService.class));
                } else if (jObject.getString("lockscreen").equals("Y") && lockEnable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent serviceIntent = new Intent(appContext, LockScreenService.class);
                        startForegroundService(serviceIntent);
                    } else {
                        startService(new Intent(appContext, LockScreenService.class));
                    }
                }

                // The action tab appears 1 s later, and only on devices that already have a uid.
                if (jObject.getString("action_tab").equals("Y") && !uid.equals("")) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomMenu.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.showActionTab("");
                                }
                            });
                        }
                    }, 1000);
                }

                if (!jObject.getString("updatever").equals(byappsVersion)) {
                    // hasUpdate is PushUtil.isAfter(installed, updatever), the same ordering test
                    // used for the news and coupon values; forceUpdate is taken from the same
                    // reply.
                    hasUpdate = PushUtil.isAfter(byappsVersion, jObject.getString("updatever"));
                    forceUpdate = jObject.getString("forceupdate");
                }

                // The side image banner and the web popup exclude each other. The banner is kept
                // when idx, image and url are all present and notToday is not today; otherwise the
                // web popup is requested when appopup is "Y" and notToday is not today.
                if (!jObject.getString("spop_idx").equals("") && !jObject.getString("spop_img").equals("") && !jObject.getString("spop_url").equals("") && !notToday.equals(PushUtil.todayString())) {
                    sidePopupIdx = jObject.getString("spop_idx");
                    sidePopupImg = jObject.getString("spop_img");
                    sidePopupUrl = jObject.getString("spop_url");
                } else {
                    if (jObject.getString("appopup").equals("Y") && !notToday.equals(PushUtil.todayString())) {
                        appPopupReq = true;
                    }
                }

                // The end popup uses its own dismissal key, notToday_rp, so hiding it for today
                // does not affect the side popup.
                if (!jObject.getString("epop_idx").equals("") && !jObject.getString("epop_img").equals("") && !jObject.getString("epop_url").equals("") && !notTodayRp.equals(PushUtil.todayString())) {
                    epopupIdx = jObject.getString("epop_idx");
                    epopupImg = jObject.getString("epop_img");
                    epopupUrl = jObject.getString("epop_url");
                    epopupTitle = jObject.getString("epop_title");
                    epopupReminder = jObject.getString("epop_reminder");
                }

                if (!jObject.getString("msg").equals("")) {
                    Boolean msgPop = false;
                    if (jObject.has("msg_pop") && jObject.getString("msg_pop").equals("1")) {
                        msgPop = true;
                    }
                    showMessageDialog(jObject.getString("msg"), msgPop);
                }

                // Example: stored clearDate "A" and a reply of "B" set isClearCache and store "B";
                // a later repeat of "B" does nothing.
                if (!jObject.getString("clear_cache").equals("")) {
                    String lastCache = PreferenceStore.get(appContext, "clearDate", "");
                    String clearDate = jObject.getString("clear_cache");
                    if (!clearDate.equals(lastCache)) {
                        isClearCache = true;
                        PreferenceStore.put(appContext, "clearDate", clearDate);
                    }
                }

                // Reached only when the whole reply parsed; a missing key throws JSONException
                // before this line and skips it.
                applyAppCheckResult();
            } else if (jObject.has("init")) {
                // A reply without the success code but with an init key sends the log again.
                sendAppLog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the pending end popup into a push banner when the user leaves. It needs push on,
     * reminders on, all five end popup fields set and epopupReminder "Y". The fields are cleared
     * first, so it is posted once, and push_reminder_count is set to 1.
     */
    private void startPushBanner() {
        Boolean isPush = PreferenceStore.get(appContext, "pushEnable", false);
        Boolean reminderOn = PreferenceStore.get(appContext, "ps_reminder", true);
        if (isPush && reminderOn && !epopupIdx.equals("") && !epopupImg.equals("") && !epopupUrl.equals("") && !epopupTitle.equals("") && epopupReminder.equals("Y")) {
            String keepMsg = epopupTitle;
            String keepOpenUrl = epopupUrl;
            String keepImgUrl = epopupImg;
            String keepIdx = epopupIdx;
            epopupIdx = ""; epopupUrl = ""; epopupImg = ""; epopupTitle = "";
            epopupReminder = "";

            // Any running banner service is stopped before the new one starts; a failure to stop
            // is ignored.
            try {
                Intent skipIntent = new Intent(appContext, PushBannerService.class);
                stopService(skipIntent);
            } catch (Exception ignored) {
            }

            Intent sbIntent = new Intent(appContext, PushBannerService.class);
            sbIntent.putExtra("msg", keepMsg);
            sbIntent.putExtra("openurl", keepOpenUrl);
            sbIntent.putExtra("imgurl", keepImgUrl);
            sbIntent.putExtra("openType", "popbanner");
            sbIntent.putExtra("textColor", "");
            sbIntent.putExtra("pushCheckIdx", keepIdx);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(sbIntent);
            } else {
                startService(sbIntent);
            }

            PreferenceStore.put(appContext, "push_reminder_count", 1);
        }
    }

    /**
     * 리타겟팅 알람 등록 (상품조회 알람 / MAI 알람)
     */
    private void scheduleRetargetAlarms() {
        // Runs whenever the app is left. It records leaveTime, which is sent later as leave_time,
        // then sets up to two NotiReceiver alarms: a repeating MAI reminder every mai_set hours,
        // and a one-shot retarget reminder built from retarget_set_data.
        Boolean pushEnable = PreferenceStore.get(appContext, "pushEnable", false);
        Boolean retPer = PreferenceStore.get(appContext, "ps_retarget", true);
        String mai_set = PreferenceStore.get(appContext, "mai_set", "N");
        String rSet = PreferenceStore.get(appContext, "retarget_set_data", "");
        Boolean etiquette = PreferenceStore.get(appContext, "ps_etiquette", true);

        Long currTime = System.currentTimeMillis() / 1000L;
        PreferenceStore.put(appContext, "leaveTime", currTime);

        // mai_set must be all digits; "N", an empty value or any other text skips the MAI alarm.
        if (!mai_set.equals("N") && !mai_set.equals("")) {
            Pattern p = Pattern.compile("[0-9]+");
            Matcher m = p.matcher(mai_set);
            // A valid MAI interval resets no_retarget to 0, the number that resolveLaunchUrl and
            // sendRetargetCheck read.
            if (m.matches()) {
                PreferenceStore.put(appContext, "no_retarget", 0);
                AlarmManager manager1 = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent alarmIntent1 = new Intent(appContext, NotiReceiver.class);
                alarmIntent1.putExtra("msg_type", "MAI");
                // Request code 3 with FLAG_CANCEL_CURRENT replaces any earlier MAI alarm, and
                // cancelAlarms cancels it by the same code.
                PendingIntent pIntent1 = PendingIntent.getBroadcast(appContext, 3, alarmIntent1, PendingIntent.FLAG_CANCEL_CURRENT);

                // Hours are converted to milliseconds: mai_set "24" gives 24 × 3,600,000 =
                // 86,400,000 ms, used both as the delay to the first alarm and as the repeat
                // interval.
                Long timerSet = Integer.parseInt(mai_set) * (60 * 60 * 1000L) + 0L;
                long fireMillis = currTime * 1000L + timerSet;
                // With ps_etiquette on (default true), PushUtil.applyQuietHours may move the
                // firing time.
                if (etiquette) {
                    fireMillis = PushUtil.applyQuietHours(fireMillis);
                }
                // An inexact repeating RTC alarm; the system may shift or batch deliveries, and
                // RTC does not wake a sleeping device.
                manager1.setInexactRepeating(AlarmManager.RTC, fireMillis, timerSet, pIntent1);
            }
        }

        // The retarget alarm needs push on, ps_retarget on (default true) and stored data.
        // retarget_set_data is JSON whose title, time, img, link, text_color and popup keys
        // override the defaults; non-empty values read before a parse error are kept, and the rest
        // stay at their defaults.
        if (pushEnable && retPer && !rSet.equals("")) {
            String r_title = "", r_time = "", r_img = "", r_url = "https://api.appbuilder.example/API5.5/app_retarget_cart.php", r_color = "", r_popup = "";

            try {
                JSONObject rObject = new JSONObject(rSet.toString());
                if (rObject.has("title") && !rObject.getString("title").equals("")) {
                    r_title = rObject.getString("title");
                }

                if (rObject.has("time") && !rObject.getString("time").equals("")) {
                    r_time = rObject.getString("time");
                }

                if (rObject.has("img") && !rObject.getString("img").equals("")) {
                    r_img = rObject.getString("img");
                }

                if (rObject.has("link") && !rObject.getString("link").equals("")) {
                    r_url = rObject.getString("link");
                }

                if (rObject.has("text_color") && !rObject.getString("text_color").equals("")) {
                    r_color = rObject.getString("text_color");
                }

                if (rObject.has("popup") && !rObject.getString("popup").equals("")) {
                    r_popup = rObject.getString("popup");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!r_title.equals("") && !r_time.equals("")) {
                // Only the part before the first ":" is used, as hours: "3:30" gives 3, so the
                // alarm fires 10,800,000 ms from now. A value of zero or less removes
                // retarget_set_data, so it is not tried again.
                String[] goTo = r_time.split(Pattern.quote(":"));
                int nGoTo = Integer.parseInt(goTo[0]);
                if (nGoTo > 0) {
                    // The title may hold several texts separated by "|"; the alarm message uses
                    // the first.
                    String[] titles = r_title.split(Pattern.quote("|"));
                    AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    Intent alarmIntent = new Intent(appContext, NotiReceiver.class);
                    alarmIntent.putExtra("title", getString(R.string.settings_menu_retarget));
                    alarmIntent.putExtra("notice_title", "");
                    alarmIntent.putExtra("msg", titles[0]);
                    alarmIntent.putExtra("msg_type", "retarget");
                    alarmIntent.putExtra("msg_idx", "");
                    alarmIntent.putExtra("set_time_count", 1);
                    alarmIntent.putExtra("image_url", r_img);
                    alarmIntent.putExtra("short_cut", r_url);
                    alarmIntent.putExtra("text_color", r_color);
                    alarmIntent.putExtra("popup", r_popup);
                    // Request code 0 replaces any earlier retarget alarm and is the code
                    // cancelAlarms uses.
                    PendingIntent pIntent = PendingIntent.getBroadcast(appContext, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    long timerSet = nGoTo * (60 * 60 * 1000L);
                    long dateTime = System.currentTimeMillis() + timerSet;
                    if (etiquette) {
                        dateTime = PushUtil.applyQuietHours(dateTime);
                    }
                    // setExactAndAllowWhileIdle is used from Android M onwards, and plain set on
                    // earlier versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC, dateTime, pIntent);
                    } else {
                        manager.set(AlarmManager.RTC, dateTime, pIntent);
                    }
                } else {
                    PreferenceStore.remove(appContext, "retarget_set_data");
                }
            }
        }
    }

    /**
     * 카페24 자동 로그인
     */
    private void cafe24Login() {
        // Logs in to the hosted shop. The stored password is decrypted with shop_login_key and
        // posted inside a JSON auth string to the shop's encryption endpoint. The encrypted reply
        // is stored as shop_token and posted to the login URL in the web view after 2 s. With an
        // id but no password, the SNS login page is loaded instead.
        final String userId = PreferenceStore.get(appContext, "byappsID", "");
        String userPw = PreferenceStore.get(appContext, "shop_key", "");
        final String enKey = PreferenceStore.get(appContext, "shop_login_key", "");

        if (!userPw.equals("")) {
            try {
                userPw = PushUtil.decryptAes(userPw, enKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!userId.equals("") && !userPw.equals("")) {
            String userAgent = System.getProperty("http.agent");
            final String authString = "{\"adminLoginForm::member_id\":\"" + userId + "\",\"adminLoginForm::member_passwd\":\"" + userPw + "\",\"adminLoginForm::check_save_id\":\"\"}";
            final String agent = userAgent;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://login2.cafe24ssl.com/crypt/AuthSSLManagerV2.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!response.equals("")) {
                        PreferenceStore.put(appContext, "shop_token", response);
                        String clientId = PreferenceStore.get(appContext, "shop_client_id", "");
                        String loginUrl = PreferenceStore.get(appContext, "shop_login_exe", "");
                        if (loginUrl.equals("")) {
                            loginUrl = "https://m.shop.example/openapi/member/v2/login/";
                        }
                        // shop_no comes from mem_type (default "1"), the app user agent gets a
                        // fixed suffix, and the token is URL-encoded before the POST.
                        String pData = "shop_no=" + PreferenceStore.get(appContext, "mem_type", "1") + "&client_id=" + clientId + "&app_user_agent=" + System.getProperty("http.agent") + "from@APP_BYAPPS_ANDROID&encrypted_str=" + PushUtil.urlEncode(response);
                        loadUrlDelayed(loginUrl, pData, "reload", 2000);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("auth_string", authString);
                    params.put("auth_mode", "encrypt");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("User-Agent", agent);
                    return headers;
                }
            };
            VolleyQueue.getInstance(appContext).getRequestQueue().add(stringRequest);
        } else if (!userId.equals("")) {
            loadSnsLogin();
        }
    }

    /**
     * Rebuilds the launcher shortcuts from appShortcut, written like tab_menu_sets as "label{}url"
     * slots joined by "{|}". Slot index i gives the id "appshortcut" + i, and the icon is chosen
     * by keywords in the lower-cased URL, with the first match winning. Any exception skips
     * setDynamicShortcuts and leaves the current shortcuts in place.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createDynamicShortcuts() {
        String appShortcut = PreferenceStore.get(appContext, "appShortcut", "");
        String[] parts = appShortcut.split(Pattern.quote("{|}"));
        try {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            ArrayList<ShortcutInfo> shortcutInfoList = new ArrayList<ShortcutInfo>();
            Intent intent = new Intent(appContext, MainActivity.class);
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].equals("")) {
                    String[] btns = parts[i].split(Pattern.quote("{}"));
                    if (!btns[0].equals("") && !btns[1].equals("")) {
                        int iRes = R.drawable.icon_shortcut;
                        String strUri = btns[1].toLowerCase();
                        // Example: "/MyShop/Order/List.html" lowers to a string containing
                        // "order", which is tested before the mypage keywords, so it gets the
                        // order icon.
                        if (strUri.contains("cart") || strUri.contains("basket")) {
                            iRes = R.drawable.icon_shortcut_cart;
                        } else if (strUri.contains("coupon")) {
                            iRes = R.drawable.icon_shortcut_coupon;
                        } else if (strUri.contains("push")) {
                            iRes = R.drawable.icon_shortcut_push;
                        } else if (strUri.contains("news")) {
                            iRes = R.drawable.icon_shortcut_news;
                        } else if (strUri.contains("settings")) {
                            iRes = R.drawable.icon_shortcut_settings;
                        } else if (strUri.contains("delivery") || strUri.contains("ship")) {
                            iRes = R.drawable.icon_shortcut_delivery;
                        } else if (strUri.contains("order")) {
                            iRes = R.drawable.icon_shortcut_order;
                        } else if (strUri.contains("mypage") || strUri.contains("myshop")) {
                            iRes = R.drawable.icon_shortcut_mypage;
                        }
                        // Each shortcut opens MainActivity with ACTION_MAIN and the slot URL as
                        // the openurl extra, which resolveLaunchUrl reads.
                        ShortcutInfo info = new ShortcutInfo.Builder(appContext, "appshortcut" + i)
                                .setIntent(intent.setAction(Intent.ACTION_MAIN).putExtra("openurl", btns[1] + ""))
                                .setShortLabel(btns[0] + "")
                                .setIcon(Icon.createWithResource(appContext, iRes))
                                .build();
                        shortcutInfoList.add(info);
                    }
                }
            }
            shortcutManager.setDynamicShortcuts(shortcutInfoList);
        } catch (Exception ignored) {
        }
    }

    /**
     * 바로가기 추가
     */
    private void requestPinShortcut() {
        // On Android O and later this asks the launcher to pin a shortcut when pinning is
        // supported, with a broadcast callback built from createShortcutResultIntent. Earlier
        // versions send the legacy install-shortcut broadcast with duplicate set to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.setAction(Intent.ACTION_MAIN);
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(appContext, getString(R.string.app_name))
                                .setIntent(intent)
                                .setShortLabel(getString(R.string.app_name))
                                .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_launcher))
                                .build();
                Intent pinnedShortcutCallbackIntent =
                        shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                PendingIntent successCallback = PendingIntent.getBroadcast(appContext, 0,
                        pinnedShortcutCallbackIntent, 0);
                shortcutManager.requestPinShortcut(pinShortcutInfo,
                        successCallback.getIntentSender());
            }
        } else {
            String pkg = appContext.getPackageName();
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setClassName(appContext, pkg + ".MainActivity");
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(appContext, R.mipmap.ic_launcher));
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(addIntent);
        }
    }

    /**
     * 업데이트 안내 팝업
     */
    private void showUpdateDialog() {
        // Any open popupDialog is dismissed before it is replaced. "force1" gives one button that
        // opens the store and closes the dialog. "force2" has yes open the store while the dialog
        // stays up, and quit close the activity. Otherwise yes opens the store and no just closes
        // the dialog.
        String mUpdatever = PreferenceStore.get(appContext, "updatever", "1.0");

        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }

        if (forceUpdate.equals("force1")) {
            popupDialog = new MessageDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.update_version_force), mUpdatever), "", Gravity.CENTER, getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarket();
                    popupDialog.dismiss();
                }
            });
        } else if (forceUpdate.equals("force2")) {
            popupDialog = new MessageDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.update_version_force), mUpdatever), Gravity.CENTER, getString(android.R.string.yes), getString(R.string.quit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarket();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDialog.dismiss();
                    finish();
                }
            });
        } else {
            popupDialog = new MessageDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.update_version), mUpdatever), Gravity.CENTER, getString(android.R.string.yes), getString(android.R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarket();
                    popupDialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDialog.dismiss();
                }
            });
        }
        popupDialog.show();
    }

    /**
     * 루팅 체크
     */
    private void checkRootAndWarn() {
        // Two checks: if running "su" starts without an exception the device counts as rooted, and
        // otherwise isRooted() looks for the listed files. A positive result shows an OK-only
        // dialog that finishes the activity.
        boolean isRooted = false;
        try {
            Runtime.getRuntime().exec("su");
            isRooted = true;
        } catch (Exception localException) {
        }
        if (!isRooted) {
            isRooted = isRooted();
        }

        if (isRooted) {
            new AlertDialog.Builder(appContext).setIcon(R.mipmap.ic_launcher).setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.rooting_check))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        }
    }

    @SuppressLint("SdCardPath")
    private boolean isRooted() {
        // root 권한 파일 목록
        String[] rootFiles = {
                "/sbin/su",
                "/system/su",
                "/system/sbin/su",
                "/system/xbin/su",
                "/data/data/com.noshufou.android.su",
                "/system/app/Superuser.apk"
        };
        // Returns true at the first listed path that exists, and false when none exists.
        for (String file : rootFiles) {
            if (new File(file).exists()) {
                return true;
            }
        }
        return false;
    }

    public void setTabBadge(int tabIndex, int count) {
        // Finds the badge view by resource name; tabIndex 3, for example, resolves "tabBadge3". A
        // count of 0 or less hides the badge.
        TextView badgeView = (TextView) findViewById(getResources().getIdentifier("tabBadge" + tabIndex, "id", getPackageName()));
        if (count > 0) {
            badgeView.setText("" + count);
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * 디바이스 토큰값 저장
     */
    public void saveDeviceId(String device_id) {
        // reg_time is stored in epoch seconds, the unit initAppIdentity uses when it checks for
        // token expiry.
        Long nowTime = System.currentTimeMillis() / 1000L;
        PreferenceStore.put(appContext, "device_id", device_id);
        PreferenceStore.put(appContext, "reg_time", nowTime);
    }

    /**
     * FCM 토픽 구독/해제
     */
    private void subscribeFcmTopic(Boolean subscribe) {
        // Subscribing adds four topics: the general one, the language one and a -trigger variant
        // of each. Unsubscribing removes the general and language topics. Errors are ignored.
        String langCode = PushUtil.getLanguageShort(appContext);
        try {
            if (subscribe) {
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-YOUR_APP_ID");
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-YOUR_APP_ID-" + langCode);
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-YOUR_APP_ID" + "-trigger");
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-YOUR_APP_ID-trigger-" + langCode);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-YOUR_APP_ID");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-YOUR_APP_ID-" + langCode);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 푸쉬 설정상태 서버 전송
     */
    public void sendPushState(final String op, final String setting) {
        // Sends a push setting change; a non-empty reply counts as success. Op "" or "push"
        // re-syncs the topics with pushEnable, and any other op stores ps_<op> as setting == "1".
        // For example, op "retarget" with setting "0" stores ps_retarget false, which
        // scheduleRetargetAlarms checks. The reply is URL-decoded and shown as a toast.
        final String uid = PreferenceStore.get(appContext, "app_uid", "");
        final String devId = PreferenceStore.get(appContext, "device_id", "");
        final String userId = PreferenceStore.get(appContext, "byappsID", "");
        final String loginStatus = PreferenceStore.get(appContext, "mem_type", "1");
        final Boolean isPush = PreferenceStore.get(appContext, "pushEnable", false);
        final String langCode = PushUtil.getLanguageShort(appContext);
        final String api = "https://api.appbuilder.example/API5.5/push_state.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, api, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("")) {
                    if (op.equals("") || op.equals("push")) {
                        subscribeFcmTopic(isPush);
                    } else {
                        PreferenceStore.put(appContext, "ps_" + op, setting.equals("1"));
                    }
                    try {
                        String msg = URLDecoder.decode(response, "utf-8");
                        showMessageDialog(msg, false);
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String setCookie = response.headers.get("Set-Cookie");
                PushUtil.saveString(appContext, "cookie", setCookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!PushUtil.getStringOrClear(appContext, "cookie").equals("")) {
                    headers.put("Cookie", PushUtil.getStringOrClear(appContext, "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("device_id", devId);
                params.put("op", op);
                params.put("push_agree", setting);
                params.put("mem_id", userId);
                params.put("mem_type", loginStatus);
                params.put("app_os", "android");
                params.put("app_lang", langCode);
                params.put("app_ver", PushUtil.getAppVersion(appContext));
                return params;
            }
        };
        VolleyQueue.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * Logs in to the shop again. For hosts other than the encrypted flow, the decrypted password
     * and the id are posted to shop_login_exe after 2 s. shop_login_param lists field names
     * separated by "|": the first two are for id and password, and any others are appended as-is.
     * Example: "uid|upw|mode=app" gives "uid=<id>&upw=<password>&mode=app". With an id but no
     * password or login URL, the SNS login is loaded.
     */
    public void startShopLogin() {
        String shopHost = PreferenceStore.get(MainActivity.appContext, "shop_host", "");

        if (shopHost.equals("cafe24")) {
            cafe24Login();
        } else {
            final String userId = PreferenceStore.get(appContext, "byappsID", "");
            String userPw = PreferenceStore.get(appContext, "shop_key", "");
            final String enKey = PreferenceStore.get(appContext, "shop_login_key", "");

            if (!userPw.equals("")) {
                try {
                    userPw = PushUtil.decryptAes(userPw, enKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String entUrl = PreferenceStore.get(appContext, "shop_login_exe", "");

            if (!userId.equals("") && !userPw.equals("") && !entUrl.equals("")) {
                String[] varName = PreferenceStore.get(appContext, "shop_login_param", "").split(Pattern.quote("|"));
                String pData = varName[0] + "=" + userId + "&" + varName[1] + "=" + userPw;
                if (varName.length > 2) {
                    for (int i = 2; i < varName.length; i++) {
                        pData += "&" + varName[i];
                    }
                }
                loadUrlDelayed(entUrl, pData, "reload", 2000);
            } else if (!userId.equals("")) {
                loadSnsLogin();
            }
        }
    }

    // 카페24 ECNUM 수집
    public void evaluateCafe24ShopNum() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("if(typeof EC_SDE_SHOP_NUM !== 'undefined'){self.location.href='byapps://cafe24ECNUM?'+EC_SDE_SHOP_NUM;}", null);
            }
        });
    }

    /**
     * status_set is separated by "|" with the status bar colour first, and an empty value means
     * black. On Lollipop and later the bar background is drawn in that colour; on M and later a
     * colour PushUtil.isDarkColor rejects also switches the status icons to dark.
     */
    public void applyStatusBarColor() {
        String statusSet = PreferenceStore.get(appContext, "status_set", "");
        // Example: "#FFFFFF|#000000" colours the bar "#FFFFFF"; only the first entry is read here.
        String[] colors = (statusSet.equals("") ? "#000000" : statusSet).split(Pattern.quote("|"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(colors[0]));
            // 밝은 상태바 색상이면 아이콘을 어둡게
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PushUtil.isDarkColor(colors[0])) {
                int flags = mainBody.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                mainBody.setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Writes the decoded bitmap to files/splash.png at PNG quality 100 and records its path and
     * source URL, as SplashGifTask does for GIFs. I/O errors are logged and leave the preferences
     * unchanged.
     */
    private void saveSplashBitmap(Bitmap bitmap) {
        String dirPath = getFilesDir().getAbsolutePath();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File splashFile = new File(dirPath + "/splash.png");
        try {
            splashFile.createNewFile();
            OutputStream output = new FileOutputStream(splashFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.close();
            String splashUrl = PreferenceStore.get(appContext, "splash", "");
            PreferenceStore.put(appContext, "newsplash", dirPath + "/splash.png");
            PreferenceStore.put(appContext, "savedsplash", splashUrl);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadSplashImage(String splashUrl) {
        // Any URL containing ".gif" takes the raw byte download. Other images are decoded by
        // Volley with a maximum width and height of 0, which means no downscaling.
        if (splashUrl.contains(".gif")) {
            new SplashGifTask().execute(splashUrl);
        } else {
            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    saveSplashBitmap(bitmap);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            };
            ImageRequest imageRequest = new ImageRequest(splashUrl, listener, 0, 0, ImageView.ScaleType.FIT_XY,
                    Bitmap.Config.ARGB_8888, errorListener);
            VolleyQueue.getInstance(appContext).getRequestQueue().add(imageRequest);
        }
    }

    private void loadStartUrl(String openurl) {
        if (!openurl.equals("") && openurl.contains("byapps://bannerLink")) {
            requestBannerPoint(openurl.split(Pattern.quote("byapps://bannerLink?"))[1]);
        } else {
            String referer = "checkActionPoint()";
            if (openurl.contains("byapps_mai_retarget")) {
                referer = "retarget-push";
            }
            String refererUrl = "https://api.appbuilder.example/" + referer;
            webView.loadUrlWithReferer(openurl, refererUrl);
        }
    }

    /**
     * 인텐트의 openurl, 딥링크, 푸시 정보로 시작 URL 결정
     */
    private String resolveLaunchUrl(String homeUrl) {
        // Decides the main view's start URL from the current intent, and sets redirectUrl for
        // pages that open in a separate WebviewActivity. An openurl extra wins. Without one, a
        // data URI may replace the home URL, but only when its host equals the home URL's host.
        // Afterwards the matching tracking request is sent, and before the first check auto-login
        // runs.
        if (homeUrl.equals("")) {
            homeUrl = PushUtil.getBaseUrl(appContext);
        }
        Intent intent = getIntent();
        String openUrl;
        // Without an openurl extra, openUrl ends up empty, so the scheme mapping below is skipped
        // and only the data URI and openType can affect the result.
        if (intent.getStringExtra("openurl") != null) {
            openUrl = intent.getStringExtra("openurl");
        } else {
            if (intent != null) {
                Uri data = intent.getData();
                // A link from outside opens only a page of the shop's own host
                String shopHost = Uri.parse(homeUrl).getHost();
                if (data != null) {
                    // Two link forms: a URI containing openurl uses its openurl query parameter,
                    // and a plain http or https URI is used whole. Both need a host that matches
                    // the shop's.
                    if (data.toString().contains("openurl")) {
                        String link = data.getQueryParameter("openurl");
                        if (link != null && shopHost.equals(Uri.parse(link).getHost())) homeUrl = link;
                    } else if ((data.toString().startsWith("http://") || data.toString().startsWith("https://")) && shopHost.equals(data.getHost())) {
                        homeUrl = data.toString();
                    }
                }
            }
            openUrl = "";
        }
        String pushCheckIdx = intent.getStringExtra("pushCheckIdx") != null ? intent.getStringExtra("pushCheckIdx") : "";
        String openType = intent.getStringExtra("openType") != null ? intent.getStringExtra("openType") : "";

        // 스킴은 별도 창으로 열고, 그 외 URL은 메인 웹뷰 시작 URL로 사용
        String startUrl = homeUrl;
        // openUrl is mapped as a scheme or used as the main-view URL, except when openType is
        // "appreport" or "appcart", or is "retarget" with the retarget cart URL; those go straight
        // to redirectUrl and open in a separate activity.
        if (!openUrl.equals("")) {
            if ((!openType.equals("retarget") || !openUrl.contains("/API5.5/app_retarget_cart.php"))
                    && !openType.equals("appreport") && !openType.equals("appcart")) {
                if (openUrl.equals("byapps://shopNews")) {
                    redirectUrl = "https://api.appbuilder.example/API5.5/news_feed.php";
                } else if (openUrl.equals("byapps://shopPush")) {
                    redirectUrl = "https://api.appbuilder.example/API5.5/push_feed.php";
                } else if (openUrl.equals("byapps://shopCoupon")) {
                    redirectUrl = "https://api.appbuilder.example/API5.5/app_coupon.php";
                } else if (openUrl.equals("byapps://appPointList")) {
                    redirectUrl = "https://api.appbuilder.example/API5.5/reward_list.php";
                } else if (openUrl.equals("byapps://ccf")) {
                    // The feedback page gets the push id, which is empty when the intent carried
                    // none.
                    redirectUrl = "https://api.appbuilder.example/API5.5/app_feedback.php?pidx=" + pushCheckIdx;
                } else if (openUrl.equals("byapps://plc")) {
                    redirectUrl = "";
                    int retargetNo = PreferenceStore.get(appContext, "no_retarget", 0);
                    // Example: with no_retarget 2, a home URL ending "/index.html?a=1" becomes
                    // "/index.html?a=1&utm_source=byapps_mai_retarget&byapps_reno=2". A home URL
                    // without "?" gets "/?utm_source=..." appended instead.
                    startUrl = homeUrl + (homeUrl.contains("?") ? "&" : "/?") + "utm_source=byapps_mai_retarget&byapps_reno=" + retargetNo;
                } else if (openUrl.startsWith("byapps://window")) {
                    redirectUrl = openUrl.replaceFirst("byapps:\\/\\/window\\?", "");
                } else if (openUrl.startsWith("byapps://safari")) {
                    redirectUrl = openUrl.replaceFirst("byapps:\\/\\/safari\\?", "");
                    if (!redirectUrl.equals("")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)));
                    }
                    redirectUrl = "";
                } else {
                    startUrl = openUrl;
                }
            } else {
                redirectUrl = openUrl;
            }
        }

        // openType can still choose a feed page when nothing has set redirectUrl; it does not
        // replace a value already chosen.
        if (redirectUrl.equals("")) {
            if (openType.equals("news")) {
                redirectUrl = "https://api.appbuilder.example/API5.5/news_feed.php";
            } else if (openType.equals("push")) {
                redirectUrl = "https://api.appbuilder.example/API5.5/push_feed.php";
            } else if (openType.equals("coupon")) {
                redirectUrl = "https://api.appbuilder.example/API5.5/app_coupon.php";
            }
        }

        // 리타겟알림, MAI 메시지 처리
        if (openType.equals("retarget_mai") && !pushCheckIdx.equals("")) {
            // One tracking request at most per launch: an MAI click with an id first, then the
            // popup or push check for any other id, then a retarget click for a retarget launch
            // that is not the cart page.
            sendRetargetCheck(startUrl, "mai_click", pushCheckIdx);
        } else if (!pushCheckIdx.equals("")) {
            if (openType.equals("popbanner")) {
                sendPopupClick(pushCheckIdx, "https://api.appbuilder.example/API5.5/app_finish_popup.php");
            } else {
                sendPushCheck(pushCheckIdx);
            }
        } else if (openType.equals("retarget") && !startUrl.contains("/API5.5/app_retarget_cart.php")) {
            sendRetargetCheck(startUrl, "retarget_click", "");
        }

        // Auto-login runs here only before the first check of this instance; later returns rely on
        // the 30-minute check in onResume.
        if (lastCheckDate.equals("init") && PushUtil.getAutoLogin(appContext)) {
            startShopLogin();
        }
        return startUrl;
    }

    public void loadUrlInWebView(String url, String referer) {
        webView.loadUrlWithReferer(url, referer);
    }

    /**
     * Cookies are flushed to storage before the load is queued; PageLoadTask gets the reload
     * value, the POST data and the target URL, and runs after delayMs.
     */
    public void loadUrlDelayed(String targetUrl, String postData, String reloadUrl, int delayMs) {
        CookieManager.getInstance().flush();
        Handler handler = new Handler();
        handler.postDelayed(new PageLoadTask(MainActivity.this, reloadUrl, postData, targetUrl), delayMs);
    }

    /**
     * Opens a URL in a WebviewActivity. Retarget cart or service URLs first get a fresh visit code
     * (tracking code plus a 7-day bars_vcode cookie). Feed, coupon, reward, report and feedback
     * pages get a top bar and slide in from the side; anything else slides up. popupOpened is
     * reset, so a later back press on the main page starts the exit flow over.
     */
    private void openWebviewActivity(String openurl) {
        webView.popupOpened = false;

        Boolean isTopbar = false;
        String pageAni = "up";
        if (openurl.contains("/API5.5/app_retarget_cart.php") || openurl.contains("byapps_retarget_service")) {
            String vdata = "" + System.currentTimeMillis() / 1000L;
            ByappsApplication shopApp = (ByappsApplication) getApplication();
            shopApp.trackingCode = "retarget_" + vdata;
            setBarsCookie("bars_vcode=" + vdata, 7);
        }

        if (openurl.contains("/API5.5/news_feed.php") || openurl.contains("/API5.5/push_feed.php") || openurl.contains("/API5.5/app_coupon.php") || openurl.contains("/API5.5/reward_list.php") || openurl.contains("/API5.5/app_report.php") || openurl.contains("/API5.5/app_feedback.php")) {
            isTopbar = true;
            pageAni = "side";
        }
        Intent intent = new Intent(appContext, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("isApi", true);
        intent.putExtra("isTopbar", isTopbar);
        intent.putExtra("url", openurl);
        intent.putExtra("ani", pageAni);
        startActivity(intent);

        if (pageAni.equals("side")) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        } else {
            overridePendingTransition(R.anim.slide_in_up, R.anim.scale_down);
        }
    }

    public void handleSchemeUrl(String schemeUrl) {
        if (schemeUrl.startsWith("byapps://")) {
            if (schemeUrl.startsWith("byapps://js_")) {
                final String script = schemeUrl.replaceFirst("byapps://js_", "");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, null);
                    }
                });
                return;
            } else if (schemeUrl.equals("byapps://clearCache")) {
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearCacheFiles(null);
                Toast.makeText(appContext, getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
                return;
            } else if (schemeUrl.equals("byapps://deBug")) {
                WebView.setWebContentsDebuggingEnabled(true);
                Toast.makeText(appContext, "Debugging Enabled", Toast.LENGTH_SHORT).show();
                return;
            }
            schemeUrl = schemeUrl.replaceFirst("byapps://", "http://");
        }
        webView.loadUrlWithReferer(schemeUrl, "");
    }

    public void setRecomPoint(boolean enabled) {
        webView.setRecomPoint(enabled);
    }

    /**
     * Shows the push consent dialog through the web view; runStartupChecks calls this when consent
     * is due.
     */
    public void showPushSettings() {
        webView.showPushAgreeDialog();
    }

    public void ensureByappsId() {
        webView.ensureByappsId();
    }

    public void refreshFavorState() {
        webView.refreshFavorState();
    }

    public void setRecomTitle() {
        webView.setRecomTitle();
    }

    /**
     * 홈 URL 도메인에 쿠키 저장
     */
    private void setBarsCookie(String bars, int setDays) {
        // Sets a cookie on the home URL's cookie domain, using the base URL when homeurl is empty,
        // and flushes it. Example: setDays 7 gives 7 × 86,400 = 604,800 seconds for the expiry
        // string.
        String baseUrl = PreferenceStore.get(appContext, "homeurl", "");
        if (baseUrl.equals("")) {
            baseUrl = PushUtil.getBaseUrl(appContext);
        }
        String cookieDomain = PushUtil.getCookieDomain(baseUrl);
        String expStr = PushUtil.formatExpiry(setDays * 24 * 60 * 60);
        CookieManager.getInstance().setCookie(cookieDomain, bars + "; expires=" + expStr);
        CookieManager.getInstance().flush();
    }

    /**
     * Stores ANDROID_ID as app_uid and as the 7-day bars_uuid cookie; a lookup failure is ignored.
     * With handlePending, openPendingUrl follows, which opens any redirect and sends the app log.
     */
    private void saveAndroidId(Boolean handlePending) {
        try {
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            PreferenceStore.put(appContext, "app_uid", android_id);
            setBarsCookie("bars_uuid=" + android_id, 7);
        } catch (Exception ignored) {
        }
        if (handlePending) {
            openPendingUrl();
        }
    }
}
