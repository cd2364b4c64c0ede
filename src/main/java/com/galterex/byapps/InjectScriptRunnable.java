package com.galterex.byapps;

/**
 * Runs the owner's injectScript as a JavaScript string in the WebView and ignores the result. It is
 * posted through runOnUiThread because WebView calls belong on the UI thread.
 */
class InjectScriptRunnable implements Runnable {
    private final WebViewCallbacks callbacks;

    InjectScriptRunnable(WebViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void run() {
        this.callbacks.owner.webView.evaluateJavascript(this.callbacks.owner.injectScript, null);
    }
}
