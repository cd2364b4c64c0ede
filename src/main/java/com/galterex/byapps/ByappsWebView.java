/*
 * Extends WebView into the host for the app's shop pages and links those pages to native screens,
 * dialogs, stored preferences and server calls. initWebView must run first: it stores the host
 * activity that almost every member uses, then sets up settings, the user agent, the byappsJSI
 * bridge, chrome and view clients, scroll and touch listeners and the six bottom tab buttons.
 * Pages send commands as custom-scheme URLs, by JsBridge.callAPI, by an alert message or by a
 * navigation. handleScheme turns each command into a dialog, a PreferenceStore update, a Volley
 * POST or an evaluateScript callback. The strings scrollDirection and bottomMenuState hold "move"
 * while an animation runs, which stops new slides of the action tab and bottom bar from starting.
 * collapsedY and expandedY are the two end points of the draggable action tab panel.
 */
package com.galterex.byapps;
import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.os.Message;
import android.provider.Browser;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import app.base.common.util.NoticateUtil;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ByappsWebView extends WebView {
    // Host activity. It is null until initWebView assigns it. Nearly every method reaches context,
    // resources, preferences or activity starts through it, so no other member may run before
    // initWebView.
    Activity activity;
    private TabPagerAdapter tabPagerAdapter;
    // Alias of this view. Calls made through webView act on this same WebView, not on a second
    // one.
    WebView webView = this;
    // Popup WebView built by onCreateWindow for pages that open a new window. Each onCreateWindow
    // call replaces it, and removeOverlay detaches it from popupContainer.
    public WebView windowWebView;
    // Hidden WebView added to rootLayout by createHiddenWebView. initWebView calls that only when
    // the host activity's simple class name is MainActivity.
    public WebView subWebView;

    private LinearLayout bottomBar;
    private RelativeLayout rootLayout;
    public RelativeLayout actionTabLayout;

    // The six bottom tab buttons in slot order. A button's 1-based position in this list is the
    // tab number passed to runAction and setTabBadge, and its tag names the action it runs.
    private ArrayList<ImageButton> tabButtons = new ArrayList<>();
    // Scale that turns the content height WebView reports into view units. The listeners treat a
    // value of zero or less as 1.
    float contentScale;
    // Slide distance of the bottom bar in slideToolBar. The touch listener used below API 23 also
    // keeps the last seen scrollY here, to compare it with the next move event.
    private float bottomBarHeight;
    // Y of the bottom bar in pixels. adjustLayoutForWindow sets it equal to lastBottomY, and the
    // bar slides back in from this point.
    float bottomOffset;
    // Height kept free below the scrollable content when the scroll listener tests whether the
    // page has reached its end. It starts at 60 dp, and slideToolBar recomputes it from
    // bottomOffset on each call.
    private float bottomOffset2;
    ProgressBar progressBar;

    // URL-encoded JSON of the product on the current page, with code, title, thum and link. Empty
    // means no product: the favorite button is not built and setFavorite does nothing.
    // startRefreshTimer clears it when a new load starts while the button is visible.
    private String encodedItemData = "";

    Dialog loadingDialog;
    public boolean actionTabShown = false;
    public boolean keyboardShown = false;
    private Uri cameraImageUri;
    private Uri cameraVideoUri;
    // Single-file upload callback. onActivityResult answers and clears it when it receives request
    // code 1.
    private ValueCallback<Uri> uploadCallback;
    // Pending file chooser callback from onShowFileChooser. At most one is kept; onActivityResult
    // answers it for request code 2 and then clears it.
    private ValueCallback<Uri[]> fileChooserCallback;
    // Location permission callback held, with geoOrigin, while request 1002 is pending.
    // onRequestPermissionsResult invokes it with the outcome.
    private GeolocationPermissions.Callback geoCallback;
    public boolean landscape = false;
    // True while slideActionTab has moved the action tab below the screen, false while it is in
    // place.
    private boolean actionTabSlidAway = false;
    private boolean isDragging = false;
    private boolean dialogShown = false;
    private boolean pageWasScrolled = false;
    private boolean pendingReload = false;
    // Screen Y of the finger when a drag of the action tab began. When the tab opens on a given
    // banner, this is instead a fixed point 39 dp below collapsedY.
    private float dragOriginY;
    // Panel Y when the action tab shows only its handle strip, computed after layout in
    // showActionTab. expandedY is the fully open Y above it, and currentY is the Y the panel last
    // snapped or was dragged to.
    private float collapsedY;
    private float expandedY;
    private float currentY;
    // Timer and task that drive the simulated progress bar. startRefreshTimer replaces both and
    // stopProgress cancels both.
    private Timer progressTimer;
    private TimerTask progressTask;
    private ImageButton leftButton;
    private ImageButton rightButton;

    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton menuButton;
    private ImageButton navButton5;
    private RelativeLayout bannerLayout;
    // Bottom bar Y from the last adjustLayoutForWindow call. resizeSwipeLayout also uses it as the
    // base of the swipe layout height.
    private float lastBottomY;
    // Slide state of the action tab. "up" and "down" request a slide, "move" marks an animation in
    // progress so the listeners skip new slides, and "" is the value set on touch down.
    private String scrollDirection = "";
    // Per-slot URLs for tabs 1 to 6, loaded from stored tab settings by updateTabMenu. Empty means
    // the action's default URL or, for an unknown action, no action at all.
    public String tab1Url = "";
    public String tab2Url = "";

    // Set through setRecomPoint. While it is true, ensureByappsId sends a "recom" point request
    // for a logged-in member, and the reply clears it.
    private boolean recomPointPending = false;
    private boolean loginGuideShown = false;
    private boolean guideShown = false;
    private boolean favoriteButtonAdded = false;
    private boolean favoriteDragged = false;

    private ImageButton favoriteButton;
    // Script text built by buildInjectScript from stored settings. initWebView and updateTabMenu
    // both rebuild it.
    String injectScript = "";
    SwipeRefreshLayout swipeRefreshLayout;
    private Button closeButton;
    private TextView guideText;
    private RelativeLayout popupContainer;
    private String pendingScheme = "";
    private String clickedBannerIdx = "";

    private MessageDialog confirmDialog;
    private MessageDialog messageDialog;
    private MessageDialog noticeDialog;
    public String tab3Url = "";
    public String tab4Url = "";
    // Raw screen position of the last touch down on the favorite button. A move of 40 px or more
    // from it counts as a drag rather than a tap.
    private float touchDownX, touchDownY;
    public String tab5Url = "";
    public String tab6Url = "";
    public String reloadUrl = "";
    private String geoOrigin = "";
    // Height subtracted from lastBottomY when the swipe layout is resized. initWebView passes it
    // in.
    private int topBarHeight = 0;
    // pageProgress is the real load percent from onProgressChanged. progress is the value shown,
    // which updateProgress moves toward pageProgress.
    private int pageProgress = 0;
    private float progress = 0;
    int loginRetryCount = 0;
    boolean pullRefreshing = false;
    boolean clearHistoryOnLoad = false;
    private boolean hasFavorite = false;
    // Finger offset from the favorite button's origin. It is captured on the first touch, while
    // both values are still zero, and every later drag reuses it.
    private float dragOffsetY, dragOffsetX;
    boolean hadHttpError = false;
    public boolean overlayVisible = false;
    public boolean popupOpened = false;
    public boolean fromSettings = false;
    public boolean relayoutPending = false;
    // "up" makes closeWebviewActivity slide the screen out downward; any other value slides it out
    // to the right.
    public String animType = "side";
    public String baseUrl = "";
    // True when the bottom bar is enabled. While it is false, updateNavButtons and
    // adjustLayoutForWindow do nothing and initWebView hides the bar.
    boolean navEnabled = false;
    // When true, the bottom bar slides away and back with scrolling and the show/hide commands
    // animate it. When false, those commands switch its visibility at once.
    private boolean hideBottomBarOnScroll = false;
    private boolean touching = false;
    private boolean toolBarHidden = false;
    // The first downward swipe at the top of the page arms this flag, and the second one enables
    // pull-to-refresh. Any other scroll state clears it.
    boolean pullRefreshArmed = false;
    private String productNo = "";
    private String lastQuery="";
    // Slide state of the bottom bar. It takes the same values as scrollDirection: "up", "down",
    // "move" during an animation, or "".
    private String bottomMenuState="";

    // Handler bound to the thread that built this view. The progress TimerTask posts to it so that
    // updateProgress touches views on that thread.
    private final Handler handler = new Handler();
    // No constructor configures anything; initWebView must be called after construction or
    // inflation.
    public ByappsWebView(Context context) {
        super(context);
    }

    public ByappsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ByappsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Shares the current page address as plain text through the system chooser. The chooser title
    // joins the page title and the share label.
    private void sharePage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
    
        activity.startActivity(Intent.createChooser(shareIntent, webView.getTitle() + " " + activity.getString(R.string.share_page)));
    }

    // A stored member id is required; without one the login guide dialog shows instead. The reward
    // page opens in a new WebviewActivity, because openUrl treats that https page as an API page.
    private void openRewards() {
        if(PreferenceStore.getString(activity.getApplicationContext(), "byappsID","").equals("")){
            showLoginGuide();
        }else{
            openUrl("https://api.example/API5.5/reward_list.php", activity.getString(R.string.app_point_title));
        }
    }
    
    // Plays the four scale animators one after another, not together. X shrinks to 0.5 and returns
    // to 1, then Y does the same, with a bounce on the last step. At 300 ms each, the sequence
    // lasts 1200 ms.
    private void bounceGuideText() {
        ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(guideText, "scaleX", 1.0f);
        ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(guideText, "scaleY", 1.0f);
        scaleXUp.setDuration(300);
        scaleYUp.setDuration(300);
        scaleYUp.setInterpolator(new BounceInterpolator());
    
        ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(guideText, "scaleX", 0.5f);
        ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(guideText, "scaleY", 0.5f);
        scaleXDown.setDuration(300);
        scaleYDown.setDuration(300);
    
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.playSequentially(scaleXDown, scaleXUp, scaleYDown, scaleYUp);
        scaleSet.start();
    }

    // Builds the floating favorite button once and places it at its saved or default spot. The
    // user can drag it to either screen edge or tap it to toggle the current product. It reads
    // collapsedY, so the action tab must already have been laid out.
    private void addFavoriteButton() {
        // With no product data on the page there is nothing to mark as a favorite.
        if(encodedItemData.equals("")) {
            return;
        }

        // favoriteButtonAdded is set once the button has been built and placed. Later calls only re-show the
        // existing button and refresh its state instead of adding a second one.
        if(favoriteButtonAdded) {
            if (favoriteButton.getVisibility() == View.GONE) {
                favoriteButton.setVisibility(View.VISIBLE);
                refreshFavorState();
            }

            return;
        }

        // The screen width gives maxX, the right-edge position of the button. For example, 1080 px
        // wide at density 3 gives margin 30, diameter 120 and maxX 930.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float screenWidth = size.x;

        int margin = PushUtil.dpToPx(activity, 10);
        int buttonDiameter = PushUtil.dpToPx(activity, 40);
        int maxX = (int) screenWidth - margin - buttonDiameter;
        // The button may not sit below the collapsed action tab, so its lowest Y is collapsedY
        // minus the margin and the diameter.
        int maxY = (int) collapsedY - margin - buttonDiameter;
        // The icon color follows the fixed tint: a dark tint gets the white icon, otherwise the
        // black one.
        Boolean favorWhite=PushUtil.isDarkColor("#ff0000");
        int resourceId = R.drawable.icon_favorite_black;

        if(favorWhite) {
            resourceId = R.drawable.icon_favorite_white;
        }

        favoriteButton = new ImageButton(activity);
        LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLayout.setMargins(0, 0, 0, 0);
        favoriteButton.setLayoutParams(btnLayout);
        favoriteButton.getLayoutParams().width = buttonDiameter;
        favoriteButton.getLayoutParams().height = buttonDiameter;
        favoriteButton.setPadding(0, 0, 0, 0); 
        favoriteButton.setImageResource(resourceId);
        favoriteButton.setBackground(new ShapeDrawable(new OvalShape()));
        favoriteButton.setClipToOutline(true);
        // The tag records the icon state. setFavoriteIcon and refreshFavorState add or strip an
        // "_on" suffix, and setFavorite reads the tag to decide between add and remove.
        favoriteButton.setTag(favorWhite ? "white" : "black");
        favoriteButton.setElevation(PushUtil.dpToPx(activity, 20));
        // The button is added hidden. The post below shows it only after moving it to its start
        // position, so it never appears at the layout origin first.
        rootLayout.addView(favoriteButton);
        favoriteButton.setVisibility(View.GONE);
    
        // Saved position from an earlier drag; 0 when none was stored.
        float initialPositionX = PreferenceStore.getInt(activity.getApplicationContext(), "favor_po_x",0);
        float initialPositionY = PreferenceStore.getInt(activity.getApplicationContext(), "favor_po_y",0);

        // With no saved Y, the button starts 150 dp from the top.
        if (initialPositionY == 0) {
            initialPositionY = PushUtil.dpToPx(activity, 150); 
        }

        // A saved X either stays at or left of the margin or snaps to the right edge, matching the
        // two edges the drop handler allows. With margin 30, a saved 30 stays on the left and a
        // saved 930 goes to maxX.
        if (maxX < initialPositionX || margin < initialPositionX) {
            initialPositionX = maxX;
        }

        if (maxY < initialPositionY ) {
            initialPositionY = maxY;
        }

        // A zero coordinate means nothing was saved, so it becomes the margin.
        final float finalInitialX = (initialPositionX == 0) ? margin : initialPositionX;
        final float finalInitialY = (initialPositionY == 0) ? margin : initialPositionY;

        favoriteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only the very first touch computes the drag offset, relative to the
                        // start position; later drags reuse it.
                        if (dragOffsetX == 0 && dragOffsetY == 0) {
                            dragOffsetX = event.getRawX() - finalInitialX;
                            dragOffsetY = event.getRawY() - finalInitialY;
                        }
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();                        
                        
                        favoriteDragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Candidate position under the finger, and the distance from where this
                        // touch went down.
                        int newX = (int) (event.getRawX() - dragOffsetX);
                        int newY = (int) (event.getRawY() - dragOffsetY);

                        int distanceX = (int) (event.getRawX() - touchDownX);
                        int distanceY = (int) (event.getRawY() - touchDownY);

                        // Only treat as a drag once the finger moved far enough
                        if (Math.abs(distanceX) >= 40 || Math.abs(distanceY) >= 40) {
                            // Here favoriteDragged marks this gesture as a drag. ACTION_DOWN clears
                            // it, so an UP with it still false counts as a tap.
                            favoriteDragged = true;
                            favoriteButton.setAlpha(1);
    
                            favoriteButton.setX(newX);
                            favoriteButton.setY(newY);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release the button snaps to a side: the left margin if its X is in
                        // the left half of the screen, else maxX. Y is clamped to margin..maxY, so
                        // a Y of -50 becomes the margin.
                        int finalX = margin;
                        int finalY = (int) favoriteButton.getY();
    
                        if (favoriteButton.getX() > screenWidth / 2) {
                            finalX = maxX;
                        }
    
                        if (favoriteButton.getY() < 0) {
                            finalY = margin;
                        } else if (favoriteButton.getY() > maxY) {
                            finalY = maxY;
                        }
    
                        favoriteButton.setY(finalY);
                        favoriteButton.setX(finalX);
                        // Returns to the resting alpha; a drag had raised it to 1.
                        favoriteButton.setAlpha(0.7f);

                        // A tap toggles the product through setFavorite with an empty mode. A drag
                        // instead stores the snapped position for next time.
                        if (!favoriteDragged) {
                            setFavorite("");
                        }else{
                            PreferenceStore.putInt(activity.getApplicationContext(), "favor_po_x", finalX);
                            PreferenceStore.putInt(activity.getApplicationContext(), "favor_po_y", finalY);
                        }

                        break;
                }
                // Every event is consumed, so the button's own click handling never runs.
                return true;
            }
        });

        // Tints the oval background with the fixed color. If this fails, the default background
        // stays.
        try{
            favoriteButton.getBackground().setColorFilter(Color.parseColor("#ff0000"), PorterDuff.Mode.SRC_IN);
        }catch(Exception e){}

        final float startX = finalInitialX;
        final float startY = finalInitialY;
    
        // Runs after the next layout pass. favoriteButtonAdded is set only here, so the
        // early-return path above re-shows this same button rather than adding another.
        favoriteButton.post(new Runnable() {
            @Override
            public void run() {
                favoriteButton.setX(startX);
                favoriteButton.setY(startY);
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.setAlpha(0.7f);
                favoriteButtonAdded = true;
                refreshFavorState();
            }
        });
    }   

    // Asks the user to log in. Yes opens the login screen with "reload" as the return target, and
    // No clears popupOpened. The dialog is kept in confirmDialog so the listeners dismiss this
    // instance.
    private void showLoginGuide() {
        confirmDialog = new MessageDialog(activity, activity.getString(R.string.app_name), String.format(activity.getString(R.string.login_guide),activity.getString(R.string.app_name)), Gravity.CENTER,
        activity.getString(android.R.string.yes), activity.getString(android.R.string.no),
         new OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin("reload");
                confirmDialog.dismiss(); 
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupOpened = false;
                confirmDialog.dismiss(); 
            }
        });
        confirmDialog.show();
    }

    // Offers a camera photo, a camera video, a gallery pick or any openable file in one chooser,
    // started with request code 2. Both camera output URIs are kept, so onActivityResult can
    // return one when the camera sends back no intent.
    private void openFileChooser() {
        // Camera output goes into a folder under public Pictures, which is created when absent.
        // File names carry the current time in milliseconds, so picks made at different moments do
        // not share a file.
        final File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }

        File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        cameraImageUri = Uri.fromFile(file);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra("return-data", true);  
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        File fileVideo = new File(imageStorageDir + File.separator + "MOV_" + String.valueOf(System.currentTimeMillis()) + ".mp4");
        cameraVideoUri = Uri.fromFile(fileVideo);
        Intent captureVideoIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        captureVideoIntent.putExtra("return-data", true);  
        captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoUri);

        Intent imageChooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        imageChooserIntent.setType("image/* video/*");
        // Both pickers allow several files; onActivityResult reads them from the result's clip
        // data.
        imageChooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("*/*");

        Intent chooserIntent = Intent.createChooser(imageChooserIntent, activity.getString(R.string.file_choose));
        
        // These intents appear as extra choices beside the gallery picker in the same chooser.
        Parcelable[] intentArray = new Parcelable[] {
            captureIntent, captureVideoIntent, fileChooserIntent
        };
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        activity.startActivityForResult(chooserIntent, 2);
    }

    // Slides the action tab off or back on, as scrollDirection asks. A slide runs only when the
    // requested direction differs from the current state, so repeated scroll events in one
    // direction start a single animation.
    private void slideActionTab() {
        float startY = 0;
        float endY = 0;

        boolean isAnimation = false;

        if (scrollDirection.equals("up") && actionTabSlidAway) {
            startY = bottomOffset;
            endY = 0;
            isAnimation = true;
            // When showing, the view is reset to its place first and then drawn moving from
            // bottomOffset up to 0.
            actionTabLayout.setTranslationY(0);
        } else if (scrollDirection.equals("down") && !actionTabSlidAway) {
            
            // The slide distance is (actionTabHeight + 60) dp. With actionTabHeight at 160 that is 220 dp, or 660 px at
            // density 3.
            float offsetY = (float) (actionTabHeight + 60);
            float dpiFloat = PushUtil.dpToPx(activity, offsetY);
            
            startY = 0;
            endY = dpiFloat;
            isAnimation = true;
        }
    
        if (isAnimation) {

            // scrollDirection becomes "move" when the animation starts, so the requested direction
            // is kept here and restored when the animation ends.
            final String nextDirection = scrollDirection;
            
            TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, startY,
                Animation.ABSOLUTE, endY
            );
    
            // Showing takes 500 ms and hiding takes 300 ms.
            animation.setDuration(scrollDirection.equals("up") ? 500 : 300);
            
            // actionTabSlidAway is false after sliding up and true after sliding down. The flag flips at
            // start, so a second call with the same direction does nothing.
            if(scrollDirection.equals("up")) {
                actionTabSlidAway = false;
                actionTabLayout.setVisibility(View.VISIBLE);
            } else if(scrollDirection.equals("down")) {
                actionTabSlidAway = true;
            }
            
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // While "move" is set, the scroll and touch listeners skip further slides of
                    // the tab.
                    scrollDirection = "move";
                }
            
                @Override
                public void onAnimationEnd(Animation animation) {
                    
                    scrollDirection = nextDirection;

                    if(scrollDirection.equals("up")) {
                        // A TranslateAnimation moves only the drawing, so after showing, the real
                        // Y is reset to 0 and the animation is cleared.
                        actionTabLayout.setY(0);
                        actionTabLayout.clearAnimation();
                        actionTabLayout.requestLayout();
                    }else if(scrollDirection.equals("down")) {
                        // After hiding, the view leaves the layout; otherwise it would jump back
                        // to its real position when the animation ends.
                        actionTabLayout.setVisibility(View.GONE);
                    }
                }
            
                @Override
                public void onAnimationRepeat(Animation animation) {
                
                }
            });
    
            actionTabLayout.startAnimation(animation);
        }
    }


    // Slides the bottom bar in or out, as bottomMenuState asks, and brings the action tab along at
    // the end. Showing the bar may rebuild or show the tab, and hiding the bar slides the tab
    // down.
    private void slideToolBar() {

        float startY = 0;
        float endY = 0;
    
        // Recomputed on every call from bottomOffset, with the bar height added while the bar is
        // to be hidden.
        bottomOffset2=bottomOffset;
        
        // When the bar is not shown, its offset includes the bar height
        if(!bottomMenuState.equals("up")) {
            bottomOffset2 += bottomBarHeight;
        }

        boolean isAnimation = false;

        // The bar shows only when it is currently hidden and hides only when it is currently
        // shown; any other state leaves it alone.
        if (bottomMenuState.equals("up") && toolBarHidden) {
            startY = bottomOffset;
            endY = 0;
            isAnimation = true;
            // Reset first, then drawn moving from bottomOffset up to its place.
            bottomBar.setTranslationY(0);
        } else if (bottomMenuState.equals("down") && !toolBarHidden) {
            startY = 0;
            endY = bottomBarHeight;
            isAnimation = true;
        }
    
        if (isAnimation) {

            // Same locking scheme as slideActionTab: "move" blocks further slides until this
            // animation ends.
            final String nextDirection = bottomMenuState;
    
            TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, startY,
                Animation.ABSOLUTE, endY
            );
    
            // Showing takes 500 ms and hiding takes 300 ms.
            animation.setDuration(bottomMenuState.equals("up") ? 500 : 300);
            
            if(bottomMenuState.equals("up")) {
                toolBarHidden = false;
                bottomBar.setVisibility(View.VISIBLE);
            } else if(bottomMenuState.equals("down")) {
                toolBarHidden = true;
                // The swipe layout is resized when hiding starts, and again when showing ends.
                resizeSwipeLayout();
            }
            
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    bottomMenuState = "move";
                }
            
                @Override
                public void onAnimationEnd(Animation animation) {
                    
                    bottomMenuState = nextDirection;

                    // When showing has finished, the layout is resized and the bar is placed
                    // exactly at bottomOffset if it had drifted.
                    if(bottomMenuState.equals("up")) {
                        resizeSwipeLayout();
                        float currentY2 = bottomBar.getY();
                        if(currentY2 != bottomOffset) {
                            bottomBar.setY(bottomOffset);
                        }

                        bottomBar.clearAnimation();
                        bottomBar.requestLayout();

                        // The action tab follows the bar only while it is shown, the screen is
                        // portrait and the keyboard is closed.
                        if(!actionTabShown || landscape || keyboardShown) {
                            return;
                        }

                        // currentY2 is the bar Y read before the correction. If collapsedY is
                        // above it, the tab is rebuilt so its height includes the bar again.
                        // Otherwise a slid-away, hidden tab slides back up.
                        if(collapsedY > currentY2) {
                            showActionTab("");
                            return;
                        }

                        if(actionTabSlidAway && actionTabLayout.getVisibility() == View.GONE) {
                            scrollDirection = "up";
                            slideActionTab();
                        }
                    }else if(bottomMenuState.equals("down")) {
                        // When hiding has finished, the bar leaves the layout, and a visible
                        // action tab that is in place slides down too.
                        bottomBar.setVisibility(View.GONE);
                        if(!actionTabShown || landscape || keyboardShown) {
                            return;
                        }
                        if(actionTabSlidAway == false && actionTabLayout.getVisibility() == View.VISIBLE) {
                            scrollDirection = "down";
                            slideActionTab();
                        }
                    }
                }
            
                @Override
                public void onAnimationRepeat(Animation animation) {
                
                }
            });
    
            bottomBar.startAnimation(animation);
        }
    }

    // Blocks the calling thread for 500 ms; an interruption just ends the wait early.
    final void pauseBriefly() {
        try {
            Thread.sleep(500);
        } catch (Exception e) {

        }
    }

    // Cancels the alarm whose broadcast PendingIntent equals this one (NotiReceiver, request code
    // 0), then drops the stored alarm data. FLAG_UPDATE_CURRENT returns the matching existing
    // PendingIntent when one exists.
    private void cancelRetargetAlarm() {
        Intent alarmIntent = new Intent(activity, NotiReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        PreferenceStore.remove(activity.getApplicationContext(),"retarget_set_data");
    }

    // Animates the action tab panel from its current Y to targetY in 200 ms. At the end it either
    // rebuilds the tab or fixes the panel at the target and records whether the panel is
    // collapsed.
    private void animatePanelTo(final float targetY) {
        if (bannerLayout == null) return;
        float startTranslation = bannerLayout.getY();
        // The animation uses a relative distance: going from Y 900 to a target of 600, the panel
        // is drawn moving by -300 px.
        float distance     = targetY - startTranslation;

        TranslateAnimation anim = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, distance
        );
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {}
            public void onAnimationRepeat(Animation a) {}
            public void onAnimationEnd(Animation a) {
                // A banner click sets pendingReload. Instead of settling, the whole tab is
                // rebuilt, which drops the clicked banner from the list.
                if (pendingReload) {
                    pendingReload = false;
                    showActionTab("");
                } else {
                    // The animation moved only the drawing, so the real Y is set before the
                    // animation is cleared.
                    bannerLayout.setY(targetY);
                    bannerLayout.clearAnimation();
                    bannerLayout.requestLayout();
                    // A target at or below collapsedY counts as collapsed: actionTabCollapsed
                    // records it and the panel goes slightly translucent.
                    if (targetY >= collapsedY) {
                        actionTabCollapsed = true;
                        actionTabLayout.setAlpha(0.9f);
                    } else {
                        actionTabCollapsed = false;
                        actionTabLayout.setAlpha(1.0f);
                    }
                }
            }
        });
        bannerLayout.startAnimation(anim);
    }

    // The dots carry the tags "dotpage_0" to "dotpage_n-1", one per banner. The selected dot gets
    // full alpha and the rest get 0.5.
    private void highlightDot(int selectedPos) {
        for (int i = 0; i < ByappsApplication.actionBanners.size(); i++) {
            LinearLayout page = (LinearLayout) actionTabLayout.findViewWithTag("dotpage_" + i);
            if (page != null) {
                page.setAlpha(selectedPos == i ? 1.0f : 0.5f);
            }
        }
    }
    
    // Queues the file in the system DownloadManager, into public Downloads, with a notification on
    // completion. On API 23 and later, a failure asks for storage permissions with request code
    // 110 when they are missing, or tells the user when they are already granted. Below 23, a
    // failure shows nothing.
    private void downloadFile(Uri file, String fileName) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(file);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(activity, activity.getString(R.string.toast_msg_downloaded), Toast.LENGTH_LONG).show();
        }catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                if (!hasPermissions(permissions)){
                    ActivityCompat.requestPermissions(activity, permissions, 110);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_msg_download_permission), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Dims and disables the prev and next buttons when history does not allow that move. urlLoaded
    // true disables both whatever the history, which initWebView uses for the starting state.
    // Buttons with other tags are skipped.
    void updateNavButtons(Boolean urlLoaded) {

        if(!navEnabled) {
            return;
        }

        for (ImageButton btn : tabButtons) {
            boolean enable=true;
            if (!btn.getTag().equals("prev") && !btn.getTag().equals("next")) {
                continue;
            }

            if( urlLoaded || (btn.getTag().equals("prev") && !webView.canGoBack()) || (btn.getTag().equals("next") && !webView.canGoForward())) {
                enable = false;
                // Disabled buttons are drawn at alpha 90 of 255, enabled ones fully opaque.
                btn.getBackground().setAlpha(90);
            } else {
                btn.getBackground().setAlpha(255);
            }
            
            btn.setClickable(enable); 
        }
    }

    // Tab numbers are the 1-based list positions. Each visible button whose tag equals the action
    // gets the badge, so two such tabs both show it.
    private void setBadgeForAction(String action,int num) {
        int i = 1;
        for (ImageButton btn : tabButtons) {
            if (btn.getTag().equals(action) && btn.getVisibility() == View.VISIBLE) {
                ((MainActivity) MainActivity.appContext).setTabBadge(i,num);
            }
            ++i;
        }
    }

    // Shows msg in a one-button dialog when showPopup is true and no message dialog is showing. In
    // every other case, including a popup request while a dialog is already open, it falls through
    // to a short toast.
    private void showMessage(String msg, boolean showPopup) {
        if(showPopup) {
            if (messageDialog == null || (messageDialog != null && !messageDialog.isShowing())) {
                messageDialog = new MessageDialog(
                    activity,
                    activity.getString(R.string.app_name),
                    msg,
                    "",
                    Gravity.CENTER,
                    activity.getString(android.R.string.yes),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageDialog.dismiss();
                        }
                    }
                );
                messageDialog.show();
                return;
            }
        }

        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); 
    }

    // True only when every listed permission is granted; an empty list also passes.
    private boolean hasPermissions(String... permissions) {
        // Below API 23 permissions are granted at install, so the check passes. A null array also
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private float savedOffset;
    private boolean firstLoad = true;

    // Picks the URL configured for the given tab number and runs the tab's action.
    private void runAction(String action, int tab_num) {
        // tab_num 1 to 6 picks that slot's configured URL; any other number leaves it empty.
        String tab_url = "";
        switch (tab_num) {
            case 1:
                tab_url = tab1Url;
                break;
            case 2:
                tab_url = tab2Url;
                break;
            case 3:
                tab_url = tab3Url;
                break;
            case 4:
                tab_url = tab4Url;
                break;
            case 5:
                tab_url = tab5Url;
                break;
            case 6:
                tab_url = tab6Url;
                break;
        }

        // prev, next and home ignore the slot URL.
        if (action.equals("prev")) {
            webView.goBack();
            return;
        } else if (action.equals("next")) {
            webView.goForward();
            return;
        } else if (action.equals("home")) {
            // Set before baseUrl loads, so the home load is marked as one that should clear
            // history.
            clearHistoryOnLoad = true;
            webView.loadUrl(baseUrl);
            return;
        } else {
            // push, news, coupon and more fall back to a default address when no slot URL is set.
            // They then reach openUrl at the end with an empty title.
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

                // viewed and cart open with their own title and return here.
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
                // The title comes from the string resource named "tab_" plus the action, for
                // example tab_delivery. The slot URL is passed on even when it is empty.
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
                // Clears the app cache directory and the WebView cache before reloading.
                clearCacheFiles(null);
                webView.clearCache(true);
                webView.reload();
                return;
            } else if (action.equals("close")) {
                closeWebviewActivity();
                return;
            } else if (action.equals("more")) {
                if (tab_url.equals("")) {
                    // The default more action is a js_ scheme URL, so openUrl runs it as script in
                    // this page.
                    tab_url = "byapps://js_byapps_more_tabmenu()";
                }
            } else if (action.contains("custom")) {
                // Actions containing "custom" do nothing here.
                return;
            } else {
                // Any other action runs only when its slot has a URL, which openUrl then opens.
                if (tab_url.equals("")) {
                    return;
                }
            }
        }

        openUrl(tab_url, "");
    }

    // Posts the member's point check, with operation type and ridx, while the loading dialog
    // shows. The reply may raise the stored point total, show a message and open the roulette
    // screen.
    private void checkAppPoint(final String type, final String ridx) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // These values are read now and captured as finals, because getParams runs later, when
        // Volley sends the request.
        final String uid = PreferenceStore.get(activity.getApplicationContext(), "app_uid", "");
        final String mem_id = PreferenceStore.get(activity.getApplicationContext(), "byappsID", "");
        final String mem_type = PreferenceStore.get(activity.getApplicationContext(), "mem_type", "1");
        final String language = PushUtil.getLanguageShort(activity.getApplicationContext());

        StringRequest request = new StringRequest(Request.Method.POST, "https://api1.shopapp.example/API5.5/check_app_point.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                try {
                    JSONObject result = new JSONObject(response);
                    // The stored point total only rises here. With 120 stored, a reply of "100"
                    // leaves 120 and a reply of "150" stores 150.
                    int point = PreferenceStore.get(activity.getApplicationContext(), "apppoint", 0);

                    if (result.has("point")) {
                        if (point < Integer.parseInt(result.getString("point"))) {
                            PreferenceStore.put(activity.getApplicationContext(), "apppoint", Integer.parseInt(result.getString("point")));
                        }
                    }

                    if (result.has("msg") && !result.getString("msg").equals("")) {
                        boolean showPopup = false;
                        // msg_pop "1" asks for a dialog; otherwise the message is shown as a
                        // toast.
                        if (result.has("msg_pop") && result.getString("msg_pop").equals("1")) {
                            showPopup = true;
                        }

                        showMessage(result.getString("msg"), showPopup);
                    }

                    if (result.has("roulette") && !result.getString("roulette").equals("")) {
                        openRoulette(result.getString("roulette"), result.getString("roulette_code"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On any network error, only the loading dialog is closed.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Keep the session cookie for later requests
                String cookie = response.headers.get("Set-Cookie");
                // Saves each reply's Set-Cookie header so that getHeaders can send it back on
                // later requests.
                PushUtil.saveString(activity, "cookie", cookie);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");

                // The stored cookie is sent only when it is non-empty.
                if (!PushUtil.getStringOrClear(activity, "cookie").equals("")) {
                    params.put("Cookie", PushUtil.getStringOrClear(activity, "cookie"));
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
                params.put("app_ver", PushUtil.getAppVersion(activity));
                params.put("mem_id", mem_id);
                params.put("mem_type", mem_type);
                params.put("op", type);
                params.put("ridx", ridx);

                return params;
            }
        };

        VolleyQueue.getInstance(activity).getRequestQueue().add(request);
    }

    // cmd is either a digit string that sets the badge, "add" to add one, or "down" to subtract
    // one without going below 0. A stored 0 with "down" stays 0, and other values change nothing.
    // Keys are "badge_" plus the tab name.
    private void updateBadge(String cmd, String tabName) {
        Pattern p = Pattern.compile("[0-9]+");

        if (!cmd.equals("") && p.matcher(cmd).matches()) {
            PreferenceStore.put(activity.getApplicationContext(), "badge_" + tabName, Integer.parseInt(cmd));
        } else if (cmd.equals("add")) {
            int badge = PreferenceStore.get(activity.getApplicationContext(), "badge_" + tabName, 0);
            PreferenceStore.put(activity.getApplicationContext(), "badge_" + tabName, badge + 1);
        } else if (cmd.equals("down")) {
            int badge = PreferenceStore.get(activity.getApplicationContext(), "badge_" + tabName, 0);
            if ((badge - 1) < 0) {
                badge = 0;
            } else {
                badge--;
            }
            PreferenceStore.put(activity.getApplicationContext(), "badge_" + tabName, badge);
        }

        // Refreshes the prev/next state after any badge change.
        updateNavButtons(false);
    }

    private float downX;
    private float downY;
    private float lastY;
    public WebView popupWebView;
    private ImageButton toTopButton;
    private ImageButton searchButton;
    public RelativeLayout bottomLayout;
    private RelativeLayout popupLayout;
    private ArrayList<ImageButton> imageButtonList = new ArrayList<>();
    private boolean isLoaded = false;
    private boolean isFirstLoad = true;
    private boolean isPaused = false;
    private boolean isRefreshing = false;
    // pendingActionState is a banner idx saved by the actionState command and sent by
    // checkActionState. pendingActionComplete is the idx of the last banner received, sent by
    // actionComplete. Each is cleared once sent.
    private String pendingActionState = "";
    private String pendingActionComplete = "";
    // Product number saved by prdNo and used up by the next shopOrder.
    private String productNum = "";

    // Accepts only a dotted chain of JavaScript identifiers, such as "app.onPoint". Names with
    // parentheses, quotes or spaces, like "cb()", fail, and the commands that build "name(...)"
    // script text skip them.
    private static boolean isCallbackName(String name) {
        return Pattern.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*", name);
    }

    /* byapps:// 스킴 명령 처리 */
    private void handleScheme(String url) {
        // The scheme prefix is stripped once and the rest is split at every "?":
        // <scheme>://getAppPoint?cb gives ["getAppPoint", "cb"]. params[1] is only the text
        // between the first and second "?", so commands that need the whole remainder strip their
        // own prefix from url instead.
        String command = url.replaceFirst("byapps:\\/\\/", "");
        String[] params;
        // An empty command yields no parts, and nothing runs.
        if (!command.equals("")) { params = command.split(Pattern.quote("?")); } else { params = new String[0]; }
        if (params.length == 0) { return; }

        if (params[0].equals("showSettings")) {
            openSettings();
            return;
        }
        if (params[0].equals("shareUrl")) {
            sharePage();
            return;
        }
        if (params[0].equals("loginCert")) {
            // The member id after "?" goes to issueLoginCert.
            if (params.length > 1 && !params[1].equals("")) { issueLoginCert(params[1]); }
            return;
        }
        if (params[0].equals("cafe24ECNUM")) {
            // The member type after "?" goes to updateMemType, which may drop the stored member
            // id.
            if (params.length > 1 && !params[1].equals("")) { updateMemType(params[1]); }
            return;
        }
        if (params[0].equals("saveName")) {
            if (params.length > 1 && !params[1].equals("")) {
                try {
                    // The name is URL-decoded as UTF-8 before it is stored; if decoding fails,
                    // nothing is stored.
                    params[1] = URLDecoder.decode(params[1], "utf-8");
                    PreferenceStore.put(activity.getApplicationContext(), "userName", params[1]);
                } catch (UnsupportedEncodingException ignore) { }
            }
            return;
        }
        if (params[0].equals("pushAgree")) {
            showPushAgreeDialog();
            return;
        }
        if (params[0].equals("retargetAgree")) {
            showRetargetDialog();
            return;
        }
        if (params[0].equals("lockAgree")) {
            String memberId = PreferenceStore.get(activity.getApplicationContext(), "byappsID", "");
            boolean lockScreen = PreferenceStore.get(activity.getApplicationContext(), "lockScreen", Boolean.valueOf(false));
            boolean lockEnable = PreferenceStore.get(activity.getApplicationContext(), "lockEnable", Boolean.valueOf(false));
            // Acts as a toggle. An enabled lock screen is disabled and its service stopped.
            // Otherwise, if the lock screen feature is offered, a logged-in member gets it enabled
            // and the service started. With neither flag set, nothing happens.
            if (lockEnable) {
                PreferenceStore.put(activity.getApplicationContext(), "lockEnable", Boolean.valueOf(false));
                try {
                    activity.stopService(new Intent(activity, LockScreenService.class));
                } catch (Exception ignore) { }
                Toast.makeText(activity, activity.getString(R.string.toast_msg_lock_disable), Toast.LENGTH_SHORT).show();
            } else if (lockScreen) {
                if (memberId.equals("")) { showLoginGuide(); return; }
                PreferenceStore.put(activity.getApplicationContext(), "lockEnable", Boolean.valueOf(true));
                Intent intent = new Intent(activity, LockScreenService.class);
                // API 26 and later start the service as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
            // The optional operation after "?" goes to attendOrLogin, which turns an empty one
            // into "attend".
            attendOrLogin(params.length > 1 && !params[1].equals("") ? params[1] : "");
            return;
        }
        if (params[0].equals("appPointList")) {
            openRewards();
            return;
        }
        if (params[0].equals("goMain")) {
            // Everything after "goMain?" is the address to hand to the main screen. From a
            // WebviewActivity the current screen closes first, and the settings screen closes too
            // when fromSettings is set.
            String mainUrl = url.replaceFirst("byapps:\\/\\/goMain\\?", "");
            if (activity.getClass().getSimpleName().equals("WebviewActivity")) {
                if (fromSettings) { ((SettingsActivity) SettingsActivity.appContext).finish(); }
                closeWebviewActivity();
            }
            if (!mainUrl.equals("")) { ((MainActivity) MainActivity.appContext).handleSchemeUrl(mainUrl); }
            return;
        }
        if (params[0].equals("appPopup")) {
            String popupInfo = url.replaceFirst("byapps:\\/\\/appPopup\\?", "");
            // The rest of the URL opens in a WebviewActivity that slides up.
            if (!popupInfo.equals("")) { openWebviewUp(popupInfo); }
            return;
        }
        if (params[0].equals("appBanner")) {
            // Expects "link|image" with exactly two parts. Nothing shows on a day already marked
            // under notToday, which saveNotToday stores.
            String bannerInfo = url.replaceFirst("byapps:\\/\\/appBanner\\?", "");
            if (!bannerInfo.equals("")) {
                String notToday = PreferenceStore.get(activity.getApplicationContext(), "notToday", "");
                String[] banner = bannerInfo.split(Pattern.quote("|"));
                if (banner.length == 2 && !notToday.equals(PushUtil.todayString())) {
                    Intent intent = new Intent(activity, PopBannerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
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
            // Takes an optional numeric banner idx; anything else opens the tab with no banner
            // selected.
            if (params.length > 1 && !params[1].equals("") && pattern.matcher(params[1]).matches()) { num = params[1]; }
            showActionTab(num);
            return;
        }
        if (params[0].equals("closeExpander")) {
            // Collapses the action tab panel down to its handle.
            animatePanelTo(collapsedY);
            return;
        }
        if (params[0].equals("actionBanner")) {
            Pattern pattern = Pattern.compile("[a-zA-Z]+");
            // Letters only, for example "L" or "M"; the banner is requested as "pop".
            if (params.length > 1 && !params[1].equals("") && pattern.matcher(params[1]).matches()) { requestActionBanner(params[1], "pop"); }
            return;
        }
        if (params[0].equals("actionState")) {
            Pattern pattern = Pattern.compile("[a-zA-Z]+");
            // Saved for a later checkActionState, which requests it and then clears it.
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
            // Sends an "act" request for the last banner received, then clears it.
            if (!pendingActionComplete.equals("")) {
                requestActionBanner(pendingActionComplete, "act");
                pendingActionComplete = "";
            }
            return;
        }
        if (params[0].equals("setFavorite")) {
            // Passes "add" or "remove" to setFavorite, but only while the action tab is shown.
            if (params.length > 1 && !params[1].equals("") && actionTabShown) { setFavorite(params[1]); }
            return;
        }
        if (params[0].equals("appointReset")) {
            Pattern pattern = Pattern.compile("[0-9]+");
            if (params.length > 1 && !params[1].equals("") && pattern.matcher(params[1]).matches()) {
                // Overwrites the stored point total with the given number, unlike checkAppPoint,
                // which only raises it.
                PreferenceStore.put(activity.getApplicationContext(), "apppoint", Integer.valueOf(Integer.parseInt(params[1])));
            }
            return;
        }
        if (params[0].equals("getAppPoint")) {
            // A valid callback name receives the stored points as its argument, for example
            // "cb(120);".
            if (params.length <= 1 || params[1].equals("") || !isCallbackName(params[1])) { return; }
            int appPoint = PreferenceStore.get(activity.getApplicationContext(), "apppoint", Integer.valueOf(0));
            evaluateScript(params[1] + "(" + appPoint + ");");
            return;
        }
        if (params[0].equals("setAppPoint")) {
            Pattern pattern = Pattern.compile("[0-9]+");
            // Digits only; the value is sent as ridx of a "custom" point check.
            if (params.length > 1 && !params[1].equals("") && pattern.matcher(params[1]).matches()) { setAppPoint(params[1]); }
            return;
        }
        if (params[0].equals("window")) {
            // The rest of the URL opens in a WebviewActivity with no top bar but with the bottom
            // bar, sliding in from the right.
            String windowUrl = url.replaceFirst("byapps:\\/\\/window\\?", "");
            if (!windowUrl.equals("")) {
                Intent intent = new Intent(activity, WebviewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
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
            // The rest of the URL goes to the system as ACTION_VIEW, so an outside app such as a
            // browser opens it.
            String browserUrl = url.replaceFirst("byapps:\\/\\/safari\\?", "");
            if (!browserUrl.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
                activity.startActivity(intent);
            }
            return;
        }
        if (params[0].equals("shopCoupon")) {
            // These commands open fixed service pages; the coupon page also gets the coupon title.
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
            // The whole URL goes to sendCommonStat, which sends its query part.
            sendCommonStat(url);
            return;
        }
        if (params[0].equals("prdNo")) {
            if (params.length > 1 && !params[1].equals("")) { productNum = params[1]; }
            return;
        }
        if (params[0].equals("shopOrder")) {
            if (productNum.equals("")) { return; }
            // Builds a stat command from the saved product number. With productNum "123" and
            // params[1] "\"qty\":2", the URL becomes the scheme's
            // shopStat?{"op":"order","prdno":"123","qty":2}. An absent part or "null" leaves only
            // op and prdno. The number is then cleared, so one prdNo pairs with one order.
            String orderStat = "byapps://shopStat?{\"op\":\"order\",\"prdno\":\"" + productNum + "\"";
            url = (params.length > 1 && !params[1].equals("null") ? orderStat + "," + params[1] : orderStat) + "}";
            productNum = "";
            sendCommonStat(url);
            return;
        }
        if (params[0].equals("viewImage")) {
            // Opens the image address in the zoomable image screen.
            if (params.length > 1 && !params[1].equals("")) {
                Intent intent = new Intent(activity, TouchImageViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("imgurl", params[1]);
                activity.startActivity(intent);
            }
            return;
        }
        // Runs on API 19 only. The helper opens the chooser, and its result comes back to
        // onActivityResult as request code 10002.
        if (params[0].equals("fileChooser") && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            String chooserOption = "";
            if (params.length > 1 && !params[1].equals("")) { chooserOption = params[1]; }
            if (!chooserOption.equals("")) { FileChooserHelper.getInstance(activity, webView).open(chooserOption); }
            return;
        }
        if (params[0].equals("getUId")) {
            // Sends the app ids and notification flags to the named page function through
            // sendPushSettings.
            if (params.length > 1 && !params[1].equals("")) { sendPushSettings(params[1]); }
            return;
        }
        if (params[0].equals("getDeviceId")) {
            // The device id goes to a valid callback only when script_api is "Y" or the current
            // page is on the app service host, for example "cb('abc');".
            if (params.length <= 1 || params[1].equals("") || !isCallbackName(params[1])) { return; }
            String appUid = PreferenceStore.get(activity.getApplicationContext(), "app_uid", "");
            if (!PreferenceStore.get(activity.getApplicationContext(), "script_api", "N").equals("Y")
                    && !webView.getUrl().startsWith("https://api1.appservice.example")) { return; }
            evaluateScript(params[1] + "('" + appUid + "');");
            return;
        }
        if (params[0].equals("checkNewMessage")) {
            if (params.length <= 1 || params[1].equals("") || !isCallbackName(params[1])) { return; }
            // A valid callback receives the news and push badge counts, for example "cb(2,0);".
            int badgeNews = PreferenceStore.get(activity.getApplicationContext(), "badge_news", Integer.valueOf(0));
            int badgePush = PreferenceStore.get(activity.getApplicationContext(), "badge_push", Integer.valueOf(0));
            evaluateScript(params[1] + "(" + badgeNews + "," + badgePush + ");");
            return;
        }
        if (params[0].equals("checkUpdate")) {
            if (params.length <= 1 || params[1].equals("") || !isCallbackName(params[1])) { return; }
            // A valid callback receives the installed version and the stored update version, which
            // defaults to "1.0".
            String updateVersion = PreferenceStore.get(activity.getApplicationContext(), "updatever", "1.0");
            String appVersion = PushUtil.getAppVersion(activity);
            evaluateScript(params[1] + "('" + appVersion + "','" + updateVersion + "');");
            return;
        }
        if (params[0].equals("hideBottomMenu")) {
            // With scroll hiding on, the bar slides out unless it is already down and not visible.
            // Without scroll hiding, the bar is hidden at once and the action tab is rebuilt so
            // its height leaves out the bar.
            if (hideBottomBarOnScroll) {
                if (bottomMenuState.equals("down") && bottomBar.getVisibility() != View.VISIBLE) { return; }
                bottomMenuState = "down";
                slideToolBar();
                return;
            }
            bottomBar.setVisibility(View.GONE);
            if (!actionTabShown || landscape || keyboardShown) { return; }
            showActionTab("");
            return;
        }
        if (params[0].equals("showBottomMenu")) {
            // Mirror of hideBottomMenu: the bar slides in when scroll hiding is on; otherwise it
            // shows at once and the action tab is rebuilt to include the bar's height.
            if (hideBottomBarOnScroll) {
                if (bottomMenuState.equals("up") && bottomBar.getVisibility() == View.VISIBLE) { return; }
                bottomMenuState = "up";
                slideToolBar();
                return;
            }
            bottomBar.setVisibility(View.VISIBLE);
            if (!actionTabShown || landscape || keyboardShown) { return; }
            showActionTab("");
            return;
        }
        if (params[0].equals("tabstyle")) {
            // The "color|style" string after "?" restyles the tabs.
            if (params.length > 1 && !params[1].equals("")) { setTabStyle(params[1]); }
            return;
        }
        if (params[0].equals("popAction")) {
            // The rest of the URL is popup JSON for showPopup.
            String popInfo = url.replaceFirst("byapps:\\/\\/popAction\\?", "");
            if (!popInfo.equals("")) { showPopup(popInfo); }
            return;
        }
        if (params[0].equals("popClose")) {
            // Removes the banner popup tagged "ban" plus the given id.
            if (params.length > 1 && !params[1].equals("")) { removeBanner(params[1]); }
            return;
        }
        if (params[0].equals("badgeNews")) {
            // Each badge command passes its value to updateBadge under its own tab name; an empty
            // value does nothing.
            if (params.length <= 1 || params[1].equals("")) { return; }
            updateBadge(params[1], "news");
            return;
        }
        if (params[0].equals("badgePush")) {
            if (params.length <= 1 || params[1].equals("")) { return; }
            updateBadge(params[1], "push");
            return;
        }
        if (params[0].equals("badgeCart")) {
            if (params.length <= 1 || params[1].equals("")) { return; }
            updateBadge(params[1], "cart");
            return;
        }
        if (params[0].equals("badgeCoupon")) {
            if (params.length <= 1 || params[1].equals("")) { return; }
            updateBadge(params[1], "coupon");
            return;
        }
        if (params[0].equals("badgeViewed")) {
            if (params.length <= 1 || params[1].equals("")) { return; }
            updateBadge(params[1], "viewed");
            return;
        }
        if (params[0].equals("shopLogin")) {
            // The text after "shopLogin", minus its first "?", is the address to return to after
            // login; when there is none, "reload" is used.
            String loginInfo = url.replaceFirst("byapps:\\/\\/shopLogin", "");
            openLogin(!loginInfo.equals("") ? loginInfo.replaceFirst("\\?", "") : "reload");
            return;
        }
        if (params[0].equals("shopLogout")) {
            // Drops the stored member id and the shop session values.
            clearLoginData();
            return;
        }
        if (params[0].equals("setAlarm")) {
            // Stores the decoded alarm data; no alarm is scheduled here.
            String alarmInfo = url.replaceFirst("byapps:\\/\\/setAlarm", "").replaceFirst("\\?", "");
            if (!alarmInfo.equals("")) { setAlarm(alarmInfo); }
            return;
        }
        if (params[0].equals("unsetAlarm")) {
            cancelRetargetAlarm();
            return;
        }
        if (params[0].equals("setProductItem")) {
            // The encoded product JSON after "?" becomes the current product.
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
            // Removes the lock-screen item with the given product code.
            if (params.length > 1 && !params[1].equals("")) { removeLockItem(params[1]); }
            return;
        }
        if (params[0].equals("title")) {
            // Sets the top bar title, but only on a WebviewActivity.
            if (params.length > 1 && !params[1].equals("")
                    && activity.getClass().getSimpleName().equals("WebviewActivity")) {
                ((WebviewActivity) WebviewActivity.appContext).setTopBarTitle(params[1]);
            }
            return;
        }
        if (params[0].equals("showMsg")) {
            // Shows a URL-decoded message as a toast; if decoding fails, the raw text is shown.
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
            // Passes the encoded API request to handleApiUrl, which checks its op and its address.
            String apiInfo = url.replaceFirst("byapps:\\/\\/openApi", "").replaceFirst("\\?", "");
            if (!apiInfo.equals("")) { handleApiUrl(apiInfo); }
            return;
        }
        if (params[0].equals("clearCache")) {
            // Clears the WebView cache, its back/forward history and the app cache files, then
            // confirms with a toast.
            webView.clearCache(true);
            webView.clearHistory();
            clearCacheFiles(null);
            Toast.makeText(activity, activity.getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
            return;
        }
        if (params[0].equals("finish")) {
            closeWebviewActivity();
            return;
        }
        if (params[0].equals("deBug")) {
            // Turns on remote debugging of WebView contents for every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(true);
            Toast.makeText(activity, "Debugging Enabled", Toast.LENGTH_SHORT).show();
            return;
        }
        if (params[0].equals("deWebview")) {
            // Removes the WebView token from the user agent, then calls the optional valid
            // callback with no arguments.
            setUserAgent(false);
            if (params.length > 1 && !params[1].equals("") && isCallbackName(params[1])) { evaluateScript(params[1] + "();"); }
            return;
        }
        // Only the six listed language codes are accepted. Any other value, like any other unknown
        // command, falls through and nothing happens.
        if (params[0].equals("setLocale") && params.length > 1 && !params[1].equals("") && (params[1].equals("ko")
                || params[1].equals("en") || params[1].equals("zh") || params[1].equals("tw") || params[1].equals("ja")
                || params[1].equals("vi"))) {
            PushUtil.setLanguage(activity.getApplicationContext(), params[1]);
        }
    }

    /* ActionTab Banner 요청 */
    private void requestActionBanner(final String idx, final String op) {
        // Banners are requested only from MainActivity.
        if (!activity.getClass().getSimpleName().equals("MainActivity")) { return; }
        final String uid = PreferenceStore.get(activity.getApplicationContext(), "app_uid", "");
        final String memberId = PreferenceStore.get(activity.getApplicationContext(), "byappsID", "");
        final String lang = PushUtil.getLanguageShort(activity.getApplicationContext());
        final String memberType = PreferenceStore.get(activity.getApplicationContext(), "mem_type", "");
        // pushAllowed ends up true only when push is enabled, the message channel can notify,
        // retargeting is enabled and the retarget channel can notify.
        boolean pushAllowed = PreferenceStore.get(activity.getApplicationContext(), "pushEnable", Boolean.valueOf(false));
        if (pushAllowed) { pushAllowed = PushUtil.canNotify(activity.getApplicationContext(), "message"); }
        if (pushAllowed) {
            pushAllowed = PreferenceStore.get(activity.getApplicationContext(), "ps_retarget", Boolean.valueOf(false));
            if (pushAllowed) { pushAllowed = PushUtil.canNotify(activity.getApplicationContext(), "retarget"); }
        }
        // A "pop" request is skipped when the banner would ask for something already done: "L" for
        // a logged-in member, "M" when both notifications are on. The same rule prunes such
        // banners in showActionTab.
        if (op.equals("pop") && (idx.equals("L") && !memberId.equals("") || idx.equals("M") && pushAllowed)) { return; }
        final String pushState = pushAllowed ? "Y" : "N";

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api1.appservice.example/API5.5/app_actiontab_banner.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A "pop" reply becomes an action banner and an "act" reply is handled as
                        // a point result. Replies to other ops, such as "click", are ignored.
                        if (op.equals("pop")) {
                            ByappsWebView.this.setActionBanner(response);
                        } else if (op.equals("act")) {
                            ByappsWebView.this.handleResponse(response);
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
        // A certificate is requested only when script_api is "Y" and the id contains just letters,
        // digits, "_", "@" and ".": "user.name_01" passes, for example. The request is also
        // skipped when that id is already stored. An empty or failing id instead clears the stored
        // id and shows a failure toast.
        String useScript = PreferenceStore.get(activity.getApplicationContext(), "script_api", "N");
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_@.]*$");
        if (!memberId.equals("") && pattern.matcher(memberId).matches() && useScript.equals("Y")) {
            String savedId = PreferenceStore.get(activity.getApplicationContext(), "byappsID", "");
            if (savedId.equals("") || !savedId.equals(memberId)) { requestLoginCert(memberId); }
        } else {
            PreferenceStore.remove(activity.getApplicationContext(), "byappsID");
            Toast.makeText(activity, activity.getString(R.string.toast_msg_issue_fail), Toast.LENGTH_LONG).show();
        }
    }

	// True while the panel rests at or below collapsedY, and after each reset. setFavorite and
	// refreshFavorState use it to tell that the panel is open.
	private boolean actionTabCollapsed = true;
	// Opens a link according to its form. A js_ scheme URL runs as script, an http or https URL
	// opens in a new WebviewActivity with type as its title, and anything else loads in this view.
	private void openUrl(String url, String type) {
	
		if(url.contains("byapps://")) {
			
			// Everything after the js_ prefix is evaluated as page script, and nothing loads.
			if(url.startsWith("byapps://js_")) {
				
				String script = url.replaceFirst("byapps://js_", "");
				evaluateScript(script);
				
				return;
			}
			else {
				url = url.replaceFirst("byapps://", "http://");
			}
		}
		else if(url.startsWith("http:")||url.startsWith("https:")) {
			boolean isApi = false;
			// These four service pages open with isApi set; other http pages open without it.
			if(url.contains("/API5.5/news_feed.php")||url.contains("/API5.5/app_coupon.php")||url.contains("/API5.5/reward_list.php")||url.contains("/API5.5/app_retarget_cart.php")) {
				
				isApi = true;
				
			}
			Intent intent = new Intent(activity, WebviewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);

			intent.putExtra("isApi", isApi);
			intent.putExtra("isTopbar", true);
			intent.putExtra("title", type);
			intent.putExtra("url", url);
			intent.putExtra("fromSettings", false);
			intent.putExtra("ani", "side");

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
			
			return;
			
		}
		
		webView.loadUrl(url);

		
	}
	
	// Without a stored member id, the login guide shows. Otherwise a point check runs with the
	// given op, which becomes "attend" when empty.
	private void attendOrLogin(String cmd) {
		
		
		if(PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "").equals("")) {
		
			showLoginGuide();
			
			
		}
		else {
			if(cmd.equals("")) cmd = "attend";
			
			checkAppPoint(cmd,"");
		}
	}
	// Forwards page-built JSON as app_data to the given API address, but only when script_api is
	// "Y" or the current page is on the app service host. A reply whose result[0].code is "1" may
	// open the roulette screen and show a message.
	private void requestApi(final String jsonData, String url) {
	
		
		final String uid = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
		final String uLang = PushUtil.getLanguageShort(activity.getApplicationContext());
		
		if(PreferenceStore.getString(activity.getApplicationContext(), "script_api", "N").equals("Y")||webView.getUrl().startsWith("https://api1.appservice.example")) {
		{
			final StringRequest request = new StringRequest(Method.POST, url, new Response.Listener<String>() {
					
				@Override
				public void onResponse(String response) {
							  
					if(!response.equals("")) {
						try{
							
							// The reply is an object holding a "result" array; only its first
							// element is read.
							JSONArray array = new JSONObject(response).getJSONArray("result");	
							JSONObject jsonObj = array.getJSONObject(0);
							

							if(jsonObj.getString("code").equals("1")) {
							
								if(jsonObj.has("roulette")) {
									if(!jsonObj.getString("roulette").equals("")) {
										openRoulette(jsonObj.getString("roulette"),jsonObj.getString("roulette_code"));
									}
								}
								
								if(!jsonObj.getString("msg").equals("")) {
									boolean msgPop = false;
									
									if(jsonObj.has("msg_pop")) {
										if(jsonObj.getString("msg_pop").equals("1")) msgPop = true;
									}
										
									showMessage(jsonObj.getString("msg"),msgPop);
								}
								
								
								
							}
							
					                  
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}, new Response.ErrorListener() {
		
						
				@Override
				public void onErrorResponse(VolleyError error) {
					
					
				}
			}) {
				   
				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
			    	
				      // store the session cookie for later requests
				      String cookie = response.headers.get("Set-Cookie");
				      
				      
				      PushUtil.saveString(activity, "cookie", cookie);

				    
				      return super.parseNetworkResponse(response);
				}
				@Override
				public Map<String, String> getHeaders() {
							
						 Map<String, String> headers = new HashMap<String, String>();
						
						headers.put("Content-Type", "application/x-www-form-urlencoded");
					
						if(!PushUtil.getStringOrClear(activity, "cookie").equals("")) {
							headers.put("Cookie", PushUtil.getStringOrClear(activity, "cookie"));
						}
						
						
						return headers;
				}
				@Override
				protected Map<String, String> getParams() {

					Map<String, String> params = new HashMap<String, String>();  

                    
                    	
                    params.put("app_id", "YOUR_APP_ID");
                    params.put("app_uid", uid);
                    params.put("app_lang", uLang);
                    params.put("app_os", "android");
                    params.put("app_ver", PushUtil.getAppVersion(activity));
                    
                    params.put("app_data", jsonData);
                        
                    return params;
				}
			};
					
			VolleyQueue queue = VolleyQueue.getInstance(activity);
			queue.getRequestQueue().add(request);
		}
		
		}
	}
	// Stores a new member type and drops the stored member id, so the member must be certified
	// again. matches() checks the whole string, so only a single digit from 1 to 9 passes: "3" is
	// accepted, while "12" and "0" are not. An unchanged type changes nothing.
	private void updateMemType(String memType) {
		


		Pattern p = Pattern.compile("^[1-9]");
		  
		 
			
		if(!memType.equals("")&&p.matcher(memType).matches()) {
		
			if(!memType.equals(PreferenceStore.getString(activity.getApplicationContext(), "mem_type", ""))) {
			        		
				PreferenceStore.put(activity.getApplicationContext(), "mem_type", memType);
			        		
				PreferenceStore.remove(activity.getApplicationContext(), "byappsID");
					
				 
				
			}
		}
		
		
		
	}
	// Opens the roulette screen with the coupon group and the code from a server reply.
	private void openRoulette(String couponGrp, String code) {
		
		Intent intent = new Intent(activity, RouletteActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intent.putExtra("idx", couponGrp);
		intent.putExtra("code", code);
		
		activity.startActivity(intent);
		
	}
	
	// Cookies for the domain that PushUtil derives from the current page address; may be null when
	// none are set.
	private String getCookie() {
		//return cookie	
		String domain = PushUtil.getCookieDomain(webView.getUrl());

		return CookieManager.getInstance().getCookie(domain);
	}
	// Posts an action tab point operation for the member, without the session cookie. The reply
	// clears recomPointPending, even when the reply is empty, and goes on to handleResponse.
	private void sendActionTabPoint(final String op) {

		
		
		final String uid = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
		final String memId = PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "");
		final String memType = PreferenceStore.getString(activity.getApplicationContext(), "mem_type", "");
		final String uLang = PushUtil.getLanguageShort(activity.getApplicationContext());
			
		final StringRequest request = new StringRequest(Method.POST, "https://api1.appservice.example/API5.5/app_actiontab_point.php", new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						
						recomPointPending = false;
						handleResponse(response);
						
						
					}

				}, new Response.ErrorListener() {
		
						
					@Override
					public void onErrorResponse(VolleyError error) {
							
					}
				}) {
					   
					@Override
					public Map<String, String> getHeaders() {
								
						Map<String, String> headers = new HashMap<String, String>();
						
						headers.put("Content-Type", "application/x-www-form-urlencoded");
						
					    return headers;
					}
					@Override
					protected Map<String, String> getParams() {

						Map<String, String> params = new HashMap<String, String>();  

	                    
	                    	
	                    params.put("op", op);
	                    params.put("app_id", "YOUR_APP_ID");
	                    params.put("app_uid", uid);
	                    params.put("app_os", "android");
	                    params.put("app_lang", uLang);
	                    params.put("app_ver", PushUtil.getAppVersion(activity));
	                
	                    params.put("mem_id", memId);
	                    params.put("mem_type", memType);
	                    
	                    	
	                    
	                    return params;
					}
				};
					
				VolleyQueue queue = VolleyQueue.getInstance(activity);
				queue.getRequestQueue().add(request);
		
		
	}
	// Asks whether to remove the action tab. Yes tears it down with resetRecomLayout; No animates
	// the panel back to currentY.
	private void showRemoveDialog() {
		
		confirmDialog = new MessageDialog(activity, activity.getString(R.string.app_name), activity.getString(R.string.action_tab_remove), Gravity.CENTER, activity.getString(android.R.string.yes), activity.getString(android.R.string.no), new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {

				

				resetRecomLayout();
			
				confirmDialog.dismiss();
				
			}
		},  new View.OnClickListener() {

	
			@Override
			public void onClick(View v) {

				animatePanelTo(currentY);
				confirmDialog.dismiss();

				
			}
		});
		
		confirmDialog.show();
		
	}
	
	// Opens the login screen only while the current page is on the shop's cookie domain, taken
	// from the stored home URL or the default base URL; elsewhere nothing happens. url is left in
	// a static field of LoginActivity as the address to return to.
	private void openLogin(String url) {//return url
		
		String loginUrl = PreferenceStore.getString(activity.getApplicationContext(), "homeurl", "");
		
		if(loginUrl.equals("")) loginUrl = PushUtil.getBaseUrl(activity.getApplicationContext());
		
		loginUrl = PushUtil.getCookieDomain(loginUrl);
		
		if(webView.getUrl().contains(loginUrl)){
		
			LoginActivity.pendingReturnUrl = url;
			
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			
			if(activity.getClass().getSimpleName().equals("WebviewActivity")) {
				
				intent.putExtra("fromPopview", true);
				
			}
			
			activity.startActivity(intent);
			
			}
		
		
	}
	
	// Clears popupOpened, then opens url in a WebviewActivity as an API page with no top bar,
	// sliding up.
	private void openWebviewUp(String url) {
		
		popupOpened = false;
		Intent intent = new Intent(activity, WebviewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		
		intent.putExtra("isApi", true);
		intent.putExtra("isTopbar", false);
		intent.putExtra("url", url);
		intent.putExtra("ani", "up");
		
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_up, R.anim.scale_down);
		
		
	}
	
	// Logged in means every "|"-separated tag from shop_login_cookie, or the default pair, appears
	// in the page cookies. With the default pair, the cookie "ec_mem_level=1; iscache=F" contains
	// both tags and gives true. A null or empty cookie gives false.
	final boolean isLoggedIn() {
		// logged in when every configured tag is found in the page cookie
		
		String shopLoginCookie = PreferenceStore.getString(activity.getApplicationContext(), "shop_login_cookie", "");
		
		if(shopLoginCookie.equals("")) shopLoginCookie = "ec_mem_level|iscache=F";
		
		String cookieStr = getCookie();

		if(cookieStr != null && !cookieStr.equals("") && !shopLoginCookie.equals("")) {
	            
			
			String[] tags= shopLoginCookie.split(Pattern.quote("|"));

			int bOK = 0;
			int len = tags.length;
			for(int i=0;i<len;i++) {
				if(cookieStr.contains(tags[i])) bOK++;
			}
		
			if(bOK==len) return true;
		

		}
			
	
		return false;
		
	
		
		
	}
	// If push is off or blocked, the push consent dialog shows. If push is on but retargeting is
	// off or blocked, the retarget dialog shows. With both on, nothing is shown.
	private void checkPushSettings() {
		//check push and retarget notification permission.
		
		if(PreferenceStore.getBoolean(activity.getApplicationContext(), "pushEnable", false)
				&& PushUtil.canNotify(activity.getApplicationContext(), "message")) {
				
			boolean retargetEnabled = PreferenceStore.getBoolean(activity.getApplicationContext(), "ps_retarget", false);
					
			if(!retargetEnabled || !PushUtil.canNotify(activity.getApplicationContext(), "retarget")) {
				showRetargetDialog();
						
			}
			
		}
		else {
		//show popup
			
			showPushAgreeDialog();
		}
		
		
	}
	// Calls functionName with uid, the push, retarget and lock flags, the app id, member id and
	// member type, for example "fn('u1',true,false,false,...)". This happens only when script_api
	// is "Y" or the page is on the app service host. A stored flag counts only while its channel
	// can still notify.
	private void sendPushSettings(String functionName) {
		
		final String uid = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
		
		boolean pushEnabled = PreferenceStore.getBoolean(activity.getApplicationContext(), "pushEnable", false);
		boolean retargetEnabled = PreferenceStore.getBoolean(activity.getApplicationContext(), "ps_retarget", false);
		boolean lockEnabled = PreferenceStore.getBoolean(activity.getApplicationContext(), "lockEnable", false);
		
		String memId = PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "");
		String memType = PreferenceStore.getString(activity.getApplicationContext(), "mem_type", "1");
		
		String scriptApi = PreferenceStore.getString(activity.getApplicationContext(), "script_api", "N");
		
		if(pushEnabled) {
			
			pushEnabled = PushUtil.canNotify(activity.getApplicationContext(), "message");	
		}
		if(retargetEnabled) {
			
			retargetEnabled = PushUtil.canNotify(activity.getApplicationContext(), "retarget");	
		}
		
		if(scriptApi.equals("Y")||webView.getUrl().startsWith("https://api1.appservice.example")) {
			
			String array = "('" + uid +"'," + pushEnabled + "," + retargetEnabled  + "," + lockEnabled + ",'YOUR_APP_ID','" + memId + "','" + memType +"');";
				
			evaluateScript(functionName + array);
			
			
			
		}
			
		
		
	}
	// Detaches the popup WebView, its close button and their container, and marks the overlay as
	// gone.
	private void removeOverlay() {
		
		popupContainer.removeView(windowWebView);
		popupContainer.removeView(closeButton);
		
		
		rootLayout.removeView(popupContainer);
		
		overlayVisible = false;
		
	}
	
	// showPopup tags banner popups with "ban" plus their id; a missing banner is ignored.
	private void removeBanner(String tag) {
		
		RelativeLayout layout = (RelativeLayout)rootLayout.findViewWithTag("ban"+tag);
				
		if(layout != null) {
			
			rootLayout.removeView(layout);
			
			
				
				
		}
	}
	// Closes the host only when it is a WebviewActivity, sliding down for animType "up" and to the
	// right otherwise. On other hosts nothing happens.
	private void closeWebviewActivity() {
		
		if(activity.getClass().getSimpleName().equals("WebviewActivity")) {
			
			activity.finish();
			
			if(animType.equals("up")) {
				activity.overridePendingTransition(R.anim.scale_up, R.anim.slide_out_down);
			}
			else {
				activity.overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
			}
			
			
		}
		
		
	}
	// Handles a flat JSON reply with optional msg, roulette, point and login_issue. Unlike
	// checkAppPoint, a point value here replaces the stored total outright. login_issue "1" shows
	// the login guide.
	private void handleResponse(String response) {
		
		if(!response.equals("")) {
		
			
			
			try {
				JSONObject jsonObj = new JSONObject(response);	
				
				
				String msg = jsonObj.has("msg")?jsonObj.getString("msg"):"";
				String roulette = jsonObj.has("roulette")?jsonObj.getString("roulette"):"";
				String point = jsonObj.has("point")?jsonObj.getString("point"):"";
				String loginIssue = jsonObj.has("login_issue")?jsonObj.getString("login_issue"):"";
				
				if(!point.equals("")) {
					
					PreferenceStore.put(activity.getApplicationContext(), "apppoint", Integer.parseInt(point));
					
					
				}
			
				if(!msg.equals("")) {
					boolean msgPop = false;
					
					if(jsonObj.has("msg_pop")) {
						if(jsonObj.getString("msg_pop").equals("1")) msgPop = true;
					}
					
					showMessage(msg,msgPop);
				}
				
				if(!roulette.equals("")) {
					
					openRoulette(roulette,jsonObj.getString("roulette_code"));
				}
				
				if(loginIssue.equals("1")) {
					
					//check login
					showLoginGuide();
					
				}
						      
			}catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		
	}
	// Removes the stored member id and the shop session and login values; the WebView's cookies
	// are left as they are.
	private void clearLoginData() {
		
		PreferenceStore.remove(activity.getApplicationContext(), "byappsID");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_key");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_token");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_phpsessid");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_phpsessverify");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_host");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_client_id");
		
		PreferenceStore.remove(activity.getApplicationContext(), "shop_login_exe");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_login_param");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_login_key");
		
		
	}
	// Posts a certificate request for byappsId. A reply with code "1" stores the id, the point
	// total and the social login address, which is empty when absent. A message is shown whatever
	// the code.
	private void requestLoginCert(final String byappsId) {
		
		final String uid = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
		final String memType = PreferenceStore.getString(activity.getApplicationContext(), "mem_type", "1");
		final String uLang = PushUtil.getLanguageShort(activity.getApplicationContext());
		
		final StringRequest request = new StringRequest(Method.POST, "https://api1.appservice.example/API5.5/login_cert_self.php", new Response.Listener<String>() {
					
			@Override
			public void onResponse(String response) {
						  
				
				if(loadingDialog.isShowing()) loadingDialog.dismiss();
			
			
				try{
					
					JSONArray array = new JSONObject(response).getJSONArray("result");	
					JSONObject jsonObj = array.getJSONObject(0);
					

					if(jsonObj.getString("code").equals("1")) {
					
						
						
						PreferenceStore.put(activity.getApplicationContext(), "byappsID", byappsId);
						PreferenceStore.put(activity.getApplicationContext(), "apppoint", Integer.parseInt(jsonObj.getString("app_point")));

					
						String snsUrl = jsonObj.has("sns_login_url")?jsonObj.getString("sns_login_url"):"";
						
						PreferenceStore.put(activity.getApplicationContext(), "sns_login_url", snsUrl);
						
					}
					
					if(!jsonObj.getString("msg").equals("")) {
						boolean msgPop = false;
						
						if(jsonObj.has("msg_pop")) {
							if(jsonObj.getString("msg_pop").equals("1")) msgPop = true;
						}
							
						showMessage(jsonObj.getString("msg"), msgPop);
					}
					
					
					
					
	                  
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
	
					
			@Override
			public void onErrorResponse(VolleyError error) {
				
				if(loadingDialog.isShowing()) loadingDialog.dismiss();
			}
		}) {
			   
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
								
								
								
				String cookie = response.headers.get("Set-Cookie");
							      
				PushUtil.saveString(activity, "cookie", cookie);
				return super.parseNetworkResponse(response);
			}
			@Override
			public Map<String, String> getHeaders() {
				   				
				Map<String, String> headers = new HashMap<String, String>();
						
				headers.put("Content-Type", "application/x-www-form-urlencoded");
					
				if(!PushUtil.getStringOrClear(activity, "cookie").equals("")) {
					headers.put("Cookie", PushUtil.getStringOrClear(activity, "cookie"));
				}
						
						
				return headers;
			}
			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<String, String>();  

                    
                   	
				params.put("app_op", "cert");	
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_lang", uLang);
                params.put("app_ver", PushUtil.getAppVersion(activity));
                    	
                params.put("mem_id", byappsId);
                params.put("mem_type", memType);
                    
                    	
                    
                return params;
			}
		};
					
		VolleyQueue queue = VolleyQueue.getInstance(activity);
		queue.getRequestQueue().add(request);
		
		
		
		
	}
	// Fades the guide bubble out. At the end the bubble is removed and guideShown is set, so a
	// rebuilt action tab skips the bubble while ByappsApplication.appVersion equals today's date
	// string.
	private void fadeOutGuideText() {

		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				actionTabLayout.removeView(guideText);
                guideText = null;
                
                guideShown = true;
				
				
			}

			

			
		});
		
		guideText.startAnimation(anim);


	}
	
	private void handleApiUrl(String url) {
		
		
		try {
			// The encoded text is decoded and then parsed as JSON. requestApi gets the decoded
			// text itself as app_data, together with the "api" address.
			url = URLDecoder.decode(url, "utf-8");
			
			try {

    			JSONObject object = new JSONObject(url.toString());
    			
    			if(object.has("api") && !object.getString("api").equals("")) {
    				
    				// The member's id and API cookie go only to the app's own API host, never to a host the page names
    				if(object.has("op") && object.getString("op").equals("jsi") && object.getString("api").startsWith("https://api1.appservice.example/")) {
    					
    					requestApi(url, object.getString("api"));
    					
    					
    				}
    				
    			}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		catch(UnsupportedEncodingException exception) {			
			
			
			
		}
		
	}
	// Marks today, so the appBanner command shows no banner again until the date string changes.
	private void saveNotToday() {
		PreferenceStore.put(activity.getApplicationContext(), "notToday", PushUtil.todayString());
	}
	private void sendCommonStat(String url) {
	
		// The stat data is the text between the first and second "?".
		String[] querys = url.split("\\?");

		if(querys.length>1 && !querys[1].equals("")) {	
		
			// skip a query that was already reported
			if(querys[1].equals(lastQuery)) {
				
				return;
			}
			
			// Only the last sent query is remembered: A, A sends once, but A, B, A sends three
			// times.
			lastQuery = querys[1];
			
			final String uid = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
			final String byappsID = PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "");
			final String memType = PreferenceStore.getString(activity.getApplicationContext(), "mem_type", "1");
			// The tracking code kept on the application object, sent as "tracks".
			final String track1 = ((ByappsApplication) activity.getApplication()).trackingCode;
			final String uLang = PushUtil.getLanguageShort(activity.getApplicationContext());
		
			final StringRequest request = new StringRequest(Method.POST, "https://api1.appservice.example/API5.5/app_common_stat.php", new Response.Listener<String>() {
					
				@Override
				public void onResponse(String response) {
							  
					
					
					if(!response.equals("")) {
						try{
							
							// Replies carry a "result" array; only its first element is read.
							JSONArray array = new JSONObject(response).getJSONArray("result");	
							JSONObject jsonObj = array.getJSONObject(0);
							

							if(jsonObj.getString("code").equals("1")) {
							
								if(jsonObj.has("roulette")) {
									if(!jsonObj.getString("roulette").equals("")) {
										openRoulette(jsonObj.getString("roulette"),jsonObj.getString("roulette_code"));
									}
								}
								
								if(!jsonObj.getString("msg").equals("")) {
									boolean msgPop = false;
									
									if(jsonObj.has("msg_pop")) {
										if(jsonObj.getString("msg_pop").equals("1")) msgPop = true;
									}
										
									showMessage(jsonObj.getString("msg"),msgPop);
									
								}
								
								
								
								
							}
							
					                  
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					
				}
			}, new Response.ErrorListener() {
		
						
				@Override
				public void onErrorResponse(VolleyError error) {
					
				}
			}) {
				   
				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					
					
					
					// store the session cookie for later requests
					String cookie = response.headers.get("Set-Cookie");
				      
				      
					PushUtil.saveString(activity, "cookie", cookie);

				    
					return super.parseNetworkResponse(response);
				}
				@Override
				public Map<String, String> getHeaders() {
							
					Map<String, String> headers = new HashMap<String, String>();
						
					headers.put("Content-Type", "application/x-www-form-urlencoded");
					
					if(!PushUtil.getStringOrClear(activity, "cookie").equals("")) {
						headers.put("Cookie", PushUtil.getStringOrClear(activity, "cookie"));
					}
						
						
					return headers;
				}
				@Override
				protected Map<String, String> getParams() {

					Map<String, String> params = new HashMap<String, String>();  

                    
                    	
					params.put("app_id", "YOUR_APP_ID");
					params.put("app_uid", uid);
					params.put("app_lang", uLang);
					params.put("app_os", "android");
					params.put("app_ver", PushUtil.getAppVersion(activity));
					
                	
	                    
	                
					params.put("mem_id", byappsID);
					params.put("mem_type", memType);
	                    
	               	params.put("tracks", track1);
					params.put("stat_data", querys[1]);

                    return params;
				}
			};
					
			VolleyQueue queue = VolleyQueue.getInstance(activity);
			queue.getRequestQueue().add(request);
	
		}
		
		
	}
	
	// Marks today under a separate key that belongs to the finish popup page.
	private void saveNotTodayRp() {
		PreferenceStore.put(activity.getApplicationContext(), "notToday_rp", PushUtil.todayString());
	}

	private String pendingCode = "";


	// Shows a "pop" icon or a "banner" described by a JSON string
	private void showPopup(String data) {
		// Defaults to an "alert" pop icon. A JSON error keeps the defaults for any field not yet
		// read.
		String icon = "alert";
		String type = "pop";
		String id = "";
		String bgColor = "";
		String text = "";
		String image = "";
		String link = "";
		try {
			JSONObject json = new JSONObject(data);
			type = json.has("typ") ? json.getString("typ") : "pop";
			if (json.has("ico")) {
				icon = json.getString("ico");
			}
			id = json.has("id") ? json.getString("id") : "";
			bgColor = json.has("bgc") ? json.getString("bgc") : "";
			text = json.has("txt") ? json.getString("txt") : "";
			image = json.has("img") ? json.getString("img") : "";
			link = json.has("url") ? json.getString("url") : "";
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		final RelativeLayout popupLayout = new RelativeLayout(activity);
		// A banner with an id first removes any earlier banner with the same id, so at most one
		// banner per id is shown.
		if (!id.equals("") && type.equals("banner")) {
			removeBanner(id);
			popupLayout.setTag("ban" + id);
		}
		final boolean isPop = type.equals("pop");
		final boolean isCart = icon.equals("cart");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (type.equals("pop")) {
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			popupLayout.setGravity(Gravity.CENTER);
			popupLayout.setLayoutParams(params);
			// A pop is a 100 dp circle holding a 48 dp icon, taken from the drawable named "pop_"
			// plus the icon name, for example pop_cart.
			popupLayout.getLayoutParams().width = popupLayout.getLayoutParams().height = PushUtil.dpToPx(activity, 100.0F);
			popupLayout.setBackgroundResource(R.drawable.pop_circle);
			if (!bgColor.equals("")) {
				try {
					((GradientDrawable) popupLayout.getBackground()).setColor(Color.parseColor(bgColor));
				}
				catch (Exception e) {}
			}
			int iconResource = activity.getResources().getIdentifier("pop_" + icon, "drawable", activity.getPackageName());
			ImageView iconView = new ImageView(activity);
			iconView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iconView.getLayoutParams().width = iconView.getLayoutParams().height = PushUtil.dpToPx(activity, 48.0F);
			iconView.setBackgroundResource(iconResource);
			popupLayout.addView(iconView);
		}
		else if (type.equals("banner")) {
			// A banner is 216 x 105 dp, centered 65 dp above the bottom. It holds an image when
			// one is given, and HTML text otherwise.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.setMargins(0, 0, 0, PushUtil.dpToPx(activity, 65.0F));
			popupLayout.setLayoutParams(params);
			popupLayout.getLayoutParams().width = PushUtil.dpToPx(activity, 216.0F);
			popupLayout.getLayoutParams().height = PushUtil.dpToPx(activity, 105.0F);
			popupLayout.setBackgroundResource(R.drawable.pop_banner);
			popupLayout.setClickable(true);
			if (!bgColor.equals("")) {
				try {
					((GradientDrawable) popupLayout.getBackground()).setColor(Color.parseColor(bgColor));
				}
				catch (Exception e) {}
			}
			if (!image.equals("")) {
				NetworkImageView imageView = new NetworkImageView(activity);
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				imageView.setLayoutParams(imageParams);
				imageView.getLayoutParams().width = PushUtil.dpToPx(activity, 216.0F);
				imageView.getLayoutParams().height = PushUtil.dpToPx(activity, 105.0F);
				popupLayout.addView(imageView);
				ImageLoader imageLoader = VolleyQueue.getInstance(activity).getImageLoader();
				// pop_coupon shows while the image loads, and pop_alert shows if loading fails.
				imageLoader.get(image, ImageLoader.getImageListener(imageView, R.drawable.pop_coupon,
						R.drawable.pop_alert));
				imageView.setImageUrl(image, imageLoader);
				if (!link.equals("")) {
					final String url = link;
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A tap opens the link and closes the banner.
							ByappsWebView.this.openUrl(url, "");
							ByappsWebView.this.rootLayout.removeView(popupLayout);
						}
					});
				}
			}
			else if (!text.equals("")) {
				try {
					// The text arrives URL-encoded and is rendered as HTML.
					text = URLDecoder.decode(text, "utf-8");
				}
				catch (UnsupportedEncodingException e) {}
				TextView textView = new TextView(activity);
				textView.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				textView.setGravity(Gravity.CENTER);
				textView.getLayoutParams().width = PushUtil.dpToPx(activity, 216.0F);
				textView.getLayoutParams().height = PushUtil.dpToPx(activity, 105.0F);
				textView.setLineSpacing(-20.0F, 1.0F);
				popupLayout.addView(textView);
				textView.setTextColor(PushUtil.getColorCompat(activity, R.color.text_white));
				textView.setText(Html.fromHtml(text));
				if (!link.equals("")) {
					final String url = link;
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ByappsWebView.this.openUrl(url, "");
							ByappsWebView.this.rootLayout.removeView(popupLayout);
						}
					});
				}
			}
			// An 18 dp close button in the top right corner removes the banner.
			ImageButton closeButton = new ImageButton(activity);
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			closeButton.setLayoutParams(closeParams);
			closeButton.getLayoutParams().width = closeButton.getLayoutParams().height = PushUtil.dpToPx(activity, 18.0F);
			closeButton.setBackgroundResource(R.drawable.pop_close);
			popupLayout.addView(closeButton);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ByappsWebView.this.rootLayout.removeView(popupLayout);
				}
			});
		}
		rootLayout.addView(popupLayout);

		AnimatorSet animatorSet = new AnimatorSet();
		// holds the popup for a moment after the bounce has finished
		ValueAnimator holdAnimator = ValueAnimator.ofFloat(1.0F, 0.8F);
		// The bounce runs 500 ms: a pop scales from 0.1 to 1, and a banner slides up from 400 px
		// below its place. The hold animator then runs with its default duration before the end
		// listener fires.
		ValueAnimator bounceAnimator = ValueAnimator.ofFloat(type.equals("banner") ? 400.0F : 0.1F, 1.0F);
		bounceAnimator.setDuration(500L);
		bounceAnimator.setInterpolator(new BounceInterpolator());
		bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedValue();
				if (isPop) {
					popupLayout.setScaleY(value);
					popupLayout.setScaleX(value);
				}
				else {
					popupLayout.setTranslationY(value);
				}
			}
		});
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Pops vanish after their animation; banners stay until they are closed or tapped.
				if (isPop) {
					ByappsWebView.this.rootLayout.removeView(popupLayout);
				}
				// A cart pop also adds one to the cart badge.
				if (isCart) {
					ByappsWebView.this.updateBadge("add", "cart");
				}
			}
		});
		animatorSet.play(bounceAnimator);
		animatorSet.play(holdAnimator).after(bounceAnimator);
		animatorSet.start();
	}

	private void updateProgress() {
		float current = progress;
		// Progress climbs one point per tick while below pageProgress, then creeps 0.02 per
		// tick. From 0 with a target of 70 it takes 70 ticks to reach 70, then 1500 more to reach
		// 100 and stop.
		progress = (float) (current + (pageProgress > current ? 1.0 : 0.02));
		progressBar.setProgress((int) progress);
		// At 100 the timer stops and the bar hides.
		if (progress >= 100.0F) {
			stopProgress();
		}
	}

	// style is "color|tabStyle"; the tab style falls back to the stored one
	private void setTabStyle(String style) {
		String[] values = style.split(Pattern.quote("|"));
		// An invalid color becomes white.
		if (!PushUtil.isHexColor(values[0])) {
			values[0] = "#ffffff";
		}
		String tabStyle;
		// Without a style part, the stored style's second part is used, or text_2 when nothing is
		// stored; "default_4" is used when the stored string has no "|". For "#222222" with
		// nothing stored, the style is text_2.
		if (values.length < 2) {
			String savedStyle = PreferenceStore.getString(activity.getApplicationContext(), "tabstyle", "");
			String[] savedValues = (savedStyle.equals("") ? "default|text_2" : savedStyle).split(Pattern.quote("|"));
			if (savedValues.length > 1) {
				tabStyle = savedValues[1];
			}
			else {
				tabStyle = "default_4";
			}
		}
		else {
			tabStyle = values[1];
		}
		Boolean darkColor = PushUtil.isDarkColor(values[0]);
		// White uses the line background drawable instead of a flat color.
		if (values[0].equals("#ffffff")) {
			bottomBar.setBackgroundResource(R.drawable.line_bg);
		}
		else {
			bottomBar.setBackgroundColor(Color.parseColor(values[0]));
		}
		// The bar height is set to 60 dp after layout; any failure is ignored.
		bottomBar.post(new Runnable() {
			@Override
			public void run() {
				try {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ByappsWebView.this.bottomBar.getLayoutParams();
					layoutParams.height = PushUtil.dpToPx(ByappsWebView.this.activity, 60.0F);
					ByappsWebView.this.bottomBar.setLayoutParams(layoutParams);
					ByappsWebView.this.bottomBar.setGravity(Gravity.CENTER);
				}
				catch (Exception e) {}
			}
		});

		// "_w" icons are used on dark backgrounds; the pressed state uses the other set
		final String normalSuffix = darkColor ? "_w" : "";
		String pressed = "_w";
		if (normalSuffix.equals("_w")) {
			pressed = "";
		}
		final String pressedSuffix = pressed;
		final String styleName = tabStyle;

		int index = 1;
		for (ImageButton button : tabButtons) {
			String tag = button.getTag().toString();
			// The drawable name is "tab_" + style + "_" + tag + suffix, for example
			// tab_text_2_home_w for a home tab on a dark bar.
			button.setBackgroundResource(activity.getResources()
					.getIdentifier("tab_" + tabStyle + "_" + tag + normalSuffix, "drawable", activity.getPackageName()));
			// Consumes every touch. Down shows the pressed image, and up restores the normal image
			// and calls performClick. Since the view's own touch handling never runs, the click
			// listener below fires only through that performClick.
			button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					int action = event.getAction();
					String suffix;
					if (action == MotionEvent.ACTION_DOWN) {
						suffix = pressedSuffix;
					}
					else if (action == MotionEvent.ACTION_UP) {
						view.performClick();
						suffix = normalSuffix;
					}
					else {
						return true;
					}
					view.setBackgroundResource(ByappsWebView.this.activity.getResources().getIdentifier(
							"tab_" + styleName + "_" + view.getTag().toString() + suffix, "drawable",
							ByappsWebView.this.activity.getPackageName()));
					return true;
				}
			});
			// Tab positions are 1-based and are the same index passed to setTabBadge.
			final int tabIndex = index;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ByappsWebView.this.runAction(view.getTag().toString(), tabIndex);
				}
			});
			// Tabs that never show badges get theirs cleared; the listed tabs keep the counts that
			// updateTabMenu sets.
			if (!tag.equals("news") && !tag.equals("cart") && !tag.equals("push") && !tag.equals("coupon")
					&& !tag.equals("viewed") && !tag.equals("settings")) {
				((MainActivity) MainActivity.appContext).setTabBadge(index, 0);
			}
			index++;
		}
	}

	// Cancels the task and the timer. A cancelled Timer cannot be scheduled again, so
	// startRefreshTimer creates new ones.
	final void stopProgress() {
		TimerTask task = progressTask;
		if (task != null) {
			task.cancel();
		}
		Timer timer = progressTimer;
		if (timer != null) {
			timer.cancel();
		}
		progressBar.setVisibility(View.GONE);
	}

	// State names map to the drawables "icon_favorite_" + state, such as black_on, and the tag
	// keeps the state for later reads.
	private void setFavoriteIcon(String state) {
		int iconResource = activity.getResources().getIdentifier("icon_favorite_" + state, "drawable", activity.getPackageName());
		favoriteButton.setImageResource(iconResource);
		favoriteButton.setTag(state);
	}

	// Turns a "pop" reply into an entry of the shared ByappsApplication.actionBanners list and
	// opens the action tab on it. Replies with no type, with type "none" or with no idx are
	// ignored.
	private void setActionBanner(String data) {
		if (!data.equals("")) {
			try {
				JSONObject json = new JSONObject(data);
				String eventType = json.has("event_type") ? json.getString("event_type") : "";
				String eventIdx = json.has("event_idx") ? json.getString("event_idx") : "";
				String eventCode = json.has("event_code") ? json.getString("event_code") : "";
				if (!eventType.equals("") && !eventType.equals("none") && !eventIdx.equals("")) {
					// Every entry has idx, type and code. Text entries add content, tc, bc and
					// link; image entries add content and link.
					HashMap map = new HashMap<>();
					map.put("idx", "" + eventIdx);
					map.put("type", "" + eventType);
					map.put("code", "" + eventCode);
					if (eventType.equals("text")) {
						if (json.has("event_content")) {
							map.put("content", json.getString("event_content"));
						}
						if (json.has("event_tc")) {
							map.put("tc", json.getString("event_tc"));
						}
						if (json.has("event_bc")) {
							map.put("bc", json.getString("event_bc"));
						}
						if (json.has("event_link")) {
							map.put("link", json.getString("event_link"));
						}
					}
					else if (eventType.equals("image")) {
						if (json.has("event_image")) {
							map.put("content", json.getString("event_image"));
						}
						if (json.has("event_link")) {
							map.put("link", json.getString("event_link"));
						}
					}
					// replace an earlier banner with the same idx
					for (int i = 0; i < ByappsApplication.actionBanners.size(); i++) {
						if (ByappsApplication.actionBanners.get(i).get("idx").equals(eventIdx)) {
							ByappsApplication.actionBanners.remove(i);
							break;
						}
					}
					// Added at the end. pendingActionComplete remembers the idx for a later
					// actionComplete command.
					ByappsApplication.actionBanners.add(map);
					pendingActionComplete = eventIdx;
					showActionTab(eventIdx);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Stores the URL-decoded alarm data; if decoding fails, nothing is stored.
	private void setAlarm(String data) {
		try {
			String decoded = URLDecoder.decode(data, "utf-8");
			PreferenceStore.putString(activity.getApplicationContext(), "retarget_set_data", decoded);
		}
		catch (UnsupportedEncodingException e) {}
	}

	// Requires a stored member id and shows the login guide otherwise. The amount goes as ridx of
	// a "custom" point check.
	private void setAppPoint(String data) {
		if (PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "").equals("")) {
			showLoginGuide();
		}
		else {
			checkAppPoint("custom", data);
		}
	}

	// mode is "add", "remove" or "" to toggle by the current icon state
	private void setFavorite(String mode) {
		// With no current product there is nothing to add or remove.
		if (encodedItemData.equals("")) {
			return;
		}
		String savedItems = PreferenceStore.getString(activity.getApplicationContext(), "favor_items", "");
		String iconTag = favoriteButton.getTag().toString();
		String action;
		// With mode "", the icon decides: an "_on" tag means remove, otherwise add. "remove"
		// removes, and any other mode adds.
		if (mode.equals("") ? iconTag.contains("_on") : mode.equals("remove")) {
			action = "remove";
		}
		else {
			action = "add";
		}
		String icon = iconTag.contains("_on") ? iconTag.replace("_on", "") : iconTag;

		String itemData;
		try {
			// If decoding fails, only the icon is reset to its plain state.
			itemData = URLDecoder.decode(encodedItemData, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			setFavoriteIcon(icon);
			return;
		}

		String code = "";
		String title = "";
		String thumb = "";
		String link = "";
		try {
			JSONObject item = new JSONObject(itemData);
			code = item.has("code") ? item.getString("code") : "";
			title = item.has("title") ? item.getString("title") : "";
			thumb = item.has("thum") ? item.getString("thum") : "";
			link = item.has("link") ? item.getString("link") : "";
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// All four fields are needed. Otherwise the list is left untouched and the icon is set to
		// its plain state.
		if (!code.equals("") && !title.equals("") && !thumb.equals("") && !link.equals("")) {
			JSONArray items = new JSONArray();
			boolean found = false;
			try {
				// An empty or unreadable stored list throws here and leaves items empty, as if no
				// favorites were stored.
				JSONArray savedArray = new JSONObject(savedItems).getJSONArray("items");
				int length = savedArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject saved = savedArray.getJSONObject(i);
					// For an explicit add, a match in the last position is kept and counted as
					// found, while a match elsewhere is dropped and re-added at the end below.
					// Adding A to [A, B, C] gives [B, C, A], and adding C leaves the list as it
					// is. In other modes the match is dropped, which removes it.
					if (saved.getString("code").equals(code)) {
						if (mode.equals("add")) {
							// an explicit add moves the item to the end of the list
							if (length - 1 != i) {
								found = false;
							}
							else {
								items.put(saved);
								found = true;
							}
						}
						else {
							found = true;
						}
					}
					else {
						items.put(saved);
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			if (action.equals("add")) {
				if (!found) {
					try {
						JSONObject item = new JSONObject();
						item.put("code", code);
						item.put("title", title);
						item.put("thum", thumb);
						item.put("link", link);
						items.put(item);
						// A newly added item shows the "like" pop.
						showPopup("{\"typ\":\"pop\",\"ico\":\"like\",\"bgc\":\"#ff0000\"}");
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				icon = icon + "_on";
			}

			try {
				String itemsData;
				// An empty list is stored as an empty string.
				if (items.length() > 0) {
					JSONObject itemsObject = new JSONObject();
					itemsObject.put("items", items);
					itemsData = itemsObject.toString();
				}
				else {
					itemsData = "";
				}
				PreferenceStore.putString(activity.getApplicationContext(), "favor_items", itemsData);
			}
			catch (JSONException e) {
				e.printStackTrace();
				setFavoriteIcon(icon);
				return;
			}

			String reloadMode;
			try {
				// While the favorites page is in delete mode, its reload keeps that mode.
				if (actionTabLayout.findViewWithTag("removeCancel") != null) {
					reloadMode = "remove";
				}
				else {
					reloadMode = "";
				}
			}
			catch (Exception e) {
				reloadMode = "";
			}
			((FavoriteTabFragment) tabPagerAdapter.getPage(1)).reload(reloadMode);
			// When actionTabCollapsed is false, an add switches the pager to page 1, the favorite page.
			if (!actionTabCollapsed && action.equals("add")) {
				try {
					ViewPager pager = (ViewPager) actionTabLayout.findViewWithTag("tabpager");
					if (pager != null) {
						pager.setCurrentItem(1);
					}
				}
				catch (Exception e) {}
			}
		}
		setFavoriteIcon(icon);
	}

	private int densityDpi = 160;
	private boolean fullScreen = false;
	private String pendingUrl = "";

	// Adds a product to the lock-screen list, capped at lock_limit entries (default 3), and drops
	// the oldest entry when the list is full. A product already in the list leaves it as it is.
	private void setLockItem(String encodedItemData) {
		try {
			encodedItemData = URLDecoder.decode(encodedItemData, "utf-8");

			String product_code = "";
			String product_name = "";
			String product_image = "";
			String product_url = "";
			try {
				JSONObject itemData = new JSONObject(encodedItemData.toString());

				if (itemData.has("code")) {
					product_code = itemData.getString("code");
				}
				if (itemData.has("title")) {
					product_name = itemData.getString("title");
				}
				if (itemData.has("thum")) {
					product_image = itemData.getString("thum");
				}
				if (itemData.has("link")) {
					product_url = itemData.getString("link");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// All four product fields are required.
			if (!product_code.equals("") && !product_name.equals("") && !product_image.equals("") && !product_url.equals("")) {
				boolean itemExists = false;
				// 잠금화면 설정된 제품 데이즐 추척 개수 limit
				String lockItemStr = PreferenceStore.getString(activity.getApplicationContext(), "lockjson_item", "");
				int max_limit = PreferenceStore.getInt(activity.getApplicationContext(), "lock_limit", 3);
				JSONArray itemList = new JSONArray();
				// With no stored items, or a limit of 0 or less, the list starts empty.
				if (!lockItemStr.equals("") && max_limit > 0) {
					try {
						JSONObject lockJson = new JSONObject(lockItemStr);
						JSONArray lockArray = lockJson.getJSONArray("items");
						for (int i = 0; i < lockArray.length(); ++i) {
							JSONObject data = lockArray.getJSONObject(i);
							String code = data.getString("code");
							if (code.equals(product_code)) {
								itemExists = true;
							} else {
								// once the list is full, the oldest entry is dropped
								if (lockArray.length() < max_limit ||
									lockArray.length() >= max_limit && i > 0) {
									itemList.put(data);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// With limit 3 and [A, B, C], adding D drops A and stores [B, C, D]. With [A, B],
				// adding D stores [A, B, D].
				if (!itemExists) {
					try {
						JSONObject lockItem = new JSONObject();
						lockItem.put("code", product_code);
						lockItem.put("title", product_name);
						lockItem.put("thum", product_image);
						lockItem.put("link", product_url);
						itemList.put(lockItem);

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("items", itemList);
						String jsonString = jsonObject.toString();
						PreferenceStore.putString(activity.getApplicationContext(), "lockjson_item", jsonString);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
		}
	}

	private void setProductJsonData(String encodedItemData) {
		// An empty argument keeps the previous product. When the action tab is shown, the favorite
		// button is built or re-shown.
		if (!encodedItemData.equals("")) {
			this.encodedItemData = encodedItemData;
			if (actionTabShown) {
				addFavoriteButton();
			}
			// lock-screen items are only kept while the lock screen is enabled
			if (PreferenceStore.getBoolean(activity.getApplicationContext(), "lockScreen", false)) {
				setLockItem(encodedItemData);
			}
		}
	}

	private void setSwipeRefresh(SwipeTouchListener.ScrollInfo sc) {
		// Only a downward swipe, with pull-to-refresh allowed in AppConfig, can enable refresh;
		// anything else disables it.
		if (AppConfig.swipeRefreshEnabled && sc == SwipeTouchListener.ScrollInfo.down) {
			if (this.webView.getScrollY() <= 0) {
				// A pull at the top needs two downward scroll events: the first only arms
				// pullRefreshArmed, and the second enables refresh and shows the hint. Any other scroll
				// state disarms it.
				if (!pullRefreshArmed) {
					pullRefreshArmed = true;
				} else {
					swipeRefreshLayout.setEnabled(true);
					Toast.makeText(activity, activity.getString(R.string.pull_down), Toast.LENGTH_SHORT).show();
				}
			} else {
				pullRefreshArmed = false;
				swipeRefreshLayout.setEnabled(false);
			}
		} else {
			pullRefreshArmed = false;
			swipeRefreshLayout.setEnabled(false);
		}
	}

	// User-Agent 설정 함수
	private void setUserAgent(boolean show_wv){
		WebSettings settings = this.webView.getSettings();
		String userAgent = settings.getUserAgentString();
		// Without show_wv, "; wv" and then any remaining "wv" are removed from the agent string.
		if(!show_wv){
			userAgent = userAgent.replace("; wv", "").replace("wv", "");
		}
		// The language and app version tokens are appended once only, when the added token is not
		// already present.
		if(!userAgent.contains("Byapps")){
			userAgent += " AppLang/"+ PushUtil.getLanguageCode(activity.getApplicationContext()) + " Byapps/5.5 AppVer/" +
				PushUtil.getAppVersion(activity.getApplicationContext());
		}

		settings.setUserAgentString(userAgent);
	}


	final void startRefreshTimer() {
		// Starts a fresh simulated progress run from 0.
		progressBar.setVisibility(View.VISIBLE);
		pageProgress = 0;
		progress = 0f;

		// With favoriteButtonAdded set, a new load clears the product data and hides the favorite button.
		if (favoriteButtonAdded && favoriteButton.getVisibility() == View.VISIBLE) {
			encodedItemData = "";
			favoriteButton.setVisibility(View.GONE);
		}

		// Any earlier run is cancelled, so only one timer updates the bar.
		if (progressTask != null) {
			progressTask.cancel();
		}
		if (progressTimer != null) {
			progressTimer.cancel();
		}

		// Timer tasks run on the timer's own thread, so each tick is posted to handler.
		progressTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						updateProgress();
					}
				});
			}
		};
		progressTimer = new Timer();
		// Ticks every 10 ms with no initial delay. Climbing to a page progress of 100 takes 100
		// ticks, about one second.
		progressTimer.schedule(progressTask, 0, 10);
	}

	// Drops every entry with the given code; if the list ends up empty, the key is removed.
	private void removeLockItem(String productCd) {
		String lockItemStr = PreferenceStore.getString(activity.getApplicationContext(), "lockjson_item", "");
		JSONArray lockItemList  = new JSONArray();
		if (!lockItemStr.equals("")) {
			try {
				JSONObject lockJson = new JSONObject(lockItemStr);
				JSONArray items = lockJson.getJSONArray("items");
				for (int i = 0; i < items.length(); ++i) {
					JSONObject obj = items.getJSONObject(i);
					String jsonCode = obj.getString("code");
					if (!jsonCode.equals(productCd)) {
						lockItemList.put(obj);
					}
				}
				if(lockItemList.length() > 0){
					JSONObject newJson = new JSONObject();
					newJson.put("items",lockItemList);
					String json = newJson.toString();
					PreferenceStore.putString(activity.getApplicationContext(), "lockjson_item", json);
				} else {
					PreferenceStore.remove(activity.getApplicationContext(), "lockjson_item");
				}

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void showNotice() {
		NoticateUtil.show(activity);
	}

	private void removeFavoriteButton(){
		if(favoriteButton != null){
			rootLayout.removeView(favoriteButton);
			favoriteButton = null;
			// Resetting favoriteButtonAdded keeps startRefreshTimer from dereferencing the now-null
			// favoriteButton.
			favoriteButtonAdded = false;
		}
	}

	private void resizeSwipeLayout() {
		// The float bottom position is truncated to int after subtracting topBarHeight.
		swipeRefreshLayout.getLayoutParams().height = (int)this.lastBottomY - this.topBarHeight;
		swipeRefreshLayout.requestLayout();
	}

	// Builds a loader script that defines a queue function on window and appends each script URL
	// as an async script tag, into body or before the first script when there is no body. It then
	// queues the device id, the retarget flag and the OS.
	private void buildInjectScript() {
		String appId = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
		String rtsc = PreferenceStore.getString(activity.getApplicationContext(), "retarget_set", "");
		String mai = PreferenceStore.getString(activity.getApplicationContext(), "mai_set", "N");
		// Only "Y" is kept; any other value becomes "N".
		rtsc = rtsc.equals("Y")  ? "Y" : "N";

		List<String> scriptUrls = new ArrayList<String>();
		scriptUrls.add(AppConfig.scriptUrl);

		// The second script URL is added unless mai_set is "N" or empty.
		if (!mai.equals("N") && !mai.equals("")) {
			scriptUrls.add(AppConfig.extraScriptUrl);
		}

		// Joined with "','" so the list fits inside the quoted array literal: a and b become
		// 'a','b'.
		String scripts = TextUtils.join("','", scriptUrls);

		injectScript = "(function(b,a,r,s){b[s]=b[s]||function(c,d){b[s][c]=d};var ij=['" +
			scripts + "'];for(var i=0;i<ij.length;i++){var aa=a.createElement(r);aa.type='text/javascript';aa.async=true;aa.defer=true;aa.charset='utf-8';aa.src=ij[i];" +
			"if(a.body!=null) a.body.appendChild(aa); else{var bb=a.getElementsByTagName(r)[0];bb.parentNode.insertBefore(aa,bb);}}" +
			"})(window,document,'script','barsQ');" +
			"barsQ('caid','hotpingcom');barsQ('cdid','app');barsQ('cuid','');barsQ('uuid','" + appId + "');" +
			"barsQ('rtsc','" + rtsc + "');barsQ('os','android');";
	}

	private void createHiddenWebView() {
		// Hidden WebView with no cache and the main view's user agent. It is added to the layout
		// but never shown.
		subWebView = new WebView(activity);
		rootLayout.addView(subWebView);
		subWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		subWebView.getSettings().setJavaScriptEnabled(true);
		subWebView.getSettings().setBuiltInZoomControls(true);
		subWebView.getSettings().setDisplayZoomControls(false);
		subWebView.getSettings().setSupportZoom(true);
		subWebView.getSettings().setUseWideViewPort(true);
		subWebView.getSettings().setLoadWithOverviewMode(true);
		subWebView.getSettings().setDomStorageEnabled(true);
		subWebView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());
		subWebView.setVisibility(View.GONE);
		subWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Alerts are confirmed and confirms are cancelled at once, so no dialog from the
				// hidden page waits for the user.
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				result.cancel();
				return true;
			}
		});
		// The retry count is reset for each new hidden view.
		this.loginRetryCount = 0;
		subWebView.setWebViewClient(new WebViewFinishHandler(this));
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Cookies, including third-party ones, are accepted for the hidden view.
		cookieManager.setAcceptThirdPartyCookies(subWebView, true);
	}

	private void openSettings() {
		this.popupOpened = false;

		// With auto-login on, SettingsActivity's static login flag is computed from the page
		// cookies before the screen opens.
		if(PushUtil.getAutoLogin(activity)){
			SettingsActivity.loggedIn = this.isLoggedIn();
		}

		Intent intent = new Intent(activity, SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
	}


	public void showPushAgreeDialog() {
		// The date and the ability to notify are read when the dialog is built, not when a button
		// is pressed.
		final String today = PushUtil.todayString();
		final boolean notifyAllowed = PushUtil.canNotify(activity, "message");

		// If a message dialog is already showing, it is left alone and nothing new is shown.
		if (messageDialog == null || (messageDialog != null && !messageDialog.isShowing())) {
			messageDialog = new MessageDialog(activity, activity.getString(R.string.app_name),
				String.format(activity.getString(R.string.push_agree), activity.getString(R.string.app_name)), Gravity.CENTER,
				activity.getString(R.string.agree),
				activity.getString(android.R.string.cancel),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// On Agree with notifications allowed, it stores the date, turns on push
						// and its three subscription flags, and tells the main screen. With
						// notifications blocked it opens the system settings page instead and
						// stores no flag.
						if (notifyAllowed) {
							PreferenceStore.putString(activity.getApplicationContext(), "pushAgreeCheckDate", today);
							PreferenceStore.putBoolean(activity.getApplicationContext(), "pushEnable", true);
							PreferenceStore.putBoolean(activity.getApplicationContext(), "ps1", true);
							PreferenceStore.putBoolean(activity.getApplicationContext(), "ps2", true);
							PreferenceStore.putBoolean(activity.getApplicationContext(), "ps4", true);
							((MainActivity) MainActivity.appContext).sendPushState("", "1");
						} else {
							Intent intent;
							// Below API 26 the app details page opens; from 26 the app's
							// notification settings page opens.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
								intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel stores the date, turns push off and tells the main screen.
						PreferenceStore.putString(activity.getApplicationContext(), "pushAgreeCheckDate", today);
						PreferenceStore.putBoolean(activity.getApplicationContext(), "pushEnable", false);
						((MainActivity) MainActivity.appContext).sendPushState("", "0");
						messageDialog.dismiss();
					}
				}
			);
			messageDialog.show();
		}
	}

	// The host activity must forward this call. Code 1 answers the single-file callback, 10002 the
	// API 19 helper, 2 the multi-file chooser from openFileChooser, and 1001 shows the push dialog
	// again.
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1) {
			if (this.uploadCallback == null) {
				return;
			}
			// A cancelled or empty result is answered with null.
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
			this.uploadCallback.onReceiveValue(result);
			this.uploadCallback = null;
		} else if (requestCode == 10002) {
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
			FileChooserHelper.getInstance(activity, this.webView).handleResult(result);
		} else if (requestCode == 2) {
			if (this.fileChooserCallback == null) {
				return;
			}
			Uri[] results = null;

			if (resultCode == Activity.RESULT_OK) {
				String dataString;
				// A result intent gives either several URIs in its clip data or one data string.
				// When both exist, the data string wins below and replaces the clip list.
				if (intent != null) {
					dataString = intent.getDataString();
					ClipData clipData = intent.getClipData();
					if (clipData != null) {
						results = new Uri[clipData.getItemCount()];
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}
				} else {
					// No intent means the camera wrote to its output URI. Loading the image tests
					// whether a photo exists, and if that fails the video URI is returned.
					try {
						MediaStore.Images.Media.getBitmap(activity.getContentResolver(), this.cameraImageUri);
						dataString = this.cameraImageUri.toString();
					} catch (IOException e) {
						dataString = this.cameraVideoUri.toString();
					}
				}

				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				}
			}

			// The callback is always answered, with null on cancel. It and the camera URIs are
			// then cleared, so the next chooser starts fresh.
			this.fileChooserCallback.onReceiveValue(results);
			this.fileChooserCallback = null;
			this.cameraImageUri = null;
			this.cameraVideoUri = null;
		} else if (requestCode == 1001) {
			showPushAgreeDialog();
		}
	}
	
	// The host activity must forward this call. Code 111 follows the storage and camera request
	// from onShowFileChooser, code 1002 follows the location request, and other codes are ignored.
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 111) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.openFileChooser();
			} else {
				Toast.makeText(activity, activity.getString(R.string.toast_filechoose_disable), Toast.LENGTH_SHORT).show();
			}
			return;
		} else if (requestCode != 1002) {
			return;
		}

		// The held location callback gets the outcome and is asked to retain it.
		if (this.geoCallback != null) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.geoCallback.invoke(this.geoOrigin, true, true);
			} else {
				this.geoCallback.invoke(this.geoOrigin, false, true);
			}
		}
	}

    // The last JavaScript alert or confirm dialog, kept so that its button listeners dismiss it.
    private MessageDialog jsDialog;



    //레이아웃

    //팝업


    //하단탭 구성요소













    final class JsBridge {
        /**
         * Pages reach this as byappsJSI. Bridge calls arrive off the UI thread, so the scheme URL
         * is rebuilt and handled on the UI thread: callAPI("getAppPoint", "cb") gives
         * <scheme>://getAppPoint?cb. An empty or "undefined" query adds nothing.
         */
        @JavascriptInterface
        public void callAPI(final String scheme, final String query) {

            webView.post(new Runnable() {
                public void run() {

                    String scheme2 = "byapps://" + scheme;

                    if (query != null && !query.equals("") && !query.equals("undefined")) {
                        scheme2 += "?" + query;
                    }

                    handleScheme(scheme2);
                }
            });
        }
    }

    // Must be called once, before anything else on this view. It sets up settings and the user
    // agent, the bridge and cookies, the chrome and view clients, and the download, scroll and
    // touch listeners. It then sets the bottom bar layout, the tab buttons in slot order, the
    // finish buttons and the tab style.
    public void initWebView(final Activity hostActivity, String encoding, ProgressBar progressBar, int topBarHeight,
                            LinearLayout bottomLayout, String bottomMenu, Boolean runInjectScript, Boolean enableBottomBar, Boolean hideBottomBarOnScroll,
                            ImageButton prevButton, ImageButton nextButton, ImageButton leftButton, ImageButton rightButton, ImageButton navButton5, ImageButton navButton6,
                            Button finishButton, Button dismissButton) {

        this.activity = hostActivity;
        this.topBarHeight = topBarHeight;
        this.navEnabled = enableBottomBar;
        this.hideBottomBarOnScroll = hideBottomBarOnScroll;

        this.progressBar = progressBar;
        if (this.progressBar != null) {
            this.progressBar.setProgress(R.drawable.progress_bar); //프로그레스바 이미지 설정
        }

        // The swipe layout comes from the host activity's layout. A pull refresh stops the
        // simulated progress and reloads the page.
        swipeRefreshLayout = this.activity.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_col1, R.color.refresh_col2, R.color.refresh_col3);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ByappsWebView.this.progressBar != null) {
                    if (ByappsWebView.this.progressBar.getVisibility() == View.VISIBLE) {
                        ByappsWebView.this.stopProgress();
                    }
                }

                ByappsWebView.this.swipeRefreshLayout.setRefreshing(true);
                pullRefreshing = true;
                ByappsWebView.this.webView.reload();
            }
        });

        // Stays disabled until setSwipeRefresh arms it from swipe gestures.
        swipeRefreshLayout.setEnabled(false);

        buildInjectScript();

        loadingDialog = new Dialog(hostActivity, R.style.NewDialog);
        // Not touch-modal: touches outside the loading dialog reach the window below it.
        loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        View view = LayoutInflater.from(hostActivity).inflate(R.layout.progress_circle, null);
        loadingDialog.setContentView(view);

        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();

        // JavaScript 허용
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File access stays enabled for this view.
        settings.setAllowFileAccess(true);

        //설정 시 확대 기능 활성화
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Allowing multiple windows and script-opened windows sends window.open through
        // onCreateWindow.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Insecure pictures on a secure page still show; insecure scripts are blocked
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Media may start playing without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // 다국어 & 페이지 텍스트 인코딩
        settings.setDefaultTextEncodingName(encoding);

        // UA 변경 : 웹소스 & 어플소스 분기
        String myUA = " AppLang/" + PushUtil.getLanguageCode(this.activity.getApplicationContext()) + " " + "Byapps/5.5" + " " + "AppVer/" + PushUtil.getAppVersion(this.activity.getApplicationContext());
        // The agent gets language and app version tokens, and a WebviewActivity host adds one more
        // token that marks that host.
        if (this.activity.getClass().getSimpleName().equals("WebviewActivity")) {
            myUA += " ByappsWebView";
        }
        String userAgentString = webView.getSettings().getUserAgentString() + myUA;
        webView.getSettings().setUserAgentString(userAgentString);

        // js interface
        webView.addJavascriptInterface(new ByappsWebView.JsBridge(), "byappsJSI");

        // Pages reach JsBridge through the name byappsJSI set just above. Cookies, including
        // third-party ones, are accepted for this view.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // The root and action tab containers come from the host activity's layout, so both must
        // exist there.
        rootLayout = activity.findViewById(R.id.mainBody);
        actionTabLayout = activity.findViewById(R.id.expander_body);

        WebChromeClient webChromeClient = new WebChromeClient() {
            private View customView;
            private FullscreenContainer fullscreenContainer;
            private WebChromeClient.CustomViewCallback customViewCallback;

            // Adds or clears the fullscreen window flag. When clearing, it also resets the custom
            // view's system UI to visible.
            private void setFullscreen(boolean on) {
                Window window = activity.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (on) {
                    params.flags |= bits;
                } else {
                    params.flags &= ~bits;
                    if (customView != null) {
                        customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
                window.setAttributes(params);
            }

            // Black full-screen holder for custom views such as fullscreen video. It consumes
            // every touch, so none reach the page below.
            final class FullscreenContainer extends FrameLayout {

                public FullscreenContainer(Context context) {
                    super(context);
                    setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
                }

                @Override
                public boolean onTouchEvent(MotionEvent evt) {
                    return true;
                }

            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress){
                // Only records the real progress; the timer moves the bar toward it.
                pageProgress = newProgress;

                if (navEnabled) {
                    ByappsWebView.this.updateNavButtons(false);
                }
            }

            @Override
            public void onShowCustomView(View view, int i, CustomViewCallback callback){

                // The older overload with an orientation argument delegates to the two-argument
                // one.
                onShowCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                // A second custom view requested while one is shown is refused at once.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                fullscreenContainer = new FullscreenContainer(activity);
                fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
                decor.addView(fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
                customView = view;
                setFullscreen(true);
                customViewCallback = callback;

                // When rotation is otherwise locked, fullscreen video may follow the sensor if
                // auto-rotate is on. Hiding the view returns to portrait.
                if(!AppConfig.allowRotation) {
                    if (PushUtil.isAutoRotateOn(activity)) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }
                setFullscreen(false);
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                decor.removeView(fullscreenContainer);
                fullscreenContainer = null;
                customView = null;
                // The callback is told the custom view is gone after the container has been
                // removed.
                customViewCallback.onCustomViewHidden();

                if(!AppConfig.allowRotation) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                super.onExceededDatabaseQuota(url, databaseIdentifier, quota,estimatedDatabaseSize, totalQuota, quotaUpdater);
            }

            // Shows a native yes/no dialog and answers the page's confirm with the chosen button.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                jsDialog = new MessageDialog(activity,
                        activity.getString(R.string.app_name),
                        message, Gravity.CENTER,
                        ByappsWebView.this.activity.getString(android.R.string.yes),
                        ByappsWebView.this.activity.getString(android.R.string.no),
                        new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        result.confirm();
                        jsDialog.dismiss();
                    }
                }, new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        result.cancel();
                        jsDialog.dismiss();
                    }
                });
                jsDialog.show();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                //Handle URL Schemes
                if (message.startsWith("byapps://")) {

                    // Alerts that start with the custom scheme are commands. They go to
                    // handleScheme and are confirmed at once, with no dialog.
                    handleScheme(message);
                    result.confirm();
                    return true;
                }


                // Other alerts show a one-button native dialog that confirms when pressed.
                jsDialog = new MessageDialog(activity,
                        ByappsWebView.this.activity.getString(R.string.app_name), message, "",
                        Gravity.CENTER, ByappsWebView.this.activity.getString(android.R.string.yes),
                        new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        result.confirm();
                        jsDialog.dismiss();
                    }
                });
                jsDialog.show();

                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // A chooser callback still pending is answered with null first, so only the newest
                // one is kept.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }

                fileChooserCallback = filePathCallback;

                // From API 23, missing storage or camera permission is requested with code 111,
                // and the chooser opens later from onRequestPermissionsResult. Returning true
                // tells WebView the callback will be answered later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

                    if (!hasPermissions(perms)) {
                        ActivityCompat.requestPermissions(ByappsWebView.this.activity, perms, 111);
                        return true;
                    }

                }

                ByappsWebView.this.openFileChooser();

                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // An open popup is replaced: its views are removed before the new ones are built.
                if (overlayVisible) {
                    popupContainer.removeView(windowWebView);
                    popupContainer.removeView(closeButton);
                    rootLayout.removeView(popupContainer);
                }

                // Cancelling the loading dialog only dismisses it.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        arg0.dismiss();
                    }
                });

                // Builds a full-size container raised 20 dp above the page, with a 40 dp close
                // button at the bottom and the new WebView above it.
                popupContainer = new RelativeLayout(ByappsWebView.this.activity);
                LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                popupContainer.setLayoutParams(ll2);
                popupContainer.setElevation(PushUtil.dpToPx(ByappsWebView.this.activity, 20));
                rootLayout.addView(popupContainer);

                // The generated id lets the popup WebView be laid out above the close button.
                int closeButtonId = View.generateViewId();

                closeButton = new Button(ByappsWebView.this.activity);

                RelativeLayout.LayoutParams bbp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bbp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bbp.setMargins(0, 0, 0, 0);
                bbp.height = PushUtil.dpToPx(ByappsWebView.this.activity.getApplicationContext(), 40);

                closeButton.setLayoutParams(bbp);
                closeButton.setPadding(0, 10, 0, 10);
                closeButton.setBackgroundResource(R.drawable.line_bg);
                closeButton.setTextColor(PushUtil.getColorCompat(ByappsWebView.this.activity, R.color.button_text_color));

                closeButton.setText(ByappsWebView.this.activity.getString(R.string.close_window));
                closeButton.setId(closeButtonId);
                popupContainer.addView(closeButton);

                // The close button asks the popup page to close itself, which leads to
                // onCloseWindow and removeOverlay.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        ByappsWebView.this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                windowWebView.evaluateJavascript("self.close();", null);
                            }
                        });
                    }
                });

                windowWebView = new WebView(ByappsWebView.this.activity);
                RelativeLayout.LayoutParams b = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                b.addRule(RelativeLayout.ABOVE, closeButtonId);

                windowWebView.setLayoutParams(b);
                popupContainer.addView(windowWebView);

                WebSettings settings = windowWebView.getSettings();
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setJavaScriptEnabled(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setSupportZoom(true);
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);

                settings.setUserAgentString(webView.getSettings().getUserAgentString());

                // The popup shares this chrome client, so its alerts, confirms, file choosers and
                // nested windows are handled the same way.
                windowWebView.setWebChromeClient(this);
                windowWebView.setWebViewClient(new ByappsViewClient() {

                    @Override
                    public void onPageStarted(WebView onCreateView, final String url, Bitmap favicon) {
                        super.onPageStarted(onCreateView, url, favicon);

                        // 웹 주소가 아닌 스킴은 opener 창에서 처리
                        if (!url.startsWith("http:") && !url.startsWith("https:")) {
                            // A non-web URL other than about:blank is sent to the opener window by
                            // setting its location, quoted as a JSON string literal, and the popup
                            // stops loading.
                            if (!url.equals("about:blank")) {
                                ByappsWebView.this.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        windowWebView.evaluateJavascript("opener.location.href=" + JSONObject.quote(url) + ";", null);
                                    }
                                });
                                windowWebView.stopLoading();
                            }
                        } else {
                            // Web URLs show the loading dialog until onPageFinished.
                            loadingDialog.show();
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        loadingDialog.dismiss();

                        // Cookies are written to storage after each popup page finishes.
                        CookieManager.getInstance().flush();
                    }

                });

                ((WebViewTransport) resultMsg.obj).setWebView(windowWebView);
                // Hands the new WebView to the opener through the transport message. Returning
                // true tells WebView the window was created.
                resultMsg.sendToTarget();
                overlayVisible = true;
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);

                // The page's window.close removes the overlay.
                removeOverlay();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Any callback held earlier is dropped. With permission granted, or below API 23,
                // the origin is allowed and remembered; otherwise the callback waits for request
                // 1002.
                geoCallback = null;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(ByappsWebView.this.activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, true);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    ActivityCompat.requestPermissions(ByappsWebView.this.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1002);
                }
            }

        };

        webView.setWebChromeClient(webChromeClient);
        // The main view uses WebViewCallbacks, which is told whether to run the inject script.
        webView.setWebViewClient(new WebViewCallbacks(this, runInjectScript));

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {


                // The file name is the last path segment of the download URL.
                Uri sourceUri = Uri.parse(url);

                String fileNm = sourceUri.getLastPathSegment();

                downloadFile(sourceUri, fileNm);
            }
        });


        // From API 23 this scroll listener drives the slides; below it, the touch listener does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View webView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    // Scrolling is ignored while the keyboard is shown.
                    if (keyboardShown) return;

                    WebView view = (WebView) webView;

                    float actualH = (float) view.getHeight();

                    if (contentScale <= 0) {
                        contentScale = 1f;
                    }

                    // The content height is scaled and multiplied by density to get pixels: 2000
                    // content units at scale 1 and density 3 give 6000 px.
                    float contentHeightScaled = view.getContentHeight() * contentScale;
                    float density = getResources().getDisplayMetrics().density;
                    final float availH = contentHeightScaled * density;

                    // With a 6000 px content height, an 1800 px view and a 180 px reserve, bottomY
                    // is 4020; scrolling to 4020 or beyond counts as reaching the end.
                    float bottomY = availH - actualH - bottomOffset2;
                    // Scrolling up by more than 10 px, or reaching the end, shows the bar and, in
                    // portrait, the tab.
                    float scrollTop = (float) scrollY;

                    if (scrollY + 10 < oldScrollY || scrollTop >= bottomY) {
                        // 아래부터 위로 스크롤 할 시

                        if (actionTabShown) {
                            if (!landscape && scrollY + 10 < oldScrollY && !scrollDirection.equals("move")) {
                                scrollDirection = "up";
                                slideActionTab();
                            }
                        }

                        if (hideBottomBarOnScroll && !bottomMenuState.equals("move")) {
                            bottomMenuState = "up";
                            slideToolBar();
                        }

                        return;
                    } else if (scrollY > oldScrollY + 10 && scrollTop < bottomY) {
                        // 위에서 아래로 스크롤 할 시

                        if (actionTabShown) {
                            // Scrolling down by more than 10 px before the end hides the tab in
                            // portrait and, with scroll hiding on, the bar.
                            if (!landscape && !scrollDirection.equals("move")) {
                                scrollDirection = "down";
                                slideActionTab();
                            }

                        }

                        if (hideBottomBarOnScroll) {
                            if (!bottomMenuState.equals("move")) {
                                bottomMenuState = "down";
                                slideToolBar();
                            }
                        }

                        return;
                    }


                }
            });
        }

        // 확장메뉴 자동실행 리스너
        final SwipeTouchListener swipe = new SwipeTouchListener(ByappsWebView.this.activity) {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Below API 23, touch down resets both states. Each move compares scrollY with the
                // previous value kept in bottomBarHeight to pick up or down, and touch up starts
                // the slides.
                int index = event.getAction();
                switch (index) {
                    case MotionEvent.ACTION_MOVE:
                        // Counts only during a touch and once the bar position is known.
                        if (touching && (bottomOffset > 0)) {
                            float scrollY = webView.getScrollY();
                            if (bottomBarHeight < scrollY && lastBottomY <= bottomOffset + bottomOffset2) {
                                scrollDirection = "down";
                                bottomMenuState = "down";

                            } else if (bottomBarHeight > scrollY && lastBottomY >= bottomOffset) {
                                scrollDirection = "up";
                                bottomMenuState = "up";

                            }

                            bottomBarHeight = scrollY;

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                contentScale = webView.getScale();
                            }

                            if (contentScale <= 0) {
                                contentScale = 1f;
                            }

                            float contentHeightScaled = webView.getContentHeight() * contentScale;

                            // At the end of the content, the bar and the tab are set to show and
                            // the touch stops counting.
                            if ((int) scrollY >= (int) Math.floor(contentHeightScaled) - webView.getHeight()) {
                                lastBottomY = bottomOffset;
                                touching = false;
                                scrollDirection = "up";
                                bottomMenuState = "up";
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        bottomMenuState = "";
                        scrollDirection = "";
                        break;
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        touching = false;
                        // The action tab slides in whatever direction the moves left it; the bar
                        // slides only when a direction was set.
                        if (actionTabShown) slideActionTab();

                        if (hideBottomBarOnScroll && !bottomMenuState.equals("")) {
                            slideToolBar();
                        }
                        break;
                }

                // The event also goes to the inherited gesture detector, whose result decides
                // whether the event is consumed.
                return gestureDetector.onTouchEvent(event);
            }

            @Override
            public boolean onSwipeStateChanged(ScrollInfo scrollInfo) {

                // The swipe state only updates pull-to-refresh.
                setSwipeRefresh(scrollInfo);

                return false;
            }
        };

        // 스와이프 새로고침 상태만 처리하는 리스너
        final SwipeTouchListener swipe2 = new SwipeTouchListener(ByappsWebView.this.activity) {

            @Override
            public boolean onSwipeStateChanged(ScrollInfo scrollInfo) {

                setSwipeRefresh(scrollInfo);

                return false;
            }
        };

        // API 23 미만에서는 스크롤 리스너 대신 터치로 스크롤 방향을 판단
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            webView.setOnTouchListener(swipe);
        } else {
            webView.setOnTouchListener(swipe2);
        }

        this.bottomBar = bottomLayout;
        // The reserve starts at 60 dp before the first layout pass.
        this.bottomOffset2 = PushUtil.dpToPx(activity, (60));

        if (navEnabled) {
            // Placing the bar needs the window frame, so it waits for layout.
            bottomBar.post(new Runnable() {
                public void run() {
                    adjustLayoutForWindow();
                }
            });
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        this.prevButton = findViewById(R.id.prevBtn);

        // The slot order here (prev, next, left, right, fifth, menu) gives the tab numbers 1 to 6
        // that runAction, setTabStyle and setBadgeForAction use.
        tabButtons = new ArrayList<>();

        this.prevButton = prevButton;
        tabButtons.add(this.prevButton);
        this.nextButton = nextButton;
        tabButtons.add(this.nextButton);
        this.leftButton = leftButton;
        tabButtons.add(this.leftButton);
        this.rightButton = rightButton;
        tabButtons.add(this.rightButton);
        this.navButton5 = navButton5;
        tabButtons.add(this.navButton5);
        this.menuButton = navButton6;
        tabButtons.add(this.menuButton);

        // Both history buttons start disabled.
        updateNavButtons(true);

        if ((finishButton != null)) {

            // On the finish popup page, the finish button marks the day for that popup and shows
            // the notice. Elsewhere it marks the day for the app banner and closes the screen.
            finishButton.setAlpha((float) 0.7);
            finishButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {

                    if (baseUrl.contains("/API5.5/app_finish_popup.php")) {
                        saveNotTodayRp();
                        showNotice();
                    } else {
                        saveNotToday();
                        closeWebviewActivity();
                    }
                }
            });
        }
        if ((dismissButton != null)) {
            dismissButton.setAlpha((float) 0.7);
            // Works like the finish button but does not mark the day.
            dismissButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    if (baseUrl.contains("/API5.5/app_finish_popup.php")) {
                        showNotice();
                    } else {
                        closeWebviewActivity();
                    }
                }
            });
        }

        // Styles the tabs from the caller's "color|style" string.
        setTabStyle(bottomMenu);
        if (this.activity.getClass().getSimpleName().equals("MainActivity")) {
            createHiddenWebView();
        }
        // Long presses reach onCreateContextMenu.
        this.activity.registerForContextMenu(webView);

        this.activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener(){

            @Override
            public void onSystemUiVisibilityChange(int visibility){

                // A system UI change lays out the bar again after the next layout pass and
                // rebuilds a shown action tab when ByappsApplication.enabled is set.
                relayoutPending = true;

                bottomBar.post(new Runnable() {
                    public void run() {
                        adjustLayoutForWindow();

                        if(actionTabShown && ByappsApplication.enabled) {
                            showActionTab("");
                        }
                    }
                });
            }

        });
    }

    private String tabSets = "";

    // Deletes files recursively under dir, or under the app cache directory when dir is null.
    // Directories are kept, only emptied. An unreadable directory, whose listFiles returns null,
    // ends the walk silently.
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
        // An empty referer gets a default. The referer keeps its host and path but takes the
        // scheme of baseUrl, or of the current page when baseUrl is empty, so an https referer
        // with an http base becomes http.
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

    // On MainActivity, rebuilds the six tab slots from stored settings and refreshes the badges;
    // then restyles the tabs when the bar is enabled.
    public void updateTabMenu(boolean isTabMenu){
        if(activity.getClass().getSimpleName().equals("MainActivity")) {
            String tmpTabSets, spPrevShow, spNextShow, spLeftShow, spRightShow, spLinkShow, spMenuShow;
            String tmpTab2Url = "", tmpTab1Url = "", tmpTab3Url = "", tmpTab4Url = "", tmpTab5Url = "", tmpTab6Url = "";
            String[] tmpTabSetsArr;
            int badgeCount, newsBadge, pushBadge, couponBadge, cartBadge, badgeViewed;
            buildInjectScript();
            if (isTabMenu && navEnabled) {
                // Defaults for the six slots when nothing is stored.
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
                        if (!tmpTabSetsArr[i].equals("")) {
                            // For example, "home{}" gives ["home"] and sets only the action, while
                            // "cart{}page" sets the URL as well.
                            String[] tmpArr = tmpTabSetsArr[i].split(Pattern.quote("{}"));
                            // "{}" alone, with neither action nor url, keeps the slot's default too
                            if (tmpArr.length == 0) continue;
                            if (i == 0) {
                                spPrevShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpTab1Url = tmpArr[1];
                            } else if (i == 1) {
                                spNextShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpTab2Url = tmpArr[1];
                            } else if (i == 2) {
                                spLeftShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpTab3Url = tmpArr[1];
                            } else if (i == 3) {
                                spRightShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpTab4Url = tmpArr[1];
                            } else if (i == 4) {
                                spLinkShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpTab5Url = tmpArr[1];
                            } else if (i == 5) {
                                spMenuShow = tmpArr[0];
                                if (tmpArr.length > 1) tmpTab6Url = tmpArr[1];
                            }
                        }
                    }
                }
                // A slot whose action is "none" hides its container.
                prevButton.setTag(spPrevShow);
                RelativeLayout prevContainer = (RelativeLayout) activity.findViewById(R.id.tabmenu1);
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
                tabButtons = new ArrayList<>();
                tabButtons.add(prevButton);
                tabButtons.add(nextButton);
                tabButtons.add(leftButton);
                tabButtons.add(rightButton);
                tabButtons.add(navButton5);
                tabButtons.add(menuButton);
                // Slot URLs stay empty unless the stored entry has one, so a stored set without
                // URLs clears any earlier ones.
                tab1Url = tmpTab1Url;
                tab2Url = tmpTab2Url;
                tab3Url = tmpTab3Url;
                tab4Url = tmpTab4Url;
                tab5Url = tmpTab5Url;
                tab6Url = tmpTab6Url;
            }
            newsBadge = PreferenceStore.getInt(activity.getApplicationContext(), "badge_news", 0);
            pushBadge = PreferenceStore.getInt(activity.getApplicationContext(), "badge_push", 0);
            couponBadge = PreferenceStore.getInt(activity.getApplicationContext(), "badge_coupon", 0);
            cartBadge = PreferenceStore.getInt(activity.getApplicationContext(), "badge_cart", 0);
            badgeViewed = PreferenceStore.getInt(activity.getApplicationContext(), "badge_viewed", 0);
            // The settings tab and the app icon show the news, push and coupon counts together;
            // cart and viewed are left out.
            badgeCount = newsBadge + pushBadge + couponBadge;
            setBadgeForAction("cart", cartBadge);
            setBadgeForAction("news", newsBadge);
            setBadgeForAction("push", pushBadge);
            setBadgeForAction("coupon", couponBadge);
            setBadgeForAction("viewed", badgeViewed);
            setBadgeForAction("settings", badgeCount);

            PushUtil.updateBadge(activity.getApplicationContext(), badgeCount);
        }
        if(navEnabled) {
            String tabStyle = PreferenceStore.getString(activity.getApplicationContext(), "tabstyle", "");
            // Falls back to the default style string.
            if (tabStyle.equals("")) tabStyle = "default|text_2";
            setTabStyle(tabStyle);
            updateNavButtons(false);
        }
    }

    // True when the package manager knows the package, false otherwise.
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

    // Asks for retargeting consent unless a message dialog is showing. Agree turns it on when that
    // channel can notify, and otherwise opens the system notification settings. Cancel turns it
    // off. Both buttons report to the main screen.
    public void showRetargetDialog() {
        final boolean retarget = PushUtil.canNotify(activity, "retarget");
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
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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

    // Runs the script on the UI thread and ignores its result.
    public void evaluateScript(final String script) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    // Without a stored member id, the login guide shows at most once, until setRecomPoint resets
    // loginGuideShown. With an id, a pending recom point is sent.
    public void ensureByappsId() {
        if (PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "").equals("")) {
            if (!loginGuideShown) {
                loginGuideShown = true;
                showLoginGuide();
            }
        } else {
            if (recomPointPending)
                sendActionTabPoint("recom");
        }
    }

    private ImageButton favoriteBtn, leftBtn, rightBtn;
    private RelativeLayout rootView;    // 루트 레이아웃
    private ArrayList<ImageButton> btnArray = new ArrayList<>();// 버튼 배열
    private boolean recordDragOrigin = false;                        // 첫 터치 시 시작 Y좌표 기록 여부
    private int actionTabHeight = 160;                               // 기본 액션 팝업 높이(dp)
    private boolean bannerOpen = false;
    private String referer = "";
    /**
     * 액션 탭 팝업 표시하기
     *
     * @param initialBannerIdx 처음 선택할 배너 idx (없으면 빈 문자열)
     */
    @SuppressWarnings("deprecation")
    public void showActionTab(String initialBannerIdx) {
        // The tab is built only on the activity whose simple class name is "MainActivity", and
        // only while the keyboard is closed and the screen is not in landscape. In every other case
        // an already visible tab root is hidden, and nothing else changes.
        if(!activity.getClass().getSimpleName().equals("MainActivity") || keyboardShown || landscape) {
            if(actionTabLayout.getVisibility()==View.VISIBLE) actionTabLayout.setVisibility(View.GONE);
            return;
        }
        // The old tab is torn down first, so each call builds a fresh one.
        resetRecomLayout();
        // 액션 팝업 높이값 초기화
        actionTabHeight = 160;
        // 배너 항목이 있는 경우 높이 추가
        if(ByappsApplication.actionBanners.size()>0) actionTabHeight = actionTabHeight + 120;

        actionTabLayout.setVisibility(View.VISIBLE);
        // 하단바 표시 시 추가 값 계산
        int bottomHide = 0;
        // A visible bottom bar adds 60 dp below the panel.
        if(bottomBar.getVisibility()==View.VISIBLE) bottomHide = 60;

        // 액션 팝업 확장 할당 높이값과 기본 표시값 가져오기
        int openHeight = PushUtil.dpToPx(activity, actionTabHeight + 20 + bottomHide);
        // openHeight is the full panel and margin the part left showing. With banners (280 dp), a
        // visible bar and density 2, openHeight is 720 px and margin 160 px, so the container's
        // bottom margin is -560 px.
        int margin = PushUtil.dpToPx(activity, 20 + bottomHide);
        int calcMargin = openHeight - margin;
        RelativeLayout.LayoutParams p =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        p.setMargins(0, 0, 0, (calcMargin) * -1);
        actionTabLayout.setLayoutParams(p);

        // The tab is marked shown before its views are built.
        actionTabShown = true;

        // The panel color comes from actiontab_color, or else from the color part of the tab
        // style. It becomes white when it is not a valid hex color.
        String color = PreferenceStore.getString(activity.getApplicationContext(), "actiontab_color", "");
        if(color==null || color.equals("")) {
            color = PreferenceStore.getString(activity.getApplicationContext(), "tabstyle", "");
            if(color.equals("")) color = "default|text_2";
            String[] styles = color.split(Pattern.quote("|"));
            color = styles[0];
        }
        if(!PushUtil.isHexColor(color)) color = "#ffffff";
        Boolean dark = PushUtil.isDarkColor(color);

        // 배너
        bannerLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        bannerParams.setMargins(0, 0, 0, 0);
        bannerLayout.setLayoutParams(bannerParams);
        // The panel has the full open height; only its top part shows until it is expanded.
        bannerLayout.getLayoutParams().height = openHeight;
        float pixelDp = PushUtil.dpToPx(activity, 20);
        bannerLayout.setBackgroundResource(R.drawable.expander_bg);
        bannerLayout.setElevation(pixelDp);
        bannerLayout.setClickable(true);
        int bannerLayoutId = View.generateViewId();
        bannerLayout.setId(bannerLayoutId);
        actionTabLayout.addView(bannerLayout);

        bottomBar.setElevation(pixelDp);
        // 배너 색상
        try{ bannerLayout.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN); }catch (Exception e) {}

        // The guide bubble is built when it has not been dismissed yet, or while
        // ByappsApplication.appVersion differs from today's date string.
        if(!guideShown || (guideShown && !ByappsApplication.appVersion.equals(PushUtil.todayString()))) {
            if(guideText!=null) { actionTabLayout.removeView(guideText); guideText = null; }
            guideText = new TextView(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, PushUtil.dpToPx(activity, 10));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            // The bubble is anchored to the banner by id, so bannerLayout must already have its id
            // and sit in the same parent, actionTabLayout.
            params.addRule(RelativeLayout.ABOVE, bannerLayoutId);
            guideText.setLayoutParams(params);
            guideText.setText(activity.getString(R.string.action_tab_guide));
            guideText.setTextSize(12);
            guideText.setLines(1);
            guideText.setTypeface(guideText.getTypeface(),Typeface.BOLD);
            guideText.setTextColor(PushUtil.getColorCompat(activity, R.color.text_white));
            guideText.setBackgroundResource(R.drawable.msg_bubble);
            actionTabLayout.addView(guideText);

            // 안내 문구 애니메이션
            bannerLayout.post(new Runnable() {
                @Override
                public void run() {
                    bounceGuideText();
                }
            });
        }

        // 이동 영역
        LinearLayout layoutTouch = new LinearLayout(activity);
        // A 20 dp strip at the top of the panel is the drag handle area.
        layoutTouch.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layoutTouch.setOrientation(LinearLayout.HORIZONTAL);
        layoutTouch.getLayoutParams().height = PushUtil.dpToPx(activity, 20);
        layoutTouch.setGravity(Gravity.CENTER);
        layoutTouch.setClickable(true);
        bannerLayout.addView(layoutTouch);
        // 이동 버튼
        RelativeLayout layoutHandle = new RelativeLayout(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutHandle.setLayoutParams(layoutParams);
        layoutHandle.getLayoutParams().width = PushUtil.dpToPx(activity, 30);
        layoutHandle.getLayoutParams().height = PushUtil.dpToPx(activity, 5);
        if(dark) layoutHandle.setBackgroundResource(R.drawable.indicator_white);
        else layoutHandle.setBackgroundResource(R.drawable.indicator);
        layoutHandle.setAlpha((float)0.5);
        layoutTouch.addView(layoutHandle);

        int padding17 = PushUtil.dpToPx(activity, 17);
        // 버튼
        RelativeLayout layoutBtn = new RelativeLayout(activity);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams2.setMargins(padding17, PushUtil.dpToPx(activity, 20), padding17, 0);
        layoutBtn.setLayoutParams(layoutParams2);
        layoutBtn.getLayoutParams().height = PushUtil.dpToPx(activity, 30);
        layoutBtn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        bannerLayout.addView(layoutBtn);

        int tabId = 0;
        RelativeLayout.LayoutParams tabParams;
        // 추천
        final Button recomBtn = new Button(activity);
        tabParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        tabParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        recomBtn.setLayoutParams(tabParams);
        recomBtn.setPadding(padding17, 0, padding17, 0);
        recomBtn.setGravity(Gravity.CENTER);
        tabId = View.generateViewId();
        recomBtn.setId(tabId);
        recomBtn.setText(activity.getString(R.string.action_tab_recom));
        recomBtn.setTextSize(12);
        recomBtn.setStateListAnimator(null);
        // setRecomTitle finds this button by its tag.
        recomBtn.setTag("expandRecomTitle");
        // 스타일적용
        if(dark) {
            recomBtn.setBackgroundResource(R.drawable.round_tab_button_w);
            recomBtn.setTextColor(PushUtil.getColorCompat(activity, R.color.text_white));
        } else {
            recomBtn.setBackgroundResource(R.drawable.round_tab_button);
            recomBtn.setTextColor(PushUtil.getColorCompat(activity, R.color.text_default));
        }
        layoutBtn.addView(recomBtn);

        // 즐겨찾기 탭
        final Button likeBtn = new Button(activity);
        tabParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        tabParams.addRule(RelativeLayout.RIGHT_OF, tabId);
        tabParams.setMargins(padding17, 0, 0, 0);
        likeBtn.setLayoutParams(tabParams);
        likeBtn.setPadding(padding17, 0, padding17, 0);
        likeBtn.setGravity(Gravity.CENTER);
        likeBtn.setText(activity.getString(R.string.action_tab_favor));
        likeBtn.setTextSize(12);
        likeBtn.setStateListAnimator(null);
        // 스타일적용
        if(dark) {
            likeBtn.setBackgroundResource(R.drawable.round_tab_button_line_w);
            likeBtn.setTextColor(PushUtil.getColorCompat(activity, R.color.text_white));
        } else {
            likeBtn.setBackgroundResource(R.drawable.round_tab_button_line);
            likeBtn.setTextColor(PushUtil.getColorCompat(activity, R.color.text_default));
        }
        layoutBtn.addView(likeBtn);

        // 새로고침, 삭제버튼
        final ImageButton modifyBtn = new ImageButton(activity);
        tabParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tabParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        tabParams.setMargins(padding17, 0, 0, 0);
        modifyBtn.setLayoutParams(tabParams);
        modifyBtn.getLayoutParams().width = PushUtil.dpToPx(activity, 30);
        modifyBtn.getLayoutParams().height = PushUtil.dpToPx(activity, 30);
        // The tag is the button's state: "reload" on page 0, "remove" or "removeCancel" on page 1.
        modifyBtn.setTag("reload");
        // 스타일적용
        if(dark) {
            modifyBtn.setImageResource(R.drawable.icon_actiontab_refresh_w);
            modifyBtn.setBackgroundResource(R.drawable.round_tab_button_line_w);
        } else {
            modifyBtn.setImageResource(R.drawable.icon_actiontab_refresh);
            modifyBtn.setBackgroundResource(R.drawable.round_tab_button_line);
        }
        layoutBtn.addView(modifyBtn);

        final ViewPager pager = new ViewPager(activity);
        RelativeLayout.LayoutParams rlpager = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlpager.setMargins(padding17, PushUtil.dpToPx(activity, 50), padding17, 0);
        pager.setLayoutParams(rlpager);
        pager.getLayoutParams().height = PushUtil.dpToPx(activity, 80);
        int pagerId = View.generateViewId();
        pager.setId(pagerId);
        // setFavorite finds the pager by this tag.
        pager.setTag("tabpager");
        bannerLayout.addView(pager);

        // The tab is built only on a MainActivity (checked above), whose own adapter keeps the pages,
        // even when a newer main screen has opened since. The listeners assume adapter page 0 is a
        // RecommendTabFragment and page 1 is a FavoriteTabFragment.
        tabPagerAdapter = ((MainActivity)activity).createTabPagerAdapter();
        pager.setAdapter(tabPagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                // On page 0 the button becomes reload, and a favorites page left in delete mode is
                // taken out of it.
                if(position==0) {
                    final String tag = modifyBtn.getTag().toString();
                    modifyBtn.setTag("reload");
                    if(dark) {
                        recomBtn.setBackgroundResource(R.drawable.round_tab_button_w);
                        likeBtn.setBackgroundResource(R.drawable.round_tab_button_line_w);
                        modifyBtn.setImageResource(R.drawable.icon_actiontab_refresh_w);
                        modifyBtn.setBackgroundResource(R.drawable.round_tab_button_line_w);
                    } else {
                        recomBtn.setBackgroundResource(R.drawable.round_tab_button);
                        likeBtn.setBackgroundResource(R.drawable.round_tab_button_line);
                        modifyBtn.setImageResource(R.drawable.icon_actiontab_refresh);
                        modifyBtn.setBackgroundResource(R.drawable.round_tab_button_line);
                    }
                    if(tag.equals("removeCancel"))((FavoriteTabFragment)tabPagerAdapter.getItem(1)).setEditMode("removecancel");
                } else if(position==1) {
                    // On page 1 the button becomes remove.
                    modifyBtn.setTag("remove");
                    if(dark) {
                        recomBtn.setBackgroundResource(R.drawable.round_tab_button_line_w);
                        likeBtn.setBackgroundResource(R.drawable.round_tab_button_w);
                        modifyBtn.setImageResource(R.drawable.icon_actiontab_remove_w);
                        modifyBtn.setBackgroundResource(R.drawable.round_tab_button_line_w);
                    } else {
                        recomBtn.setBackgroundResource(R.drawable.round_tab_button_line);
                        likeBtn.setBackgroundResource(R.drawable.round_tab_button);
                        modifyBtn.setImageResource(R.drawable.icon_actiontab_remove);
                        modifyBtn.setBackgroundResource(R.drawable.round_tab_button_line);
                    }
                }
            }
        });

        recomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reload refreshes the recommendations. remove puts the favorites page in delete
                // mode and switches the tag to removeCancel, and removeCancel leaves delete mode
                // and switches back.
                String tag = v.getTag().toString();
                if(tag.equals("reload")) {//새로고침
                    ((RecommendTabFragment)tabPagerAdapter.getItem(0)).reload();
                } else if(tag.equals("remove")) {//삭제,취소전환
                    ((FavoriteTabFragment)tabPagerAdapter.getItem(1)).setEditMode("remove");
                    modifyBtn.setTag("removeCancel");
                    if(dark) modifyBtn.setImageResource(R.drawable.icon_actiontab_remove_cancel_w);
                    else modifyBtn.setImageResource(R.drawable.icon_actiontab_remove_cancel);
                } else if(tag.equals("removeCancel")) {//삭제,취소전환
                    ((FavoriteTabFragment)tabPagerAdapter.getItem(1)).setEditMode("");
                    modifyBtn.setTag("remove");
                    if(dark) modifyBtn.setImageResource(R.drawable.icon_actiontab_remove_w);
                    else modifyBtn.setImageResource(R.drawable.icon_actiontab_remove);
                }
            }
        });

        // 이미 처리된 로그인, 알림 배너 항목 삭제
        if(ByappsApplication.actionBanners.size()>0) {
            // Banners for tasks already done are dropped: "L" when a member id is stored, and "M"
            // when both notifications are on and allowed. Only the last index of each kind is
            // kept.
            int idx_auth = -1;// 로그인
            int idx_set = -1; // 설정
            for(int i=0; i<ByappsApplication.actionBanners.size(); i++) {
                HashMap<String, String> map = ByappsApplication.actionBanners.get(i);
                if(map.get("code").equals("L")) {
                    // 로그인한 회원시 삭제
                    String m_id = PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "");
                    if(!m_id.equals("")) idx_auth = i;
                } else if(map.get("code").equals("M")) {
                    // 알림 설정
                    boolean a_setting = PreferenceStore.getBoolean(activity.getApplicationContext(), "pushEnable", false);
                    boolean b_setting = PreferenceStore.getBoolean(activity.getApplicationContext(), "ps_retarget", false);
                    if(a_setting) {
                        if(!PushUtil.canNotify(activity.getApplicationContext(), "message")) a_setting = false;
                    }
                    if(b_setting) {
                        if(!PushUtil.canNotify(activity.getApplicationContext(), "retarget")) b_setting = false;
                    }
                    // 두 알림 모두 설정된 경우
                    if(a_setting && b_setting) idx_set = i;
                }
            }
            // 뒤쪽 항목부터 삭제해야 앞쪽 인덱스가 유지됨
            if(idx_set > idx_auth) {
                ByappsApplication.actionBanners.remove(idx_set);
                if(idx_auth!=-1) ByappsApplication.actionBanners.remove(idx_auth);
            } else {
                if(idx_auth!=-1) ByappsApplication.actionBanners.remove(idx_auth);
                if(idx_set!=-1) ByappsApplication.actionBanners.remove(idx_set);
            }
        }

        // A banner pager, with one dot per banner below it, is added only when banners remain.
        if(ByappsApplication.actionBanners.size()>0) {
            final BannerPager bnrPager = new BannerPager(activity);
            RelativeLayout.LayoutParams bnrParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            bnrParams.setMargins(padding17, PushUtil.dpToPx(activity, 8), padding17, 0);
            bnrParams.addRule(RelativeLayout.BELOW, pagerId);
            bnrPager.setLayoutParams(bnrParams);
            bnrPager.getLayoutParams().height = PushUtil.dpToPx(activity, 100);
            int bnrId = View.generateViewId();
            bnrPager.setId(bnrId);
            bannerLayout.addView(bnrPager);

            final BannerPagerAdapter adapter = new BannerPagerAdapter(activity);
            int selIdx = 0;
            for (int i = 0; i < ByappsApplication.actionBanners.size(); i++) {
                HashMap<String, String> map = ByappsApplication.actionBanners.get(i);
                adapter.addItem(map);
                // selIdx ends as the last item whose "idx" matches initialBannerIdx, or 0. initialBannerIdx
                // must not be null, and when it is non-empty every item needs an "idx".
                if(!initialBannerIdx.equals("")) if(map.get("idx").equals(initialBannerIdx)) selIdx = i;
            }
            bnrPager.setAdapter(adapter);
            bnrPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) { }
                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) { }
                @Override
                public void onPageSelected(int position) { highlightDot(position); }
            });

            bnrPager.setOnItemClickListener(new BannerPager.BannerItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The clicked item is dropped from actionBanners at once. It is found by itself, not
                    // by position, since the list may already have shrunk before the tab is rebuilt.
                    HashMap<String, String> item = adapter.getItem(position);
                    ByappsApplication.actionBanners.remove(item);
                    String flag = item.get("code");
                    // For a logged-in member, a login banner only collapses and rebuilds the tab.
                    // Otherwise the login screen opens with the current page as the return
                    // address, and handling continues.
                    if(flag.equals("L")) {
                        // 로그인한 회원시
                        String m_id = PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "");
                        if(!m_id.equals("")) {
                            pendingReload = true;
                            animatePanelTo(collapsedY);
                            return;
                        }
                        openLogin(webView.getUrl());
                    } else if(flag.equals("M")) {
                        // 알림 설정
                        boolean a_setting = PreferenceStore.getBoolean(activity.getApplicationContext(), "pushEnable", false);
                        boolean b_setting = PreferenceStore.getBoolean(activity.getApplicationContext(), "ps_retarget", false);
                        // 설정이 켜진 경우 실제 알림 가능 여부 확인
                        if(a_setting) {
                            a_setting = PushUtil.canNotify(activity.getApplicationContext(), "message");
                        }
                        if(b_setting) {
                            b_setting = PushUtil.canNotify(activity.getApplicationContext(), "retarget");
                        }
                        // 두 알림 모두 설정된 경우
                        if(a_setting && b_setting) {
                            pendingReload = true;
                            animatePanelTo(collapsedY);
                            return;
                        }
                        // When the two notifications are not both on, the consent dialog shows and
                        // handling continues.
                        checkPushSettings();
                    }
                    // The clicked banner's link, if any, loads here with a fixed referer. The
                    // panel collapses and rebuilds, and a "click" request is sent whose reply is
                    // ignored.
                    clickedBannerIdx = item.get("idx");
                    String url  = item.get("link");
                    // 개별링크 사용인경우
                    if(!url.equals("")) loadUrlWithReferer(url, "https://api1.app-vendor.example/actiontab-banner");
                    pendingReload = true;
                    animatePanelTo(collapsedY);
                    requestActionBanner(clickedBannerIdx, "click");
                }
            });

            final LinearLayout layoutDot = new LinearLayout(activity);
            RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            dotParams.setMargins(padding17, 0, padding17, 0);
            dotParams.addRule(RelativeLayout.BELOW, bnrId);
            layoutDot.setLayoutParams(dotParams);
            layoutDot.setOrientation(LinearLayout.HORIZONTAL);
            layoutDot.getLayoutParams().height = PushUtil.dpToPx(activity, 20);
            layoutDot.setGravity(Gravity.CENTER);
            layoutDot.setClickable(true);
            bannerLayout.addView(layoutDot);

            // Dots are 5 dp with 3 dp side margins, and the selected dot is opaque.
            final int dotSize = PushUtil.dpToPx(activity, 5);
            final int dotSpace = PushUtil.dpToPx(activity, 3);
            for (int i = 0; i < ByappsApplication.actionBanners.size(); i++) {
                final LinearLayout dotLayout = new LinearLayout(activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(dotSpace, 0, dotSpace, 0);
                dotLayout.setLayoutParams(params);
                dotLayout.getLayoutParams().width = dotSize;
                dotLayout.getLayoutParams().height = dotSize;
                int dotColor = R.drawable.dot_page;
                if(dark) dotColor = R.drawable.dot_page_w;
                dotLayout.setBackgroundResource(dotColor);
                dotLayout.setTag("dotpage_"+i);
                if(i!=selIdx) dotLayout.setAlpha((float)0.5);
                layoutDot.addView(dotLayout);
            }
            // When the matched banner is not the first, the pager scrolls to it.
            if(selIdx>0) {
                bnrPager.setCurrentItem(selIdx,true);
            }
        }

        // When the tab opens without a banner idx, the first touch down records the drag origin;
        // with an idx, the post below sets it.
        recordDragOrigin = initialBannerIdx.equals("");

        layoutTouch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 첫 터치 위치 기록
                        if(recordDragOrigin) {
                            dragOriginY = event.getRawY();
                            recordDragOrigin = false;
                        }
                        // 이동버튼 터치
                        // 안내 메시지 사라지기
                        if(guideText!=null) fadeOutGuideText();
                        isDragging = true;
                        break;
                    // 액션 팝업 이동중
                    case MotionEvent.ACTION_MOVE:
                        // Only while dragging: moveY follows the finger, measured from collapsedY.
                        // With collapsedY 1500, an origin of 1520 and the finger at 1220, moveY is
                        // 1200.
                        if(isDragging) {
                            actionTabLayout.setAlpha(1.0f);
                            layoutHandle.setAlpha(1.0f);
                            int rawY = (int) event.getRawY();
                            // 펼쳐진 상태기준 이동 Y좌표 산출
                            float moveY = rawY - dragOriginY + collapsedY;
                            float target = expandedY - PushUtil.dpToPx(activity, 20);// 펼친 위치보다 20dp 위까지만 이동
                            // Below collapsedY the panel still follows the finger, which makes the
                            // close gesture possible, but currentY stays collapsed. At or above
                            // the target, the panel stops 20 dp past the expanded position.
                            if(moveY >= collapsedY) {
                                currentY = collapsedY;
                            } else if(moveY <= target) {
                                currentY = expandedY;
                                moveY = target;
                            } else {
                                currentY = moveY;
                            }
                            // 액션버튼 숨김
                            if(favoriteButtonAdded && moveY <= favoriteButton.getY() && expandedY<=favoriteButton.getY()+50)
                                favoriteButton.setVisibility(View.GONE);
                            // The panel moves directly during the drag; animatePanelTo settles it
                            // on release.
                            bannerLayout.setY(moveY);
                        }
                        break;
                    // 액션 팝업 이동 후 손을 뗐을시
                    case MotionEvent.ACTION_UP:
                        isDragging = false;
                        layoutHandle.setAlpha((float) 0.5);
                        // 이동한 좌표값
                        float getY = bannerLayout.getY();
                        // 펼친 위치와 접힌 위치의 중간값
                        float half = expandedY + ((collapsedY - expandedY) / 2);
                        //close
                        if(AppConfig.actionTabClosable && actionTabCollapsed && (getY - 150) > collapsedY) {
                            // Reached when the panel, collapsed and closable, is released more
                            // than 150 px below collapsedY: with collapsedY 1500, a release at
                            // 1700 asks to remove the tab.
                            showRemoveDialog();
                        } else {
                            // Otherwise the panel snaps to the nearer end. With expandedY 1000 and
                            // collapsedY 1500 the midpoint is 1250, so a release at 1200 expands
                            // the panel.
                            if(half > getY) {// 확장
                                currentY = expandedY;
                            } else {// 축소
                                currentY = collapsedY;
                            }
                            // 액션버튼 표시
                            if(favoriteButtonAdded) {
                                // A favorite button overlapping the open panel hides on expand and
                                // comes back on collapse when a product is set.
                                if(expandedY<=favoriteButton.getY()+50) {
                                    if(currentY==expandedY) favoriteButton.setVisibility(View.GONE);
                                    else if(currentY==collapsedY && !encodedItemData.equals("")) favoriteButton.setVisibility(View.VISIBLE);
                                }
                            }
                            animatePanelTo(currentY);
                        }
                        break;
                }
                return true;
            }
        });
        // This runs after layout so that actionTabLayout has a measured height.
        bannerLayout.post(new Runnable() {
            @Override
            public void run() {
                // The collapsed Y leaves only margin showing at the bottom of the container.
                collapsedY = actionTabLayout.getHeight() - calcMargin - margin;
                // Below 200 px the container is not sized yet, so the bottom of the visible window
                // frame, minus margin and 24 dp, is used instead.
                if(collapsedY < 200) {
                    Rect rectangle = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
                    collapsedY = rectangle.bottom - margin - PushUtil.dpToPx(activity, 24);
                }
                // The expanded position sits actionTabHeight - 40 dp above the collapsed one. For 160
                // dp at density 2 that is 240 px.
                expandedY = collapsedY - PushUtil.dpToPx(activity, actionTabHeight-40);
                // No touch-down will record an origin here, because recordDragOrigin is false, so one
                // is set 39 dp below the collapsed line.
                if(!initialBannerIdx.equals("")) dragOriginY = collapsedY + PushUtil.dpToPx(activity, 39);
                // Without an idx the tab opens collapsed; with one it opens expanded on the given
                // banner.
                animatePanelTo((initialBannerIdx.equals("") ? collapsedY : expandedY));
                // The favorite button's limits depend on collapsedY, so after a plain open the
                // button is rebuilt.
                if(favoriteButtonAdded && initialBannerIdx.equals("")) {
                    removeFavoriteButton();
                    addFavoriteButton();
                }
            }
        });
    }
    /**
     * 안내 말풍선
     */

    private boolean showing = false;
    private String lastListUrl = "";
    // Set when shouldOverrideUrlLoading sees an empty URL; the next web navigation then reads
    // login_id from the cookies.
    private boolean containsFavor = false;

    // Sets the favorite icon to its base name, plus "_on" when the current product's code is in
    // the stored favorites. With favorites stored but no product, the icon is left as it is.
    public void refreshFavorState()
    {
        String likeConfig = PreferenceStore.getString(activity.getApplicationContext(), "favor_items", "");
        String toggleTag = favoriteButton.getTag().toString();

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

        // The button hides while the panel is open and the button overlaps the expanded area.
        if (favoriteButtonAdded)
        {
            if (!actionTabCollapsed && (expandedY <= (favoriteButton.getY() + 50)))
            {
                favoriteButton.setVisibility(GONE);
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

    // Removes every action tab view, hides and resets the container, and marks the tab hidden and
    // collapsed. Before the container has been found, it does nothing.
    public void resetRecomLayout()
    {
        if (actionTabLayout != null)
        {
            if (bannerLayout != null)
            {
                bannerLayout.removeAllViews();
                actionTabLayout.removeView(bannerLayout);
                bannerLayout = null;
            }
            actionTabLayout.removeAllViews();
            actionTabLayout.setVisibility(GONE);
            actionTabLayout.setY(0);
            actionTabLayout.clearAnimation();
            actionTabLayout.requestLayout();
            actionTabShown = false;
            actionTabCollapsed = true;
        }
    }

    // Places the bottom bar at the bottom of the visible window frame, minus bottomOffset2. For a
    // frame bottom of 2200, top 75 and reserve 180, the bar Y is 1945.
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

            // Portrait only: the stored window size WH/WW is refreshed whenever the height has not
            // shrunk by more than 200 px at the same width.
            if (!landscape)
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

            // After 100 ms the swipe layout is resized and the bar is moved, and a bar left down
            // slides back up.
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

    // Puts ByappsApplication.serverUrl on the recommend tab button when both exist.
    public void setRecomTitle()
    {
        Button expandBtn = (Button) actionTabLayout.findViewWithTag("expandRecomTitle");

        if (expandBtn != null && !ByappsApplication.serverUrl.equals(""))
        {
            expandBtn.setText(ByappsApplication.serverUrl);
        }
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu)
    {
        super.onCreateContextMenu(menu);

        // A long press on an image offers one item that downloads the image from its URL; an
        // invalid URL shows a network error toast.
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

    // Arms or disarms the recom point request, and lets the login guide show again.
    public void setRecomPoint(boolean pending)
    {
        recomPointPending = pending;
        loginGuideShown = false;
    }

    // Base of the popup windows' view client. It reports load errors, refuses certificates that
    // cannot be verified, and routes non-web schemes to apps or to handleScheme.
    public class ByappsViewClient extends WebViewClient
    {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Older callback: any code except 404 marks hadHttpError, and a toast shows the code.
            if (errorCode != 404)
            {
                hadHttpError = true;
            }

            String msg = activity.getString(R.string.network_error) + "\n[error code:" + errorCode + "]";
            showMessage(msg, false);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // Main frame only: a 404 or host lookup failure marks hadHttpError, and any error
            // shows a toast with its code.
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
            // HTTP errors on the main frame show their status code.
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

            // Only one SSL dialog shows at a time, and its button cancels the load.
            if (handler != null && (confirmDialog == null || !confirmDialog.isShowing()))
            {
                // The user is told, and the page is not loaded over a certificate that cannot be verified
                String message = String.format(activity.getString(R.string.ssl_error), PushUtil.getBaseUrl(activity.getApplicationContext()));
                confirmDialog = new MessageDialog(activity, activity.getString(R.string.app_name), message, "", Gravity.CENTER, activity.getString(android.R.string.ok), new View.OnClickListener()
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
            // Any URL containing .mp4 is offered to a video player.
            if (url.contains(".mp4"))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                // A player app plays it; without one the page plays it itself
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            }
            else if (url.startsWith("about:"))
            {
                // about: URLs are not loaded.
                return true;
            }
            else if (!url.startsWith("http://") && !url.startsWith("https://"))
            {
                // Intent URIs: one that no activity handles but that names a package opens the
                // store search for that package. One with data becomes a plain view of that data.
                if (url.startsWith("intent:"))
                {
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(url,
                                Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        return false;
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

                    if (intent.getDataString() != null) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));
                    } else {
                        // A link without data starts its own intent, as a browser does: never at a named component
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }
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
                    // Payment and messaging schemes first check for their app's fixed package.
                    // Without it, a message or a store page is shown.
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
                    // Custom scheme commands go to handleScheme.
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
                    // sms, tel, mailto and geo open the matching system action; without a handler,
                    // WebView tries the URL itself.
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try
                    {
                        activity.startActivity(i);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        return false;
                    }
                }
                else if (url.startsWith("tel:"))
                {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try
                    {
                        activity.startActivity(i);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        return false;
                    }
                }
                else if (url.startsWith("mailto:"))
                {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try
                    {
                        activity.startActivity(i);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        return false;
                    }
                }
                else if (url.startsWith("geo:"))
                {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try
                    {
                        activity.startActivity(i);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        return false;
                    }
                }
                else
                {
                    // Any other scheme is tried as a view intent, and a message shows if nothing
                    // handles it.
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

                // WebView does not load non-web URLs, unless a branch above returned false.
                return true;
            }
            else {
                // Once containsFavor is set, the next web navigation looks for login_id in the
                // cookies. From "a=1; login_id=user_01; b=2" it takes "user_01" and requests a
                // certificate; another cookie must follow it. The flag clears once exactly one
                // login_id is found.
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
                    // Retarget pages without a bars_rcode cookie get one, set from the byapps_no
                    // query value and expiring after seven days (604800 s).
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
                    // With auto-login on, reaching the stored logout address, or the default one,
                    // clears the stored login data.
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

                // Web URLs fall through to the default behavior and load in the popup.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }
}
