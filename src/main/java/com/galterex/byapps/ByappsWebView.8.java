package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class ByappsWebView extends WebView {

    Activity activity;
    private LinearLayout bottomBar;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton navButton5;
    private ImageButton menuButton;
    private ArrayList<ImageButton> tabButtons = new ArrayList<>();
    private MessageDialog messageDialog;
    private boolean pendingReload = false;
    private boolean animating = false;
    private boolean fileChooserOpen = false;
    private boolean bannerVisible = false;
    private String tabSets = "";
    public String lastUrl = "";
    public String tabUrlTwo = "";
    public String shareUrl = "";
    public String homeUrl = "";
    public String backUrl = "";
    public String badgeViewedText = "";
    public WebView mainWebView;
    public WebView subWebView;
    public String baseUrl = "";
    boolean navEnabled = false;
    WebView webView = this;

    // Passing null starts at the app cache dir. Only files are deleted; directories are walked but
    // kept. Any exception, including a directory that cannot be listed, ends the walk quietly, and
    // files already deleted stay deleted.
    public void clearCacheFiles(File dir) {
        if(dir == null) dir = activity.getCacheDir();
        if (dir == null) return;
        File files[] = dir.listFiles();
        try {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory())
                    clearCacheFiles(files[i]);
                else
                    files[i].delete();
            }
        } catch (Exception e){}
    }

    public void loadUrlWithReferer(String url, String referer){
        String protocol;
        String str1;
        if (referer.equals("")) referer = "https://api1.appsvc.example";
        if(referer.startsWith("https:")) str1 = referer.replaceFirst("https:",""); else str1 = referer.replaceFirst("http:","");
        // The referer takes the scheme of the base url, or of the current page when no base url is set
        String baseURLScheme = webView.getUrl();
        if(!baseUrl.equals("")) baseURLScheme = baseUrl;
        if(baseURLScheme.startsWith("https:")) protocol = "https:"; else protocol = "http:";
        str1 = protocol + str1;
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", str1);
        webView.loadUrl(url, extraHeaders);
    }

    public void updateTabMenu(boolean isTabMenu){
        // Tab and badge state exist only on MainActivity; other activities skip straight to the
        // tab style setup.
        if(activity.getClass().getSimpleName().equals("MainActivity")) {
            String tmpTabSets, spPrevShow, spNextShow, spLeftShow, spRightShow, spLinkShow, spMenuShow;
            String tmpTabUrlTwo = "", tmpLastUrl = "", tmpShareUrl = "", tmpHomeUrl = "", tmpBackUrl = "", tmpBadgeViewed = "";
            String[] tmpTabSetsArr;
            int badgeCount, newsBadge, pushBadge, couponBadge, cartBadge, badgeViewed;
            buildInjectScript();
            if (isTabMenu && navEnabled) {
                spPrevShow = "prev";
                spNextShow = "next";
                spLeftShow = "home";
                spRightShow = "reload";
                spLinkShow = "push";
                spMenuShow = "settings";
                tmpTabSets = PreferenceStore.getString(activity.getApplicationContext(), "tab_menu_sets", "");
                if (!tmpTabSets.equals("")) {
                    // Entries are separated by "{|}", each entry is "action{}url"
                    tmpTabSetsArr = tmpTabSets.split(Pattern.quote("{|}"));
                    for (int i = 0; i < tmpTabSetsArr.length; i++) {
                        // An empty entry keeps that slot's default action and leaves its url
                        // empty; String.split also drops trailing empty entries, so those slots
                        // keep defaults too.
                        if (!tmpTabSetsArr[i].equals("")) {
                            String[] tmpArr = tmpTabSetsArr[i].split(Pattern.quote("{}"));
                            if (i == 0) {
                                spPrevShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpLastUrl = tmpArr[1];
                            } else if (i == 1) {
                                spNextShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpTabUrlTwo = tmpArr[1];
                            } else if (i == 2) {
                                spLeftShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpShareUrl = tmpArr[1];
                            } else if (i == 3) {
                                spRightShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpHomeUrl = tmpArr[1];
                            } else if (i == 4) {
                                spLinkShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpBackUrl = tmpArr[1];
                            } else if (i == 5) {
                                spMenuShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpBadgeViewed = tmpArr[1];
                            }
                        }
                    }
                }
                prevButton.setTag(spPrevShow);
                RelativeLayout prevContainer = (RelativeLayout) activity.findViewById(R.id.tabmenu1);
                // The tag carries the action string; "none" removes the slot with GONE so the
                // remaining buttons take its space.
                if(spPrevShow.equals("none")) prevContainer.setVisibility(View.GONE); else prevContainer.setVisibility(View.VISIBLE);
                nextButton.setTag(spNextShow);
                RelativeLayout nextContainer = (RelativeLayout) activity.findViewById(R.id.tabmenu2);
                if(spNextShow.equals("none")) nextContainer.setVisibility(View.GONE); else nextContainer.setVisibility(View.VISIBLE);
                leftButton.setTag(spLeftShow);
                RelativeLayout leftContainer = (RelativeLayout) activity.findViewById(R.id.tabmenu3);
                if(spLeftShow.equals("none")) leftContainer.setVisibility(View.GONE); else leftContainer.setVisibility(View.VISIBLE);
                rightButton.setTag(spRightShow);
                RelativeLayout rightContainer = (RelativeLayout) activity.findViewById(R.id.tabmenu4);
                if(spRightShow.equals("none")) rightContainer.setVisibility(View.GONE); else rightContainer.setVisibility(View.VISIBLE);
                navButton5.setTag(spLinkShow);
                RelativeLayout navButton5Container = (RelativeLayout) activity.findViewById(R.id.tabmenu5);
                if(spLinkShow.equals("none")) navButton5Container.setVisibility(View.GONE); else navButton5Container.setVisibility(View.VISIBLE);
                menuButton.setTag(spMenuShow);
                RelativeLayout menuContainer = (RelativeLayout) activity.findViewById(R.id.tabmenu6);
                if(spMenuShow.equals("none")) menuContainer.setVisibility(View.GONE); else menuContainer.setVisibility(View.VISIBLE);
                // Rebuilt in the same fixed order as tabmenu1 to tabmenu6, so an index into this
                // list matches the layout slot.
                tabButtons = new ArrayList<>();
                tabButtons.add(prevButton);
                tabButtons.add(nextButton);
                tabButtons.add(leftButton);
                tabButtons.add(rightButton);
                tabButtons.add(navButton5);
                tabButtons.add(menuButton);
                // The urls are assigned together after parsing, so a slot without a url clears any
                // value left from a previous call.
                lastUrl = tmpLastUrl;
                tabUrlTwo = tmpTabUrlTwo;
                shareUrl = tmpShareUrl;
                homeUrl = tmpHomeUrl;
                backUrl = tmpBackUrl;
                badgeViewedText = tmpBadgeViewed;
            }
            newsBadge = PreferenceStore.getInt(activity.getApplicationContext(), "badge_news", 0);
            pushBadge = PreferenceStore.getInt(activity.getApplicationContext(), "badge_push", 0);
            couponBadge = PreferenceStore.getInt(activity.getApplicationContext(), "badge_coupon", 0);
            cartBadge = PreferenceStore.getInt(activity.getApplicationContext(), "badge_cart", 0);
            badgeViewed = PreferenceStore.getInt(activity.getApplicationContext(), "badge_viewed", 0);
            // The total counts news, push and coupon only; cart and viewed are shown apart. For
            // example 2 news, 1 push and 0 coupons give 3 on "settings".
            badgeCount = newsBadge + pushBadge + couponBadge;
            dispatchButtonAction("cart", cartBadge);
            dispatchButtonAction("news", newsBadge);
            dispatchButtonAction("push", pushBadge);
            dispatchButtonAction("coupon", couponBadge);
            dispatchButtonAction("viewed", badgeViewed);
            dispatchButtonAction("settings", badgeCount);

            PushUtil.updateBadge(activity.getApplicationContext(), badgeCount);
        }
        if(navEnabled) {
            String tabStyle = PreferenceStore.getString(activity.getApplicationContext(), "tabstyle", "");
            // When no style is stored, this default is used.
            if (tabStyle.equals("")) tabStyle = "default|text_2";
            setupTabs(tabStyle);
            updateNavButtons(false);
        }
    }

    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void showRetargetDialog() {
        // Read once when the dialog opens; the agree button acts on this value even if the setting
        // changes while the dialog is up.
        final boolean retarget = PushUtil.canNotify(activity, "retarget");
        // A new dialog is built only when none is showing, so repeated calls never stack dialogs.
        if(messageDialog == null || (messageDialog != null && !messageDialog.isShowing())) {
            messageDialog = new MessageDialog(activity,
                activity.getString(R.string.app_name), String.format(activity.getString(R.string.push_agree), activity.getString(R.string.app_name)), Gravity.CENTER,
                activity.getString(R.string.agree), activity.getString(android.R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(retarget){
                            PreferenceStore.putBoolean(activity.getApplicationContext(), "ps_retarget", true);
                            ((MainActivity) MainActivity.appContext).sendPushState("retarget", "1");
                        } else {
                            Intent intent;
                            // The notification settings action exists only from API 26, so older
                            // versions open the app details page instead.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            } else {
                                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                            }
                            activity.startActivity(intent);
                        }
                        messageDialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PreferenceStore.putBoolean(activity.getApplicationContext(), "ps_retarget", false);
                        ((MainActivity) MainActivity.appContext).sendPushState("retarget", "0");
                        messageDialog.dismiss();
                    }
                });
            messageDialog.show();
        }
    }

    public void evaluateScript(final String script) {
        // evaluateJavascript must run on the UI thread, so posting here lets callers on other
        // threads use this method; the result is discarded.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public void ensureByappsId() {
        if (PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "").equals("")) {
            // The flag is set before the guide opens, so repeated calls do nothing while it stays
            // set.
            if (!fileChooserOpen) {
                fileChooserOpen = true;
                showLoginGuide();
            }
        } else {
            if (animating)
                sendActionTabPoint("recom");
        }
    }

}
