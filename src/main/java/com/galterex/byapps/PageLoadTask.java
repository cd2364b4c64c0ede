/*
 * Holds one page-load request: target URL, optional POST body, and the reloadUrl to record. When
 * run, it posts a ViewPostTask to the activity's webView, so the steps run in order on that view's
 * UI queue.
 */
package com.galterex.byapps;

class PageLoadTask implements Runnable
{
    final MainActivity activity;
    final String reloadUrl;     // 웹뷰의 reloadUrl로 저장됨
    final String postData;      // post 방식일 때 데이터
    final String targetUrl;     // 대상 페이지 주소

    PageLoadTask(MainActivity activity, String reloadUrl, String postData, String targetUrl)
    {
        this.activity = activity;
        this.reloadUrl = reloadUrl;
        this.postData = postData;
        this.targetUrl = targetUrl;
    }

    @Override
    public void run()
    {
        activity.webView.post(new ViewPostTask(this));
    }
}
