package com.galterex.byapps;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.provider.Browser;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ByappsWebView extends WebView
{
    private float buttonTriggerY;
    private ImageButton likeButton;
    float bottomOffset;
    private float lastBottomY;
    private float bottomOffset2;
    Activity activity;

    public WebView mainWebView;
    public WebView subWebView;

    private RelativeLayout rootLayout;
    private LinearLayout bottomBar;
    public RelativeLayout recomLayout;
    Dialog loadingDialog;
    private RelativeLayout bannerLayout;
    private MessageDialog confirmDialog;

    private String encodedItemData = "";
    public boolean pageLoaded = false;
    public boolean expanded = false;
    private boolean visible = true;
    private boolean showing = false;
    private boolean animatingWeb = false;
    private boolean fileChooserOpen = false;
    private boolean animating = false;
    private boolean autoHide = false;
    private String lastListUrl = "";
    private boolean containsFavor = false;
    boolean hadHttpError = false;
    boolean navEnabled = false;
    private String bottomMenuState = "";
    WebView webView = this;

    public void refreshFavorState()
    {
        String likeConfig = PreferenceStore.getString(activity.getApplicationContext(), "favor_items", "");
        String toggleTag = likeButton.getTag().toString();

        if (toggleTag.contains("_on"))
        {
            toggleTag = toggleTag.replace("_on", "");
        }

        if (!likeConfig.equals(""))
        {
            if (!encodedItemData.equals(""))
            {
                try {
                    String urlData = URLDecoder.decode(encodedItemData, "utf-8");

                    String code = "";
                    String title = "";
                    String thum = "";
                    String link = "";

                    try {
                        JSONObject tmpJson = new JSONObject(urlData);
                        code = tmpJson.has("code") ? tmpJson.getString("code") : "";
                        title = tmpJson.has("title") ? tmpJson.getString("title") : "";
                        thum = tmpJson.has("thum") ? tmpJson.getString("thum") : "";
                        link = tmpJson.has("link") ? tmpJson.getString("link") : "";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    boolean containsItem = false;

                    if (!code.equals("") && !title.equals("") && !thum.equals("") && !link.equals(""))
                    {
                        JSONObject jsonObject;

                        try {
                            jsonObject = new JSONObject(likeConfig);

                            JSONArray result = jsonObject.getJSONArray("items");

                            for (int i = 0; i < result.length(); i++) {
                                JSONObject item = result.getJSONObject(i);
                                String code2 = item.getString("code");
                                if (code2.equals(code))
                                {
                                    containsItem = true;
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (containsItem)
                    {
                        toggleTag += "_on";
                    }
                }catch(UnsupportedEncodingException e)
                {

                }


                setFavoriteIcon(toggleTag);
            }
        }
        else
        {
            setFavoriteIcon(toggleTag);
        }

        if (autoHide)
        {
            if (!visible && (buttonTriggerY <= (likeButton.getY() + 50)))
            {
                likeButton.setVisibility(GONE);
            }
        }
    }

    public void dismissDialog()
    {
        if (loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
    }

    public void resetRecomLayout()
    {
        if (recomLayout != null)
        {
            if (bannerLayout != null)
            {
                bannerLayout.removeAllViews();
                recomLayout.removeView(bannerLayout);
                bannerLayout = null;
            }
            recomLayout.removeAllViews();
            recomLayout.setVisibility(GONE);
            recomLayout.setY(0);
            recomLayout.clearAnimation();
            recomLayout.requestLayout();
            pageLoaded = false;
            visible = true;
        }
    }

    public void adjustLayoutForWindow()
    {
        if (navEnabled)
        {
            int lastSavedHeight = PreferenceStore.getInt(activity.getApplicationContext(), "WH", 0);
            int lastSavedWidth = PreferenceStore.getInt(activity.getApplicationContext(), "WW", 0);

            Rect r = new Rect();
            View contentView = activity.getWindow().getDecorView();
            contentView.getWindowVisibleDisplayFrame(r);

            int visibleHeight = r.bottom;
            if (visibleHeight <= 0)
            {
                return;
            }

            int visibleWidth = r.width();

            if (!expanded)
            {
                // Reuse the saved height while the keyboard shrinks the visible frame
                if ((lastSavedHeight > (visibleHeight+200)) && (lastSavedWidth == visibleWidth))
                {
                    visibleHeight = lastSavedHeight;
                }
                else
                {
                    lastSavedHeight = 0;
                }

                if (lastSavedHeight == 0)
                {
                    PreferenceStore.putInt(activity.getApplicationContext(), "WH", visibleHeight);
                    PreferenceStore.putInt(activity.getApplicationContext(), "WW", visibleWidth);
                }
            }

            float tbHeight = visibleHeight - (bottomOffset2 + r.top);

            lastBottomY = tbHeight;
            bottomOffset = lastBottomY;

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    resizeSwipeLayout();
                    bottomBar.setY(lastBottomY);
                    bottomBar.requestLayout();

                    if (bottomMenuState.equals("down"))
                    {
                        bottomMenuState = "up";
                        slideToolBar();
                    }
                }
            }, 100);
        }
    }

    public void setRecomTitle()
    {
        Button expandBtn = (Button) recomLayout.findViewWithTag("expandRecomTitle");

        if (expandBtn != null && !ByappsApplication.serverUrl.equals(""))
        {
            expandBtn.setText(ByappsApplication.serverUrl);
        }
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu)
    {
        super.onCreateContextMenu(menu);

        final WebView.HitTestResult result = getHitTestResult();

        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener()
        {

            public boolean onMenuItemClick(MenuItem item)
            {
                String url = result.getExtra();

                if (URLUtil.isValidUrl(url))
                {
                    Uri uri = Uri.parse(url);
                    String fileName = uri.getLastPathSegment();
                    downloadFile(uri, fileName);
                }
                else
                {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }

                return false;
            }
        };

        if ((result.getType() == HitTestResult.IMAGE_TYPE) || (result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE))
        {
            menu.setHeaderTitle(R.string.app_name);
            menu.add(0, 765, 0, activity.getString(R.string.contextmenu_save_image)).setOnMenuItemClickListener(handler);
        }
    }

    public void setRecomPoint(boolean forceStop)
    {
        animatingWeb = forceStop;
        fileChooserOpen = false;
    }

    public class ByappsViewClient extends WebViewClient
    {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            if (errorCode != 404)
            {
                hadHttpError = true;
            }

            String msg = activity.getString(R.string.network_error) + "\n[error code:" + errorCode + "]";
            showMessage(msg, false);
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            if (request.isForMainFrame())
            {
                if (error.getErrorCode() == 404 || error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP)
                {
                    hadHttpError = true;
                }

                String msg = activity.getString(R.string.network_error) + "\n[error code:" + error.getErrorCode() + "]";
                showMessage(msg, false);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            if (request.isForMainFrame())
            {
                if (errorResponse.getStatusCode() == 404 || errorResponse.getStatusCode() == WebViewClient.ERROR_HOST_LOOKUP)
                {
                    hadHttpError = true;
                }

                String msg = activity.getString(R.string.network_error) + "\n[error code:" + errorResponse.getStatusCode() + "]";
                showMessage(msg, false);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            if (handler != null && (confirmDialog == null || !confirmDialog.isShowing()))
            {
                String message = String.format(activity.getString(R.string.ssl_error), PushUtil.getBaseUrl(activity.getApplicationContext()));
                confirmDialog = new MessageDialog(activity, activity.getString(R.string.app_name), message, Gravity.CENTER, activity.getString(android.R.string.yes), activity.getString(android.R.string.no), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        handler.proceed();
                        confirmDialog.dismiss();
                    }
                }, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        handler.cancel();
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url)
        {
            if (url.contains(".mp4"))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                activity.startActivity(intent);
                return super.shouldOverrideUrlLoading(view, url);
            }
            else if (url.startsWith("about:"))
            {
                return true;
            }
            else if (!url.startsWith("http://") && !url.startsWith("https://"))
            {
                if (url.startsWith("intent:"))
                {
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(url,
                                Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                    }
                    if (activity.getPackageManager().resolveActivity(
                            intent, 0) == null) {
                        String packagename = intent.getPackage();
                        if (packagename != null) {
                            Intent marketIntent = new Intent(
                                    Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:"
                                    + packagename));
                            activity.startActivity(marketIntent);
                            return true;
                        }

                    }

                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));
                    try
                    {
                        activity.startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        return false;
                    }
                }
                else if (url.startsWith("ispmobile://"))
                {
                    if (isPackageInstalled("kvp.jjy.MispAndroid320"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
                        intent.setData(Uri.parse(url));

                        try
                        {
                            activity.startActivity(intent);
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        String msg = "ISP 설치가 필요합니다.";
                        showMessage(msg, true);
                    }
                }
                else if (url.startsWith("paypin://"))
                {
                    if (isPackageInstalled("com.skp.android.paypin"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
                        intent.setData(Uri.parse(url));

                        try
                        {
                            activity.startActivity(intent);
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        String msg = "PAYPIN 설치가 필요합니다.";
                        showMessage(msg, true);
                    }
                }
                else if (url.startsWith("byapps://"))
                {
                    handleScheme(url);
                }
                else if (url.startsWith("kakaolink://"))
                {
                    if (isPackageInstalled("com.kakao.talk"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
                        intent.setData(Uri.parse(url));

                        try
                        {
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
                        activity.startActivity(intent);
                    }
                }
                else if (url.startsWith("storylink://"))
                {
                    if (isPackageInstalled("com.kakao.story"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
                        intent.setData(Uri.parse(url));

                        try
                        {
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.story"));
                        activity.startActivity(intent);
                    }
                }
                else if (url.startsWith("sms:"))
                {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    activity.startActivity(i);
                }
                else if (url.startsWith("tel:"))
                {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    activity.startActivity(i);
                }
                else if (url.startsWith("mailto:"))
                {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    activity.startActivity(i);
                }
                else if (url.startsWith("geo:"))
                {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(i);
                }
                else
                {
                    try
                    {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(marketIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        String msg = "해당 앱이 설치되지 않았습니다.";
                        showMessage(msg, false);
                    }
                }

                return true;
            }
            else {
                if (containsFavor)
                {
                    // Pick the login id out of the cookie once a login has been detected
                    String cookie = getCookie();

                    if (cookie != null && !cookie.equals("") && cookie.contains("login_id="))
                    {
                        String[] tSplit = cookie.split("login_id=");

                        if (tSplit.length == 2)
                        {
                            String[] tSplit2 = tSplit[1].split("; ");
                            Pattern pattern = Pattern.compile("^[a-zA-Z0-9_@.]*$");

                            if (tSplit2.length > 1 && !tSplit2[0].equals("") && pattern.matcher(tSplit2[0]).matches())
                            {
                                requestLoginCert(tSplit2[0]);
                            }

                            containsFavor = false;
                        }
                    }
                }
                else if (url.equals("") && !containsFavor)
                {
                    containsFavor = true;
                }
                else if (url.contains("byapps_retarget_service"))
                {
                    String cookie = getCookie();

                    if (cookie != null && !cookie.equals(""))
                    {
                        if (!cookie.contains("bars_rcode="))
                        {
                            String domain = PushUtil.getCookieDomain(url);
                            String byapps_no = PushUtil.getQueryParam(url, "byapps_no");
                            String expiration = PushUtil.formatExpiry(60 * 60 * 24 * 7);
                            CookieManager.getInstance().setCookie(domain, "bars_rcode=" + byapps_no + "; " + "expires=" + expiration);
                            CookieManager.getInstance().flush();
                        }
                    }
                }
                else if (PushUtil.getAutoLogin(activity))
                {
                    String logout_url = PreferenceStore.getString(activity.getApplicationContext(), "shop_logout_url", "");

                    if (logout_url.equals(""))
                    {
                        logout_url = "https://m.shop.example/exec/front/Member/logout/";
                    }

                    if (url.contains(logout_url))
                    {
                        clearLoginData();
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    final class JsBridge {
        @JavascriptInterface
        public void callAPI(final String method, final String param) {
            webView.post(new Runnable() {
                public void run() {
                    String url = "byapps://" + method;

                    if (!param.equals("") && !param.equals("undefined"))
                    {
                        url += ("?" + param);
                    }

                    handleScheme(url);
                }
            });
        }
    }
}
