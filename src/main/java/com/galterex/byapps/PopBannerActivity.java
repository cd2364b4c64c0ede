package com.galterex.byapps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

public class PopBannerActivity extends AppCompatActivity {
    private NetworkImageView bannerImage;
    private GifImageView bannerGif;
    private Context popContext;
    private String openUrl = "";
    private String apiUrl = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.dimAmount = 0.3f;

        getWindow().setAttributes(lp);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        setContentView(R.layout.activity_popbanner);

        popContext = this;

        Intent intent = getIntent();
        // All four extras must be present, because openidx, openurl, imgurl and apiurl are later
        // used without null checks.
        final String openIdx = intent.getStringExtra("openidx");
        openUrl = intent.getStringExtra("openurl");
        String imgUrl = intent.getStringExtra("imgurl");
        apiUrl = intent.getStringExtra("apiurl");

        try {
            // A decoding failure is ignored and the raw value is kept; for example, "a%2Fb.gif"
            // decodes to "a/b.gif".
            imgUrl = URLDecoder.decode(imgUrl,"UTF-8");
        } catch (Exception e) {

        }


        bannerImage = (NetworkImageView) findViewById(R.id.pop_banner);
        bannerGif = (GifImageView) findViewById(R.id.pop_banner_gif);

        // Only one of the two views is visible. Because contains is used rather than endsWith,
        // "x.gif?v=1" also counts as a GIF.
        if (!imgUrl.contains(".gif")) {
            bannerGif.setVisibility(View.GONE);
            bannerImage.setVisibility(View.VISIBLE);
        } else {
            bannerGif.setVisibility(View.VISIBLE);
            bannerImage.setVisibility(View.GONE);
        }

        Button closeTodayBtn = (Button) findViewById(R.id.closeTodayBtn);
        closeTodayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date is saved before either branch runs, so it is stored whether the app
                // exits or the popup only closes.
                saveNotToday();

                // 종료팝업이면 앱종료, 아니면 닫기
                if (apiUrl.contains("/API5.5/app_finish_popup.php")) {
                    finishApp();
                } else {
                    closeActivity();
                }
            }
        });

        Button closePopBtn = (Button) findViewById(R.id.closePopBtn);
        closePopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 종료팝업이면 앱종료, 아니면 닫기
                if (apiUrl.contains("/API5.5/app_finish_popup.php")) {
                    finishApp();
                } else {
                    closeActivity();
                }
            }
        });
        if (apiUrl.contains("/API5.5/app_finish_popup.php")) {
            closePopBtn.setText(getString(R.string.quit));
        }

        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reporting the click needs both an openidx and an API URL. sendToMain calls
                // openLink afterwards, so both branches open the link and close the popup.
                if (!openIdx.equals("") && !apiUrl.equals("")) {
                    sendToMain(openIdx);
                } else {
                    openLink();
                }
            }
        });

        bannerGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!openIdx.equals("") && !apiUrl.equals("")) {
                    sendToMain(openIdx);
                } else {
                    openLink();
                }
            }
        });

        if (imgUrl.contains(".gif")) {
            // The pop_default placeholder stays until the downloaded bytes replace it.
            bannerGif.setImageResource(R.drawable.pop_default);
            new GifDownloadTask().execute(imgUrl);
        } else {
            loadImage(imgUrl);
        }
    }


    private void finishApp() {
        // finishAffinity finishes this activity and the ones below it in the same task.
        finishAffinity();
    }

    private void sendToMain(String openIdx) {
        ((MainActivity)MainActivity.appContext).sendPopupClick(openIdx, apiUrl);

        openLink();
    }

    private void loadImage(String url) {
        // pop_default shows while Volley's image loader fetches the URL; a failure to start the
        // load only shows a network-error toast.
        bannerImage.setDefaultImageResId(R.drawable.pop_default);

        try {
            bannerImage.setImageUrl(url, VolleyQueue.getInstance(popContext).getImageLoader());
        } catch (Exception e) {
            Toast.makeText(popContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }

    private class GifDownloadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                // Reads the whole response into memory in 1024-byte chunks, with read returning -1
                // at the end of the stream. Any failure, including a bad URL, is swallowed, and
                // the placeholder stays.
                InputStream is = new URL(params[0]).openStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while((len = is.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }

                    bannerGif.setBytes(baos.toByteArray());
                    bannerGif.startAnimation();
                } catch (Exception e) {
                } finally {
                    baos.close();
                    is.close();
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
    }

    private void openLink() {
        if (openUrl.startsWith("byapps://")) {
            handleScheme(openUrl);
        } else {
            ((MainActivity) MainActivity.appContext).handleSchemeUrl(openUrl);
        }

        closeActivity();
    }

    private void handleScheme(String schemeStr) {
        boolean isTopbar = false;

        if (schemeStr.equals("byapps://shopNews")) {
            isTopbar = true;
            openWebView("https://api.pushserver.example/API5.5/news_feed.php", isTopbar);
        } else if (schemeStr.equals("byapps://shopPush")) {
            isTopbar = true;
            openWebView("https://api.pushserver.example/API5.5/push_feed.php", isTopbar);
        } else if (schemeStr.equals("byapps://shopCoupon")) {
            isTopbar = true;
            openWebView("https://api.pushserver.example/API5.5/app_coupon.php", isTopbar);
        } else if (schemeStr.startsWith("byapps://window")) {
            String _url = schemeStr.replaceFirst("byapps:\\/\\/window\\?","");
            if (!_url.equals("")) {
                openWebView(_url, isTopbar);
            }
        } else if (schemeStr.startsWith("byapps://safari")) {
            String _url = schemeStr.replaceFirst("byapps:\\/\\/safari\\?","");
            if (!_url.equals("")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
            }
        }
    }

    private void openWebView(String url, boolean isTopbar) {
        // isApi is true when the URL contains any of the four API paths, so shopNews and
        // shopCoupon set it and shopPush does not.
        boolean isApi = url.contains("/API5.5/news_feed.php") || url.contains("/API5.5/app_coupon.php") || url.contains("/API5.5/reward_list.php") || url.contains("/API5.5/app_retarget_cart.php");

        Intent intent = new Intent(popContext, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("isApi", isApi);
        intent.putExtra("isTopbar", isTopbar);
        intent.putExtra("title", "");
        intent.putExtra("url", url);
        intent.putExtra("fromSettings", false);
        intent.putExtra("ani", "side");
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    private void saveNotToday() {
        // notToday_rp keeps the exit popup's date separate from the ordinary popup's notToday
        // date.
        String prefId = "notToday";
        if (apiUrl.contains("/API5.5/app_finish_popup.php")) {
            prefId = "notToday_rp";
        }

        // 확인한 날짜 저장
        PreferenceStore.putString(popContext,prefId, PushUtil.todayString());
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
