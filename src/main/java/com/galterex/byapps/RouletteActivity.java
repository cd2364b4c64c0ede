/*
 * Runs a reward roulette. After making sure a member ID is stored, it posts an init request with
 * the roulette idx and code, lays up to six point entries from the reply onto the wheel labels in
 * shuffled order, and builds a slot list weighted by each entry's pct. The winning section is
 * drawn once, while a one-turn preview spin plays after loading; pressing spin then turns the
 * wheel onto that section and, when the animation ends, posts a send request with the entry's
 * original row number. Server messages appear as popups that close the roulette or as toasts that
 * leave it open.
 */
package com.galterex.byapps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * [랜덤 보상 룰렛 창]
 * 받아온 룰렛 설계를 Shuffle을 거쳐서 재정렬하고, 설정해놓은 확률(퍼센트) 값대로
 * 나오도록 종잇조각을 만든다. 거기서 목표 값을 뽑아서 돌리는 애니메이션을 실행.
 *
 */

public class RouletteActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Read and cleared in onResume only after this activity opened the login screen: true re-runs
     * the login check and load, false closes the roulette. Nothing in this class sets it to true.
     */
    public static boolean returnedFromLogin = false;

    private Context context;

    private RelativeLayout wheelLayout;
    private Button spinButton;
    private TextView pointText;

    /**
     * 1-based wheel section that wins, or -1 until spin first draws it; once set it is never
     * reset, so the preview spin and the rewarded spin use the same section.
     */
    private int targetSection = -1;
    /**
     * End angle in degrees of the last animation; its remainder modulo 360 becomes the start angle
     * of the next spin, so each spin begins where the wheel was left.
     */
    private int currentRotation = 0;
    private int previousRotation = 0;

    private String rouletteCode = "";
    private String rouletteIdx = "";

    private MessageDialog dialog;

    /**
     * Entries after the shuffle: index i-1 is the entry on label wheel_pointi, and each map holds
     * point, pct and rn, the entry's 1-based position in the server's list before shuffling.
     */
    private ArrayList<HashMap<String, Integer>> pointEntries = new ArrayList<>();
    /**
     * Section number i appears pct times, so a uniform draw from this list picks section i with
     * probability pct divided by the list size.
     */
    private ArrayList<Integer> slotIndices = new ArrayList<>();

    private Random random;

    /**
     * Raised just before opening the login screen so onResume can tell a return from login apart
     * from any other resume.
     */
    private boolean waitingForLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh LayoutParams replaces the window attributes, dimming whatever lies behind the
        // roulette by 30 percent.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;

        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        setContentView(R.layout.activity_roulette);

        context = this;

        random = new Random();

        pointText = (TextView) findViewById(R.id.textView);

        wheelLayout = (RelativeLayout)findViewById(R.id.roulette_wheel);
        spinButton = (Button)findViewById(R.id.btn_spin);

        spinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spin(true);
                // Disabled once a spin starts so each draw sends at most one reward request; after
                // a rewarded spin nothing enables it again.
                spinButton.setEnabled(false);
            }
        });

        // Stays disabled until the preview spin started by parseRouletteData ends, so the wheel
        // cannot be spun before the slot list exists.
        spinButton.setEnabled(false);

        ImageButton closeButton = (ImageButton)findViewById(R.id.btn_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRoulette();
            }
        });

        Intent intent = getIntent();
        // Both extras default to an empty string, and checkLoginAndLoad closes the roulette when
        // either one is empty.
        rouletteIdx = intent.hasExtra("idx") ? intent.getStringExtra("idx") : "";
        rouletteCode = intent.hasExtra("code") ? intent.getStringExtra("code") : "";

        checkLoginAndLoad();
    }

    private void checkLoginAndLoad(){
        // An empty stored byappsID means no member is logged in: yes opens login and no closes.
        // The idx and code check runs only for members, and onResume calls this method again after
        // a successful login return.
        if(PreferenceStore.getString(context, "byappsID", "").equals("")){
            dialog = new MessageDialog(context, getString(R.string.app_name),
                    String.format(getString(R.string.login_guide), getString(R.string.app_name)),
                    Gravity.CENTER,
                    getString(android.R.string.yes),
                    getString(android.R.string.no),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            goToLogin();
                        }
                    }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    closeRoulette();
                }
            });
            dialog.show();
        }else{
            //서버에서 룰렛 정보를 가져온다.
            if(rouletteIdx.equals("") || rouletteCode.equals("")){
                closeRoulette();
            }else{
                loadRouletteInit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(waitingForLogin){
            waitingForLogin = false;
            if(returnedFromLogin){
                returnedFromLogin = false;

                checkLoginAndLoad();
            }else{
                closeRoulette();
            }
        }
    }

    private void closeRoulette(){
        finish();
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
    }

    /**
     * Posts op=init with device, language, app version, member and roulette identifiers. With code
     * 1, a non-empty msg is shown instead of the wheel; otherwise the roulette field, a JSON array
     * string, goes to parseRouletteData, and a missing or empty field closes the screen. Other
     * codes show msg or close. An empty body or unparsable JSON changes nothing and leaves the
     * spin button disabled.
     */
    private void loadRouletteInit(){

        String uidString = PreferenceStore.getString(context, "app_uid", "");
        String idString = PreferenceStore.getString(context, "byappsID", "");
        String typeString = PreferenceStore.getString(context, "mem_type", "1");
        String lang = PushUtil.getLanguageShort(context);

        String url = "https://api1.apphost.example/API5.5/app_roulette.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")) {
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                JSONArray jsonArray = responseJson.getJSONArray("result");

                                JSONObject resultJson = jsonArray.getJSONObject(0);

                                if(resultJson.getString("code").equals("1")){
                                    if(resultJson.has("msg") && !resultJson.getString("msg").equals("")){
                                        // A msg_pop of exactly "1" selects a popup whose button
                                        // closes the roulette; any other value gives a toast and
                                        // the roulette stays open.
                                        showMessage(resultJson.getString("msg"),
                                                (resultJson.has("msg_pop") && resultJson.getString("msg_pop").equals("1")));
                                    }else{
                                        if(resultJson.has("roulette") && !resultJson.getString("roulette").equals("")){
                                            parseRouletteData(resultJson.getString("roulette"));
                                        }else{
                                            closeRoulette();
                                        }
                                    }
                                }else{
                                    //추첨불가, 종료 안내, 이미 추첨된 대상, 비회원 등의 에러.
                                    if(resultJson.has("msg") && !resultJson.getString("msg").equals("")){
                                        showMessage(resultJson.getString("msg"),
                                                (resultJson.has("msg_pop") && resultJson.getString("msg_pop").equals("1")));
                                    }else{
                                        closeRoulette();
                                    }
                                }
                            } catch (JSONException e) {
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
                // The Set-Cookie value is stored under "cookie"; getHeaders() sends it back as the Cookie
                // header on later requests.
                String cookie = response.headers.get("Set-Cookie");
                PushUtil.saveString(context, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                if (!PushUtil.getStringOrClear(context, "cookie").equals(""))
                    headers.put("Cookie", PushUtil.getStringOrClear(context, "cookie"));

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("op", "init");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uidString);
                params.put("app_lang", lang);
                params.put("app_os", "android");
                params.put("app_ver", PushUtil.getAppVersion(context));
                params.put("mem_id", idString);
                params.put("mem_type", typeString);
                params.put("ridx", rouletteIdx);
                params.put("rcode", rouletteCode);
                return params;
            }
        };
        VolleyQueue.getInstance(context).getRequestQueue().add(request);
    }

    /**
     * Rebuilds pointEntries from a JSON array of objects with integer point and pct. If parsing
     * fails part way, the entries read before the failure are kept and used.
     */
    private void parseRouletteData(String response){
        pointEntries = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);

            for(int i=0; i<jsonArray.length(); i++){
                JSONObject pointJson = jsonArray.getJSONObject(i);
                HashMap<String, Integer> pointDic = new HashMap<>();
                pointDic.put("point", pointJson.getInt("point"));
                pointDic.put("pct", pointJson.getInt("pct"));
                // Recorded before the shuffle so requestReward can report the server's own row for
                // whichever label wins.
                pointDic.put("rn", (i+1));

                pointEntries.add(pointDic);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //받아온 항목들을 Shuffle한다.
        Collections.shuffle(pointEntries);

        //확률을 위한 룰렛의 번호 배열 초기화
        slotIndices = new ArrayList<>();

        //섞은 배열은 순서대로 각 Label에 배치를 해둔다.
        //1번부터 순서가 올라간다. percentage 값이 5일경우 인덱스를 5개 더 추가한다.
        for(int i=1; i<=6 && i<=pointEntries.size(); i++){
            // Up to six labels, wheel_point1..6, are filled; with fewer entries the remaining
            // labels stay empty. Entries past the sixth get no label and no slots.
            TextView valueText = (TextView)findViewById(getResources().getIdentifier("wheel_point" + i, "id", getPackageName()));

            // Example: pct values 50, 30 and 20 on labels 1 to 3 add 50 ones, 30 twos and 20
            // threes, 100 slots in all; a pct of 0 adds no slot, so that label is shown but never
            // wins.
            for(int j=0; j<pointEntries.get(i-1).get("pct"); j++){
                slotIndices.add(i);
            }

            // Formats the point with thousands separators, e.g. 12000 shows as 12,000 in big bold
            // text above a small POINT line.
            valueText.setText(Html.fromHtml("<big><b>" + new DecimalFormat("#,###").format(pointEntries.get(i-1).get("point")) +"</b></big><br><small>POINT</small>"));
        }


        // An empty slot list, from no entries or all pct values 0, shows the network error popup,
        // whose button closes the roulette.
        if(slotIndices.size() > 0){
            //배열 셔플
            Collections.shuffle(slotIndices);

            //스핀 준비
            spin(false);
        }else{
            showMessage(getString(R.string.network_error), true);
        }
    }

    private void showMessage(String msg, boolean isPopup){
        if(isPopup) {
            if (dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
            dialog = new MessageDialog(context, getString(R.string.app_name), msg, "", Gravity.CENTER, getString(android.R.string.yes),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            closeRoulette();
                        }
                    });
            dialog.show();
        }else{
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws targetSection on the first call only, then animates the wheel from its last angle
     * modulo 360. Without reward the end angle is 360, one full turn from 0, and the spin button
     * is enabled afterwards. With reward it is 10*360 minus (target*60 - 30); for target 2 that is
     * 3600 - 90 = 3510, which is 270 modulo 360, 90 degrees back from zero, the middle of the
     * second 60-degree section. The reward request follows that animation.
     */
    private void spin(final boolean withReward){
        //임의의 번호를 뽑는다. 해당하는 row 번호를 위해 전달한다.

        int rn=0;
        int slotCount = 0;
        int spinTimes = 10;

        slotCount = slotIndices.size();

        if(targetSection == -1) {
            // nextInt needs a positive bound; parseRouletteData calls spin only when slotIndices
            // is non-empty.
            rn = random.nextInt(slotCount);
            targetSection = slotIndices.get(rn);
        }
        final int target = targetSection;

        final Animation rotate;

        // fillAfter keeps the wheel at the last end angle, so the next animation starts from it
        // modulo 360: after the preview, 360 % 360 = 0.
        previousRotation = ((currentRotation % 360));
        currentRotation = 360;

        if(withReward)
            currentRotation = (spinTimes * 360) - (target * 60 - 30);

        rotate = new RotateAnimation(previousRotation, currentRotation,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        // 3.6 seconds with a decelerating interpolator, so the wheel slows down as it reaches the
        // end angle.
        rotate.setDuration(3600);
        rotate.setFillAfter(true);
        rotate.setInterpolator(new DecelerateInterpolator());
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                pointText.setText("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(withReward)
                    requestReward(target);
                else
                    spinButton.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        wheelLayout.startAnimation(rotate);
    }

    private void showResultDialog(int target){

        // target is 1-based, so target - 1 picks the entry on that label; e.g. a point of 5000
        // appears as 5,000 in the roulette_guide text.
        String reward = new DecimalFormat("#,###").format(pointEntries.get(target - 1).get("point"));
        //Show dialog
        dialog = new MessageDialog(context, getString(R.string.app_name), String.format(getString(R.string.roulette_guide), reward), Gravity.CENTER,
                getString(R.string.point_list),
                getString(R.string.close_window),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        openRewardList();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        closeRoulette();
                    }
                });

        dialog.show();


    }

    /**
     * Finishes the roulette first, then opens the reward list in WebviewActivity as an API page
     * with a top bar and the side animation.
     */
    private void openRewardList(){
        closeRoulette();

        Intent intent = new Intent(context, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        intent.putExtra("isApi", true);
        intent.putExtra("isTopbar", true);
        intent.putExtra("title", getString(R.string.app_point_title));
        intent.putExtra("url", "https://api1.apphost.example/API5.5/reward_list.php");
        intent.putExtra("fromSettings", false);
        intent.putExtra("ani", "side");

        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    /**
     * Posts op=send with the same identifiers as init plus rn. On code 1, a non-empty point value
     * is stored as the int apppoint, then msg is shown if present, or else the result dialog for
     * target. Other codes show msg when present and otherwise leave the screen as it is.
     */
    private void requestReward(final int target){

        String uidString = PreferenceStore.getString(context, "app_uid", "");
        String idString = PreferenceStore.getString(context, "byappsID", "");
        String typeString = PreferenceStore.getString(context, "mem_type", "1");
        String lang = PushUtil.getLanguageShort(context);

        //서버로 보내기 위해 실제 목록의 순위를 갖고 있어야 한다.
        final int rowNumber = pointEntries.get(target-1).get("rn");

        String url = "https://api1.apphost.example/API5.5/app_roulette.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")) {
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                JSONArray jsonArray = responseJson.getJSONArray("result");

                                JSONObject resultJson = jsonArray.getJSONObject(0);

                                if(resultJson.getString("code").equals("1")){

                                    if(resultJson.has("point") && !resultJson.getString("point").equals(""))
                                        PreferenceStore.putValue(context, "apppoint", Integer.parseInt(resultJson.getString("point")));
                                    if(resultJson.has("msg") && !resultJson.getString("msg").equals("")) {
                                        showMessage(resultJson.getString("msg"), (resultJson.has("msg_pop") && resultJson.getString("msg_pop").equals("1")));
                                    }else{
                                        showResultDialog(target);
                                    }
                                }else{
                                    //추첨불가, 종료 안내, 이미 추첨된 대상, 비회원 등의 에러.
                                    if(resultJson.has("msg") && !resultJson.getString("msg").equals("")){
                                        showMessage(resultJson.getString("msg"),
                                                (resultJson.has("msg_pop") && resultJson.getString("msg_pop").equals("1")));
                                    }
                                }
                            } catch (JSONException e) {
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
                // Same cookie handling as in loadRouletteInit: the Set-Cookie value is saved here
                // and sent back by getHeaders.
                String cookie = response.headers.get("Set-Cookie");
                PushUtil.saveString(context, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                if (!PushUtil.getStringOrClear(context, "cookie").equals(""))
                    headers.put("Cookie", PushUtil.getStringOrClear(context, "cookie"));

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("op", "send");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uidString);
                params.put("app_lang", lang);
                params.put("app_os", "android");
                params.put("app_ver", PushUtil.getAppVersion(context));
                params.put("mem_id", idString);
                params.put("mem_type", typeString);
                params.put("ridx", rouletteIdx);
                params.put("rcode", rouletteCode);
                params.put("rn", ""+rowNumber);
                return params;
            }
        };
        VolleyQueue.getInstance(context).getRequestQueue().add(request);
    }

    @Override
    public void onBackPressed() {
        //Back Button 행동 무력화, 종료는 닫기 버튼으로만 한다.
    }

    /**
     * Raises waitingForLogin so onResume handles the return, and sets
     * LoginActivity.pendingReturnUrl to "roulette" before starting login with fromPopview false.
     */
    private void goToLogin(){
        //로그인으로 이동한다.

        waitingForLogin = true;

        LoginActivity.pendingReturnUrl = "roulette";
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("fromPopview", false);
        startActivity(intent);
    }
}
