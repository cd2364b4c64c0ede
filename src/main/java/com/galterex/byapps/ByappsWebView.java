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

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ByappsWebView extends WebView {

    Activity activity;
    private TabPagerAdapter host;
    WebView webView = this;
    public WebView mainWebView;
    public WebView subWebView;

    private LinearLayout bottomBar;
    private RelativeLayout rootLayout;
    public RelativeLayout rootLayout2;

    private ArrayList<ImageButton> tabButtons = new ArrayList<>();
    float contentScale;
    private float bottomBarHeight;
    float bottomOffset;
    private float bottomOffset2;
    ProgressBar progressBar;

    private String encodedItemData = "";

    Dialog loadingDialog;
    public boolean pageLoaded = false;
    public boolean hidden = false;
    private Uri cameraImageUri;
    private Uri fallbackImageUri;
    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> fileChooserCallback;
    private GeolocationPermissions.Callback geoCallback;
    public boolean expanded = false;
    private boolean bannerShown = false;
    private boolean isDragging = true;
    private boolean dialogShown = false;
    private boolean pageWasScrolled = false;
    private boolean pendingReload = false;
    private float scrollY;
    private float collapsedY;
    private float buttonTriggerY;
    private float currentY;
    private Timer progressTimer;
    private TimerTask progressTask;
    private ImageButton leftButton;
    private ImageButton rightButton;

    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton menuButton;
    private ImageButton navButton5;
    private RelativeLayout bannerLayout;
    private float lastBottomY;
    private String scrollDirection = "";
    public String lastUrl = "";
    public String tabUrlTwo = "";

    private int dpi = 160;
    private boolean animating = false;
    private boolean fileChooserOpen = false;
    private boolean guideShown = false;
    private boolean autoHide = false;
    private boolean bannerVisible = false;

    private ImageButton favoriteButton;
    String currentUrl = "";
    SwipeRefreshLayout swipeRefreshLayout;
    private Button closeButton;
    private TextView guideText;
    private RelativeLayout popupContainer;
    private String pendingScheme = "";
    private String pageUrl = "";

    private MessageDialog confirmDialog;
    private MessageDialog messageDialog;
    private MessageDialog noticeDialog;
    public String shareUrl = "";
    public String homeUrl = "";
    private float touchDownX, touchDownY;
    public String backUrl = "";
    public String badgeViewedText = "";
    public String reloadUrl = "";
    private String geoOrigin = "";
    private int progressTarget = 0;
    private int progressTarget2 = 0;
    private float progress = 0;
    int dotPage = 0;
    boolean dotsReady = false;
    boolean animating2 = false;
    private boolean hasFavorite = false;
    private float dragOffsetY, dragOffsetX;
    boolean hadHttpError = false;
    public boolean overlayVisible = false;
    public boolean popupOpened = false;
    public boolean fromSettings = false;
    public boolean closeOnBack = false;
    public String animType = "side";
    public String baseUrl = "";
    boolean navEnabled = false;
    private boolean favoriteVisible = false;
    private boolean touchRight = false;
    private boolean toolBarHidden = false;
    boolean keepAlive = false;
    private String productNo = "";
    private String lastQuery="";
    private String bottomMenuState="";

    private final Handler handler = new Handler();
    public ByappsWebView(Context context) {
        super(context);
    }

    public ByappsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ByappsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void sharePage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
    
        activity.startActivity(Intent.createChooser(shareIntent, webView.getTitle() + " " + activity.getString(R.string.share_page)));
    }

    private void openRewards() {
        // An empty byappsID means no one is logged in, so the login prompt is shown instead of the
        // reward list.
        if(PreferenceStore.getString(activity.getApplicationContext(), "byappsID","").equals("")){
            showLoginGuide();
        }else{
            openUrl("https://api.example/API5.5/reward_list.php", activity.getString(R.string.app_point_title));
        }
    }
    
    private void bounceTitle() {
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
        // Runs the four steps one after another, 300 ms each, so the pulse takes 1.2 s. The width
        // shrinks and restores before the height does, and only the final height step bounces.
        scaleSet.playSequentially(scaleXDown, scaleXUp, scaleYDown, scaleYUp);
        scaleSet.start();
    }

    private void addFavoriteButton() {
        // Without item data there is nothing to mark as a favorite, so no button is created.
        if(encodedItemData.equals("")) {
            return;
        }

        // autoHide is set once the button has been built and placed. Later calls only re-show the
        // existing button and refresh its state instead of adding a second one.
        if(autoHide) {
            if (favoriteButton.getVisibility() == View.GONE) {
                favoriteButton.setVisibility(View.VISIBLE);
                refreshFavorState();
            }

            return;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float screenWidth = size.x;

        int margin = PushUtil.dpToPx(activity, 10);
        int buttonDiameter = PushUtil.dpToPx(activity, 40);
        int maxX = (int) screenWidth - margin - buttonDiameter;
        int maxY = (int) collapsedY - margin - buttonDiameter;
        // The same fixed colour drives both the icon choice and the background tint below. A true
        // result selects the white icon, and the tag records which icon is in use.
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
        favoriteButton.setTag(favorWhite ? "white" : "black");
        favoriteButton.setElevation(PushUtil.dpToPx(activity, 20));
        rootLayout.addView(favoriteButton);
        favoriteButton.setVisibility(View.GONE);
    
        float initialPositionX = PreferenceStore.getInt(activity.getApplicationContext(), "favor_po_x",0);
        float initialPositionY = PreferenceStore.getInt(activity.getApplicationContext(), "favor_po_y",0);

        // A stored y of 0 means no position was saved, so the button starts 150 dp from the top.
        if (initialPositionY == 0) {
            initialPositionY = PushUtil.dpToPx(activity, 150); 
        }

        // Any saved x beyond the left margin is pushed to the right edge, matching the snap rule
        // in ACTION_UP. An x of 0 becomes margin below.
        if (maxX < initialPositionX || margin < initialPositionX) {
            initialPositionX = maxX;
        }

        if (maxY < initialPositionY ) {
            initialPositionY = maxY;
        }

        final float finalInitialX = (initialPositionX == 0) ? margin : initialPositionX;
        final float finalInitialY = (initialPositionY == 0) ? margin : initialPositionY;

        favoriteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The drag offset is taken only on the first touch, measured against the
                        // initial position, and is reused for every later drag. Resetting both
                        // offsets to 0 makes the next touch measure it again.
                        if (dragOffsetX == 0 && dragOffsetY == 0) {
                            dragOffsetX = event.getRawX() - finalInitialX;
                            dragOffsetY = event.getRawY() - finalInitialY;
                        }
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();                        
                        
                        bannerVisible = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int newX = (int) (event.getRawX() - dragOffsetX);
                        int newY = (int) (event.getRawY() - dragOffsetY);

                        int distanceX = (int) (event.getRawX() - touchDownX);
                        int distanceY = (int) (event.getRawY() - touchDownY);

                        // Only treat as a drag once the finger moved far enough
                        if (Math.abs(distanceX) >= 40 || Math.abs(distanceY) >= 40) {
                            // Here bannerVisible marks this gesture as a drag. ACTION_DOWN clears
                            // it, so an UP with it still false counts as a tap.
                            bannerVisible = true;
                            favoriteButton.setAlpha(1);
    
                            favoriteButton.setX(newX);
                            favoriteButton.setY(newY);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Snaps to the nearer side edge. With a 1080 px screen and density 3,
                        // margin is 30 and diameter is 120, so maxX = 1080 - 30 - 120 = 930. Any x
                        // above 540 lands at 930 and anything else lands at 30.
                        int finalX = margin;
                        int finalY = (int) favoriteButton.getY();
    
                        if (favoriteButton.getX() > screenWidth / 2) {
                            finalX = maxX;
                        }
    
                        // Y is clamped between margin and maxY, which is the collapsed panel top
                        // minus margin and button size. This keeps the button above the panel.
                        if (favoriteButton.getY() < 0) {
                            finalY = margin;
                        } else if (favoriteButton.getY() > maxY) {
                            finalY = maxY;
                        }
    
                        favoriteButton.setY(finalY);
                        favoriteButton.setX(finalX);
                        favoriteButton.setAlpha(0.7f);

                        // A tap toggles the favorite. Only a real drag stores the snapped
                        // position, so a stored x is always either margin or maxX.
                        if (!bannerVisible) {
                            setFavorite("");
                        }else{
                            PreferenceStore.putInt(activity.getApplicationContext(), "favor_po_x", finalX);
                            PreferenceStore.putInt(activity.getApplicationContext(), "favor_po_y", finalY);
                        }

                        break;
                }
                return true;
            }
        });

        // Color.parseColor throws IllegalArgumentException on a malformed string. In that case the
        // oval keeps its default colour.
        try{
            favoriteButton.getBackground().setColorFilter(Color.parseColor("#ff0000"), PorterDuff.Mode.SRC_IN);
        }catch(Exception e){}

        final float startX = finalInitialX;
        final float startY = finalInitialY;
    
        // Positioning is deferred until after the view is attached and laid out. Calling setX/setY
        // before that would be overwritten by the first layout.
        favoriteButton.post(new Runnable() {
            @Override
            public void run() {
                favoriteButton.setX(startX);
                favoriteButton.setY(startY);
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.setAlpha(0.7f);
                autoHide = true;
                refreshFavorState();
            }
        });
    }   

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
                // Declining the prompt clears popupOpened so another popup can open later.
                popupOpened = false;
                confirmDialog.dismiss(); 
            }
        });
        confirmDialog.show();
    }

    private void openFileChooser() {
        final File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }

        // The camera output URIs are kept in fields so the result for request code 2 can find the
        // captured file. Both names use the current time in milliseconds.
        File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        cameraImageUri = Uri.fromFile(file);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra("return-data", true);  
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        File fileVideo = new File(imageStorageDir + File.separator + "MOV_" + String.valueOf(System.currentTimeMillis()) + ".mp4");
        fallbackImageUri = Uri.fromFile(fileVideo);
        Intent captureVideoIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        captureVideoIntent.putExtra("return-data", true);  
        captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fallbackImageUri);

        Intent imageChooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        imageChooserIntent.setType("image/* video/*");
        imageChooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("*/*");

        Intent chooserIntent = Intent.createChooser(imageChooserIntent, activity.getString(R.string.file_choose));
        
        Parcelable[] intentArray = new Parcelable[] {
            captureIntent, captureVideoIntent, fileChooserIntent
        };
        // Camera, video and generic file entries are offered alongside the gallery picker in one
        // chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        activity.startActivityForResult(chooserIntent, 2);
    }

    private void slideSideBar() {
        float startY = 0;
        float endY = 0;

        boolean isAnimation = false;

        if (scrollDirection.equals("up") && bannerShown) {
            startY = bottomOffset;
            endY = 0;
            isAnimation = true;
            rootLayout2.setTranslationY(0);
        } else if (scrollDirection.equals("down") && !bannerShown) {
            
            // The slide distance is (dpi + 60) dp. With dpi at 160 that is 220 dp, or 660 px at
            // density 3.
            float offsetY = (float) (dpi + 60);
            float dpiFloat = PushUtil.dpToPx(activity, offsetY);
            
            startY = 0;
            endY = dpiFloat;
            isAnimation = true;
        }
    
        if (isAnimation) {

            // The direction is captured because onAnimationStart overwrites scrollDirection with
            // "move". "move" is neither "up" nor "down", so no new slide starts while one is
            // running. onAnimationEnd restores the captured value.
            final String nextDirection = scrollDirection;
            
            TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, startY,
                Animation.ABSOLUTE, endY
            );
    
            animation.setDuration(scrollDirection.equals("up") ? 500 : 300);
            
            // bannerShown is false after sliding up and true after sliding down. The flag flips at
            // start, so a second call with the same direction does nothing.
            if(scrollDirection.equals("up")) {
                bannerShown = false;
                rootLayout2.setVisibility(View.VISIBLE);
            } else if(scrollDirection.equals("down")) {
                bannerShown = true;
            }
            
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    scrollDirection = "move";
                }
            
                @Override
                public void onAnimationEnd(Animation animation) {
                    
                    scrollDirection = nextDirection;

                    if(scrollDirection.equals("up")) {
                        rootLayout2.setY(0);
                        rootLayout2.clearAnimation();
                        rootLayout2.requestLayout();
                    }else if(scrollDirection.equals("down")) {
                        rootLayout2.setVisibility(View.GONE);
                    }
                }
            
                @Override
                public void onAnimationRepeat(Animation animation) {
                
                }
            });
    
            rootLayout2.startAnimation(animation);
        }
    }


    private void slideToolBar() {

        float startY = 0;
        float endY = 0;
    
        bottomOffset2=bottomOffset;
        
        // When the bar is not shown, its offset includes the bar height
        if(!bottomMenuState.equals("up")) {
            bottomOffset2 += bottomBarHeight;
        }

        boolean isAnimation = false;

        if (bottomMenuState.equals("up") && toolBarHidden) {
            startY = bottomOffset;
            endY = 0;
            isAnimation = true;
            // Clears any leftover translation so the animation alone moves the bar from
            // bottomOffset back to 0.
            bottomBar.setTranslationY(0);
        } else if (bottomMenuState.equals("down") && !toolBarHidden) {
            startY = 0;
            endY = bottomBarHeight;
            isAnimation = true;
        }
    
        if (isAnimation) {

            // Same locking scheme as slideSideBar: "move" blocks further slides until this
            // animation ends.
            final String nextDirection = bottomMenuState;
    
            TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, startY,
                Animation.ABSOLUTE, endY
            );
    
            animation.setDuration(bottomMenuState.equals("up") ? 500 : 300);
            
            if(bottomMenuState.equals("up")) {
                toolBarHidden = false;
                bottomBar.setVisibility(View.VISIBLE);
            } else if(bottomMenuState.equals("down")) {
                toolBarHidden = true;
                // The swipe layout is resized as the bar starts to hide, so content can use the
                // freed space. When showing, it is resized only after the bar is back in place.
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

                    if(bottomMenuState.equals("up")) {
                        resizeSwipeLayout();
                        float currentY2 = bottomBar.getY();
                        // Forces the bar back to bottomOffset if the animation ended somewhere
                        // else.
                        if(currentY2 != bottomOffset) {
                            bottomBar.setY(bottomOffset);
                        }

                        bottomBar.clearAnimation();
                        bottomBar.requestLayout();

                        if(!pageLoaded || expanded || hidden) {
                            return;
                        }

                        // If the bar sat above collapsedY, the action tab is shown instead of
                        // re-syncing the side bar.
                        if(collapsedY > currentY2) {
                            showActionTab("");
                            return;
                        }

                        // Keeps the side bar in step with the tool bar: it slides back when the
                        // bar reappears, and away when the bar hides.
                        if(bannerShown && rootLayout2.getVisibility() == View.GONE) {
                            scrollDirection = "up";
                            slideSideBar();
                        }
                    }else if(bottomMenuState.equals("down")) {
                        bottomBar.setVisibility(View.GONE);
                        if(!pageLoaded || expanded || hidden) {
                            return;
                        }
                        if(bannerShown == false && rootLayout2.getVisibility() == View.VISIBLE) {
                            scrollDirection = "down";
                            slideSideBar();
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

    // Blocks whichever thread calls it for 500 ms. An interruption ends the wait early and is
    // ignored.
    final void pauseBriefly() {
        try {
            Thread.sleep(500);
        } catch (Exception e) {

        }
    }

    private void cancelRetargetAlarm() {
        Intent alarmIntent = new Intent(activity, NotiReceiver.class);
        // AlarmManager.cancel only matches an alarm whose PendingIntent has the same target,
        // request code 0 and a filter-equal intent. The stored retarget data is removed whether or
        // not an alarm matched.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        PreferenceStore.remove(activity.getApplicationContext(),"retarget_set_data");
    }

    private void animatePanelTo(final float targetY) {
        if (bannerLayout == null) return;
        float startTranslation = bannerLayout.getY();
        // TranslateAnimation works relative to the current position. For example, getY 800 with a
        // target of 300 gives -500.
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
                // A pending reload takes over, so the panel is not pinned to targetY.
                if (pendingReload) {
                    pendingReload = false;
                    showActionTab("");
                } else {
                    // The final Y is set before clearAnimation so the view does not jump back to
                    // its pre-animation spot.
                    bannerLayout.setY(targetY);
                    bannerLayout.clearAnimation();
                    bannerLayout.requestLayout();
                    // A target at or below collapsedY counts as collapsed: dragging is re-enabled
                    // and the panel goes slightly translucent.
                    if (targetY >= collapsedY) {
                        isDragging = true;
                        rootLayout2.setAlpha(0.9f);
                    } else {
                        isDragging = false;
                        rootLayout2.setAlpha(1.0f);
                    }
                }
            }
        });
        bannerLayout.startAnimation(anim);
    }

    private void highlightDot(int selectedPos) {
        // Dot pages are found by the tag "dotpage_" plus their index, and missing ones are
        // skipped. The selected page is fully opaque and the rest are at half.
        for (int i = 0; i < ByappsApplication.historyItems.size(); i++) {
            LinearLayout page = (LinearLayout) rootLayout2.findViewWithTag("dotpage_" + i);
            if (page != null) {
                page.setAlpha(selectedPos == i ? 1.0f : 0.5f);
            }
        }
    }
    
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
            // A failed enqueue is not retried. On API 23 and above it asks for storage permissions
            // with request code 110 if they are missing, or shows the permission toast if they are
            // granted. Below 23 the failure is silent.
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                if (!hasPermissions(permissions)){
                    ActivityCompat.requestPermissions(activity, permissions, 110);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_msg_download_permission), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void updateNavButtons(Boolean urlLoaded) {

        if(!navEnabled) {
            return;
        }

        // Every button in tabButtons needs a tag, but only "prev" and "next" are changed here.
        for (ImageButton btn : tabButtons) {
            boolean enable=true;
            if (!btn.getTag().equals("prev") && !btn.getTag().equals("next")) {
                continue;
            }

            // A button is disabled while urlLoaded is true or when history has no step in its
            // direction. Disabled buttons get background alpha 90 of 255, about 35 %.
            if( urlLoaded || (btn.getTag().equals("prev") && !webView.canGoBack()) || (btn.getTag().equals("next") && !webView.canGoForward())) {
                enable = false;
                btn.getBackground().setAlpha(90);
            } else {
                btn.getBackground().setAlpha(255);
            }
            
            btn.setClickable(enable); 
        }
    }

    private void dispatchButtonAction(String action,int num) {
        // Badge positions are 1-based and count hidden buttons too, so i always matches the
        // button's place in tabButtons.
        int i = 1;
        for (ImageButton btn : tabButtons) {
            if (btn.getTag().equals(action) && btn.getVisibility() == View.VISIBLE) {
                ((MainActivity) MainActivity.instance).setTabBadge(i,num);
            }
            ++i;
        }
    }

    private void showMessage(String msg, boolean showPopup) {
        if(showPopup) {
            // Only one popup is shown at a time. If one is already open, the message falls through
            // to a toast.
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

    private boolean hasPermissions(String... permissions) {
        // Below API 23 permissions are granted at install, so the check passes. A null array also
        // passes. 0 is PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
