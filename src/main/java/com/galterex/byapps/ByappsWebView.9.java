package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class ByappsWebView extends WebView {
    WebView webView = this;
    private ImageButton bottomBtn, favoriteBtn, leftBtn, rightBtn;
    private RelativeLayout rootView, rootView2;                 // 루트 레이아웃
    private LinearLayout bottomBar;                             // 하단바 레이아웃
    public WebView mainWebView;                                 // 메인 웹뷰
    public WebView subWebView;                                  // 서브 웹뷰
    Activity activity;
    private TabPagerAdapter host;                               // 액션 탭 페이저 어댑터
    private RelativeLayout bannerLayout;                        // 액션 팝업 레이아웃
    private ArrayList<ImageButton> btnArray = new ArrayList<>();// 버튼 배열
    private float  collapsedY, buttonTriggerY, currentY, scrollY;   // 접힌 Y좌표, 펼친 Y좌표, 이동 목표 Y좌표, 터치 시작 Y좌표
    private String encodeItemData = "";
    public boolean pageLoaded = false;
    public boolean hidden = false;                              // 액션 팝업 숨김 여부
    public boolean expanded = false;                            // 액션 팝업 오픈 여부
    private boolean visible = true;
    private boolean isDragging = false;                         // 액션 팝업 이동 시작
    private boolean show_dialog = false;                        // 첫 터치 시 시작 Y좌표 기록 여부
    private boolean coinFlag = false;
    private int tabHeight2 = 160;                               // 기본 액션 팝업 높이(dp)
    private boolean guideShown = false;                         // 안내 문구 표시 여부
    private boolean bottomBtnHided = false;                     // Bottom 숨기기 버튼 표시여부
    private boolean bannerOpen = false;
    private String referer = "";
    private String pageUrl = "";
    public String badgeViewedText = "";
    /**
     * 액션 탭 팝업 표시하기
     *
     * @param paramString 처음 선택할 배너 idx (없으면 빈 문자열)
     */
    @SuppressWarnings("deprecation")
    public void showActionTab(String paramString) {
        // The tab is built only on the activity whose simple class name is "MainActivity", and
        // only while it is neither hidden nor expanded. In every other case an already visible tab
        // root is hidden, and nothing else changes.
        if(!activity.getClass().getSimpleName().equals("MainActivity") || hidden || expanded) {
            if(rootView2.getVisibility()==View.VISIBLE) rootView2.setVisibility(View.GONE);
            return;
        }
        resetRecomLayout();
        // 액션 팝업 높이값 초기화
        tabHeight2 = 160;
        // 배너 항목이 있는 경우 높이 추가
        if(ByappsApplication.historyItems.size()>0) tabHeight2 = tabHeight2 + 120;

        rootView2.setVisibility(View.VISIBLE);
        // 하단바 표시 시 추가 값 계산
        int bottomHide = 0;
        // The extra 60 dp keeps the collapsed strip above the bottom bar while that bar is
        // visible.
        if(bottomBar.getVisibility()==View.VISIBLE) bottomHide = 60;

        // 액션 팝업 확장 할당 높이값과 기본 표시값 가져오기
        int openHeight = PushUtil.dpToPx(activity, tabHeight2 + 20 + bottomHide);
        int margin = PushUtil.dpToPx(activity, 20 + bottomHide);
        // calcMargin is the part of the popup pushed off screen, and margin is the part left
        // showing. At density 2 with the bottom bar visible and no history: openHeight = 240 dp =
        // 480 px, margin = 80 dp = 160 px, calcMargin = 320 px.
        int calcMargin = openHeight - margin;
        RelativeLayout.LayoutParams p =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
        // A negative bottom margin moves the root below the screen edge by calcMargin, so only the
        // handle strip shows until the tab is dragged up.
        p.setMargins(0, 0, 0, (calcMargin) * -1);
        rootView2.setLayoutParams(p);

        pageLoaded = true;

        String color = PreferenceStore.getString(activity.getApplicationContext(), "actiontab_color", "");
        // If no action tab color is stored, the part of "tabstyle" before the first "|" is used.
        // With nothing stored that gives "default".
        if(color==null || color.equals("")) {
            color = PreferenceStore.getString(activity.getApplicationContext(), "tabstyle", "");
            if(color.equals("")) color = "default|text_2";
            String[] styles = color.split(Pattern.quote("|"));
            color = styles[0];
        }
        // Any value that isHexColor rejects falls back to white, so the parseColor call below
        // normally gets a valid color.
        if(!PushUtil.isHexColor(color)) color = "#ffffff";
        // dark picks the light-on-dark variant of every drawable and text color for the rest of
        // this method and its listeners.
        Boolean dark = PushUtil.isDarkColor(color);

        // 배너
        bannerLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
        bannerParams.setMargins(0, 0, 0, 0);
        bannerLayout.setLayoutParams(bannerParams);
        bannerLayout.getLayoutParams().height = openHeight;
        float pixelDp = PushUtil.dpToPx(activity, 20);
        bannerLayout.setBackgroundResource(R.drawable.expander_bg);
        bannerLayout.setElevation(pixelDp);
        bannerLayout.setClickable(true);
        int bannerLayoutId = View.generateViewId();
        bannerLayout.setId(bannerLayoutId);
        rootView2.addView(bannerLayout);

        bottomBar.setElevation(pixelDp);
        // 배너 색상
        try{ bannerLayout.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN); }catch (Exception e) {}

        // This condition reduces to: not shown yet, or appVersion differs from todayString().
        if(!guideShown || (guideShown && !ByappsApplication.appVersion.equals(PushUtil.todayString()))) {
            // Any earlier bubble is removed first, so repeated calls never stack more than one
            // guide above the banner.
            if(guideText!=null) { rootView2.removeView(guideText); guideText = null; }
            guideText = new TextView(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, PushUtil.dpToPx(activity, 10));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            // The bubble is anchored to the banner by id, so bannerLayout must already have its id
            // and sit in the same parent, rootView2.
            params.addRule(RelativeLayout.ABOVE, bannerLayoutId);
            guideText.setLayoutParams(params);
            guideText.setText(activity.getString(R.string.action_tab_guide));
            guideText.setTextSize(12);
            guideText.setLines(1);
            guideText.setTypeface(guideText.getTypeface(),Typeface.BOLD);
            guideText.setTextColor(PushUtil.getColorCompat(activity, R.color.text_white));
            guideText.setBackgroundResource(R.drawable.msg_bubble);
            rootView2.addView(guideText);

            // 안내 문구 애니메이션
            bannerLayout.post(new Runnable() {
                @Override
                public void run() {
                    bounceTitle();
                }
            });
        }

        // 이동 영역
        LinearLayout layoutTouch = new LinearLayout(activity);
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

        // tabId is kept so that the favorites tab can be placed to the right of the recommend tab.
        int tabId = 0;
        RelativeLayout.LayoutParams tabParams;
        // 추천
        final Button recomBtn = new Button(activity);
        tabParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        tabParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        recomBtn.setLayoutParams(tabParams);
        recomBtn.setPadding(padding17, 0, padding17, 0);
        recomBtn.setGravity(Gravity.CENTER);
        tabId = View.generateViewId();
        recomBtn.setId(tabId);
        recomBtn.setText(activity.getString(R.string.action_tab_recom));
        recomBtn.setTextSize(12);
        recomBtn.setStateListAnimator(null);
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
        tabParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        tabParams.setMargins(padding17, 0, 0, 0);
        modifyBtn.setLayoutParams(tabParams);
        modifyBtn.getLayoutParams().width = PushUtil.dpToPx(activity, 30);
        modifyBtn.getLayoutParams().height = PushUtil.dpToPx(activity, 30);
        // The tag acts as this button's mode. "reload" is used on page 0, and "remove" /
        // "removeCancel" on page 1. The click handler below branches on it, and page changes
        // rewrite it.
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
        pager.setTag("tabpager");
        bannerLayout.addView(pager);

        // The cast requires MainActivity.appContext to be a MainActivity. The listeners assume
        // adapter page 0 is a RecommendFragment and page 1 is a FavoriteFragment.
        host = ((MainActivity)MainActivity.appContext).getBridge();
        pager.setAdapter(host);
        pager.a(new ViewPager.j() {
            @Override
            public void a(int state) { }
            @Override
            public void a(int position, float offset, int offsetPixels) { }
            @Override
            public void b(int position) {
                if(position==0) {
                    // The old tag is read before it is reset. Returning to page 0 while page 1 was
                    // in delete mode then also turns off the favorites edit mode.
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
                    // Leaving page 1 in plain "remove" mode needs no cancel, because edit mode was
                    // never turned on.
                    if(tag.equals("removeCancel"))((FavoriteFragment)host.getItem(1)).setEditMode("removecancel");
                } else if(position==1) {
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
                String tag = v.getTag().toString();
                if(tag.equals("reload")) {//새로고침
                    ((RecommendFragment)host.getItem(0)).reload();
                } else if(tag.equals("remove")) {//삭제,취소전환
                    ((FavoriteFragment)host.getItem(1)).setEditMode("remove");
                    modifyBtn.setTag("removeCancel");
                    if(dark) modifyBtn.setImageResource(R.drawable.icon_actiontab_remove_cancel_w);
                    else modifyBtn.setImageResource(R.drawable.icon_actiontab_remove_cancel);
                } else if(tag.equals("removeCancel")) {//삭제,취소전환
                    ((FavoriteFragment)host.getItem(1)).setEditMode("");
                    modifyBtn.setTag("remove");
                    if(dark) modifyBtn.setImageResource(R.drawable.icon_actiontab_remove_w);
                    else modifyBtn.setImageResource(R.drawable.icon_actiontab_remove);
                }
            }
        });

        // 이미 처리된 로그인, 알림 배너 항목 삭제
        if(ByappsApplication.historyItems.size()>0) {
            int idx_auth = -1;// 로그인
            int idx_set = -1; // 설정
            // Only the last matching index of each kind is recorded, so at most one item of each
            // kind is removed.
            for(int i=0; i<ByappsApplication.historyItems.size(); i++) {
                HashMap<String, String> map = ByappsApplication.historyItems.get(i);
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
                ByappsApplication.historyItems.remove(idx_set);
                if(idx_auth!=-1) ByappsApplication.historyItems.remove(idx_auth);
            } else {
                if(idx_auth!=-1) ByappsApplication.historyItems.remove(idx_auth);
                if(idx_set!=-1) ByappsApplication.historyItems.remove(idx_set);
            }
        }

        // This is checked again because the removal above may have emptied the list. In that case
        // no banner pager or dots are added.
        if(ByappsApplication.historyItems.size()>0) {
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
            for (int i = 0; i < ByappsApplication.historyItems.size(); i++) {
                HashMap<String, String> map = ByappsApplication.historyItems.get(i);
                adapter.addItem(map);
                // selIdx ends as the last item whose "idx" matches paramString, or 0. paramString
                // must not be null, and when it is non-empty every item needs an "idx".
                if(!paramString.equals("")) if(map.get("idx").equals(paramString)) selIdx = i;
            }
            bnrPager.setAdapter(adapter);
            bnrPager.a(new ViewPager.j() {
                @Override
                public void a(int state) { }
                @Override
                public void a(int position, float offset, int offsetPixels) { }
                @Override
                public void b(int position) { highlightDot(position); }
            });

            bnrPager.setOnItemClickListener(new BannerPager.BannerItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The item is dropped from historyItems at once, but its data is read from the
                    // adapter.
                    ByappsApplication.historyItems.remove(position);
                    HashMap<String, String> item = adapter.getItem(position);
                    String flag = item.get("code");
                    // A logged-in user only collapses the tab, with no click report. Otherwise the
                    // login screen opens and the code falls through to the link, collapse and
                    // click report.
                    if(flag.equals("L")) {
                        // 로그인한 회원시
                        String m_id = PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "");
                        if(!m_id.equals("")) {
                            coinFlag = true;
                            expandTab(collapsedY);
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
                            coinFlag = true;
                            expandTab(collapsedY);
                            return;
                        }
                        // After checkPushSettings the flow also continues to the link, collapse
                        // and click report.
                        checkPushSettings();
                    }
                    pageUrl = item.get("idx");
                    String url  = item.get("link");
                    // 개별링크 사용인경우
                    if(!url.equals("")) loadUrlWithReferer(url, "https://api1.app-vendor.example/actiontab-banner");
                    coinFlag = true;
                    expandTab(collapsedY);
                    requestActionBanner(pageUrl, "click");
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

            final int dotSize = PushUtil.dpToPx(activity, 5);
            final int dotSpace = PushUtil.dpToPx(activity, 3);
            for (int i = 0; i < ByappsApplication.historyItems.size(); i++) {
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
                // Only the dot for the starting page is fully opaque, and the rest start at half
                // alpha.
                if(i!=selIdx) dotLayout.setAlpha((float)0.5);
                layoutDot.addView(dotLayout);
            }
            // Page 0 is already current, so the pager is moved only for a later index.
            if(selIdx>0) {
                bnrPager.a(selIdx,true);
            }
        }

        // With no starting banner, the next touch-down records the drag origin. With a starting
        // banner, the origin is set in the post below instead.
        show_dialog = paramString.equals("");

        layoutTouch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 첫 터치 위치 기록
                        if(show_dialog) {
                            scrollY = event.getRawY();
                            show_dialog = false;
                        }
                        // 이동버튼 터치
                        // 안내 메시지 사라지기
                        if(guideText!=null) fadeOutToast();
                        isDragging = true;
                        break;
                    // 액션 팝업 이동중
                    case MotionEvent.ACTION_MOVE:
                        if(isDragging) {
                            rootView2.setAlpha(1.0f);
                            layoutHandle.setAlpha(1.0f);
                            int rawY = (int) event.getRawY();
                            // 펼쳐진 상태기준 이동 Y좌표 산출
                            float moveY = rawY - scrollY + collapsedY;
                            float target = buttonTriggerY - PushUtil.dpToPx(activity, 20);// 펼친 위치보다 20dp 위까지만 이동
                            // Downward moves set currentY to collapsed but leave moveY unclamped.
                            // This lets the view follow the finger below the collapsed line, which
                            // the close check on release depends on.
                            if(moveY >= collapsedY) {
                                currentY = collapsedY;
                            } else if(moveY <= target) {
                                // Upward moves stop 20 dp past the expanded position, while
                                // currentY still records the expanded position.
                                currentY = buttonTriggerY;
                                moveY = target;
                            } else {
                                currentY = moveY;
                            }
                            // 액션버튼 숨김
                            if(bottomBtnHided && moveY <= bottomBtn.getY() && buttonTriggerY<=bottomBtn.getY()+50)
                                bottomBtn.setVisibility(View.GONE);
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
                        float half = buttonTriggerY + ((collapsedY - buttonTriggerY) / 2);
                        //close
                        if(AppConfig.actionTabClosable && visible && (getY - 150) > collapsedY) {
                            showRemoveDialog();
                        } else {
                            if(half > getY) {// 확장
                                currentY = buttonTriggerY;
                            } else {// 축소
                                currentY = collapsedY;
                            }
                            // 액션버튼 표시
                            if(bottomBtnHided) {
                                // The 50 px slack treats the expanded tab as covering the bottom
                                // button even when it ends slightly above it.
                                if(buttonTriggerY<=bottomBtn.getY()+50) {
                                    if(currentY==buttonTriggerY) bottomBtn.setVisibility(View.GONE);
                                    else if(currentY==collapsedY && !encodeItemData.equals("")) bottomBtn.setVisibility(View.VISIBLE);
                                }
                            }
                            expandTab(currentY);
                        }
                        break;
                }
                // Returning true consumes every touch on the handle, so the drag never reaches
                // views underneath.
                return true;
            }
        });
        // This runs after layout so that rootView2 has a measured height.
        bannerLayout.post(new Runnable() {
            @Override
            public void run() {
                collapsedY = rootView2.getHeight() - calcMargin - margin;
                // A result under 200 px is treated as no usable height. The position is then taken
                // from the window's visible frame instead.
                if(collapsedY < 200) {
                    Rect rectangle = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
                    collapsedY = rectangle.bottom - margin - PushUtil.dpToPx(activity, 24);
                }
                // The expanded position sits tabHeight2 - 40 dp above the collapsed one. For 160
                // dp at density 2 that is 240 px.
                buttonTriggerY = collapsedY - PushUtil.dpToPx(activity, tabHeight2-40);
                // No touch-down will record an origin here, because show_dialog is false, so one
                // is set 39 dp below the collapsed line.
                if(!paramString.equals("")) scrollY = collapsedY + PushUtil.dpToPx(activity, 39);
                // A starting banner opens the tab expanded, and otherwise it starts collapsed.
                expandTab((paramString.equals("") ? collapsedY : buttonTriggerY));
                if(bottomBtnHided && paramString.equals("")) {
                    removeCloseButton();
                    removeBottomAction();
                }
            }
        });
    }
    /**
     * 안내 말풍선
     */
    private TextView guideText;

}
