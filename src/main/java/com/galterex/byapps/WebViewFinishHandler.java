package com.galterex.byapps;

import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * After each page finishes loading, either reloads once the user is logged in or schedules another
 * login attempt.
 */
class WebViewFinishHandler extends ByappsWebView.ByappsViewClient {
    private final ByappsWebView owner;

    WebViewFinishHandler(ByappsWebView owner) {
        owner.super();
        this.owner = owner;
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Writes the cookies set by this page to persistent storage.
        CookieManager.getInstance().flush();
        this.owner.pauseBriefly();

        if (this.owner.isLoggedIn()) {
            // An empty value or "reload" reloads the current page. A value starting with "http" is
            // loaded instead, and any other value is dropped. After that the value is cleared.
            if (this.owner.reloadUrl.equals("") || this.owner.reloadUrl.equals("reload")) {
                this.owner.webView.reload();
            } else if (this.owner.reloadUrl.startsWith("http")) {
                this.owner.webView.loadUrl(this.owner.reloadUrl);
            }
            this.owner.reloadUrl = "";
            this.owner.loginRetryCount = 0;
        } else if (this.owner.loginRetryCount < 10) {
            // 로그인 전이면 1초 후 다시 시도 (최대 10회)
            this.owner.loginRetryCount++;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ((MainActivity) MainActivity.appContext).startShopLogin();
                }
            }, 1000);
        } else {
            // loginRetryCount is reset at the limit and after a login, so the next page that is not logged
            // in starts a fresh count.
            this.owner.loginRetryCount = 0;
        }
    }
}
