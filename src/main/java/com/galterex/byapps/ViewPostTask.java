package com.galterex.byapps;

class ViewPostTask implements Runnable
{
    final PageLoadTask pageLoadTask;

    ViewPostTask(PageLoadTask pageLoadTask)
    {
        this.pageLoadTask = pageLoadTask;
    }

    @Override
    public void run()
    {
        // Set before the load is queued, so reloadUrl is already set while subWebView is still
        // loading targetUrl.
        pageLoadTask.activity.webView.reloadUrl = pageLoadTask.reloadUrl;
        pageLoadTask.activity.webView.subWebView.post(new UrlPostTask(this));
    }
}
