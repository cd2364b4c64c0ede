/*
 * Runs a shop sign-in screen, shown as a dimmed overlay, that signs the user in through a chain of
 * asynchronous Volley POST requests. attemptLogin checks the two fields, shows the spinner and
 * calls requestCertLogin; its reply chooses a path. One path calls requestEncryptedLogin and then
 * requestShopLogin. The other builds form fields from login_param and calls requestShopLogin
 * directly. When the shop accepts the login, loginToShop saves the credentials and login settings,
 * hands a delayed page load to MainActivity and calls requestSelfCertLogin, which sets flags for
 * the calling screen and closes. The static pendingReturnUrl, the saved cookie and preference keys
 * such as shop_login_key and shop_token carry state between these steps and across launches.
 */
package com.galterex.byapps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Static handle to the running instance, assigned in onCreate. The request callbacks below use
     * it for toasts and preference access.
     */
    public static Context appContext;
    private boolean openedFromSettings = false; // settings 환경설정에서 호출된 로그인인지 구분하기 위함
    private boolean openedFromPopup = false; // 웹뷰팝업에서 호출된 로그인인지 구분하기 위함
    /**
     * Static page URL that is set before this screen opens. It may carry byappsBtn/byappsLink
     * query parameters, or be the literal "roulette". onCreate strips the parameters from it,
     * loginToShop and requestSelfCertLogin read it to pick the return page, and closeLogin resets
     * it to empty.
     */
    public static String pendingReturnUrl = "";
    /**
     * Spinner dialog created once in onCreate. attemptLogin and loginToShop show it, and the
     * response handlers, onPause and closeLogin dismiss it.
     */
    private Dialog loadingDialog;

    private EditText userIdField;
    private EditText passwordField;

    /**
     * Holds the last popup message so showLoginMessage can avoid stacking a second popup over one
     * that is still showing.
     */
    private MessageDialog messageDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 자동 회전을 사용하지 않으면 세로 화면으로 시작
        if (!AppConfig.autoRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 설정정보에 설정된 앱 언어를 적용한다.
        String currentLocale = PreferenceStore.getString(this, "set_lang", "");
        // An empty stored value keeps the system locale. Otherwise the value is split on "_", so
        // "ko_KR" gives language "ko" and country "KR", and that locale is applied to the default
        // locale and to this activity's resources before the layout is inflated.
        if (!currentLocale.equals("")) {
            String[] locale = currentLocale.split("_");
            Locale myLocale = new Locale(locale[0], locale[1]);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.setLocale(myLocale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // Dims whatever is behind this window at half strength, so the login page reads as an
        // overlay. The toast animation style is used for its enter and exit.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5F;
        getWindow().setAttributes(lp);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.loginpage);

        // Must be set before any call below that passes appContext, including the preference reads
        // for the bar colour.
        appContext = this;
        // The spinner is built here but not shown. attemptLogin shows it only after the fields
        // pass validation.
        loadingDialog = new Dialog(this, R.style.NewDialog);
        View progressView = LayoutInflater.from(this).inflate(R.layout.progress_circle, null);
        loadingDialog.setContentView(progressView);

        Intent intent = getIntent();
        // These flags record which screen launched the login. The custom buttons and
        // requestSelfCertLogin use them to decide which activity receives the follow-up URL or
        // flag.
        openedFromSettings = intent.getBooleanExtra("fromSettings", false);
        openedFromPopup = intent.getBooleanExtra("fromPopview", false);

        // 설정에 저장된 상단 바 색상을 가져온다.
        String naviColor = PreferenceStore.getString(appContext, "navi_set", "");
        if (naviColor.equals("")){
            //설정 정보가 없으면 기본 설정 데이터를 불러온다.
            naviColor = PreferenceStore.getString(appContext, "tabstyle", "default|text_2");
            // With no stored navi_set, the default "default|text_2" splits on the literal "|" to
            // give "default", which later selects the white-bar styling.
            naviColor = naviColor.split(Pattern.quote("|"))[0]; //바구분 중 왼쪽값이 컬러값임
        }

        EditText userId = (EditText)findViewById(R.id.user_id);
        EditText userPwd = (EditText)findViewById(R.id.user_pwd);
        this.userIdField = userId;
        this.passwordField = userPwd;

        String btnTitle1 = "";
        String btnLink1 = "";
        String btnTitle2 = "";
        String btnLink2 = "";

        // 현재 웹뷰의 byappsBtn, byappsLink 값을 변수에 저장한다.
        if(pendingReturnUrl.contains("byappsBtn")){

            // Button titles and links taken from the page URL take priority over the stored lc_*
            // values read below.
            btnTitle1 = PushUtil.getQueryParam(pendingReturnUrl, "byappsBtn");
            btnLink1 = PushUtil.getQueryParam(pendingReturnUrl, "byappsLink");

            // The second button's parameters are read only when the URL carries byappsBtn2.
            if (pendingReturnUrl.contains("byappsBtn2")){
                btnTitle2 = PushUtil.getQueryParam(pendingReturnUrl, "byappsBtn2");
                btnLink2 = PushUtil.getQueryParam(pendingReturnUrl, "byappsLink2");
            }

            // 전달된 페이지 url 에는 byappsBtn, byappsLink 값이 붙어 있기 때문에
            // 순수 페이지 url 만 취할수 있도록 & or ? 를 찾아서 거기까지만 변환해준다.
            int paramStart = pendingReturnUrl.indexOf((pendingReturnUrl.contains("?byappsBtn")) ? "?byappsBtn" : "&byappsBtn");
            // Cuts the URL at the first button parameter. For example,
            // "/page?a=1&byappsBtn=Go&byappsLink=self" has no "?byappsBtn", so it is cut at
            // "&byappsBtn" to leave "/page?a=1". If the button parameter comes first, as in
            // "/page?byappsBtn=Go", it is cut at "?byappsBtn" to leave "/page".
            pendingReturnUrl = pendingReturnUrl.substring(0, paramStart);
            if (btnLink1.equals("self"))  btnLink1 = pendingReturnUrl; //self 값은 순수 페이지 주소로 변환한다.
        }

        // parameter 로 넘어온 버튼 title, url 값이 없으면 설정 정보에 저장된 데이터기 있는지 확인한다.
        if (btnTitle1.equals("") && btnLink1.equals("")) {

            // Runs only when the URL supplied neither a title nor a link for the first button. The
            // stored pair then fills both buttons.
            btnTitle1 = PreferenceStore.getString(appContext, "lc_title1", "");
            btnLink1 = PreferenceStore.getString(appContext, "lc_url1", "");

            // This check passes whenever the URL held no byappsBtn, because the second-button
            // values are then still empty. In that case the second button also comes from the
            // stored lc_* values.
            if (btnTitle2.equals("") && btnLink2.equals("")) {
                btnTitle2 = PreferenceStore.getString(appContext, "lc_title2", "");
                btnLink2 = PreferenceStore.getString(appContext, "lc_url2", "");
            }
        }

        // close button click event handler
        ImageButton closeBtn =  (ImageButton)findViewById(R.id.closeBtn);
        // Closing goes through closeLogin, which also clears pendingReturnUrl.
        closeBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                closeLogin();
            }
        });

        // keyboard button click event handler
        ImageButton keyboardBtn =  (ImageButton)findViewById(R.id.keyboardBtn);
        // Each press flips the keyboard image between shown and hidden and swaps the button's
        // background to match.
        keyboardBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleKeyboard(v);
            }
        });



        // send button click event handler
        Button sendBtn =  (Button)findViewById(R.id.sendBtn);
        // Starts the same login chain that the Enter key and auto-login use.
        sendBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // custom button text가 있으면 타이틀과 클릭 가능하도록 변경한다.
        if (!btnTitle1.equals("")){

            // The link is copied into a final local so the anonymous listener can capture it.
            final String url1 = btnLink1;
            Button customBtn =  (Button)findViewById(R.id.customBtn);
            customBtn.setVisibility(View.VISIBLE);
            customBtn.setText(btnTitle1);
            // A non-empty link is passed to the screen that opened the login: the web popup loads
            // it, the settings screen stores it in pendingUrl, and otherwise the main activity
            // handles it as a scheme URL.
            customBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    //버튼 클릭시 byappsLink 가 있으면 해당 페이지로 이동한다.
                    if(!url1.equals("")) {

                        // 바로가기 페이지가 웹뷰 팝업인지, 일반 메인 웹뷰인지 확인하여 로딩 url 을 다르게 한다.
                        if (openedFromPopup == true){
                            ((WebviewActivity)WebviewActivity.appContext).handleUrl(url1);
                        } else if(openedFromSettings == true){
                            ((SettingsActivity)SettingsActivity.appContext).pendingUrl = url1;
                        } else {
                            ((MainActivity)MainActivity.appContext).handleSchemeUrl(url1);
                        }
                    }

                    // The screen closes after every press, including when the link is empty.
                    closeLogin();
                }
            });


            // 1번지정 버튼이 되면 2번째 버튼이 있는지 확인한다.
            if (!btnTitle2.equals("")) {

                // The second button exists only when the first one was shown, so a second title
                // without a first title is ignored.
                final String url2 = btnLink2;

                // 1,2 버튼이 둘다 사용될 경우 가운데 버튼 border를 보여준다.
                findViewById(R.id.bt_split).setVisibility(View.VISIBLE);

                Button customBtn2 = (Button) findViewById(R.id.customBtn2);
                customBtn2.setVisibility(View.VISIBLE);
                customBtn2.setText(btnTitle2);

                // Sends its link to the same place as the first button, chosen by the launch
                // flags, and then closes.
                customBtn2.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {

                        if (!url2.equals("")) {

                            // 바로가기 페이지가 웹뷰 팝업인지, 일반 메인 웹뷰인지 확인하여 로딩 url 을 다르게 한다.
                            if (openedFromPopup == true){
                                ((WebviewActivity)WebviewActivity.appContext).handleUrl(url2);
                            } else if(openedFromSettings == true){
                                ((SettingsActivity)SettingsActivity.appContext).pendingUrl = url2;
                            } else {
                                ((MainActivity)MainActivity.appContext).handleSchemeUrl(url2);
                            }
                        }

                        closeLogin();
                    }
                });
            }
        }


        ImageView iconView = (ImageView) findViewById(R.id.icon);

        // background shape 설정
        float r = 5;
        // Eight radii of 5 give all four outer corners the same rounding, one x/y pair per corner.
        float[] radii = new float[]{r, r, r, r, r, r, r, r};
        // RoundRectShape reads these RectF fields as insets on each side. The shape is therefore a
        // white rounded frame 30 units thick with a hollow centre, whose inner corners are also
        // rounded by 5, drawn behind the icon.
        RectF inset = new RectF(30f, 30f, 30f, 30f);
        float[] innerRadius = new float[]{5, 5, 5, 5, 5, 5, 5, 5};
        RoundRectShape rr = new RoundRectShape(radii, inset, innerRadius);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(getResources().getColor(R.color.bg_white));
        drawable.getPaint().setAntiAlias(true);
        iconView.setBackground(drawable);



        // 상단 앱바 배경색상이 기본값이면 흰색
        String barColor = "";
        // "default" stands for a white bar. Any other stored value is used as a colour string as
        // it stands.
        if(naviColor.equals("default")) barColor = "#ffffff";
        else barColor = naviColor;

        // On a bar colour that is not dark, the send button's text switches to the default button
        // text colour.
        if (!Boolean.valueOf(PushUtil.isDarkColor(barColor))) {
            sendBtn.setTextColor(PushUtil.getColorCompat(appContext,  R.color.button_text_color_default));
        }

        // A non-white bar colour tints the button background in SRC_IN mode, so the colour
        // replaces the background's pixels but keeps its shape. The comparison is case-sensitive,
        // so "#FFFFFF" takes this branch.
        if (!barColor.equals("#ffffff")) {
            // 잘못된 색상값이면 무시한다.
            try {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse,
                // and the catch then leaves the button background as it was.
                sendBtn.getBackground().setColorFilter(Color.parseColor(barColor), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {}
        }else{
            // On a white bar a tinted button would not stand out, so the button gets a dark solid
            // background with white text instead.
            sendBtn.setBackgroundColor(PushUtil.getColorCompat(appContext, R.color.bg_dark));
            sendBtn.setTextColor(PushUtil.getColorCompat(appContext, R.color.button_text_color_white));
        }

        ((MainActivity)MainActivity.appContext).evaluateCafe24ShopNum();

        // Lets Enter in the password field submit the form.
        passwordField.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    // Enter arrives as both ACTION_DOWN and ACTION_UP. Only ACTION_UP submits, so
                    // one key press starts one login. ACTION_DOWN returns false, which lets normal
                    // key handling go on.
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        attemptLogin();
                        return true;
                    }
                }
                return false;
            }
        });

        // 자동 로그인 체크
        if (PushUtil.getAutoLogin(appContext)) {

            // shop_key holds the password that loginToShop stored after passing it through
            // encryptAes with shop_login_key. Here the same stored key is used to reverse it.
            String byappsID = PreferenceStore.getString(appContext, "byappsID", "");
            String byappsPASS = PreferenceStore.getString(appContext, "shop_key", "");
            String shopLoginKey = PreferenceStore.getString(appContext, "shop_login_key", "");

            // If decryptAes throws, the stack trace is printed and byappsPASS keeps the value read
            // from preferences.
            try {
                if (!byappsPASS.equals(""))
                    byappsPASS = PushUtil.decryptAes(byappsPASS, shopLoginKey);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Auto-login runs only when both an ID and a password are available. It fills the
            // fields and then follows the same path as a button press.
            if(!byappsID.equals("") && !byappsPASS.equals("")) {
                userIdField.setText(byappsID);
                passwordField.setText(byappsPASS);
                attemptLogin();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // login progress dialog 가 보이는 중이면 숨김
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Flips the visibility of the keyboard image and sets the pressed button's background to the
     * matching on or off drawable.
     */
    private void toggleKeyboard(View v) {

        ImageView keyboardImage = (ImageView)findViewById(R.id.keyboard);

        if (keyboardImage.getVisibility() == View.GONE) {
            keyboardImage.setVisibility(View.VISIBLE);
            v.setBackgroundResource(R.drawable.btn_keyboard_off);
        }
        else {
            keyboardImage.setVisibility(View.GONE);
            v.setBackgroundResource(R.drawable.btn_keyboard_on);
        }
    }

    /**
     * Checks the ID first and the password second, and shows a toast only for the first empty
     * field it finds. Any non-empty text passes, including text made only of spaces.
     */
    private boolean validateInputs() {

        if(userIdField.getText().toString().equals("")){
            Toast.makeText(appContext, getString(R.string.toast_msg_id), Toast.LENGTH_LONG).show();
            return false;
        }else if(passwordField.getText().toString().equals("")){
            Toast.makeText(appContext, getString(R.string.toast_msg_pw), Toast.LENGTH_LONG).show();
            return false;
        }else{
            return true;
        }
    }

    /**
     * The single exit path, used by the close button, the back key, the custom buttons and
     * requestSelfCertLogin. It hides the spinner and clears the static return URL so the next
     * launch starts without leftover buttons or return page, then finishes with a fade-out
     * transition.
     */
    private void closeLogin() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        LoginActivity.pendingReturnUrl = "";
        finish();

        // The transition must be set right after finish() for it to replace the default exit
        // animation.
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
    }

    /**
     * Back is routed through closeLogin so pendingReturnUrl is cleared and the fade-out is used.
     */
    @Override
    public void onBackPressed()
    {
        closeLogin();
    }

    /**
     * Entry point for every login attempt. It returns at once when validation fails and otherwise
     * hides the keyboard for both fields, shows the spinner and sends the first request.
     */
    private void attemptLogin() {

        boolean verified = validateInputs();
        if (!verified) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userIdField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        loadingDialog.show();
        requestCertLogin();
    }

    /**
     * First step of the chain. It posts the app id, install uid, OS, language and version, and
     * reads the reply to decide how the shop login proceeds.
     */
    private void requestCertLogin() {

        String loginUrl = "https://api1.appservice.example/API5.5/login_cert.php";
        final String appUid = PreferenceStore.getString(appContext, "app_uid", "");
        final String appLang = PushUtil.getLanguageShort(appContext);

        StringRequest request = new StringRequest(Request.Method.POST, loginUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The spinner is hidden before parsing. Later steps run without it until
                        // loginToShop shows it again.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        try {
                            // The reply is expected as {"result":[{...}]}, and only the first
                            // element is read.
                            JSONArray responseArray = new JSONObject(response).getJSONArray("result");
                            JSONObject result = responseArray.getJSONObject(0);
                            String msg;
                            boolean msgPop = false;

                            // code "1" means the login may proceed. The reply also supplies the
                            // shop host, the login endpoint, the logout URL, the parameter layout
                            // and the cookie value that later steps use.
                            if(result.getString("code").equals("1")){
                                // 로그인에 성공하였을때 처리
                                final String loginHost = result.getString("login_host");
                                String shopLoginKey = result.getString("login_key");
                                // This key is read back by loginToShop to pass the stored password
                                // through encryptAes, and by auto-login in onCreate to pass it
                                // through decryptAes.
                                PreferenceStore.putValue(appContext, "shop_login_key", shopLoginKey);

                                // One host value sends the credentials first to a fixed encryption
                                // endpoint through requestEncryptedLogin. Every other host posts
                                // them as plain form fields.
                                if(loginHost.equals("cafe24")){
                                    String clientId = result.getString("client_id");
                                    String loginExe = result.getString("login_exe");
                                    String logoutUrl = result.getString("logout_url");

                                    String loginParam = result.getString("login_param");
                                    String loginCookie = result.getString("login_cookie");

                                    requestEncryptedLogin(loginHost, clientId, loginExe, logoutUrl, loginParam, loginCookie);
                                }else{
                                    String loginExe = result.getString("login_exe");
                                    String logoutUrl = result.getString("logout_url");

                                    String loginParam = result.getString("login_param");
                                    // login_param lists the form field names separated by "|". For
                                    // "uid|pw|mode=app|t=1" the map becomes {uid: ID, pw:
                                    // password, mode: app, t: 1}: the first two entries take the
                                    // typed values, and each later "name=value" entry is split on
                                    // "=" and added as it is.
                                    String[] paramArray = loginParam.split(Pattern.quote("|"));

                                    // login_param 에 지정된 변수명으로 아이디, 비밀번호를 map 형태로 넘긴다.
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put(paramArray[0], userIdField.getText().toString());
                                    params.put(paramArray[1], passwordField.getText().toString());

                                    if(paramArray.length > 2){
                                        for(int i=2; i<paramArray.length; i++){
                                            String[] innerParam = paramArray[i].split(Pattern.quote("="));
                                            params.put(innerParam[0], innerParam[1]);
                                        }
                                    }

                                    String clientId = result.getString("client_id");
                                    String loginCookie = result.getString("login_cookie");
                                    requestShopLogin(loginHost, clientId, loginExe, logoutUrl, loginParam, loginCookie, params);
                                }




                            }else{
                                // On failure the server's msg is shown, as a popup when msg_pop is
                                // "1" and as a toast otherwise. An empty msg shows nothing,
                                // leaving only the hidden spinner.
                                msg = result.get("msg").toString();
                                if(!msg.equals("")) {
                                    if (result.has("msg_pop")){
                                        if(result.getString("msg_pop").equals("1")){
                                            msgPop = true;
                                        }
                                    }
                                    showLoginMessage(result.getString("msg"), msgPop);
                                }
                            }

                        } catch (JSONException e) {
                            // A reply that cannot be parsed, including a missing key, is reported
                            // to the user as a network error.
                            e.printStackTrace();
                            Toast.makeText(appContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures, such as a timeout or a non-2xx status, hide the spinner and
                // show the same network error toast.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                Toast.makeText(appContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        }) {
            // Volley form-encodes this map as the POST body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", appLang);
                params.put("app_ver", PushUtil.getAppVersion(appContext));
                return params;
            }

            // Sends any cookie saved from an earlier reply so the server can tie this request to
            // that session.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                // 저장된 쿠키가 있으면 cookie header 값으로 보내준다.
                if(!PushUtil.getStringOrClear(appContext, "cookie").equals(""))
                    headers.put("Cookie", PushUtil.getStringOrClear(appContext, "cookie"));

                return headers;
            }

            // 응답의 Set-Cookie 값을 저장한다.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Each reply overwrites the saved cookie with its Set-Cookie header.
                // parseNetworkResponse runs before the listener, so the cookie is stored before
                // onResponse moves on to the next request.
                String cookie = response.headers.get("Set-Cookie");
                PushUtil.saveString(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
        };

        VolleyQueue.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * Used only for the host that requires encrypted credentials. It posts the typed ID and
     * password to the host's encryption endpoint, treats a non-empty reply body as the encrypted
     * token, and passes it on to requestShopLogin as form fields.
     */
    private void requestEncryptedLogin(final String loginHost, final String clientId, final String loginExe, final String logoutUrl, final String loginParam, final String loginCookie) {

        String loginUrl = "https://login2.cafe24ssl.com/crypt/AuthSSLManagerV2.php";
        final String byappsID = userIdField.getText().toString();
        final String byappsPASS = passwordField.getText().toString();
        final String userAgent = System.getProperty("http.agent");

        // Builds a small JSON object by hand. JSONObject.quote escapes quotes and backslashes, so
        // an ID such as a"b becomes "a\"b" and the JSON stays well-formed. The save-ID flag is
        // always an empty string.
        final String authString =
                "{\"adminLoginForm::member_id\":" + JSONObject.quote(byappsID) + ","
                        + "\"adminLoginForm::member_passwd\":" + JSONObject.quote(byappsPASS) + ","
                        + "\"adminLoginForm::check_save_id\":" + "\"" + "\"" + "}";


        StringRequest request = new StringRequest(Request.Method.POST, loginUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (!response.equals("")) {
                            // mem_type defaults to "1" when no value is stored, and it is sent as
                            // the shop number.
                            String shopNo = PreferenceStore.getString(appContext, "mem_type", "1");
                            String encryptedValue = response;

                            // The token is stored because loginToShop reads shop_token again to
                            // build the post body for the page load.
                            PreferenceStore.putValue(appContext, "shop_token", encryptedValue);

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("shop_no", shopNo);
                            params.put("encrypted_str", encryptedValue);
                            params.put("client_id", clientId);
                            // The device's http.agent string is sent with a suffix appended
                            // directly, with no separator.
                            params.put("app_user_agent", userAgent + "from@APP_BYAPPS_ANDROID");

                            requestShopLogin(loginHost, clientId, loginExe, logoutUrl, loginParam, loginCookie, params);

                        } else {
                            // An empty body is the only failure checked here. On that path the
                            // spinner, if showing, is not dismissed in this handler.
                            Toast.makeText(appContext, getString(R.string.toast_msg_login_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(appContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("auth_string", authString);
                params.put("auth_mode", "encrypt");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("User-Agent", userAgent);

                return headers;
            }
        };
        VolleyQueue.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * Posts the prepared form map to the shop's login endpoint. It then judges success by the
     * reply: for the encrypted host, a JSON rtn_code in range; for other hosts, the presence of a
     * known page name in the body. On success it calls loginToShop.
     */
    private void requestShopLogin(final String loginHost, final String clientId, final String loginExe, final String logoutUrl, final String loginParam, final String loginCookie, final Map<String, String> params) {

        String url = "";
        // An empty login_exe from the server falls back to a fixed default endpoint. loginToShop
        // applies the same fallback, so both requests target the same address.
        if (loginExe.equals("")) {
            url = "https://m.shop.example/openapi/member/v2/login/";
        } else {
            url = loginExe;
        }


        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(loginHost.equals("cafe24")){
                            try {
                                JSONObject resJson = new JSONObject(response);
                                JSONObject meta = new JSONObject(resJson.getString("meta"));
                                String metaCode = meta.getString("code");

                                // meta.code "200" means the request reached the shop API. Whether
                                // the login succeeded is then decided by result.rtn_code.
                                if (metaCode.equals("200")){
                                    JSONObject jsonRes = new JSONObject(resJson.getString("response"));
                                    JSONObject jsonRst = new JSONObject(jsonRes.getString("result"));

                                    // Success is an rtn_code from 1100 to 1120 inclusive. For
                                    // example, 1105 continues to loginToShop, while 1200 shows
                                    // rtn_msg, or the generic login error when rtn_msg is absent.
                                    if((Integer.parseInt(jsonRst.getString("rtn_code")) >= 1100)&&(Integer.parseInt(jsonRst.getString("rtn_code")) <= 1120)) {
                                        loginToShop(loginHost, clientId, loginExe, logoutUrl, loginParam, loginCookie);
                                    }else{
                                        String errorMessage = "";
                                        if(jsonRst.has("rtn_msg")){
                                            errorMessage = jsonRst.getString("rtn_msg");
                                        }else{
                                            errorMessage = getString(R.string.toast_msg_login_error);
                                        }

                                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();

                                    }
                                }else{
                                    // When the meta code is not 200, a toast of the form
                                    // "code:errorDetail" appears only if meta contains errorType.
                                    // Otherwise nothing is shown.
                                    JSONObject meta2 = new JSONObject(resJson.getString("meta"));

                                    if(meta2.has("errorType")){
                                        Toast.makeText(appContext,  meta2.getString("code")+":"+meta2.getString("errorDetail"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(appContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }

                        }else{
                            // For other hosts, a body that contains "return_byapps_api.html"
                            // counts as a successful login. Anything else shows the generic login
                            // error.
                            if (response.contains("return_byapps_api.html")) {
                                loginToShop(loginHost, clientId, loginExe, logoutUrl, loginParam, loginCookie);
                            } else {
                                Toast.makeText(appContext, getString(R.string.toast_msg_login_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(appContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The map built by the caller is sent as it is. It is either the token fields or
                // the login_param fields.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        VolleyQueue.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * Runs after the shop accepts the credentials. It saves the ID, the transformed password and
     * all login settings for later auto-login and logout. It then asks MainActivity to load the
     * login endpoint with a POST body after a 1000 ms delay and a follow-up page, and finally
     * registers the login with requestSelfCertLogin.
     */
    private void loginToShop(String loginHost, String clientId, String loginExe, String logoutUrl, String loginParam, String loginCookie) {

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Dismissing first makes the show call leave exactly one visible spinner, whatever state
        // the earlier steps left it in.
        loadingDialog.show();

        // 아이디 문자열 내의 공백을 강제로 모두 제거한다.
        String byappsID = userIdField.getText().toString().replaceAll(" ", "");
        // Spaces are removed only from the ID. The password is kept exactly as typed.
        String byappsPASS = passwordField.getText().toString();
        String shopLoginKey = PreferenceStore.getString(appContext, "shop_login_key", "");

        try {
            // The value saved under shop_key is what onCreate's auto-login passes to decryptAes
            // with the same shop_login_key. If encryption throws, the plain text is left in
            // byappsPASS.
            byappsPASS = PushUtil.encryptAes(byappsPASS, shopLoginKey);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // These keys are the ones onCreate reads back when auto-login is enabled.
        PreferenceStore.putValue(appContext, "byappsID", byappsID);
        PreferenceStore.putValue(appContext, "shop_key", byappsPASS);

        // 로그인 관련 정보도 모두 저장해 둔다.
        PreferenceStore.putValue(appContext, "shop_host", loginHost);
        PreferenceStore.putValue(appContext, "shop_client_id", clientId);
        PreferenceStore.putValue(appContext, "shop_login_exe", loginExe);
        PreferenceStore.putValue(appContext, "shop_logout_url", logoutUrl);
        PreferenceStore.putValue(appContext, "shop_login_param", loginParam);
        PreferenceStore.putValue(appContext, "shop_login_cookie", loginCookie);

        //login exe가 없으면 기본 로그인 주소를 사용한다.
        if (loginExe.equals("")) {
            // Uses the same fallback endpoint as requestShopLogin when no login_exe was given.
            loginExe = "https://m.shop.example/openapi/member/v2/login/";
        }

        String postData = "";

        // For the encrypted host, the body repeats the token fields from requestEncryptedLogin,
        // built from the stored shop_token and mem_type. The token is URL-encoded, but the client
        // id and user agent are appended as they are.
        if (loginHost.equals("cafe24")) {

            String shopNo = PreferenceStore.getString(appContext, "mem_type", "1");
            String sToken = PreferenceStore.getString(appContext, "shop_token", "");
            String userAgent = System.getProperty("http.agent");

            postData =  "shop_no=" + shopNo;
            postData += "&encrypted_str=" + PushUtil.urlEncode(sToken);
            postData += "&client_id=" + clientId;
            postData += "&app_user_agent=" + userAgent + "from@APP_BYAPPS_ANDROID";


        } else{

            // For "uid|pw|mode=app", the body is "uid=<encoded ID>&pw=<encoded
            // password>&mode=app". Only the ID and password are URL-encoded. Extra entries are
            // appended exactly as written in login_param.
            String[] paramArray = loginParam.split(Pattern.quote("|"));

            postData = paramArray[0] + "=" + PushUtil.urlEncode(byappsID);
            postData += "&" + paramArray[1] + "=" + PushUtil.urlEncode(passwordField.getText().toString());

            if(paramArray.length > 2){
                for(int i=2; i<paramArray.length; i++){
                    postData += "&" + paramArray[i];
                }
            }
        }

        // 로그인 후 새로 로딩할 페이지 주소를 변수에 저장해 놓는다.
        String returnPage = "";
        // An empty return URL or the "roulette" marker means reloading the current page. Any other
        // value is loaded after the login POST.
        if(pendingReturnUrl.equals("") || pendingReturnUrl.equals("roulette")){
            returnPage = "reload";
        }else{
            returnPage = pendingReturnUrl;
        }

        ((MainActivity)MainActivity.appContext).loadUrlDelayed(loginExe, postData, returnPage, 1000);

        // Runs after the page load has been scheduled. The MainActivity call uses a 1000 ms delay
        // and does not wait for this request.
        requestSelfCertLogin(byappsID);
    }


    /**
     * Final step. It reports the signed-in member to the app server, stores the returned point
     * count, shows any message, sets the flag that tells the launching screen what to do next, and
     * closes this screen.
     */
    private void requestSelfCertLogin(final String byappsID) {

        String loginUrl = "https://api1.appservice.example/API5.5/login_cert_self.php";
        final String appUid = PreferenceStore.getString(appContext, "app_uid", "");
        final String memType = PreferenceStore.getString(appContext, "mem_type", "1");
        final String appLang = PushUtil.getLanguageShort(appContext);


        StringRequest request = new StringRequest(Request.Method.POST, loginUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        try {

                            JSONArray responseArray = new JSONObject(response).getJSONArray("result");
                            JSONObject result = responseArray.getJSONObject(0);
                            String msg = "";
                            boolean msgPop = false;

                            if(result.getString("code").equals("1")){
                                // app_point is stored as an int only when code is "1". A
                                // non-numeric value throws NumberFormatException, which the
                                // JSONException catch below does not handle.
                                PreferenceStore.putValue(appContext, "apppoint", Integer.parseInt(result.getString("app_point")));
                            }

                            // The message is shown whether or not the code succeeded, as a popup
                            // when msg_pop is "1" and as a toast otherwise.
                            if(!result.getString("msg").equals("")) {
                                if (result.has("msg_pop")){
                                    if(result.getString("msg_pop").equals("1")){
                                        msgPop = true;
                                    }
                                }
                                msg = result.getString("msg");
                                showLoginMessage(msg, msgPop);
                            }


                            // These flags read pendingReturnUrl before closeLogin clears it, so
                            // they must be set first. The web popup receives either the return
                            // page or "reload".
                            if(openedFromPopup == true){
                                if (pendingReturnUrl.equals("")){
                                    WebviewActivity.pendingUrl = "reload";
                                }else{
                                    WebviewActivity.pendingUrl = pendingReturnUrl;
                                }
                            }

                            // Marks the settings screen as signed in.
                            if(openedFromSettings == true){
                                SettingsActivity.loggedIn = true;
                            }

                            // Marks the roulette screen as returning from a successful login.
                            if (pendingReturnUrl.equals("roulette")) {
                                RouletteActivity.returnedFromLogin = true;
                            }

                            // Reached on every parsed reply, whether or not code was "1". A JSON
                            // parse failure leaves the screen open.
                            closeLogin();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure here only hides the spinner. The screen stays open and no message is
                // shown.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }) {
            // Like the first request, but with app_op "login" and the member ID and member type
            // added, so the server can record the signed-in member.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("app_op", "login");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", appLang);
                params.put("app_ver", PushUtil.getAppVersion(appContext));
                params.put("mem_id", byappsID);
                params.put("mem_type", memType);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                if(!PushUtil.getStringOrClear(appContext, "cookie").equals(""))
                    headers.put("Cookie", PushUtil.getStringOrClear(appContext, "cookie"));
                return headers;
            }

            // 응답의 Set-Cookie 값을 저장한다.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                PushUtil.saveString(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
        };

        VolleyQueue.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * Shows a server message. It uses a centred popup only when a popup was requested and none is
     * currently showing. Otherwise it falls back to a short toast, so a second popup message that
     * arrives while one is open is shown as a toast.
     */
    private void showLoginMessage(String message, boolean isPopup) {

        if (isPopup == true && (messageDialog == null || (messageDialog != null && !messageDialog.isShowing()))) {

            messageDialog = new MessageDialog(appContext,
                                              getString(R.string.app_name),
                                              message,
                                              "",
                                              Gravity.CENTER, // msg 내용을 중간 정렬로 쓰기 위함
                                              getString(android.R.string.yes),
                                              new OnClickListener() {
                                                  public void onClick(View v) {
                                                      // The popup's single button only closes the dialog.
                                                      // It does not close the login screen.
                                                      messageDialog.dismiss();
                                                  }
                                              });

            messageDialog.show();

        } else {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        }
    }
}
