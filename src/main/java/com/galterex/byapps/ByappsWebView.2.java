package com.galterex.byapps;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ByappsWebView extends WebView {

    private float savedOffset;
    public WebView subWebView;
    WebView webView = this;
    public WebView mainWebView;
    Activity activity;
    Dialog loadingDialog;
    private ArrayList<ImageButton> tabButtons = new ArrayList<ImageButton>();
    private boolean firstLoad = true;
    public String lastUrl = "";
    public String tabUrlTwo = "";
    public String shareUrl = "";
    public String homeUrl = "";
    public String backUrl = "";
    public String badgeViewedText = "";
    public String baseUrl = "";
    boolean animating2 = false;
    private RelativeLayout rootLayout;
    private RelativeLayout bannerLayout;

    // Picks the URL configured for the given tab number and runs the tab's action.
    private void runAction(String action, int tab_num) {
        // Tab numbers outside 1 to 6 leave this empty, and the feed actions below then fall back
        // to their default endpoints.
        String tab_url = "";
        switch (tab_num) {
            case 1:
                tab_url = lastUrl;
                break;
            case 2:
                tab_url = tabUrlTwo;
                break;
            case 3:
                tab_url = shareUrl;
                break;
            case 4:
                tab_url = homeUrl;
                break;
            case 5:
                tab_url = backUrl;
                break;
            case 6:
                tab_url = badgeViewedText;
                break;
        }

        if (action.equals("prev")) {
            webView.goBack();
        } else if (action.equals("next")) {
            webView.goForward();
        } else if (action.equals("home")) {
            // The flag is set before loading, so the flag is already true while the base URL
            // loads.
            animating2 = true;
            webView.loadUrl(baseUrl);
        } else {
            if (action.equals("push")) {
                if (tab_url.equals("")) {
                    tab_url = "https://api1.shopapp.example/API5.5/push_feed.php";
                }
            } else if (action.equals("news")) {
                if (tab_url.equals("")) {
                    tab_url = "https://api1.shopapp.example/API5.5/news_feed.php";
                }
            } else if (action.equals("viewed")) {
                if (tab_url.equals("")) {
                    tab_url = "https://api1.shopapp.example/API5.5/viewed_items.php";
                }

                String title = activity.getString(R.string.tab_viewed);
                openUrl(tab_url, title);

                return;
            } else if (action.equals("coupon")) {
                if (tab_url.equals("")) {
                    tab_url = "https://api1.shopapp.example/API5.5/app_coupon.php";
                }
            } else if (action.equals("cart")) {
                if (tab_url.equals("")) {
                    tab_url = "https://api1.shopapp.example/API5.5/app_retarget_cart.php";
                }

                String title = activity.getString(R.string.tab_cart);
                openUrl(tab_url, title);

                return;
            } else if (action.equals("my")
                    || action.equals("delivery")
                    || action.equals("category")
                    || action.equals("facebook")
                    || action.equals("instagram")
                    || action.equals("twitter")
                    || action.equals("kakaostory")) {
                // The title is looked up by name, so each of these actions needs a matching
                // "tab_<action>" string resource.
                int stringId = activity.getResources().getIdentifier("tab_" + action, "string", activity.getPackageName());
                String title = activity.getString(stringId);

                openUrl(tab_url, title);

                return;
            } else if (action.equals("share")) {
                sharePage();
                return;
            } else if (action.equals("settings")) {
                openSettings();
                return;
            } else if (action.equals("reload")) {
                // Both the cache files and the WebView cache (true includes disk files) are
                // cleared before the reload, so it fetches fresh content.
                clearCacheFiles((File) null);
                webView.clearCache(true);
                webView.reload();
                return;
            } else if (action.equals("close")) {
                closeWebviewActivity();
                return;
            } else if (action.equals("more")) {
                if (tab_url.equals("")) {
                    tab_url = "byapps://js_byapps_more_tabmenu()";
                }
            } else if (action.contains("custom")) {
                return;
            } else {
                // An unrecognized action with no configured URL does nothing instead of loading an
                // empty URL.
                if (tab_url.equals("")) {
                    return;
                }
            }
        }

        // Reached by push, news, coupon, more and actions that have a tab URL; these open without
        // a title.
        openUrl(tab_url, "");
    }

    // The loading dialog is dismissed on both success and error, so it never stays up after the
    // request ends.
    private void checkAppPoint(final String type, final String ridx) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        final String uid = Prefs.getPref(activity.getApplicationContext(), "app_uid", "");
        final String mem_id = Prefs.getPref(activity.getApplicationContext(), "byappsID", "");
        final String mem_type = Prefs.getPref(activity.getApplicationContext(), "mem_type", "1");
        final String language = AppUtils.getLanguage(activity.getApplicationContext());

        StringRequest request = new StringRequest(Request.Method.POST, "https://api1.shopapp.example/API5.5/check_app_point.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                try {
                    JSONObject result = new JSONObject(response);
                    int point = Prefs.getPref(activity.getApplicationContext(), "apppoint", 0);

                    if (result.has("point")) {
                        // The stored point total is only ever raised, so a lower server value
                        // leaves the local count as it is.
                        if (point < Integer.parseInt(result.getString("point"))) {
                            Prefs.setPref(activity.getApplicationContext(), "apppoint", Integer.parseInt(result.getString("point")));
                        }
                    }

                    if (result.has("msg") && !result.getString("msg").equals("")) {
                        boolean showPopup = false;
                        // The message shows as a popup only when msg_pop is exactly "1".
                        if (result.has("msg_pop") && result.getString("msg_pop").equals("1")) {
                            showPopup = true;
                        }

                        showMessage(result.getString("msg"), showPopup);
                    }

                    if (result.has("roulette") && !result.getString("roulette").equals("")) {
                        // getString throws JSONException if roulette_code is absent; the catch
                        // below then skips the roulette.
                        openRoulette(result.getString("roulette"), result.getString("roulette_code"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Keep the session cookie for later requests
                String cookie = response.headers.get("Set-Cookie");
                // Runs for every response before the listeners, so the cookie stored here is the
                // one getHeaders sends on the next request.
                AppUtils.setString(activity, "cookie", cookie);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");

                // The Cookie header is added only when a cookie is stored, so the first request
                // goes out without one.
                if (!AppUtils.getString(activity, "cookie").equals("")) {
                    params.put("Cookie", AppUtils.getString(activity, "cookie"));
                }

                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_lang", language);
                params.put("app_ver", AppUtils.getAppVersion((Context) activity));
                params.put("mem_id", mem_id);
                params.put("mem_type", mem_type);
                params.put("op", type);
                params.put("ridx", ridx);

                return params;
            }
        };

        VolleyQueue.getInstance(activity).getQueue().add(request);
    }

    // Sets, increments or decrements the badge count stored under "badge_" plus the tab name.
    private void updateBadge(String cmd, String tabName) {
        Pattern p = Pattern.compile("[0-9]+");

        // matches() needs the whole string to be digits, so "12" sets the badge to 12 while "+1"
        // or "12a" change nothing.
        if (!cmd.equals("") && p.matcher(cmd).matches()) {
            Prefs.setPref(activity.getApplicationContext(), "badge_" + tabName, Integer.parseInt(cmd));
        } else if (cmd.equals("add")) {
            int badge = Prefs.getPref(activity.getApplicationContext(), "badge_" + tabName, 0);
            Prefs.setPref(activity.getApplicationContext(), "badge_" + tabName, badge + 1);
        } else if (cmd.equals("down")) {
            int badge = Prefs.getPref(activity.getApplicationContext(), "badge_" + tabName, 0);
            // Clamps at zero rather than going negative, so a badge of 0 stays 0 and a badge of 3
            // becomes 2.
            if ((badge - 1) < 0) {
                badge = 0;
            } else {
                badge--;
            }
            Prefs.setPref(activity.getApplicationContext(), "badge_" + tabName, badge);
        }

        // The nav buttons are refreshed even when cmd matched no rule.
        updateNavButtons(false);
    }

}
