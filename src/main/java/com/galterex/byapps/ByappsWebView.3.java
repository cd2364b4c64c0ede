package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ByappsWebView extends WebView {
    private float downX;
    private float downY;
    private float lastY;
    Activity activity;
    public WebView subWebView;
    public WebView popupWebView;
    private RelativeLayout rootLayout;
    private LinearLayout bottomMenu;
    private ImageButton closeButton;
    private ImageButton toTopButton;
    private ImageButton searchButton;
    public RelativeLayout bottomLayout;
    private RelativeLayout popupLayout;
    private ArrayList<ImageButton> imageButtonList = new ArrayList<>();
    public boolean isMain = false;
    public boolean appMenuOpen = false;
    public boolean isClosed = false;
    private boolean isLoaded = false;
    private boolean isFirstLoad = true;
    private boolean isPaused = false;
    private boolean isRefreshing = false;
    private String pendingActionState = "";
    private String pendingActionComplete = "";
    public boolean fromSettings = false;
    boolean useMenuAnimation = false;
    private String productNum = "";
    private String bottomMenuState = "";
    WebView webView = this;

    private static boolean isCallbackName(String name) {
        return Pattern.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*", name);
    }

    /* byapps:// 스킴 명령 처리 */
    private void handleScheme(String url) {
        String command = url.replaceFirst("byapps:\\/\\/", "");
        String[] params;
        if (!command.equals("")) { params = command.split(Pattern.quote("?")); } else { params = new String[0]; }
        if (params.length == 0) { return; }

        if (params[0].equals("showSettings")) {
            showSettings();
            return;
        }
        if (params[0].equals("shareUrl")) {
            shareUrl();
            return;
        }
        if (params[0].equals("loginCert")) {
            if (params.length > 1 && !params[1].equals("")) { issueLoginCert(params[1]); }
            return;
        }
        if (params[0].equals("cafe24ECNUM")) {
            if (params.length > 1 && !params[1].equals("")) { saveEcNumber(params[1]); }
            return;
        }
        if (params[0].equals("saveName")) {
            if (params.length > 1 && !params[1].equals("")) {
                try {
                    params[1] = URLDecoder.decode(params[1], "utf-8");
                    PreferenceStore.put(activity.getApplicationContext(), "userName", params[1]);
                } catch (UnsupportedEncodingException ignore) { }
            }
            return;
        }
        if (params[0].equals("pushAgree")) {
            agreePush();
            return;
        }
        if (params[0].equals("retargetAgree")) {
            agreeRetarget();
            return;
        }
        if (params[0].equals("lockAgree")) {
            String memberId = PreferenceStore.get(activity.getApplicationContext(), "byappsID", "");
            boolean lockScreen = PreferenceStore.get(activity.getApplicationContext(), "lockScreen", Boolean.valueOf(false));
            boolean lockEnable = PreferenceStore.get(activity.getApplicationContext(), "lockEnable", Boolean.valueOf(false));
            if (lockEnable) {
                PreferenceStore.put(activity.getApplicationContext(), "lockEnable", Boolean.valueOf(false));
                try {
                    activity.stopService(new Intent(activity, LockScreenService.class));
                } catch (Exception ignore) { }
                Toast.makeText(activity, activity.getString(R.string.toast_msg_lock_disable), Toast.LENGTH_SHORT).show();
            } else if (lockScreen) {
                if (memberId.equals("")) { showLoginRequired(); return; }
                PreferenceStore.put(activity.getApplicationContext(), "lockEnable", Boolean.valueOf(true));
                Intent intent = new Intent(activity, LockScreenService.class);
                if (Build.VERSION.SDK_INT >= 26) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
                LockScreenHelper.register(activity);
                Toast.makeText(activity, activity.getString(R.string.toast_msg_lock_enable), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (params[0].equals("checkAppPoint")) {
            checkAppPoint(params.length > 1 && !params[1].equals("") ? params[1] : "");
            return;
        }
        if (params[0].equals("appPointList")) {
            showAppPointList();
            return;
        }
        if (params[0].equals("goMain")) {
            String mainUrl = url.replaceFirst("byapps:\\/\\/goMain\\?", "");
            if (activity.getClass().getSimpleName().equals("WebviewActivity")) {
                if (fromSettings) { ((SettingsActivity) SettingsActivity.appContext).finish(); }
                closeWindow();
            }
            if (!mainUrl.equals("")) { ((MainActivity) MainActivity.appContext).openUrl(mainUrl); }
            return;
        }
        if (params[0].equals("appPopup")) {
            String popupInfo = url.replaceFirst("byapps:\\/\\/appPopup\\?", "");
            if (!popupInfo.equals("")) { showAppPopup(popupInfo); }
            return;
        }
        if (params[0].equals("appBanner")) {
            String bannerInfo = url.replaceFirst("byapps:\\/\\/appBanner\\?", "");
            if (!bannerInfo.equals("")) {
                String notToday = PreferenceStore.get(activity.getApplicationContext(), "notToday", "");
                String[] banner = bannerInfo.split(Pattern.quote("|"));
                if (banner.length == 2 && !notToday.equals(PushUtil.todayString())) {
                    Intent intent = new Intent(activity, PopBannerActivity.class);
                    intent.addFlags(4456448);
                    intent.putExtra("openidx", "");
                    intent.putExtra("openurl", banner[0]);
                    intent.putExtra("imgurl", banner[1]);
                    intent.putExtra("apiurl", "");
                    activity.startActivity(intent);
                }
            }
            return;
        }
        if (params[0].equals("appExpander")) {
            String num = "";
            Pattern pattern = Pattern.compile("[0-9]+");
            if (params.length > 1 && !params[1].equals("") && pattern.matcher(params[1]).matches()) { num = params[1]; }
            showActionTab(num);
            return;
        }
        if (params[0].equals("closeExpander")) {
            closeActionTab();
            return;
        }
        if (params[0].equals("actionBanner")) {
            Pattern pattern = Pattern.compile("[a-zA-Z]+");
            if (params.length > 1 && !params[1].equals("") && pattern.matcher(params[1]).matches()) { requestActionBanner(params[1], "pop"); }
            return;
        }
        if (params[0].equals("actionState")) {
            Pattern pattern = Pattern.compile("[a-zA-Z]+");
            if (params.length > 1 && !params[1].equals("") && pattern.matcher(params[1]).matches()) { pendingActionState = params[1]; }
            return;
        }
        if (params[0].equals("checkActionState")) {
            if (!pendingActionState.equals("")) {
                requestActionBanner(pendingActionState, "pop");
                pendingActionState = "";
            }
            return;
        }
        if (params[0].equals("actionComplete")) {
            if (!pendingActionComplete.equals("")) {
                requestActionBanner(pendingActionComplete, "act");
                pendingActionComplete = "";
            }
            return;
        }
        if (params[0].equals("setFavorite")) {
            if (params.length > 1 && !params[1].equals("") && isMain) { setFavorite(params[1]); }
            return;
        }
        if (params[0].equals("appointReset")) {
            Pattern pattern = Pattern.compile("[0-9]+");
            if (params.length > 1 && !params[1].equals("") && pattern.matcher(params[1]).matches()) {
                PreferenceStore.put(activity.getApplicationContext(), "apppoint", Integer.valueOf(Integer.parseInt(params[1])));
            }
            return;
        }
        if (params[0].equals("getAppPoint")) {
            if (params.length <= 1 || params[1].equals("") || !isCallbackName(params[1])) { return; }
            int appPoint = PreferenceStore.get(activity.getApplicationContext(), "apppoint", Integer.valueOf(0));
            evaluateScript(params[1] + "(" + appPoint + ");");
            return;
        }
        if (params[0].equals("setAppPoint")) {
            Pattern pattern = Pattern.compile("[0-9]+");
            if (params.length > 1 && !params[1].equals("") && pattern.matcher(params[1]).matches()) { setAppPoint(params[1]); }
            return;
        }
        if (params[0].equals("window")) {
            String windowUrl = url.replaceFirst("byapps:\\/\\/window\\?", "");
            if (!windowUrl.equals("")) {
                Intent intent = new Intent(activity, WebviewActivity.class);
                intent.addFlags(4456448);
                intent.putExtra("isApi", false);
                intent.putExtra("isTopbar", false);
                intent.putExtra("isBottom", true);
                intent.putExtra("url", windowUrl);
                intent.putExtra("fromSettings", false);
                intent.putExtra("ani", "side");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
            }
            return;
        }
        if (params[0].equals("safari")) {
            String browserUrl = url.replaceFirst("byapps:\\/\\/safari\\?", "");
            if (!browserUrl.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
                activity.startActivity(intent);
            }
            return;
        }
        if (params[0].equals("shopCoupon")) {
            openUrl("https://api1.appservice.example/API5.5/app_coupon.php", activity.getString(R.string.settings_menu_coupon));
            return;
        }
        if (params[0].equals("shopNews")) {
            openUrl("https://api1.appservice.example/API5.5/news_feed.php", "");
            return;
        }
        if (params[0].equals("shopPush")) {
            openUrl("https://api1.appservice.example/API5.5/push_feed.php", "");
            return;
        }
        if (params[0].equals("shopStat")) {
            sendCommonStat(url);
            return;
        }
        if (params[0].equals("prdNo")) {
            if (params.length > 1 && !params[1].equals("")) { productNum = params[1]; }
            return;
        }
        if (params[0].equals("shopOrder")) {
            if (productNum.equals("")) { return; }
            String orderStat = "byapps://shopStat?{\"op\":\"order\",\"prdno\":\"" + productNum + "\"";
            url = (params.length > 1 && !params[1].equals("null") ? orderStat + "," + params[1] : orderStat) + "}";
            productNum = "";
            sendCommonStat(url);
            return;
        }
        if (params[0].equals("viewImage")) {
            if (params.length > 1 && !params[1].equals("")) {
                Intent intent = new Intent(activity, TouchImageViewActivity.class);
                intent.addFlags(4456448);
                intent.putExtra("imgurl", params[1]);
                activity.startActivity(intent);
            }
            return;
        }
        if (params[0].equals("fileChooser") && Build.VERSION.SDK_INT == 19) {
            String chooserOption = "";
            if (params.length > 1 && !params[1].equals("")) { chooserOption = params[1]; }
            if (!chooserOption.equals("")) { FileChooser.getInstance(activity, webView).open(chooserOption); }
            return;
        }
        if (params[0].equals("getUId")) {
            if (params.length > 1 && !params[1].equals("")) { sendUserId(params[1]); }
            return;
        }
        if (params[0].equals("getDeviceId")) {
            if (params.length <= 1 || params[1].equals("") || !isCallbackName(params[1])) { return; }
            String appUid = PreferenceStore.get(activity.getApplicationContext(), "app_uid", "");
            if (!PreferenceStore.get(activity.getApplicationContext(), "script_api", "N").equals("Y")
                    && !webView.getUrl().startsWith("https://api1.appservice.example")) { return; }
            evaluateScript(params[1] + "('" + appUid + "');");
            return;
        }
        if (params[0].equals("checkNewMessage")) {
            if (params.length <= 1 || params[1].equals("") || !isCallbackName(params[1])) { return; }
            int badgeNews = PreferenceStore.get(activity.getApplicationContext(), "badge_news", Integer.valueOf(0));
            int badgePush = PreferenceStore.get(activity.getApplicationContext(), "badge_push", Integer.valueOf(0));
            evaluateScript(params[1] + "(" + badgeNews + "," + badgePush + ");");
            return;
        }
        if (params[0].equals("checkUpdate")) {
            if (params.length <= 1 || params[1].equals("") || !isCallbackName(params[1])) { return; }
            String updateVersion = PreferenceStore.get(activity.getApplicationContext(), "updatever", "1.0");
            String appVersion = PushUtil.getAppVersion((Context) activity);
            evaluateScript(params[1] + "(" + appVersion + "," + updateVersion + ");");
            return;
        }
        if (params[0].equals("hideBottomMenu")) {
            if (useMenuAnimation) {
                if (bottomMenuState.equals("down") && bottomMenu.getVisibility() != View.VISIBLE) { return; }
                bottomMenuState = "down";
                animateBottomMenu();
                return;
            }
            bottomMenu.setVisibility(View.GONE);
            if (!isMain || isClosed || appMenuOpen) { return; }
            showActionTab("");
            return;
        }
        if (params[0].equals("showBottomMenu")) {
            if (useMenuAnimation) {
                if (bottomMenuState.equals("up") && bottomMenu.getVisibility() == View.VISIBLE) { return; }
                bottomMenuState = "up";
                animateBottomMenu();
                return;
            }
            bottomMenu.setVisibility(View.VISIBLE);
            if (!isMain || isClosed || appMenuOpen) { return; }
            showActionTab("");
            return;
        }
        if (params[0].equals("tabstyle")) {
            if (params.length > 1 && !params[1].equals("")) { setTabStyle(params[1]); }
            return;
        }
        if (params[0].equals("popAction")) {
            String popInfo = url.replaceFirst("byapps:\\/\\/popAction\\?", "");
            if (!popInfo.equals("")) { showPopup(popInfo); }
            return;
        }
        if (params[0].equals("popClose")) {
            if (params.length > 1 && !params[1].equals("")) { removeBanner(params[1]); }
            return;
        }
        if (params[0].equals("badgeNews")) {
            if (params.length <= 1 || params[1].equals("")) { return; }
            setBadge(params[1], "news");
            return;
        }
        if (params[0].equals("badgePush")) {
            if (params.length <= 1 || params[1].equals("")) { return; }
            setBadge(params[1], "push");
            return;
        }
        if (params[0].equals("badgeCart")) {
            if (params.length <= 1 || params[1].equals("")) { return; }
            setBadge(params[1], "cart");
            return;
        }
        if (params[0].equals("badgeCoupon")) {
            if (params.length <= 1 || params[1].equals("")) { return; }
            setBadge(params[1], "coupon");
            return;
        }
        if (params[0].equals("badgeViewed")) {
            if (params.length <= 1 || params[1].equals("")) { return; }
            setBadge(params[1], "viewed");
            return;
        }
        if (params[0].equals("shopLogin")) {
            String loginInfo = url.replaceFirst("byapps:\\/\\/shopLogin", "");
            shopLogin(!loginInfo.equals("") ? loginInfo.replaceFirst("\\?", "") : "reload");
            return;
        }
        if (params[0].equals("shopLogout")) {
            shopLogout();
            return;
        }
        if (params[0].equals("setAlarm")) {
            String alarmInfo = url.replaceFirst("byapps:\\/\\/setAlarm", "").replaceFirst("\\?", "");
            if (!alarmInfo.equals("")) { setAlarm(alarmInfo); }
            return;
        }
        if (params[0].equals("unsetAlarm")) {
            cancelRetargetAlarm();
            return;
        }
        if (params[0].equals("setProductItem")) {
            String productInfo = url.replaceFirst("byapps:\\/\\/setProductItem", "").replaceFirst("\\?", "");
            if (!productInfo.equals("")) { setProductJsonData(productInfo); }
            return;
        }
        if (params[0].equals("setLockItem")) {
            String lockInfo = url.replaceFirst("byapps:\\/\\/setLockItem", "").replaceFirst("\\?", "");
            if (!lockInfo.equals("")) { setLockItem(lockInfo); }
            return;
        }
        if (params[0].equals("unsetLockItem")) {
            if (params.length > 1 && !params[1].equals("")) { unsetLockItem(params[1]); }
            return;
        }
        if (params[0].equals("title")) {
            if (params.length > 1 && !params[1].equals("")
                    && activity.getClass().getSimpleName().equals("WebviewActivity")) {
                ((WebviewActivity) WebviewActivity.appContext).setTopTitle(params[1]);
            }
            return;
        }
        if (params[0].equals("showMsg")) {
            if (params.length > 1 && !params[1].equals("")) {
                String message = params[1];
                try {
                    message = URLDecoder.decode(message, "utf-8");
                } catch (UnsupportedEncodingException ignore) { }
                showMessage(message, false);
            }
            return;
        }
        if (params[0].equals("openApi")) {
            String apiInfo = url.replaceFirst("byapps:\\/\\/openApi", "").replaceFirst("\\?", "");
            if (!apiInfo.equals("")) { openApi(apiInfo); }
            return;
        }
        if (params[0].equals("clearCache")) {
            webView.clearCache(true);
            webView.clearHistory();
            deleteCacheDir((File) null);
            Toast.makeText(activity, activity.getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
            return;
        }
        if (params[0].equals("finish")) {
            closeWindow();
            return;
        }
        if (params[0].equals("deBug")) {
            WebView.setWebContentsDebuggingEnabled(true);
            Toast.makeText(activity, "Debugging Enabled", Toast.LENGTH_SHORT).show();
            return;
        }
        if (params[0].equals("deWebview")) {
            setUserAgent(false);
            if (params.length > 1 && !params[1].equals("") && isCallbackName(params[1])) { evaluateScript(params[1] + "();"); }
            return;
        }
        if (params[0].equals("setLocale") && params.length > 1 && !params[1].equals("") && (params[1].equals("ko")
                || params[1].equals("en") || params[1].equals("zh") || params[1].equals("tw") || params[1].equals("ja")
                || params[1].equals("vi"))) {
            PushUtil.setLocale(activity.getApplicationContext(), params[1]);
        }
    }

    /* ActionTab Banner 요청 */
    private void requestActionBanner(final String idx, final String op) {
        if (!activity.getClass().getSimpleName().equals("MainActivity")) { return; }
        final String uid = PreferenceStore.get(activity.getApplicationContext(), "app_uid", "");
        final String memberId = PreferenceStore.get(activity.getApplicationContext(), "byappsID", "");
        final String lang = PushUtil.getLanguage(activity.getApplicationContext());
        final String memberType = PreferenceStore.get(activity.getApplicationContext(), "mem_type", "");
        boolean pushAllowed = PreferenceStore.get(activity.getApplicationContext(), "pushEnable", Boolean.valueOf(false));
        if (pushAllowed) { pushAllowed = PushUtil.canNotify(activity.getApplicationContext(), "message"); }
        if (pushAllowed) {
            pushAllowed = PreferenceStore.get(activity.getApplicationContext(), "ps_retarget", Boolean.valueOf(false));
            if (pushAllowed) { pushAllowed = PushUtil.canNotify(activity.getApplicationContext(), "retarget"); }
        }
        if (op.equals("pop") && (idx.equals("L") && !memberId.equals("") || idx.equals("M") && pushAllowed)) { return; }
        final String pushState = pushAllowed ? "Y" : "N";

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api1.appservice.example/API5.5/app_actiontab_banner.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (op.equals("pop")) {
                            ByappsWebView.this.setActionBanner(response);
                        } else if (op.equals("act")) {
                            ByappsWebView.this.onActionComplete(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) { }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("op", op);
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("app_ver", PushUtil.getAppVersion((Context) ByappsWebView.this.activity));
                params.put("idx", idx);
                params.put("mem_id", memberId);
                params.put("mem_type", memberType);
                params.put("push", pushState);
                return params;
            }
        };
        VolleyQueue.getInstance(activity).getRequestQueue().add(stringRequest);
    }

    /* 로그인 인증 처리 */
    private void issueLoginCert(String memberId) {
        String useScript = PreferenceStore.get(activity.getApplicationContext(), "script_api", "N");
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_@.]*$");
        if (!memberId.equals("") && pattern.matcher(memberId).matches() && useScript.equals("Y")) {
            String savedId = PreferenceStore.get(activity.getApplicationContext(), "byappsID", "");
            if (savedId.equals("") || !savedId.equals(memberId)) { saveMemberId(memberId); }
        } else {
            PreferenceStore.remove(activity.getApplicationContext(), "byappsID");
            Toast.makeText(activity, activity.getString(R.string.toast_msg_issue_fail), Toast.LENGTH_LONG).show();
        }
    }
}
