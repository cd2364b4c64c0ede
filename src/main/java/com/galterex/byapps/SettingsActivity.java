/*
 * Builds and drives a settings screen whose menu rows are assembled in onCreate from stored
 * preferences and added to a MenuAdapter as string maps. Those preferences cover optional custom
 * menu or link strings, badge counters, and the push, lock screen, login, language and version
 * rows. A tap on a row is dispatched by its "type" value to web views, the dialer, the login or
 * language screens, the main activity's scheme handler, a logout that wipes stored session keys,
 * or an update check. onResume re-reads the badge, push and point preferences and rewrites
 * matching rows in place, so changes made on screens opened from here show up on return. Most
 * helpers read preferences through the static appContext, so onCreate must set it before they run.
 */
package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences lint's NewApi warnings for every member; the only runtime API-level check in the class
 * is the SDK_INT test around the light status bar flag in onCreate.
 */
@SuppressLint("NewApi")
public class SettingsActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Strip showing the point balance; onCreate hides it unless the lock screen, point login or a
     * positive stored balance applies.
     */
    private LinearLayout pointLayout;
    /**
     * latestVersion comes from the stored "updatever" preference and currentVersion from the
     * installed app; both feed PushUtil.isAfter for the version row subtitle and the update
     * dialog.
     */
    private String latestVersion, currentVersion;
    /**
     * Kept in a field so both dialog button listeners can dismiss the same instance.
     */
    private MessageDialog updateDialog;
    /**
     * Set to this activity in onCreate and used as the context for preferences, intents, toasts
     * and the adapter; being static, it points at the most recently created instance.
     */
    public static Context appContext;
    private MenuAdapter menuAdapter;
    /**
     * Public static login flag that picks the login or logout row and gates point visibility;
     * nothing in this class assigns it.
     */
    public static boolean loggedIn;
    private ListView listView;
    /**
     * True while the lock screen guide overlay is visible, so Back hides the overlay before it
     * closes the screen.
     */
    private boolean guideShown;
    /**
     * updateCheckCount counts version-row taps that found no update. The badge counts mirror
     * badge_news, badge_coupon and badge_push, and only their sign matters: any value above zero
     * sets the NEW mark.
     */
    private int updateCheckCount, newsBadge, couponBadge, pushBadge;
    /**
     * Mirror of the pushEnable preference, shown as the push row's on state.
     */
    private boolean pushEnabled;
    /**
     * URL handed to this screen from outside; when it is non-empty at onResume it is forwarded to
     * the main activity and this screen closes.
     */
    public String pendingUrl;

    /**
     * Starts with the guide hidden, no pending URL, no counted update taps and zero badges;
     * onCreate then overwrites the badges from preferences.
     */
    public SettingsActivity() {

        guideShown = false;
        pendingUrl = "";
        updateCheckCount = 0;
        newsBadge = couponBadge = pushBadge = 0;
    }

    /**
     * Passes a scheme URL or web address to the main activity's handleSchemeUrl and then finishes
     * this screen, so the main activity is left showing the result. The cast requires
     * MainActivity.appContext to hold a MainActivity.
     */
    private void openInMainActivity(String post) {

        MainActivity ma = (MainActivity) MainActivity.appContext;
        ma.handleSchemeUrl(post);
        closeActivity();
    }

    /**
     * Opens WebviewActivity with a title and URL. isApi and isTopbar are passed through as extras,
     * and fromSettings with ani "side" accompany the slide-in transition applied right after
     * startActivity.
     */
    private void openWebview(String title, String url, boolean isApi, boolean isTopbar){

        Intent intent = new Intent(appContext, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        intent.putExtra("isApi", isApi);
        intent.putExtra("isTopbar", isTopbar);

        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("fromSettings", true);
        intent.putExtra("ani", "side");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    private void openUrl(String link) {

        if(link.startsWith("byapps://")) {

            openInMainActivity(link);

        } else if(link.startsWith("safari://")) {

            // link를 외부 웹브라우저에서 열기
            String schemedLink = link.replaceFirst("safari://", "http://");
            Intent safariIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemedLink));
            startActivity(safariIntent);

        } else {

            // Any other link, plain http or https addresses included, is shown in the in-app web
            // view.
            Intent launchActivity = new Intent(appContext, WebviewActivity.class);
            launchActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            launchActivity.putExtra("url", link);
            launchActivity.putExtra("isApi", false);
            launchActivity.putExtra("isTopbar", false);
            launchActivity.putExtra("isBottom", true);
            launchActivity.putExtra("url", link);
            launchActivity.putExtra("fromSettings", true);
            launchActivity.putExtra("ani", "side");
            startActivity(launchActivity);
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        }
    }

    /**
     * Shows the point history page when hasPointAccess allows it; otherwise the user is sent to
     * the login screen first.
     */
    private void openPointPage() {

        if(hasPointAccess())
            openWebview(getString(R.string.app_point_title), "https://api.appvendor.example/API5.5/reward_list.php", true, true);
        else
            openLogin();
    }

    /**
     * Access needs a stored byappsID and either auto-login switched off or loggedIn true. For
     * example, with an ID stored, auto-login on and loggedIn false, access is refused.
     * updatePointDisplay uses the negation of this same test.
     */
    private boolean hasPointAccess() {

        String user_id = PreferenceStore.get(appContext, "byappsID", "");
        return !user_id.equals("") && (!PushUtil.getAutoLogin(appContext) || loggedIn);
    }

    /**
     * Handles a tap on the version row: it offers a yes/no dialog when an update exists, and
     * otherwise counts taps. Trace from zero: taps one to seven show the latest-version toast and
     * raise the count to 7; tap eight finds 7, raises it to 8 and calls registerTester; later taps
     * pass 8 and only show the toast. With push off, the count stays at 7 and each further tap
     * shows the push-check toast.
     */
    private void checkForUpdate() {

        if(PushUtil.isAfter(currentVersion, latestVersion)) {

            View.OnClickListener updateListener = new View.OnClickListener(){

                public void onClick(View arg0){

                    // The stored packagename preference takes precedence; the app's own package
                    // name is only the fallback when it is empty.
                    String packagename = PreferenceStore.get(appContext, "packagename", "");
                    if(packagename.equals("")) packagename = appContext.getPackageName();

                    if(packagename.equals("byapps")) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appvendor.example/market/?id=YOUR_APP_ID"));
                        startActivity(intent);

                    } else {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packagename));
                        startActivity(intent);
                    }

                    updateDialog.dismiss();
                }
            };

            View.OnClickListener noUpdateListener = new View.OnClickListener(){

                public void onClick(View arg0){
                    updateDialog.dismiss();
                }
            };

            // The message is the update_version format string filled with latestVersion; yes opens
            // the store and dismisses, no only dismisses.
            updateDialog = new MessageDialog(appContext,
                    getString(R.string.app_name),
                    String.format(getString(R.string.update_version), latestVersion),
                    Gravity.CENTER,
                    getString(android.R.string.yes),
                    getString(android.R.string.no),
                    updateListener, noUpdateListener);

            updateDialog.show();

        } else if(updateCheckCount == 7) {

            if(PreferenceStore.get(appContext, "pushEnable", false)) {

                updateCheckCount++;
                registerTester();

            } else {

                Toast toast = Toast.makeText(appContext, getString(R.string.toast_msg_push_check), Toast.LENGTH_SHORT);
                toast.show();
            }

        } else {

            updateCheckCount++;

            Toast toast = Toast.makeText(appContext, getString(R.string.toast_msg_latest_version), Toast.LENGTH_SHORT);
            toast.show();
        }

        // Removes the version row highlight set by the click listener, on every path through this
        // method.
        clearSelectionDelayed();

        return;
    }

    /**
     * overridePendingTransition runs after finish so the exit uses this screen's slide-out
     * animation instead of the default one.
     */
    private void closeActivity() {

        finish();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
    }

    private void openLangSettings() {

        Intent intent = new Intent(appContext, LangSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    /**
     * Clears the stored member ID and shop session keys, then hands the shop logout URL to the
     * main activity so the site session ends there as well. The shop_logout_url preference wins
     * over the built-in default.
     */
    private void logout() {

        String logout_url = PreferenceStore.get(appContext, "shop_logout_url", "");
        if(logout_url.equals(""))
            logout_url = "https://m.shop.example/exec/front/Member/logout/";

        if(!logout_url.equals("")) {

            // clear the stored login session
            PreferenceStore.remove(appContext, "byappsID");
            PreferenceStore.remove(appContext, "shop_key");
            PreferenceStore.remove(appContext, "shop_token");
            PreferenceStore.remove(appContext, "shop_phpsessid");
            PreferenceStore.remove(appContext, "shop_phpsessverify");
            PreferenceStore.remove(appContext, "shop_host");
            PreferenceStore.remove(appContext, "shop_client_id");
            PreferenceStore.remove(appContext, "shop_login_exe");
            PreferenceStore.remove(appContext, "shop_login_param");
            PreferenceStore.remove(appContext, "shop_login_key");

            // use the host of the base URL for the logout URL
            try {

                // When the logout URL does not already contain the base URL's host, its own host
                // is swapped for the base host: with base host h1 and logout host h2, every
                // occurrence of h2 in the string becomes h1. Any exception in getBaseUrl or URL
                // parsing is swallowed, and the URL is used unchanged.
                String baseUrl = PushUtil.getBaseUrl(appContext);
                String host = new URL(baseUrl).getHost();

                if(!logout_url.contains(host)) {

                    String logouthost = new URL(logout_url).getHost();
                    logout_url = logout_url.replace(logouthost, host);
                }

            } catch(Exception ignore) {
            }

            // Runs after the keys are removed; openInMainActivity also finishes this screen.
            openInMainActivity(logout_url);
        }
    }

    /**
     * Posts the app, device, language, version and member values to the tester registration
     * endpoint through the shared Volley queue. The stored values are read once here and captured
     * as final locals for getParams. The request runs asynchronously, so this method returns
     * before any reply arrives.
     */
    private void registerTester() {

        final String app_uid = PreferenceStore.get(appContext, "app_uid", "");
        final String device_id = PreferenceStore.get(appContext, "device_id", "");
        final String user_id = PreferenceStore.get(appContext, "byappsID", "");

        final String app_lang = PushUtil.getLanguageShort(appContext);

        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                "https://api.appvendor.example/API5.5/register_tester.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            // The reply must be an object whose result array holds an object at
                            // index 0; anything else throws JSONException, which is only printed.
                            JSONObject jsonObj = new JSONObject(response);
                            JSONArray resultList = jsonObj.getJSONArray("result");
                            JSONObject resultObj = resultList.getJSONObject(0);

                            // The server's msg is toasted only when both code and msg are present;
                            // the code value itself is never examined.
                            if (resultObj.has("code") && resultObj.has("msg")) {

                                Toast toast = Toast.makeText(appContext,
                                        resultObj.getString("msg"),
                                        Toast.LENGTH_SHORT);
                                toast.show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network and HTTP errors are dropped without any feedback to the user.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {


            // Runs before the response listener and stores the Set-Cookie header under "cookie",
            // which getHeaders sends back on later requests.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String cookies = response.headers.get("Set-Cookie");
                PushUtil.saveString(appContext, "cookie", cookies);

                return super.parseNetworkResponse(response);
            }

            // Sends a form-encoded content type, plus the stored cookie when one exists, so the
            // server sees the same session across tester requests.
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("Content-Type", "application/x-www-form-urlencoded");

                if(!PushUtil.getStringOrClear(appContext, "cookie").equals(""))
                    params.put("Cookie", PushUtil.getStringOrClear(appContext, "cookie"));

                return params;
            }

            // Volley encodes these pairs as the form body of the POST.
            @Override
            protected Map<String,String> getParams() {

                Map<String,String> params = new HashMap<String, String>();

                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", app_uid);
                params.put("app_os", "android");
                params.put("app_lang", app_lang);
                params.put("app_ver", PushUtil.getAppVersion(appContext));
                params.put("device_id", device_id);
                params.put("mem_id", user_id);

                return params;
            }
        };

        // Adding request to request queue
        VolleyQueue.getInstance(appContext).getRequestQueue().add(postRequest);
    }

    /**
     * Re-reads push state and badge counts from preferences, then refreshes the point strip and
     * the affected rows; onResume calls it so changes made on other screens appear on return.
     */
    private void loadPreferences() {

        // restore preferences
        pushEnabled = PreferenceStore.get(appContext, "pushEnable", false);

        newsBadge = PreferenceStore.get(appContext, "badge_news", 0);
        couponBadge = PreferenceStore.get(appContext, "badge_coupon", 0);
        pushBadge = PreferenceStore.get(appContext, "badge_push", 0);

        updatePointDisplay();
        updateBadges();
    }

    /**
     * Walks every adapter row but rewrites only rows whose content depends on these values: NEW
     * flags for news, pms and coupon, the login/logout swap, and the push switch. All other rows
     * hit continue and never reach updateItem. The login row rewrites its own type, so it keeps
     * matching this branch whichever way loggedIn changes.
     */
    private void updateBadges() {

        HashMap<String, String> menuItem;

        for(int i = 0; i < menuAdapter.getCount(); i++) {

            menuItem = menuAdapter.getItem(i);

            // update NEW button
            if(menuItem.get("type").equals("news"))
                menuItem.put("new", newsBadge > 0 ? "1" : "0");
            else if(menuItem.get("type").equals("pms"))
                menuItem.put("new", pushBadge > 0 ? "1" : "0");
            else if(menuItem.get("type").equals("coupon"))
                menuItem.put("new", couponBadge > 0 ? "1" : "0");
            else if(menuItem.get("type").equals("login") || menuItem.get("type").equals("logout")) {

                menuItem.put("type", loggedIn ? "logout" : "login");
                menuItem.put("list", getString(loggedIn ? R.string.settings_logout : R.string.settings_login));

            } else if(menuItem.get("type").equals("push"))
                menuItem.put("on", pushEnabled ? "1" : "0");
            else
                continue;

            menuAdapter.updateItem(menuItem, i);
        }
    }

    /**
     * Posts the reset to a Handler on the calling thread's looper 300 ms later, leaving the tapped
     * row highlighted briefly; -1 means no row is selected.
     */
    private void clearSelectionDelayed() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                menuAdapter.setSelected(-1);
            }

        }, 300);
    }

    /**
     * Shows a login prompt in the title when hasPointAccess would refuse. Otherwise it shows the
     * point title and the stored apppoint balance grouped by thousands, so 12345 becomes "12,345
     * PT" in locales that group with commas.
     */
    private void updatePointDisplay() {

        String user_id = PreferenceStore.get(appContext, "byappsID", "");
        int point_amount = PreferenceStore.get(appContext, "apppoint", 0);

        TextView point_title = (TextView) findViewById(R.id.point_title);
        TextView point = (TextView) findViewById(R.id.point);

        if(user_id.equals("") || (PushUtil.getAutoLogin(appContext) && !loggedIn)) {

            point_title.setText(getString(R.string.login_need) + "   - ");

        } else {

            point_title.setText(getString(R.string.app_point_title) + "   - ");

            DecimalFormat myFormatter = new DecimalFormat("#,###");
            String point_amount_str = "" + myFormatter.format(point_amount);

            point.setText(point_amount_str + " PT");
        }
    }

    /**
     * fromSettings tells LoginActivity where it was opened from; unlike the other openers, no
     * custom transition is applied.
     */
    public void openLogin(){

        Intent intent = new Intent(appContext, com.galterex.byapps.LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("fromSettings", true);
        startActivity(intent);
    }

    /**
     * Opens the notification settings screen with the same slide transition as the other
     * sub-screens.
     */
    public void openNotiSettings(){

        Intent intent = new Intent(appContext, com.galterex.byapps.NotiSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    /**
     * Back first hides the lock screen guide if it is showing, and only a later Back closes the
     * screen. Hiding the guide this way stores no lock_guide_date, so it reappears the next time
     * the screen is created.
     */
    @Override
    public void onBackPressed() {

        if(guideShown) {

            guideShown = false;
            RelativeLayout guide = (RelativeLayout) findViewById(R.id.guide);
            guide.setVisibility(View.GONE);

        } else {

            closeActivity();
        }
    }

    /**
     * Applies the stored language and status bar color, builds every menu row in display order and
     * wires the click handlers. Order matters: requestWindowFeature must precede setContentView,
     * and appContext must be set before the adapter and the helpers that read preferences through
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // set_lang is stored as language_country, so "ko_KR" splits into "ko" and "KR". A
        // non-empty value needs the underscore, or parts[1] is out of range. updateConfiguration
        // makes the getString calls below return strings in that locale.
        String set_lang = PreferenceStore.get(this, "set_lang", "");
        if (!set_lang.equals("")) {
            String[] parts = set_lang.split("_");
            Locale locale = new Locale(parts[0], parts[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        String statusSet = PreferenceStore.get(this, "status_set", "");
        if(statusSet.equals("")) statusSet = "#000000";

        // split takes a regex, so the pipe is quoted; "#112233|x" yields "#112233" as the status
        // bar color, and the remaining parts are not used here.
        String[] statusSetParts = statusSet.split(Pattern.quote("|"));

        if(!AppConfig.allowRotation)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // paint the status bar with the configured color
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(statusSetParts[0]));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // On Marshmallow and later, a light status bar color gets LIGHT_STATUS_BAR so the
            // system icons are drawn dark and stay readable.
            if(!PushUtil.isDarkColor(statusSetParts[0]))
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title);

        appContext = this;

        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);
        TextView topBartitle = (TextView) findViewById(R.id.topBartitle);
        topBartitle.setText(getString(R.string.settings_title));

        listView = (ListView) findViewById(R.id.listview);
        menuAdapter = new MenuAdapter(appContext);

        String cscall = PreferenceStore.get(appContext, "cscall", "");
        // Defaults to "1.0" when no update version has been stored.
        latestVersion = PreferenceStore.get(appContext, "updatever", "1.0");

        String settings_menu = PreferenceStore.get(appContext, "settings_menu", "");
        String settings_links = PreferenceStore.get(appContext, "settings_links", "");

        pushEnabled = PreferenceStore.get(appContext, "pushEnable", false);
        boolean useLockScreen = PreferenceStore.get(appContext, "lockScreen", false);
        boolean lockEnabled = PreferenceStore.get(appContext, "lockEnable", false);
        boolean usePoint = PreferenceStore.get(appContext, "loginPoint", false);
        int point = PreferenceStore.get(appContext, "apppoint", 0);

        newsBadge = PreferenceStore.get(appContext, "badge_news", 0);
        couponBadge = PreferenceStore.get(appContext, "badge_coupon", 0);
        pushBadge = PreferenceStore.get(appContext, "badge_push", 0);

        String navi_set = PreferenceStore.get(appContext, "navi_set", "");
        String tabstyle = PreferenceStore.get(appContext, "tabstyle", "");
        if(tabstyle.equals("")) tabstyle = "default|text_2";

        HashMap<String, String> menuItem;

        // show the lock screen guide once per day while the lock screen is not enabled
        if(useLockScreen && !lockEnabled) {

            // The guide stays away for the rest of the day only after its close button stores
            // today's date; a stored date from any other day shows it again.
            final String lockGuideDate = PreferenceStore.get(appContext, "lock_guide_date", "");
            final String currentDate = PushUtil.todayString();

            if(!lockGuideDate.equals(currentDate)) {

                final RelativeLayout guide = (RelativeLayout) findViewById(R.id.guide);
                guide.setVisibility(View.VISIBLE);
                guideShown = true;

                ImageView guideImage = (ImageView) findViewById(R.id.guide_text_img);
                String appLang = PushUtil.getLanguageShort(appContext);

                // Korean keeps the image set in the layout, ja, zh and tw get their own images,
                // and every other language gets the English one.
                if(appLang.equals("ja"))
                    guideImage.setImageResource(R.drawable.guide_lock_ja);
                else if(appLang.equals("zh"))
                    guideImage.setImageResource(R.drawable.guide_lock_zh);
                else if(appLang.equals("tw"))
                    guideImage.setImageResource(R.drawable.guide_lock_tw);
                else if(!appLang.equals("ko"))
                    guideImage.setImageResource(R.drawable.guide_lock_en);

                ImageButton closebtn = (ImageButton) findViewById(R.id.btn_close_guide);
                closebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        guide.setVisibility(View.GONE);
                        guideShown = false;
                        // save current date to preferences
                        PreferenceStore.put(appContext, "lock_guide_date", currentDate);
                    }
                });
            }
        }

        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // This local shadows the field and holds whether the system lets "message" notifications
        // through. The preference is only switched off here, never on, so push must be turned on
        // again by the user after notifications are re-allowed.
        boolean pushEnabled = PushUtil.canNotify(appContext, "message");

        // turn the preference off when message notifications are not allowed
        if(!pushEnabled && this.pushEnabled) {

            this.pushEnabled = pushEnabled;
            PreferenceStore.put(appContext, "pushEnable", pushEnabled);
        }

        // Without navi_set, the first part of tabstyle is used: "default|text_2" gives "default",
        // which is treated as white below.
        if(navi_set.equals(""))
            navi_set = tabstyle.split(Pattern.quote("|"))[0];

        // A light bar gets the default dark title color and the dark back button so both stay
        // visible.
        if(!PushUtil.isDarkColor(navi_set)) {

            topBartitle.setTextColor(PushUtil.getColorCompat(appContext, R.color.text_default));
            closeBtn.setBackgroundResource(R.drawable.btn_back_dark);
        }

        if(navi_set.equals("default"))
            navi_set = "#ffffff";

        // Inserts 1A after the hash, so "#3366cc" becomes "#1A3366cc", the eight-digit form with
        // an alpha byte in front of the bar color.
        menuAdapter.setAccentColor(navi_set.replace("#", "#1A"));

        // A white bar gets a background with a bottom line instead of a flat color, which keeps it
        // visible against the white list.
        if(navi_set.equals("#ffffff"))
            topBar.setBackgroundResource(R.drawable.line_bg_bottom);
        else {
            topBar.setBackgroundColor(Color.parseColor(navi_set));
        }

        currentVersion =  PushUtil.getAppVersion(appContext);

        pointLayout = (LinearLayout) findViewById(R.id.myPoint);

        // The point strip appears when the lock screen or point login is used, or when a balance
        // is already stored.
        if(useLockScreen || usePoint || point > 0) {

            String[] tabStyleParts = tabstyle.split(Pattern.quote("|"));

            // A first part that is not a hex color, "default" included, falls back to white for
            // the strip background.
            if(!PushUtil.isHexColor(tabStyleParts[0]))
                tabStyleParts[0] = "#ffffff";

            // With a single part, the tabstyle preference is read again and only its second part,
            // if any, is kept; otherwise the second part is taken directly.
            if(tabStyleParts.length < 2) {

                tabstyle = PreferenceStore.get(appContext, "tabstyle", "");
                if (tabstyle.equals("")) tabstyle = "default|text_2";

                String[] tabstyle_parts = tabstyle.split(Pattern.quote("|"));

                if (tabstyle_parts.length > 1)
                    tabstyle = tabstyle_parts[1];

            } else
                tabstyle = tabStyleParts[1];

            boolean fontColorDark = PushUtil.isDarkColor(tabStyleParts[0]);

            if(tabStyleParts[0].equals("#ffffff"))
                pointLayout.setBackgroundResource(R.drawable.line_bg);
            else
                pointLayout.setBackgroundColor(Color.parseColor(tabStyleParts[0]));

            // On a light background, the point texts and icon switch to dark variants.
            if(!fontColorDark) {

                TextView point_title = (TextView) findViewById(R.id.point_title);
                TextView point_text = (TextView) findViewById(R.id.point);
                TextView point_unit = (TextView) findViewById(R.id.point_unit);

                ImageView point_icon = (ImageView) findViewById(R.id.icon_point);

                point_title.setTextColor(PushUtil.getColorCompat(appContext, R.color.text_default));
                point_text.setTextColor(PushUtil.getColorCompat(appContext, R.color.text_default));
                point_unit.setTextColor(PushUtil.getColorCompat(appContext, R.color.text_default));

                // reload image for the login point icon
                point_icon.setImageResource(R.drawable.icon_point_dark);
            }

            updatePointDisplay();

            pointLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { openPointPage(); }
            });

        } else
            pointLayout.setVisibility(View.GONE);

        String tMenuNews = getString(R.string.settings_menu_news);
        String tMenuCoupon = getString(R.string.settings_menu_coupon);
        String tMenuMessage = getString(R.string.settings_menu_message);

        menuItem = new HashMap<String, String>();

        // A non-empty settings_menu fully describes the upper menu: entries are separated by {|}
        // and fields by {}. For example "news{}Notices{|}cscenter{}12345" yields a news row titled
        // Notices and a customer center row calling 12345. The value "null" adds no rows but still
        // replaces the default rows.
        if(!settings_menu.equals("")) {

            boolean hadNews = false;
            boolean hadMessage = false;
            boolean hadCoupon = false;

            if(!settings_menu.equals("null")) {

                menuItem.put("type", "section");
                menuItem.put("list", "");
                menuAdapter.addItem(menuItem);

                String[] sectionSettings = settings_menu.split(Pattern.quote("{|}"));
                String[] subsetting;

                for(int i = 0; i < sectionSettings.length; i++) {

                    // Leading or doubled separators produce empty entries, which are skipped.
                    if(sectionSettings[i].equals("")) continue;

                    subsetting = sectionSettings[i].split(Pattern.quote("{}"));

                    if(subsetting[0].equals("cscenter")) {

                        menuItem = new HashMap<String, String>();
                        menuItem.put("type", "cscenter");

                        // A cscenter entry needs a second field; a non-empty third field overrides
                        // the resource title. A number that is not an http or byapps link is
                        // appended to the title in bold.
                        String callNum = subsetting[1];
                        String title = "";
                        if(subsetting.length > 2 && !subsetting[2].equals(""))
                            title = subsetting[2];
                        else
                            title = getString(R.string.settings_menu_cscenter);

                        if(!callNum.startsWith("http") && !callNum.startsWith("byapps"))
                            title += " &nbsp; &nbsp; &nbsp; <b>" + callNum + "</b>";

                        menuItem.put("list", title);
                        menuItem.put("call", callNum);
                        menuAdapter.addItem(menuItem);

                    } else {

                        String key = subsetting[0];
                        int val = 0;

                        if(key.equals("")) continue;

                        // Only news, pms and coupon carry badge counts; every other key gets a NEW
                        // flag of "0" and takes subsetting[1] as its title.
                        if(key.equals("news")) {

                            val = newsBadge;
                            hadNews = true;

                        } else if(key.equals("pms")) {

                            val = pushBadge;
                            hadMessage = true;

                        } else if(key.equals("coupon")) {

                            val = couponBadge;
                            hadCoupon = true;
                        }

                        menuItem = new HashMap<String, String>();
                        menuItem.put("type", subsetting[0]);
                        menuItem.put("list", subsetting[1]);
                        menuItem.put("new", val > 0 ? "1" : "0");
                        menuAdapter.addItem(menuItem);
                    }
                }
            }

            // Badges for kinds absent from the menu are reset to zero in preferences so that stale
            // counts do not linger.
            if(!hadNews)
                PreferenceStore.put(appContext, "badge_news", 0);

            if(!hadMessage)
                PreferenceStore.put(appContext, "badge_push", 0);

            if(!hadCoupon)
                PreferenceStore.put(appContext, "badge_coupon", 0);

            // Clearing the default titles and cscall keeps the fallback block below from adding a
            // second set of upper rows.
            tMenuNews = "";
            cscall = "";
            tMenuMessage = "";
            tMenuCoupon = "";

        } else if(!settings_links.equals("")) {

            // settings_links uses the same separators. Its first two entries only customise
            // titles: entry 0 "default" keeps the news resource title, and entry 1 "N" hides
            // coupons, "Y" keeps their default title, and any other value becomes the title. Link
            // rows from index 2 on are added further down.
            String[] subsetting;
            String[] settings = settings_links.split(Pattern.quote("{|}"));

            for(int i = 0; i < settings.length; i++) {

                if(settings[i].equals("")) continue;

                subsetting = settings[i].split(Pattern.quote("{}"));

                if(i == 0) {
                    // News
                    if(!subsetting[0].equals("default"))
                        tMenuNews = subsetting[0];

                } else if(i == 1) {

                    // coupon
                    if(subsetting[0].equals("N"))
                        tMenuCoupon = "";
                    else if(!subsetting[0].equals("Y"))
                        tMenuCoupon = subsetting[0];

                } else if(subsetting.length > 1 && !subsetting[0].equals("") && !subsetting[1].equals(""))
                    break;
            }

        } else {

            // With neither string stored, the coupon row is hidden, while the news and message
            // rows keep their resource titles.
            tMenuCoupon = "";
        }

        // A section header precedes the default upper rows when a news title, coupon title or call
        // number is present.
        if (!tMenuNews.equals("") || !tMenuCoupon.equals("") || !cscall.equals("")) {

            menuItem = new HashMap<String, String>();
            menuItem.put("type", "section");
            menuItem.put("list", "");
            menuAdapter.addItem(menuItem);
        }

        if (!tMenuNews.equals("")) {

            menuItem = new HashMap<String, String>();
            menuItem.put("type", "news");
            menuItem.put("list", tMenuNews);
            menuItem.put("new", newsBadge > 0 ? "1" : "0");
            menuAdapter.addItem(menuItem);
        }

        if (!tMenuMessage.equals("")) {

            menuItem = new HashMap<String, String>();
            menuItem.put("type", "pms");
            menuItem.put("list", tMenuMessage);
            menuItem.put("new", pushBadge > 0 ? "1" : "0");
            menuAdapter.addItem(menuItem);
        }

        if (!tMenuCoupon.equals("")) {

            menuItem = new HashMap<String, String>();
            menuItem.put("type", "coupon");
            menuItem.put("list", tMenuCoupon);
            menuItem.put("new", couponBadge > 0 ? "1" : "0");
            menuAdapter.addItem(menuItem);
        }

        if (!cscall.equals("")) {

            menuItem = new HashMap<String, String>();
            menuItem.put("type", "cscenter");
            menuItem.put("list", getString(R.string.settings_menu_cscenter) + " &nbsp; &nbsp; &nbsp; <b>" + cscall + "</b>");
            menuItem.put("call", cscall);
            menuAdapter.addItem(menuItem);
        }

        menuItem = new HashMap<String, String>();
        menuItem.put("type", "section");
        menuItem.put("list", "");
        menuAdapter.addItem(menuItem);

        // The login or logout row exists only when auto-login is in use.
        if(PushUtil.getAutoLogin(appContext)) {

            menuItem = new HashMap<String, String>();
            menuItem.put("type", loggedIn ? "logout" : "login");
            menuItem.put("list", getString(loggedIn ? R.string.settings_logout : R.string.settings_login));
            menuAdapter.addItem(menuItem);
        }

        menuItem = new HashMap<String, String>();
        menuItem.put("type", "push");
        menuItem.put("list", getString(R.string.settings_menu_push));
        // Uses the field, which the notification check above may have just switched off.
        menuItem.put("on", this.pushEnabled ? "1" : "0");
        menuAdapter.addItem(menuItem);

        if (useLockScreen) {

            menuItem = new HashMap<String, String>();
            menuItem.put("type", "lock");
            menuItem.put("list", getString(R.string.settings_menu_lock));
            menuItem.put("on", lockEnabled ? "1" : "0");
            menuAdapter.addItem(menuItem);
        }

        if (!settings_links.equals("")) {

            String[] subsetting;
            String[] settings = settings_links.split(Pattern.quote("{|}"));

            String icon;
            int iNum = 1;

            // Link rows start at index 2 because entries 0 and 1 hold the news and coupon titles.
            if(settings.length > 2) {

                menuItem = new HashMap<String, String>();
                menuItem.put("type", "section");
                menuItem.put("list", "");
                menuAdapter.addItem(menuItem);

                for (int i = 2; i < settings.length; i++) {

                    if (settings[i].equals("")) continue;

                    subsetting = settings[i].split(Pattern.quote("{}"));

                    if (subsetting.length < 2 || subsetting[0].equals("") || subsetting[1].equals("")) continue;

                    // Known hosts and order-list paths get a matching icon, and any other link
                    // gets a generic icon cycling link1 to link4. Tracing five generic links: iNum
                    // goes 1, 2, 3, 4, reaches 5 after the fourth, resets to 1, and the fifth gets
                    // link1. Links with a known icon do not advance the counter.
                    icon = "link"+iNum;

                    if(subsetting[1].contains("facebook.com"))
                        icon = "facebook";

                    else if(subsetting[1].contains("twitter.com"))
                        icon = "twitter";

                    else if(subsetting[1].contains("kakao.com"))
                        icon = "kakaostory";

                    else if(subsetting[1].contains("instagram.com"))
                        icon = "instagram";

                    else if(subsetting[1].contains("blog") || subsetting[1].contains("tistory.com"))
                        icon = "blog";

                    else if(subsetting[1].contains("myshop/order/list") || subsetting[1].contains("m/order_list") || subsetting[1].contains("myp/orderlist"))
                        icon = "delivery";

                    else {
                        iNum++;
                    }

                    if(iNum > 4) iNum = 1;

                    menuItem = new HashMap<String, String>();
                    menuItem.put("type", "link");
                    menuItem.put("icon", icon);
                    menuItem.put("list", subsetting[0]);
                    menuItem.put("link", subsetting[1]);
                    menuAdapter.addItem(menuItem);
                }
            }
        }

        menuItem = new HashMap<String, String>();
        menuItem.put("type", "section");
        menuItem.put("list", "");
        menuAdapter.addItem(menuItem);

        // The language row appears only when app_lang is stored. Its subtitle is the native name
        // for the current short code, and a code missing from the map gives a null subtitle.
        String app_lang = PreferenceStore.get(appContext, "app_lang", "");

        if(!app_lang.equals("")) {

            HashMap<String, String> lang_list = new HashMap<>();
            lang_list.put("ko", "한국어");
            lang_list.put("en", "English");
            lang_list.put("ja", "日本語");
            lang_list.put("zh", "简体中文");
            lang_list.put("tw", "繁體中文");
            lang_list.put("vi", "Tiếng Việt");

            String lang_short = PushUtil.getLanguageShort(appContext);

            menuItem = new HashMap<String, String>();
            menuItem.put("type", "lang");
            menuItem.put("list", getString(R.string.current_lang));
            menuItem.put("subtxt", lang_list.get(lang_short));
            menuAdapter.addItem(menuItem);

            menuItem = new HashMap<String, String>();
            menuItem.put("type", "section");
            menuItem.put("list", "");
            menuAdapter.addItem(menuItem);
        }

        // The subtitle comes from the same PushUtil.isAfter(currentVersion, latestVersion) test
        // that picks the dialog branch in checkForUpdate, so the row and the tap agree.
        String subTxt = getString(PushUtil.isAfter(currentVersion, latestVersion) ?
                        R.string.toast_msg_new_version : R.string.toast_msg_latest_version);

        menuItem = new HashMap<String, String>();
        menuItem.put("type", "version");
        menuItem.put("list", getString(R.string.current_version) + " <b>" + currentVersion + "</b>");
        menuItem.put("subtxt", subTxt);
        menuAdapter.addItem(menuItem);

        menuItem = new HashMap<String, String>();
        menuItem.put("type", "section");
        menuItem.put("list", "");
        menuAdapter.addItem(menuItem);

        // The adapter is attached only after every row has been added.
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {

                // The highlight is cleared by onResume or, for the version row, by
                // clearSelectionDelayed.
                menuAdapter.setSelected(position);

                // Rows are told apart only by "type". Section, push and lock rows match none of
                // the branches below, so a tap on them only sets the highlight.
                String url, type = menuAdapter.getItem(position).get("type");

                if(type.equals("news")) {

                    openWebview(menuAdapter.getItem(position).get("list"),
                            "https://api.appvendor.example/API5.5/news_feed.php", true, true);

                } else if(type.equals("pms")) {

                    openWebview(menuAdapter.getItem(position).get("list"),
                            "https://api.appvendor.example/API5.5/push_feed.php",true, true);

                } else if(type.equals("coupon")) {

                    openWebview(menuAdapter.getItem(position).get("list"),
                            "https://api.appvendor.example/API5.5/app_coupon.php",true, true);

                } else if(type.equals("cscenter")){
                    // The call field holds either a phone number or a link, told apart by the http
                    // and byapps prefixes.
                    url = menuAdapter.getItem(position).get("call");

                    // Link or Call Phone Number?
                    if(!url.startsWith("http") && !url.startsWith("byapps")) {

                        // Call Phone Number
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+url));
                        // ACTION_DIAL opens the dialer with the number filled in and needs no call
                        // permission; the user still places the call.
                        startActivity(callIntent);

                    } else {
                        // Link
                        if(url.startsWith("byapps"))
                            openInMainActivity(url);
                        else {
                            openWebview(menuAdapter.getItem(position).get("list"), url, false, true);
                        }
                    }

                } else if (type.equals("login")) {

                    openLogin();

                } else if (type.equals("logout")) {

                    logout();

                } else if(type.equals("link")){

                    url = menuAdapter.getItem(position).get("link");

                    openUrl(url);

                } else if(type.equals("lang")) {
                    openLangSettings();

                } else if(type.equals("version")) {
                    checkForUpdate();
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // the adapter exists only after onCreate has set it up
        if(menuAdapter != null) {

            // Clears any highlight left by the tap that opened another screen, then reloads
            // badges, push state and points into the existing rows.
            menuAdapter.setSelected(-1);
            loadPreferences();
        }

        // open a URL that was handed over to this activity
        if(!pendingUrl.equals("")) {

            // openInMainActivity finishes this screen, so the main activity is the one that shows
            // the URL.
            openInMainActivity(pendingUrl);
        }
    }
}
