/*
 * Hosts a full-screen web page whose top bar, bottom tab menu and popup buttons are set up from
 * the launching intent's extras and from values kept in PreferenceStore. onCreate applies
 * language, status bar colour and orientation before setContentView, then stores the activity in
 * the static appContext and calls initViews. initViews builds the chrome, clears unread badges for
 * feed pages and hands everything to ByappsWebView. The static pendingUrl lets other code queue a
 * URL, or "reload", that onResume runs once. Lifecycle callbacks are forwarded to the web view,
 * and rotation or keyboard changes toggle its action tab and relayout it after a delay.
 */
package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class WebviewActivity extends AppCompatActivity {
    /**
     * Points at the most recently created instance of this activity; preferences throughout this
     * class are read through it.
     */
    public static Context appContext;
    /**
     * Empty means nothing is queued; otherwise onResume either loads this URL or reloads when the
     * value is "reload", and then resets it to empty.
     */
    public static String pendingUrl = "";
    private ByappsWebView webView;
    /**
     * Set when the page is the exit popup; onBackPressed then no longer closes the screen, so only
     * the popup's own buttons can end it.
     */
    private boolean finishPopupShown = false;
    private LinearLayout bottomMenu;
    /**
     * Either the "ani" extra or "side"; "up" makes the closing screen slide out downward, and any
     * other value slides it out to the right.
     */
    private String animationType;

    private void finishWithAnimation() {
        finish();
        // Placed after finish() so the transition applies to this closing screen.
        overridePendingTransition(R.anim.scale_up, animationType.equals("up") ? R.anim.slide_out_down : R.anim.slide_out_right);
    }

    /**
     * isApi marks an app API page, which gets the stored cookie, utf-8 decoding and an
     * Authorization header. isTopbar (default true) and isBottom (default false) choose between a
     * top bar, a bottom menu, or neither; with neither, the popup button row is shown.
     */
    private void initViews() {
        Intent it = getIntent();
        boolean isApi = it.getBooleanExtra("isApi", false);
        boolean isTopbar = it.getBooleanExtra("isTopbar", true);
        boolean isBottom = it.getBooleanExtra("isBottom", false);
        boolean fromSettings = it.getBooleanExtra("fromSettings", false);
        String title = "";
        if (isTopbar && it.hasExtra("title")) {
            title = it.getStringExtra("title");
        }
        String url = it.getStringExtra("url");
        animationType = it.hasExtra("ani") ? it.getStringExtra("ani") : "side";
        String domain = PushUtil.getCookieDomain(url);
        String cookie = "";
        // The stored cookie is only set for API pages, on the domain PushUtil derives from the
        // URL, and it is flushed before the page loads.
        if (isApi) cookie = PushUtil.getStringOrClear(appContext, "cookie");
        if (!cookie.equals("")) CookieManager.getInstance().setCookie(domain, cookie);
        CookieManager.getInstance().flush();

        // API pages are always decoded as utf-8; other pages use the saved txtencode setting.
        String txtencode = isApi ? "utf-8" : PreferenceStore.getString(appContext, "txtencode", "utf-8");
        String navi_set = PreferenceStore.getString(appContext, "navi_set", "");
        String tabstyle = PreferenceStore.getString(appContext, "tabstyle", "");
        // Without a saved navi_set, the top bar colour comes from the first part of tabstyle, so
        // the fallback "default|text_2" gives "default". Pattern.quote is needed because split
        // takes a regex, in which "|" means alternation.
        if (navi_set.equals("")) {
            if (tabstyle.equals("")) tabstyle = "default|text_2";
            String[] tabset = tabstyle.split(Pattern.quote("|"));
            navi_set = tabset[0];
        }

        Boolean bottom_menu_ani = PreferenceStore.getBoolean(appContext, "bottom_menu_ani", AppConfig.bottomMenuAniDefault);

        // Animating the bottom menu only matters when it is shown, so it is switched off for pages
        // without isBottom.
        if (!isBottom && bottom_menu_ani) bottom_menu_ani = false;

        int bnews = PreferenceStore.getInt(appContext, "badge_news", 0);
        int bcoupon = PreferenceStore.getInt(appContext, "badge_coupon", 0);
        int bpush = PreferenceStore.getInt(appContext, "badge_push", 0);

        // Feed pages take their title from settings and reset their own badge count, and the app
        // badge becomes the sum of the other two counts. For example, with news 3, coupon 1 and
        // push 2, opening the news feed sets the badge to 1 + 2 = 3.
        if (url.contains("/API5.5/news_feed.php")) {
            String settings_links = PreferenceStore.getString(appContext, "settings_links", "");
            String defPageName = getString(R.string.settings_menu_news);
            if (!settings_links.equals("")) {
                // Entries are split by "{|}" and fields by "{}"; the first entry's two fields are
                // the news page name and URL, each used only when non-empty and not "default".
                // "Notice{}/feed.php{|}..." gives the name "Notice" and the URL "/feed.php".
                String[] linkEntries = settings_links.split(Pattern.quote("{|}"));
                if (!linkEntries[0].equals("")) {
                    String[] left = linkEntries[0].split(Pattern.quote("{}"));
                    if (!left[0].equals("") && !left[0].equals("default")) defPageName = left[0];
                    if (left.length > 1 && !left[1].equals("") && !left[1].equals("default")) url = left[1];
                }
            }
            // A title from settings_menu wins over the name from settings_links, which wins over
            // the string resource.
            title = findSettingsMenuTitle("news");
            if (title.equals("")) title = defPageName;

            if (bnews > 0) {
                PreferenceStore.putInt(appContext, "badge_news", 0);
                PushUtil.updateBadge(appContext, bcoupon + bpush);
            }
        } else if (url.contains("/API5.5/push_feed.php")) {
            title = getString(R.string.settings_menu_message);
            String msgTitle = findSettingsMenuTitle("pms");
            if (!msgTitle.equals("")) title = msgTitle;

            if (bpush > 0) {
                PreferenceStore.putInt(appContext, "badge_push", 0);
                PushUtil.updateBadge(appContext, bnews + bcoupon);
            }
        } else if (url.contains("/API5.5/app_coupon.php")) {
            title = getString(R.string.settings_menu_coupon);
            String cpTitle = findSettingsMenuTitle("coupon");
            if (!cpTitle.equals("")) title = cpTitle;

            if (bcoupon > 0) {
                PreferenceStore.putInt(appContext, "badge_coupon", 0);
                PushUtil.updateBadge(appContext, bnews + bpush);
            }
        }

        final ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });

        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);
        if (isTopbar) {
            // With no title from the extras or settings, the reward list page gets the point title
            // and every other page gets the app name.
            if (title.equals(""))
                title = getString(url.contains("/API5.5/reward_list.php") ? R.string.app_point_title : R.string.app_name);
            TextView topBartitle = (TextView) findViewById(R.id.topBartitle);
            topBartitle.setText(title);
            topBartitle.setSelected(true);

            // Light bar colours get dark title text and a dark back icon so both stay readable.
            if (!PushUtil.isDarkColor(navi_set)) {
                topBartitle.setTextColor(PushUtil.getColorCompat(appContext, R.color.text_default));
                closeBtn.setBackgroundResource(R.drawable.btn_back_dark);
            }

            // White, or "default", uses a background drawable with a bottom line instead of a flat
            // colour; any other value must parse with Color.parseColor.
            if (navi_set.equals("default")) navi_set = "#ffffff";
            if (navi_set.equals("#ffffff"))
                topBar.setBackgroundResource(R.drawable.line_bg_bottom);
            else
                topBar.setBackgroundColor(Color.parseColor(navi_set));
        } else {
            topBar.setVisibility(View.GONE);
        }

        // The progress bar under the top bar is picked when there is a top bar, otherwise the
        // free-standing one. It reaches the web view only when a top bar or bottom menu is shown.
        ProgressBar progress_horizontal = (ProgressBar) findViewById(isTopbar ? R.id.progress_topbar : R.id.progress_horizontal);
        bottomMenu = (LinearLayout) findViewById(R.id.bottomMenu);

        Button btnCloseToday = null;
        Button btnClosePop = null;
        LinearLayout bottomButton = (LinearLayout) findViewById(R.id.bottomButton);
        // Pages with neither bar are popups with their own button row. The exit popup relabels its
        // close button as quit, the app popup keeps both buttons, and every other popup hides
        // "close today".
        if (!isTopbar && !isBottom) {
            bottomButton.setVisibility(View.VISIBLE);
            btnCloseToday = (Button) findViewById(R.id.closeTodayBtn);
            btnClosePop = (Button) findViewById(R.id.closePopBtn);
            if (url.contains("/API5.5/app_finish_popup.php")) {
                finishPopupShown = true;
                btnClosePop.setText(getString(R.string.quit));
            } else if (!url.contains("/API5.5/app_popup.php")) {
                btnCloseToday.setVisibility(View.GONE);
            }
        }

        webView = (ByappsWebView) findViewById(R.id.webview);

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prevBtn);
        // Each tab button is tagged before it is passed to initWebView; note that the settings
        // slot is tagged "close".
        prevBtn.setTag("prev");
        ImageButton nextBtn = (ImageButton) findViewById(R.id.nextBtn);
        nextBtn.setTag("next");
        ImageButton homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        homeBtn.setTag("home");
        ImageButton reloadBtn = (ImageButton) findViewById(R.id.reloadBtn);
        reloadBtn.setTag("reload");
        ImageButton newsBtn = (ImageButton) findViewById(R.id.newsBtn);
        newsBtn.setTag("news");
        ImageButton settingBtn = (ImageButton) findViewById(R.id.settingBtn);
        settingBtn.setTag("close");

        RelativeLayout tabmenu3 = (RelativeLayout) findViewById(R.id.tabmenu3);
        tabmenu3.setVisibility(View.GONE);

        RelativeLayout tabmenu5 = (RelativeLayout) findViewById(R.id.tabmenu5);
        tabmenu5.setVisibility(View.GONE);

        // The top bar is 50dp tall, and the web view gets 0 when the bar is hidden.
        int actionbar_height = isTopbar ? PushUtil.dpToPx(this, 50.0F) : 0;

        // Hides the bottom menu and action tab while the soft keyboard is open
        KeyboardWatcherView kwv = new KeyboardWatcherView(this);
        // -1 is MATCH_PARENT in both directions, so the watcher view covers the whole window above
        // the layout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        addContentView(kwv, params);
        kwv.setOnShownKeyboard(new KeyboardWatcherView.KeyboardShownListener() {
            @Override
            public void onShown() {
                webView.keyboardShown = true;
                if (isBottom && bottomMenu.getVisibility() == View.VISIBLE) {
                    bottomMenu.setVisibility(View.GONE);
                }
                if (webView.actionTabShown) {
                    webView.actionTabLayout.setVisibility(View.GONE);
                }
            }
        });

        kwv.setOnHiddenKeyboard(new KeyboardWatcherView.KeyboardHiddenListener() {
            @Override
            public void onHidden() {
                webView.keyboardShown = false;
                if (isBottom && bottomMenu.getVisibility() == View.GONE) {
                    bottomMenu.setVisibility(View.VISIBLE);
                }
                // After the keyboard closes, the action tab comes back only in portrait, the same
                // rule onConfigurationChanged applies on rotation.
                if (webView.actionTabShown && !webView.landscape) {
                    webView.actionTabLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.initWebView(this, txtencode, (isTopbar || isBottom) ? progress_horizontal : null, actionbar_height, bottomMenu, tabstyle, !isApi, isBottom, bottom_menu_ani, prevBtn, nextBtn, homeBtn, reloadBtn, newsBtn, settingBtn, btnCloseToday, btnClosePop);
        webView.fromSettings = fromSettings;
        webView.animType = animationType;
        // This is the URL actually loaded, which for the news feed may be the override from
        // settings_links.
        webView.baseUrl = url;
        if (isApi) {
            String byappsID = PreferenceStore.getString(appContext, "byappsID", "");
            String mem_type = PreferenceStore.getString(appContext, "mem_type", "1");
            Map<String, String> header = new HashMap<>();
            // The header has the form aid=<byappsID>=<mem_type>, with mem_type defaulting to "1".
            header.put("Authorization", "aid=" + byappsID + "=" + mem_type);
            webView.loadUrl(url, header);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Splits settings_menu by "{|}" and returns the second "{}"-field of the first entry whose
     * first field equals key, skipping empty entries. It returns "" when the setting is empty or
     * nothing matches. For example, "news{}Notice{|}pms{}Inbox" with key "pms" gives "Inbox".
     */
    public String findSettingsMenuTitle(String key) {
        String settings_menu = PreferenceStore.getString(appContext, "settings_menu", "");
        String title = "";
        if (!settings_menu.equals("")) {
            String[] menuEntries = settings_menu.split(Pattern.quote("{|}"));
            for (int i = 0; i < menuEntries.length; i++) {
                if (menuEntries[i].equals("")) continue;
                String[] left = menuEntries[i].split(Pattern.quote("{}"));
                if (left[0].equals(key)) {
                    title = left[1];
                    break;
                }
            }
        }
        return title;
    }

    public void handleUrl(String url) {
        // App-internal commands use the byapps:// scheme; anything else is loaded as http
        if (url.startsWith("byapps://")) {
            if (url.startsWith("byapps://js_")) {
                // Everything after the js_ prefix is run as script in the current page, posted to
                // the UI thread because WebView calls must run there.
                final String script = url.replaceFirst("byapps://js_", "");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, null);
                    }
                });
                return;
            } else if (url.equals("byapps://clearCache")) {
                // Clears the HTTP cache, the back history and the view's own cache files, then
                // tells the user.
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearCacheFiles(null);
                Toast.makeText(appContext, getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
                return;
            } else if (url.equals("byapps://deBug")) {
                WebView.setWebContentsDebuggingEnabled(true);
                Toast.makeText(appContext, "Debugging Enabled", Toast.LENGTH_SHORT).show();
                return;
            }
            url = url.replaceFirst("byapps://", "http://");
        }

        webView.loadUrlWithReferer(url, "");
    }

    public void setTopBarTitle(String title) {
        TextView topBartitle = (TextView) findViewById(R.id.topBartitle);
        topBartitle.setText(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the overlay window's history, then closes that window by
        // running self.close() in it, then steps back in the main page, and only then closes the
        // screen.
        if (webView.overlayVisible && webView.windowWebView.canGoBack()) {
            webView.windowWebView.goBack();
        } else if (webView.overlayVisible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.windowWebView.evaluateJavascript("self.close()", null);
                    }
                });
            } else {
                webView.windowWebView.loadUrl("javascript:self.close();");
            }
        } else if (webView.canGoBack()) {
            webView.popupOpened = false;
            webView.goBack();
        } else {
            if (!finishPopupShown) finishWithAnimation();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On screens that are not large, the action tab is shown only at rotation 0 or 180 and
        // hidden in landscape; large screens keep it as it is.
        if (webView.actionTabShown && !PushUtil.isLargeScreen(appContext)) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                webView.landscape = false;
                webView.actionTabLayout.setVisibility(View.VISIBLE);
            } else {
                webView.landscape = true;
                webView.actionTabLayout.setVisibility(View.GONE);
            }
        }

        // While the keyboard is open, the keyboard listeners manage the bottom menu and action
        // tab, so no relayout is scheduled here.
        if (webView.keyboardShown) return;

        // The relayout waits 400 ms and then posts to bottomMenu's queue, so the new window size
        // is in place before adjustLayoutForWindow runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomMenu.post(new Runnable() {
                    @Override
                    public void run() {
                        // webView is nulled in onDestroy, which can happen during the 400 ms wait.
                        if (webView == null) return;
                        webView.adjustLayoutForWindow();
                        if (webView.actionTabShown && !webView.landscape) webView.showActionTab("");
                    }
                });
            }
        }, 400);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String set_lang = PreferenceStore.getString(this, "set_lang", "");
        if (!set_lang.equals("")) {
            // set_lang has the form language_country, for example "ko_KR", and both parts are
            // required. It is applied before setContentView so the layout inflates with that
            // locale's strings.
            String[] setLang = set_lang.split("_");
            Locale myLocale = new Locale(setLang[0], setLang[1]);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.setLocale(myLocale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        String status_set = PreferenceStore.getString(this, "status_set", "");
        if (status_set.equals("")) status_set = "#000000";

        // Only the first "|"-separated part, the status bar colour, is used; black is the default.
        String[] status_set_split = status_set.split(Pattern.quote("|"));
        if (!AppConfig.allowRotation) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(status_set_split[0]));
        // From Android M on, a light status bar colour switches the status icons to dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PushUtil.isDarkColor(status_set_split[0])) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_webview);
        // Must be set before initViews, which reads every preference through it.
        appContext = this;

        // The sync manager serves the pre-Lollipop cookie syncing that onPause stops and onResume
        // restarts.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loading is stopped and the clients detached before destroy, and the field is nulled so
        // the delayed relayout runnables can tell the screen is gone.
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        webView.pauseTimers();
        webView.dismissDialog();

        // Below Lollipop, cookies are synced by CookieSyncManager, so syncing pauses along with
        // the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
        // If the device returned to portrait while the screen was paused, the landscape flag is
        // cleared and a relayout is queued below.
        if (webView.landscape && !PushUtil.isLargeScreen(appContext)) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                webView.landscape = false;
                webView.relayoutPending = true;
            }
        }

        // The flag is cleared first so that each queued relayout runs only once.
        if (webView.relayoutPending) {
            webView.relayoutPending = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            // The screen may have closed in the meantime
                            if (webView == null) return;
                            webView.adjustLayoutForWindow();
                            if (webView.actionTabShown && !webView.landscape) webView.showActionTab("");
                        }
                    });
                }
            }, 400);
        }
        webView.updateTabMenu(false);
        // A queued URL runs once here and is cleared so a later resume does not repeat it.
        if (!pendingUrl.equals("")) {
            if (pendingUrl.equals("reload")) {
                webView.reload();
            } else {
                webView.loadUrl(pendingUrl);
            }
            pendingUrl = "";
        }
    }
}
