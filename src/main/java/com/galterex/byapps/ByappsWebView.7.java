package com.galterex.byapps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ByappsWebView extends WebView {

    ProgressBar progressBar;
    private int progressTarget = 0;
    private int progressTarget2 = 0;
    private ValueCallback<Uri[]> fileChooserCallback;
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin = "";
    WebView webView = this;
    Dialog loadingDialog;
    private MessageDialog confirmDialog2;

    boolean dotsReady = false;

    public boolean hidden = false;
    public boolean expanded = false;

    //레이아웃
    private RelativeLayout popupContainer;
    public RelativeLayout rootLayout2;
    private Button closeButton;
    public boolean pageLoaded = false;
    private boolean visible = true;
    public boolean overlayVisible = false;

    //팝업
    private RelativeLayout bannerLayout;
    private TextView guideText;
    public boolean closeOnBack = false;

    private RelativeLayout rootLayout;
    Activity activity;
    public String baseUrl = "";

    //하단탭 구성요소
    private ArrayList<ImageButton> tabButtons = new ArrayList<>();

    boolean navEnabled = false;
    private boolean favoriteVisible = false;
    private boolean pendingReload = false;
    private boolean touchRight = false;

    private String bottomMenuState = "";
    private String scrollDirection = "";

    private boolean fileChooserOpen = false;

    private boolean guideShown = false;

    private String lastUrl = "";

    private LinearLayout bottomBar;

    float bottomOffset;
    private float lastBottomY;
    private float bottomBarHeight;
    private float bottomOffset2;

    private ImageButton nextButton;
    private ImageButton prevButton;

    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton navButton5;

    private ImageButton menuButton;

    float contentScale;

    SwipeRefreshLayout swipeRefreshLayout;

    final class JsBridge {
        @JavascriptInterface
        public void callAPI(final String scheme, final String query) {

            webView.post(new Runnable() {
                public void run() {

                    String scheme2 = "byapps://" + scheme;

                    if (query != null && !query.equals("") && !query.equals("undefined")) {
                        scheme2 += "?" + query;
                    }

                    handleScheme(scheme2);
                }
            });
        }
    }

    public void initWebView(final Activity hostActivity, String encoding, ProgressBar progressBar, int progressBarTarget,
                            LinearLayout bottomLayout, String bottomMenu, Boolean reloadByError, Boolean enableBottomBar, Boolean enableShareSheet,
                            ImageButton prevButton, ImageButton nextButton, ImageButton leftButton, ImageButton rightButton, ImageButton navButton5, ImageButton navButton6,
                            Button finishButton, Button dismissButton) {

        this.activity = hostActivity;
        this.progressTarget = progressBarTarget;
        this.navEnabled = enableBottomBar;
        this.favoriteVisible = enableShareSheet;

        this.progressBar = progressBar;
        if (this.progressBar != null) {
            this.progressBar.setProgress(R.drawable.progress_bar); //프로그레스바 이미지 설정
        }

        swipeRefreshLayout = this.activity.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_col1, R.color.refresh_col2, R.color.refresh_col3);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ByappsWebView.this.progressBar != null) {
                    if (ByappsWebView.this.progressBar.getVisibility() == View.VISIBLE) {
                        ByappsWebView.this.hideProgress();
                    }
                }

                ByappsWebView.this.swipeRefreshLayout.setRefreshing(true);
                dotsReady = true;
                ByappsWebView.this.webView.reload();
            }
        });

        swipeRefreshLayout.setEnabled(false);

        buildInjectScript();

        loadingDialog = new Dialog(hostActivity, R.style.NewDialog);
        loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        View view = LayoutInflater.from(hostActivity).inflate(R.layout.progress_circle, null);
        loadingDialog.setContentView(view);

        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();

        // JavaScript 허용
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);

        //설정 시 확대 기능 활성화
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setMixedContentMode(0);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // 다국어 & 페이지 텍스트 인코딩
        settings.setDefaultTextEncodingName(encoding);

        // UA 변경 : 웹소스 & 어플소스 분기
        String myUA = " AppLang/" + PushUtil.getLanguageCode(this.activity.getApplicationContext()) + " " + "Byapps/5.5" + " " + "AppVer/" + PushUtil.getAppVersion(this.activity.getApplicationContext());
        if (this.activity.getClass().getSimpleName().equals("WebviewActivity")) {
            myUA += " ByappsWebView";
        }
        String userAgentString = webView.getSettings().getUserAgentString() + myUA;
        webView.getSettings().setUserAgentString(userAgentString);

        // js interface
        webView.addJavascriptInterface(new ByappsWebView.JsBridge(), "byappsJSI");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        rootLayout = activity.findViewById(R.id.mainBody);
        rootLayout2 = activity.findViewById(R.id.expander_body);

        WebChromeClient webChromeClient = new WebChromeClient() {
            private View customView;
            private FullscreenContainer fullscreenContainer;
            private WebChromeClient.CustomViewCallback customViewCallback;

            private void setFullscreen(boolean on) {
                Window window = activity.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (on) {
                    params.flags |= bits;
                } else {
                    params.flags &= ~bits;
                    if (customView != null) {
                        customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
                window.setAttributes(params);
            }

            final class FullscreenContainer extends FrameLayout {

                public FullscreenContainer(Context context) {
                    super(context);
                    setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
                }

                @Override
                public boolean onTouchEvent(MotionEvent evt) {
                    return true;
                }

            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress){
                progressTarget2 = newProgress;

                if (navEnabled) {
                    ByappsWebView.this.refreshBottomBar(false);
                }
            }

            @Override
            public void onShowCustomView(View view, int i, CustomViewCallback callback){

                onShowCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                fullscreenContainer = new FullscreenContainer(activity);
                fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
                decor.addView(fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
                customView = view;
                setFullscreen(true);
                customViewCallback = callback;

                if(!AppConfig.allowRotation) {
                    if (PushUtil.isAutoRotateOn(activity)) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }
                setFullscreen(false);
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                decor.removeView(fullscreenContainer);
                fullscreenContainer = null;
                customView = null;
                customViewCallback.onCustomViewHidden();

                if(!AppConfig.allowRotation) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                super.onExceededDatabaseQuota(url, databaseIdentifier, quota,estimatedDatabaseSize, totalQuota, quotaUpdater);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                confirmDialog2 = new MessageDialog(activity,
                        activity.getString(R.string.app_name),
                        message, Gravity.CENTER,
                        ByappsWebView.this.activity.getString(android.R.string.yes),
                        ByappsWebView.this.activity.getString(android.R.string.no),
                        new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        result.confirm();
                        confirmDialog2.dismiss();
                    }
                }, new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        result.cancel();
                        confirmDialog2.dismiss();
                    }
                });
                confirmDialog2.show();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                //Handle URL Schemes
                if (message.startsWith("byapps://")) {

                    handleScheme(message);
                    result.confirm();
                    return true;
                }


                confirmDialog2 = new MessageDialog(activity,
                        ByappsWebView.this.activity.getString(R.string.app_name), message, "",
                        Gravity.CENTER, ByappsWebView.this.activity.getString(android.R.string.yes),
                        new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        result.confirm();
                        confirmDialog2.dismiss();
                    }
                });
                confirmDialog2.show();

                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }

                fileChooserCallback = filePathCallback;

                if (Build.VERSION.SDK_INT >= 23) {
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

                    if (!hasPermissions(perms)) {
                        ActivityCompat.requestPermissions(ByappsWebView.this.activity, perms, 111);
                        return true;
                    }

                }

                openFileChooser();

                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                if (overlayVisible) {
                    popupContainer.removeView(mainWebView);
                    popupContainer.removeView(closeButton);
                    rootLayout.removeView(popupContainer);
                }

                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        arg0.dismiss();
                    }
                });

                popupContainer = new RelativeLayout(ByappsWebView.this.activity);
                LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                popupContainer.setLayoutParams(ll2);
                popupContainer.setElevation(PushUtil.dpToPx(ByappsWebView.this.activity, 20));
                rootLayout.addView(popupContainer);

                int webViewId = View.generateViewId();

                closeButton = new Button(ByappsWebView.this.activity);

                RelativeLayout.LayoutParams bbp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bbp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bbp.setMargins(0, 0, 0, 0);
                bbp.height = PushUtil.dpToPx(ByappsWebView.this.activity.getApplicationContext(), 40);

                closeButton.setLayoutParams(bbp);
                closeButton.setPadding(0, 10, 0, 10);
                closeButton.setBackgroundResource(R.drawable.line_bg);
                closeButton.setTextColor(PushUtil.getColorCompat(ByappsWebView.this.activity, R.color.button_text_color));

                closeButton.setText(ByappsWebView.this.activity.getString(R.string.close_window));
                closeButton.setId(webViewId);
                popupContainer.addView(closeButton);

                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        ByappsWebView.this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                mainWebView.evaluateJavascript("self.close();", null);
                            }
                        });
                    }
                });

                mainWebView = new WebView(ByappsWebView.this.activity);
                RelativeLayout.LayoutParams b = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                b.addRule(RelativeLayout.ABOVE, webViewId);

                mainWebView.setLayoutParams(b);
                popupContainer.addView(mainWebView);

                WebSettings settings = mainWebView.getSettings();
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setJavaScriptEnabled(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setSupportZoom(true);
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);

                settings.setUserAgentString(webView.getSettings().getUserAgentString());

                mainWebView.setWebChromeClient(this);
                mainWebView.setWebViewClient(new ByappsViewClient() {

                    @Override
                    public void onPageStarted(WebView onCreateView, final String url, Bitmap favicon) {
                        super.onPageStarted(onCreateView, url, favicon);

                        // 웹 주소가 아닌 스킴은 opener 창에서 처리
                        if (!url.startsWith("http:") && !url.startsWith("https:")) {
                            if (!url.equals("about:blank")) {
                                ByappsWebView.this.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mainWebView.evaluateJavascript("opener.location.href=" + JSONObject.quote(url) + ";", null);
                                    }
                                });
                                mainWebView.stopLoading();
                            }
                        } else {
                            loadingDialog.show();
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        loadingDialog.dismiss();

                        CookieManager.getInstance().flush();
                    }

                });

                ((WebViewTransport) resultMsg.obj).setWebView(mainWebView);
                resultMsg.sendToTarget();
                overlayVisible = true;
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);

                removeOverlay();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                geoCallback = null;

                if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(ByappsWebView.this.activity.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    callback.invoke(origin, true, true);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    ActivityCompat.requestPermissions(ByappsWebView.this.activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1002);
                }
            }

        };

        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewCallbacks(this, reloadByError));

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {


                Uri souceUri = Uri.parse(url);

                String fileNm = souceUri.getLastPathSegment();

                downloadFile(souceUri, fileNm);
            }
        });


        if (Build.VERSION.SDK_INT >= 23) {
            webView.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View webView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    if (hidden) return;

                    WebView view = (WebView) webView;

                    float actualH = (float) view.getHeight();

                    if (contentScale <= 0) {
                        contentScale = 1f;
                    }

                    float contentHeightScaled = view.getContentHeight() * contentScale;
                    float scaledDensity = getResources().getDisplayMetrics().density;
                    final float availH = contentHeightScaled * scaledDensity;

                    float bottomY = availH - actualH - bottomOffset2;
                    float scrollTop = (float) scrollY;

                    if (scrollY + 10 < oldScrollY || scrollTop >= bottomY) {
                        // 아래부터 위로 스크롤 할 시

                        if (pageLoaded) {
                            if (!expanded && scrollY + 10 < oldScrollY && !scrollDirection.equals("move")) {
                                scrollDirection = "up";
                                slideSideBar();
                            }
                        }

                        if (favoriteVisible && !bottomMenuState.equals("move")) {
                            bottomMenuState = "up";
                            slideToolBar();
                        }

                        return;
                    } else if (scrollY > oldScrollY + 10 && scrollTop < bottomY) {
                        // 위에서 아래로 스크롤 할 시

                        if (pageLoaded) {
                            if (!expanded && !scrollDirection.equals("move")) {
                                scrollDirection = "down";
                                slideSideBar();
                            }

                        }

                        if (favoriteVisible) {
                            if (!bottomMenuState.equals("move")) {
                                bottomMenuState = "down";
                                slideToolBar();
                            }
                        }

                        return;
                    }


                }
            });
        }

        // 확장메뉴 자동실행 리스너
        final SwipeTouchListener swipe = new SwipeTouchListener(ByappsWebView.this.activity) {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int index = event.getAction();
                switch (index) {
                    case MotionEvent.ACTION_MOVE:
                        if (touchRight && (bottomOffset > 0)) {
                            float scrollY = webView.getScrollY();
                            if (bottomBarHeight < scrollY && lastBottomY <= bottomOffset + bottomOffset2) {
                                scrollDirection = "down";
                                bottomMenuState = "down";

                            } else if (bottomBarHeight > scrollY && lastBottomY >= bottomOffset) {
                                scrollDirection = "up";
                                bottomMenuState = "up";

                            }

                            bottomBarHeight = scrollY;

                            if (Build.VERSION.SDK_INT < 17) {
                                contentScale = webView.getScale();
                            }

                            if (contentScale <= 0) {
                                contentScale = 1f;
                            }

                            float contentHeightScaled = webView.getContentHeight() * contentScale;

                            if ((int) scrollY >= (int) Math.floor(contentHeightScaled) - webView.getHeight()) {
                                lastBottomY = bottomOffset;
                                touchRight = false;
                                scrollDirection = "up";
                                bottomMenuState = "up";
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        touchRight = true;
                        bottomMenuState = "";
                        scrollDirection = "";
                        break;
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        touchRight = false;
                        if (pageLoaded) slideSideBar();

                        if (favoriteVisible && !bottomMenuState.equals("")) {
                            slideToolBar();
                        }
                        break;
                }

                return gestureDetector.onTouchEvent(event);
            }

            @Override
            public boolean onSwipeStateChanged(ScrollInfo scrollInfo) {

                setSwipeRefresh(scrollInfo);

                return false;
            }
        };

        // 스와이프 새로고침 상태만 처리하는 리스너
        final SwipeTouchListener swipe2 = new SwipeTouchListener(ByappsWebView.this.activity) {

            @Override
            public boolean onSwipeStateChanged(ScrollInfo scrollInfo) {

                setSwipeRefresh(scrollInfo);

                return false;
            }
        };

        // API 23 미만에서는 스크롤 리스너 대신 터치로 스크롤 방향을 판단
        if (Build.VERSION.SDK_INT < 23) {
            webView.setOnTouchListener(swipe);
        } else {
            webView.setOnTouchListener(swipe2);
        }

        this.bottomBar = bottomLayout;
        this.bottomOffset2 = PushUtil.dpToPx(activity, (60));

        if (navEnabled) {
            bottomBar.post(new Runnable() {
                public void run() {
                    adjustLayoutForWindow();
                }
            });
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        this.prevButton = findViewById(R.id.prevBtn);

        tabButtons = new ArrayList<>();

        this.prevButton = prevButton;
        tabButtons.add(this.prevButton);
        this.nextButton = nextButton;
        tabButtons.add(this.nextButton);
        this.leftButton = leftButton;
        tabButtons.add(this.leftButton);
        this.rightButton = rightButton;
        tabButtons.add(this.rightButton);
        this.navButton5 = navButton5;
        tabButtons.add(this.navButton5);
        this.menuButton = navButton6;
        tabButtons.add(this.menuButton);

        updateNavButtons(true);

        if ((finishButton != null)) {

            finishButton.setAlpha((float) 0.7);
            finishButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {

                    if (baseUrl.contains("/API5.5/app_finish_popup.php")) {
                        saveNotTodayRp();
                        showNotice();
                    } else {
                        saveNotToday();
                        closeWebviewActivity();
                    }
                }
            });
        }
        if ((dismissButton != null)) {
            dismissButton.setAlpha((float) 0.7);
            dismissButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    if (baseUrl.contains("/API5.5/app_finish_popup.php")) {
                        showNotice();
                    } else {
                        closeWebviewActivity();
                    }
                }
            });
        }

        setupTabs(bottomMenu);
        if (this.activity.getClass().getSimpleName().equals("MainActivity")) {
            createHiddenWebView();
        }
        this.activity.registerForContextMenu(webView);

        this.activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener(){

            @Override
            public void onSystemUiVisibilityChange(int visibility){

                closeOnBack = true;

                bottomBar.post(new Runnable() {
                    public void run() {
                        adjustLayoutForWindow();

                        if(pageLoaded && ByappsApplication.enabled) {
                            showActionTab("");
                        }
                    }
                });
            }

        });
    }

    public WebView mainWebView;

    public WebView subWebView;

}
