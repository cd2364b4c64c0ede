/*
 * Shows a dimmed, toast-animated notice whose third line is formatted with the app name. The
 * confirm button stores today's date under notice_confirm and closes it, while the back key does
 * nothing, so confirming is the only way this code closes it.
 */
package com.galterex.byapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class NoticeActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // dimAmount 0.3 darkens the content behind by 30 percent, and it takes effect only because
        // FLAG_DIM_BEHIND is set.
        lp.dimAmount = 0.3f;

        getWindow().setAttributes(lp);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        setContentView(R.layout.activity_notice);

        TextView noticeLine3 = (TextView) findViewById(R.id.notice_line3);
        // notice_line_sub3 needs a format specifier such as %s to receive app_name.
        String txt3 = String.format(getString(R.string.notice_line_sub3), getString(R.string.app_name));
        noticeLine3.setText(txt3);

        Button confirmBtn = (Button) findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAndClose();
            }
        });
    }

    private void confirmAndClose() {
        // 확인한 날짜 저장
        PreferenceStore.putString(this,"notice_confirm", PushUtil.todayString());

        finish();
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
