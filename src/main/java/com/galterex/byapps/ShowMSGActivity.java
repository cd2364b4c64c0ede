/*
 * Shows a push's intent extras in a MessageDialog; the activity sets no layout of its own, so the
 * dialog is its only visible content. A non-empty openUrl gives check-now and check-later buttons,
 * the first forwarding openurl, openType and pushCheckIdx to MainActivity; otherwise a single yes
 * button only closes. Every button dismisses the dialog and finishes.
 */
package com.galterex.byapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

/**
 * [푸시 도착 시 다이얼로그 출력]
 * 호출된 원본 Intent값을 현재 화면의 다이얼로그에 데이터를 설정한 후 출력 한다.
 */

public class ShowMSGActivity extends android.support.v7.app.AppCompatActivity {

    private MessageDialog dialog;

    private String openUrl, pushCheckIdx, openType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The keys here are camel-case imgUrl and openUrl, unlike the lowercase openurl and imgurl
        // read by the other push screens, so callers must use these spellings.
        String msg = intent.getStringExtra("msg");
        String imgUrl = intent.getStringExtra("imgUrl");
         openUrl = intent.getStringExtra("openUrl");
         openType = intent.getStringExtra("openType");
         pushCheckIdx = intent.getStringExtra("pushCheckIdx");

        if(openUrl.equals("")) {
            dialog = new MessageDialog(this, getString(R.string.app_name), msg, imgUrl, Gravity.CENTER, getString(android.R.string.yes), closeClickListener);
        }else{
            dialog = new MessageDialog(this, getString(R.string.app_name), msg, imgUrl, Gravity.CENTER, getString(R.string.check_now), getString(R.string.check_later),
                    mainClickListener,
                    closeClickListener);
        }

        dialog.show();
    }

    /**
     * Field initializers run before onCreate, so both listeners already exist when the dialog is
     * built; the forwarded URL is written under the lowercase key openurl.
     */
    private View.OnClickListener mainClickListener = new View.OnClickListener(){

        public void onClick(View v){
            //Main으로 이동하면서 푸시 데이터를 전달한다.
            Intent intent = new Intent(ShowMSGActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("openurl", openUrl);
            intent.putExtra("openType", openType);
            intent.putExtra("pushCheckIdx", pushCheckIdx);

            startActivity(intent);
            dialog.dismiss();
            finish();
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener(){

        public void onClick(View v){
            dialog.dismiss();
            finish();
        }
    };

}
