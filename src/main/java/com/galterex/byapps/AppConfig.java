package com.galterex.byapps;

/**
 * Build switches and addresses of this app. The *Default values apply until the app check
 * (app_log.php) has stored the server's setting.
 */
public class AppConfig {
    // Screens follow the device rotation (system auto-rotate setting) instead of staying portrait.
    public static boolean rotationEnabled = true;
    public static boolean autoRotate = true;
    public static boolean allowRotation = true;
    public static boolean allowLandscape = true;

    // A push token older than 15 days is fetched again.
    public static boolean resetIdEnabled = true;

    // Rooted devices get a notice and the app closes (off unless an app build asks for it).
    public static boolean rootCheckEnabled = false;

    // bottom_menu_show, bottom_menu_ani, isAddShortcut and auto_login before the server sets them.
    public static boolean bottomMenuShowDefault = true;
    public static boolean bottomMenuAniDefault = false;
    public static boolean addShortcutDefault = false;
    public static boolean defaultAutoLogin = true;

    // Pull down at the top of a page reloads it.
    public static boolean swipeRefreshEnabled = true;

    // Dragging the action tab down asks to remove it.
    public static boolean actionTabClosable = true;

    // Scripts added to shop pages; the second one only while the MAI retarget check is set.
    public static String scriptUrl = "https://api1.appservice.example/API5.5/js/bars_script.js";
    public static String extraScriptUrl = "https://api1.appservice.example/API5.5/js/bars_mai_script.js";
}
