/*
 * Shows an arriving push as a dialog-style popup that can appear over the lock screen and turn the
 * display on. onCreate reads msg, openurl, imgurl, openType and pushCheckIdx from the launching
 * intent, fills the message text and the optional network image, and wires two buttons: one
 * forwards openurl, openType and pushCheckIdx to MainActivity and then closes, the other only
 * closes. Every exit, back included, goes through closePopup, which finishes with a fade-out, and
 * the popup also closes itself on its second onPause.
 */
package com.galterex.byapps;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * [푸시 도착 시 띄우는 다이얼로그 형태의 팝업]
 */
public class PushPopupActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Set by the first onPause and cleared only by closePopup; onResume never clears it, so any
     * later pause closes the popup.
     */
    private boolean pausedOnce = false;

    @Override
    public void onBackPressed() {
        closePopup();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //잠금 화면 위에 표시하고 화면을 켠다.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.activity_pushpopup);

        Intent intent = getIntent();
        final String msg = intent.getStringExtra("msg");
        final String openUrl = intent.getStringExtra("openurl");
        final String imgUrl = intent.getStringExtra("imgurl");
        final String openType = intent.getStringExtra("openType");
        final String pushCheckIdx = intent.getStringExtra("pushCheckIdx");

        ImageView imageView = (ImageView) findViewById(R.id.icon);

        // Outer corner radii, as x and y pairs for the four corners: all eight are 5, so each
        // outer corner is rounded by 5 pixels.
        float[] roundedArray  = new float[8];
        roundedArray[0] = 5;
        roundedArray[1] = 5;
        roundedArray[2] = 5;
        roundedArray[3] = 5;
        roundedArray[4] = 5;
        roundedArray[5] = 5;
        roundedArray[6] = 5;
        roundedArray[7] = 5;
        RectF rectF = new RectF(30, 30, 30, 30);
        float[] roundedArray2 = { 5, 5, 5, 5, 5, 5, 5, 5 };
        // Because an inset rectangle and inner radii are both given, RoundRectShape cuts an inner
        // rounded hole inset 30 on every side, so only a 30-pixel frame around the icon is painted
        // in bg_darkblack rather than a filled box.
        ShapeDrawable roundedDrawable = new ShapeDrawable(new RoundRectShape(roundedArray, rectF, roundedArray2));
        roundedDrawable.getPaint().setColor(getResources().getColor(R.color.bg_darkblack));
        roundedDrawable.getPaint().setAntiAlias(true);
        imageView.setBackground(roundedDrawable);

        TextView txtAlert = (TextView)findViewById(R.id.msg);
        txtAlert.setText(msg);

        NetworkImageView niv = (NetworkImageView)findViewById(R.id.img);
        // An empty imgurl hides the image view with GONE so it takes no layout space; any other
        // value is loaded through the shared Volley image loader.
        if(imgUrl.equals("")){
            niv.setVisibility(View.GONE);
        }else{
            niv.setImageUrl(imgUrl, VolleyQueue.getInstance(this).getImageLoader());
        }

        // The bt_right view opens the main screen and the bt_left view only closes the popup.
        Button openButton = (Button)findViewById(R.id.bt_right);
        Button closeButton = (Button)findViewById(R.id.bt_left);

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PushPopupActivity.this, MainActivity.class);
                // msg and imgurl are not forwarded; MainActivity receives only openurl, openType
                // and pushCheckIdx.
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                intent.putExtra("openurl", openUrl);
                intent.putExtra("openType", openType);
                intent.putExtra("pushCheckIdx", pushCheckIdx);

                startActivity(intent);

                closePopup();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });
    }

    private void closePopup(){
        pausedOnce = false;
        finish();
        // Called right after finish so the popup leaves with the fade-out animation instead of the
        // window's default exit animation.
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //한번 onPause 이후로 다시 onPause가 발생한 경우는 팝업을 닫아준다.
        if(pausedOnce){
            closePopup();
        }else{
            pausedOnce = true;
        }
    }
}
