/*
 * Shows a full-screen lock screen above the keyguard with a clock, a vertical pager of banners,
 * and a drag control that either unlocks or opens the current banner's link. onCreate fills the
 * adapter from two cached JSON strings, first "lockjson" banners and then "lockjson_item" items,
 * and numbers the entries in one running sequence. It then wires the drag and page listeners and
 * starts a timer that refreshes the clock text through the shared handler. The touch listener
 * keeps its state in fields across DOWN, MOVE and UP events. On release, the pager's current item
 * supplies the idx, pt and link for the reported action.
 */
package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LockScreenActivity extends AppCompatActivity {

    /**
     * Holds this activity once onCreate runs; the anonymous listeners use it for preferences,
     * resources and ApiHelper calls.
     */
    private Context context;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from the
     * timer thread run where views may be changed.
     */
    final Handler handler = new Handler();
    private TextView hourText, ampmText, dateText;
    private Timer clockTimer;
    private TimerTask clockTask;
    private BannerAdapter bannerAdapter;
    private VerticalViewPager viewPager;

    private ImageButton appsButton, unlockButton, dragButton;

    /**
     * Full display width in pixels, used to pin the unlock button near the right edge.
     */
    private int screenWidth;
    /**
     * touchStartX is the raw X of the first touch; dragStartX is the drag button's resting left
     * edge; dragSize is 55dp converted to pixels.
     */
    private float touchStartX, dragStartX, dragSize;
    /**
     * firstTouch is cleared on the first ACTION_DOWN and not set again here, so later drags
     * measure from that first touch point. The ready flags are set during MOVE and read on UP.
     */
    private boolean dragging = false, firstTouch = true, unlockReady = false, appsReady = false;

    /**
     * Shows exactly one of the two arrows; any argument other than "up" shows the down arrow.
     */
    private void updateArrows(String arrow) {
        ImageView upArrow = (ImageView)findViewById(R.id.arrow_up);
        ImageView downArrow = (ImageView)findViewById(R.id.arrow_down);
        if (arrow.equals("up")) {
            upArrow.setVisibility(View.VISIBLE);
            downArrow.setVisibility(View.GONE);
        }else{
            upArrow.setVisibility(View.GONE);
            downArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A delay of 0 fills the text immediately, and then it repeats every 30 seconds; the
     * formatters are rebuilt on each tick.
     */
    private void startClock() {
        clockTask = new TimerTask() {
            public void run() {
                // TimerTask.run executes on the Timer's own thread, so the TextView updates are
                // handed to the main-thread handler.
                handler.post(new Runnable() {
                    public void run() {
                        // "h:mm" gives 12-hour time without a leading zero, such as 9:05; the "aa"
                        // marker below is always formatted in English.
                        SimpleDateFormat sdf = new SimpleDateFormat("h:mm", Locale.ENGLISH);
                        Date date = new Date();
                        String strHour = sdf.format(date);
                        hourText.setText(strHour);
                        sdf = new SimpleDateFormat("aa", Locale.ENGLISH);
                        String strAmPm = sdf.format(date);
                        ampmText.setText(strAmPm);
                        Locale locale = Locale.getDefault();

                        SimpleDateFormat dateFormat;
                        // Locale.equals compares language and country, so only the exact constants
                        // listed match; for example, a ko locale with another country falls
                        // through to the default pattern.
                        if(locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)){
                            dateFormat = new SimpleDateFormat("M\uc6d4 d\uc77c, EEEE", locale);
                        }else if(locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)){
                            dateFormat = new SimpleDateFormat("M\u6708 d\u65e5, EEEE", locale);
                        }else if(locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE) || locale.equals(Locale.TAIWAN) || locale.equals(Locale.TRADITIONAL_CHINESE)){
                            dateFormat = new SimpleDateFormat("M\u6708 d\u65e5, EEEE", locale);
                        }else{
                            // Used for every other locale; the day is zero-padded, giving for
                            // example "Tuesday, March 05".
                            dateFormat = new SimpleDateFormat("EEEE, MMMM dd", locale);
                        }

                        String strDate = dateFormat.format(date);
                        dateText.setText(strDate);
                    }
                });
            }
        };
        clockTimer = new Timer();
        clockTimer.schedule(clockTask, 0, 30000);   //실행할Task , 지연시간, 반복시간(주기)
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored on the lock screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bg_blackalpha));
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_lockscreen);
        context = this;

        // 바나 광고 뷰 및 어탭터
        viewPager = findViewById(R.id.view_pager);
        // Created before parsing so both JSON loops can add to it; it is attached to the pager
        // only after the listeners are set.
        bannerAdapter = new BannerAdapter(context);

        // 시간 표시 텍스트 뷰
        hourText = (TextView)findViewById(R.id.timeDisplay);
        ampmText = (TextView)findViewById(R.id.timeampm);
        dateText = (TextView)findViewById(R.id.dateDisplay);

        // 잠금화면 광고 JSON & 파서
        int bannerNo = 0;
        String getlockjson = PreferenceStore.get(context, "lockjson", "");
        // With no cached banners, a request is made, but nothing from it is parsed in this call,
        // so this instance gets no banner pages.
        if (getlockjson.equals("")){
            ApiHelper.requestLockData(context);
        } else {
            // A JSONException stops the loop but keeps the items added before the bad entry.
            try {
                JSONObject bannerObj = new JSONObject(getlockjson);
                JSONArray bannerArr = bannerObj.getJSONArray("banner");

                for (int i=0; i<bannerArr.length(); i++){
                    JSONObject jobj = bannerArr.getJSONObject(i);
                    HashMap<String, String> hmap = new HashMap<>();
                    hmap.put("banno", "" + (bannerNo++));
                    // "pt" tags the source, "2" for banners and "3" for shop items, and is sent
                    // with each lock action.
                    hmap.put("pt", "2");
                    hmap.put("idx", jobj.getString("idx"));
                    hmap.put("banner", jobj.getString("banner"));
                    hmap.put("link", jobj.getString("link"));
                    hmap.put("content", "");
                    bannerAdapter.addItem(hmap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 상품 광고 JSON & 파서
        int lockLimit = PreferenceStore.get(context, "lock_limit", 0);
        String getlockShop = PreferenceStore.get(context, "lockjson_item", "");
        if (!getlockShop.equals("")){
            try {
                JSONObject itemObj = new JSONObject(getlockShop);
                JSONArray itemArr = itemObj.getJSONArray("items");
                int itemStart = 0;
                int lastCount = itemArr.length() + bannerNo;
                // The cap drops the oldest items and applies only when at least one banner loaded.
                // Example: 3 banners, 10 items, limit 8 gives lastCount 13 and itemStart 5, so
                // items 5..9 are added for 8 pages. With limit 2 and 3 banners, itemStart is 11,
                // so no items are added.
                if(lockLimit > 0 && bannerNo > 0 && lockLimit < lastCount) itemStart = lastCount - lockLimit;
                for(int s=itemStart; s<itemArr.length(); s++){
                    JSONObject jobj = itemArr.getJSONObject(s);
                    HashMap<String, String> hmap = new HashMap<>();
                    hmap.put("banno", ""+(bannerNo++));
                    hmap.put("pt", "3");
                    // Item fields map onto the banner keys: code becomes idx, thum the image, and
                    // title the content.
                    hmap.put("idx", jobj.getString("code"));
                    hmap.put("banner", jobj.getString("thum"));
                    hmap.put("link", jobj.getString("link"));
                    hmap.put("content", jobj.getString("title"));
                    bannerAdapter.addItem(hmap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 버튼 좌표 계산
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;    //화면 전체 크기
        // Screen centre for now; it becomes the button's left edge once its size is known in the
        // posted runnable.
        dragStartX = screenWidth / 2;

        // 이벤트 리스너
        appsButton = (ImageButton)findViewById(R.id.btnApps);
        unlockButton = (ImageButton)findViewById(R.id.btnUnlock);
        dragButton = (ImageButton)findViewById(R.id.btnDrag);
        ImageButton pointButton = (ImageButton)findViewById(R.id.btnPoint);
        // Opens MainActivity with a fixed "openurl" extra and closes the lock screen.
        pointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LockScreenActivity.this, MainActivity.class);
                intent.putExtra("openurl", "byapps://appPointList");
                startActivity(intent);
                finish();
            }
        });

        // Runs later on the UI thread, after onCreate returns. Example: width 1080 at density 3
        // gives dragSize 165 and dragStartX 540-82.5=457.5. The apps button goes to x=50 and the
        // unlock button to 1080-215=865.
        dragButton.post ( new Runnable () {
            public void run () {
                dragSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()); //버튼 크기
                dragStartX = dragStartX - (dragSize / 2);   //버튼 중앙 위치
                dragButton.setX(dragStartX); //메뉴 아이콘 중앙에 위치
                appsButton.setX(50);
                unlockButton.setX(screenWidth - (dragSize + 50));
            }
        });

        // Returning true for every event keeps this button receiving the MOVE and UP events of the
        // gesture.
        dragButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(firstTouch){
                            touchStartX = event.getRawX();
                            firstTouch = false;
                        }
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (dragging){
                            appsButton.setBackgroundResource(R.drawable.btn_apps_off);
                            unlockButton.setBackgroundResource(R.drawable.btn_unlock_off);
                            view.setBackgroundResource(R.drawable.btn_menu_on);
                            // The new left edge is the resting edge plus the finger's
                            // displacement; only the raw X is truncated to an int.
                            float positionX = (int) event.getRawX() - touchStartX + dragStartX;
                            // With the example numbers, the unlock zone starts past 865-165+50=750
                            // and the apps zone is below 50+165-50=165. Inside a zone the button
                            // is hidden but keeps moving, and the flag stays set until a MOVE
                            // lands between the zones.
                            if(positionX > unlockButton.getX() - dragSize + 50){  //unlock
                                unlockReady = true;
                                unlockButton.setBackgroundResource(R.drawable.btn_unlock_on);
                                view.setVisibility(View.GONE);
                            } else if (positionX < appsButton.getX() + dragSize - 50) { //apps
                                appsReady = true;
                                appsButton.setBackgroundResource(R.drawable.btn_apps_on);
                                view.setVisibility(View.GONE);
                            } else {
                                appsReady = false;
                                unlockReady = false;
                                view.setVisibility(View.VISIBLE);
                            }
                            view.setX(positionX);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        // The page showing at release decides which idx, pt and link are reported.
                        HashMap<String, String> banData = bannerAdapter.getItem(viewPager.getCurrentItem());
                        if (unlockReady) {
                            ApiHelper.sendLockAction(context, "unlock", banData.get("idx"), banData.get("pt"));
                            // The unlock action is reported before the lock screen closes.
                            finish();
                        } else if (appsReady) {
                            ApiHelper.sendLockAction(context, "link", banData.get("idx"), banData.get("pt"));
                            Intent intent = new Intent(LockScreenActivity.this, MainActivity.class);
                            // The banner's link goes to MainActivity as "openurl"; string
                            // concatenation turns a missing key into "null".
                            intent.putExtra("openurl", "" + banData.get("link"));
                            startActivity(intent);
                            finish();
                        } else {
                            // When drag fails, Back to start position
                            appsButton.setBackgroundResource(R.drawable.btn_apps);
                            unlockButton.setBackgroundResource(R.drawable.btn_unlock);
                            view.setBackgroundResource(R.drawable.btn_menu);
                            view.setVisibility(View.VISIBLE);
                            // Both flags are already false here, because the last MOVE fell
                            // between the zones.
                            dragButton.setX(dragStartX);
                        }
                        break;
                }

                return true;
            }
        });

        viewPager.setAdapter(bannerAdapter);
        viewPager.setScrollDurationFactor(5);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // The last page shows the up arrow and the first shows the down arrow; middle
                // pages leave the arrows unchanged. With a single page, position 0 is also the
                // last page, so "up" wins.
                if ((position == (bannerAdapter.getCount() - 1))) {
                    updateArrows("up");
                } else if(position == 0){
                    updateArrows("down");
                }
            }
        });

        // The clock starts last, after the text views are bound.
        startClock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from posting to this destroyed activity.
        clockTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen is shown, the adapter is refreshed and the pager returns to the
        // first page.
        if (bannerAdapter != null) {
            bannerAdapter.refresh();
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The activity closes when the user leaves it, for example with Home, so the next
        // screen-on starts a fresh instance.
        finish();
    }
}
