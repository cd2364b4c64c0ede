/*
 * Runs last in the PageLoadTask, ViewPostTask, UrlPostTask chain, on subWebView's queue. It loads
 * targetUrl with GET when postData is empty and with POST of its bytes otherwise, then records
 * lastShopLoginTime in seconds.
 */
package com.galterex.byapps;

class UrlPostTask implements Runnable
{
    private final ViewPostTask viewPostTask;

    UrlPostTask(ViewPostTask viewPostTask)
    {
        this.viewPostTask = viewPostTask;
    }

    @Override
    public void run()
    {
        if(viewPostTask.pageLoadTask.postData.equals("")) // GET
        {
            viewPostTask.pageLoadTask.activity.webView.subWebView.loadUrl(viewPostTask.pageLoadTask.targetUrl);
        }
        else    // POST
        {
            viewPostTask.pageLoadTask.activity.webView.subWebView.postUrl(viewPostTask.pageLoadTask.targetUrl,
                    viewPostTask.pageLoadTask.postData.getBytes());
        }

        viewPostTask.pageLoadTask.activity.lastShopLoginTime = System.currentTimeMillis()/1000;
    }
}
