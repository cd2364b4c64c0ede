/*
 * Shows a transparent in-app banner for a reminder or retarget push, built from intent extras.
 * Tapping the banner body reopens MainActivity with the push's URL, type and check index, cancels
 * the matching notification and closes; tapping outside only closes. onCreate also counts reminder
 * banner shows in push_reminder_count. It stops the banner service and clears the count once the
 * count passes 2 or reminders are disabled, and onResume uses the same count to choose between a
 * raise-and-drop animation and a scale pulse.
 */
package com.galterex.byapps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.regex.Pattern;

public class PushBannerActivity extends Activity {
    private RelativeLayout bannerBody;
    private Context bannerContext;
    private int reminderCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));

        setContentView(R.layout.activity_banner);
        bannerContext = this;

        Intent intent = getIntent();
        // All six extras must be present, because openType, imgurl and textColor are compared
        // without null checks.
        final String msg = intent.getStringExtra("msg");
        final String openUrl = intent.getStringExtra("openurl");
        final String pushImg = intent.getStringExtra("imgurl");
        final String openType = intent.getStringExtra("openType");
        final String textColor = intent.getStringExtra("textColor");
        final String pushCheckIdx = intent.getStringExtra("pushCheckIdx");

        // Any openType other than "retarget" gets the reminder title.
        int title = R.string.settings_menu_reminder;
        if (openType.equals("retarget")) title = R.string.settings_menu_retarget;

        final TextView titleTxt = (TextView) findViewById(R.id.title);
        titleTxt.setText(getString(title));
        final TextView msgTxt = (TextView) findViewById(R.id.msg);
        msgTxt.setText(msg);

        final NetworkImageView imgView = (NetworkImageView) findViewById(R.id.img);
        if (pushImg.equals("")) {
            imgView.setVisibility(View.GONE);
        } else {
            imgView.setImageUrl(pushImg, VolleyQueue.getInstance(this).getImageLoader());
        }

        RelativeLayout banner_window = (RelativeLayout) findViewById(R.id.banner_window);
        bannerBody = (RelativeLayout) findViewById(R.id.banner_body);

        // textColor is "text|background" in hex without the leading "#", so "ffffff|000000" gives
        // white text on a black body.
        if (!textColor.equals("")) {
            String[] colorSet = textColor.split(Pattern.quote("|"));
            titleTxt.setTextColor(Color.parseColor("#"+colorSet[0]));
            msgTxt.setTextColor(Color.parseColor("#"+colorSet[0]));
            bannerBody.setBackgroundColor(Color.parseColor("#"+colorSet[1]));
        }

        bannerBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PushBannerActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("openurl", openUrl);
                intent.putExtra("openType", openType);
                intent.putExtra("pushCheckIdx", pushCheckIdx);
                startActivity(intent);

                // Notification 2 is cancelled for retarget pushes and notification 1 for every
                // other type.
                int noticeId = openType.equals("retarget") ? 2 : 1;
                stopBannerService(noticeId);
                closeBanner();
            }
        });

        // The body starts hidden and is made visible in onResume just before it animates.
        bannerBody.setVisibility(View.GONE);
        banner_window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBanner();
            }
        });

        // 리마인더 배너
        String pushSet = "ps_reminder";
        boolean reminder_enable = PreferenceStore.getBoolean(bannerContext,pushSet, true);
        // The count defaults to 1 and is incremented on each show. The first show stores 2; the
        // next computes 3, which is over 2, so the service stops, notification 8 is cancelled and
        // the key is removed, and the cycle restarts at 2 on the following show.
        reminderCount = PreferenceStore.getInt(bannerContext,"push_reminder_count", 1);
        reminderCount = reminderCount+1;
        if (!reminder_enable || 2 < reminderCount) {
            stopBannerService(8);
            PreferenceStore.remove(bannerContext,"push_reminder_count");
        } else {
            PreferenceStore.putInt(bannerContext,"push_reminder_count", reminderCount);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // With reminders enabled, the onCreate count makes reminderCount 2 on a stored show, which
        // is even and gives the raise-and-drop, and 3 on the resetting show, which is odd and
        // gives the scale pulse.
        bannerBody.setVisibility(View.VISIBLE);
        try {
            // 애니메이션, 2번에 1번씩 변경
            if (reminderCount%2 == 0) {
                // 흔들기
                final float startY = bannerBody.getTranslationY();
                // The body rises 65 dp above its current offset and drops back, each step over 500
                // ms, with a bounce interpolator applied to the whole set.
                final float raisedY = startY-PushUtil.dpToPx(bannerContext,65);

                ObjectAnimator raise = ObjectAnimator.ofFloat(bannerBody, "translationY", raisedY).setDuration(500);
                ObjectAnimator lower = ObjectAnimator.ofFloat(bannerBody, "translationY", startY).setDuration(500);

                AnimatorSet set = new AnimatorSet();

                set.playSequentially(raise, lower);
                set.setInterpolator(new BounceInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Restores the start offset once the set ends, which also covers a
                        // cancelled run.
                        bannerBody.setTranslationY(startY);
                    }
                });

                set.start();
            } else {
                // 팝업
                ObjectAnimator radio_open = ObjectAnimator.ofFloat(bannerBody, "scaleX", 1f);
                ObjectAnimator radio_open_2 = ObjectAnimator.ofFloat(bannerBody, "scaleY", 1f);

                radio_open.setDuration(300);
                radio_open_2.setDuration(300);
                radio_open_2.setInterpolator(new BounceInterpolator());

                ObjectAnimator radio_close = ObjectAnimator.ofFloat(bannerBody, "scaleX", 0.5f);
                ObjectAnimator radio_close_2 = ObjectAnimator.ofFloat(bannerBody, "scaleY", 0.5f);

                radio_close.setDuration(300);
                radio_close_2.setDuration(300);

                AnimatorSet set = new AnimatorSet();
                // Scales X to 0.5 and back to 1, then Y to 0.5 and back to 1 with a bounce; each
                // step takes 300 ms, 1.2 s in all.
                set.playSequentially(radio_close,radio_open,radio_close_2,radio_open_2);
                set.start();
            }
        } catch (Exception e) {
        }
    }

    private void closeBanner() {
        finish();
        // An outside tap and the back key both close the banner with a slide to the left.
        overridePendingTransition(R.anim.noani, R.anim.slide_out_left);
    }
    @Override
    public void onBackPressed() {
        closeBanner();
    }

    // 보이고있는 노티피피 숨기기
    private void stopBannerService(int notiId) {
        // Stops PushBannerService and cancels the notification with id notiId. Any exception is
        // ignored, so the caller still goes on to close.
        try {
            stopService(new Intent(bannerContext, PushBannerService.class));
            PushUtil.cancelNotification(bannerContext,notiId);
        } catch (Exception e) {
        }
    }

}
