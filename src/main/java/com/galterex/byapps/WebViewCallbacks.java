/*
 * Reacts to page load events of the owning ByappsWebView. A page start shows the refresh timer or
 * the loading dialog unless a pull-to-refresh is running. A page finish flushes cookies, clears
 * history when asked, ends whichever loading indicator was in use and may run follow-up
 * JavaScript. All the state it reads and resets lives on the owner, including the latest zoom
 * scale it records.
 */
package com.galterex.byapps;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebView;

class WebViewCallbacks extends ByappsWebView.ByappsViewClient {
    final ByappsWebView owner;
    private final Boolean runScript;

    WebViewCallbacks(ByappsWebView owner, Boolean runScript) {
        // ByappsViewClient is an inner class of ByappsWebView, so it needs owner as its enclosing
        // instance.
        owner.super();
        this.owner = owner;
        this.runScript = runScript;
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Writes the cookies set by the page to persistent storage.
        CookieManager.getInstance().flush();
        this.owner.webView.invalidate();
        // clearHistoryOnLoad is a one-shot flag. It is reset after use, so only the next finished
        // page wipes the history.
        if (this.owner.clearHistoryOnLoad) {
            this.owner.webView.clearHistory();
            if (this.owner.navEnabled) {
                this.owner.updateNavButtons(true);
            }
            this.owner.clearHistoryOnLoad = false;
        }
        // onPageStarted showed exactly one indicator, chosen in the same order: pull refresh, then
        // progress bar, then dialog. The matching one is ended here.
        if (this.owner.pullRefreshing) {
            this.owner.pullRefreshing = false;
            this.owner.swipeRefreshLayout.setRefreshing(false);
            this.owner.swipeRefreshLayout.setEnabled(false);
            this.owner.pullRefreshArmed = false;
        } else if (this.owner.progressBar != null) {
            this.owner.stopProgress();
        } else {
            this.owner.loadingDialog.dismiss();
        }
        if (this.owner.navEnabled && this.owner.bottomOffset <= 0.0f) {
            this.owner.adjustLayoutForWindow();
        }

        if (AppConfig.defaultAutoLogin && url.equals("")) {
            this.owner.evaluateScript("document.login_form.auto_login.checked=true;");
        }

        // 현재 페이지 내용 비우기
        if (this.owner.hadHttpError) {
            // The flag is reset before the body is emptied, so only the page that followed an HTTP
            // error is blanked.
            this.owner.hadHttpError = false;
            this.owner.evaluateScript("document.body.innerHTML='';");
        }

        // injectScript is run as JavaScript source only when runScript is true and injectScript is not
        // empty.
        if (this.runScript.booleanValue() && !this.owner.injectScript.equals("")) {
            this.owner.activity.runOnUiThread(new InjectScriptRunnable(this));
        }
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (!this.owner.pullRefreshing) {
            if (this.owner.progressBar != null) {
                this.owner.startRefreshTimer();
            } else {
                this.owner.loadingDialog.show();
            }
        }
    }

    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        // Keeps the latest zoom factor on the owner.
        this.owner.contentScale = newScale;
    }
}
