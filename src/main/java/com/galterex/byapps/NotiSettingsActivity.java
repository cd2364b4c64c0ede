/*
 * Shows the push-notification settings screen. onCreate first applies the saved locale, status-bar
 * colour and top-bar colour, then fills a list adapter with rows. Each row is a map with the keys
 * type, list (the label), desc and on ("1" or "0"). The server-driven rows come from a JSON object
 * of keyed entries, taken either from pushStateJson on the application or fetched by
 * fetchPushState. applyJsonSettings turns each entry into a row, mirrors its state into a
 * "ps_"+key preference, and then appends the fixed ps1 to ps4 rows through addPushItems.
 * updateSetting edits the matching entry in that cached JSON and forwards the change to
 * MainActivity, so the cache must already hold valid JSON when it is called.
 */
package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NotiSettingsActivity extends AppCompatActivity {
    /**
     * Collects every row map built in onCreate, applyJsonSettings and addPushItems, in the order
     * of the addItem calls.
     */
    private NotiSettingsListAdapter adapter;
    private ListView listView;
    private boolean pushEnabled;
    /**
     * Set to this activity in onCreate and used as the Context for preferences, the adapter and
     * the request queue, including inside the Volley callbacks.
     */
    public static Context appContext = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set_lang holds a language and a country joined by an underscore, so "ko_KR" gives
        // language "ko" and country "KR". A non-empty value must contain the underscore, because
        // index 1 is read unconditionally, while an empty value keeps the system locale.
        String lang_set = PreferenceStore.getString(this,"set_lang","");

        if (!lang_set.equals("")) {
            String[] langData = lang_set.split("_");
            Locale locale = new Locale(langData[0], langData[1]);
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.setLocale(locale);

            // This runs before setContentView and before the getString calls below, so the layout
            // and the row labels resolve in the chosen locale.
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // status_set is a pipe-separated value whose first part is the status-bar colour. With
        // nothing saved it falls back to "#000000", which becomes statusSetParts[0].
        String statusSet = PreferenceStore.getString(this,"status_set","");
        if (statusSet.equals("")) {
            statusSet = "#000000";
        }
        // Pattern.quote is needed because split takes a regex, where a bare "|" matches the empty
        // string and would split between every character.
        String[] statusSetParts = statusSet.split(Pattern.quote("|"));

        // 가로모드 금지
        if (!AppConfig.allowLandscape) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature has to come before setContentView; the custom title layout itself
        // is installed by setFeatureInt only after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // 상태바 색상
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(statusSetParts[0]));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PushUtil.isDarkColor(statusSetParts[0]))  // 밝으면 dark 아이콘
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        setContentView(R.layout.activity_notisettings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        appContext = this;

        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);
        TextView title = (TextView) findViewById(R.id.topBartitle);
        title.setText(getString(R.string.settings_menu_push_detail));

        listView = (ListView) findViewById(R.id.listview);

        adapter = new NotiSettingsListAdapter(appContext);

        // This drives the first, fixed push row, and the value read here is not updated by
        // anything else in this activity.
        pushEnabled = PreferenceStore.getBoolean(appContext,"pushEnable",false);
        // navi_set is the top-bar colour. When it is empty, the first pipe-separated part of
        // tabstyle is used instead, which for the default "default|text_2" yields "default".
        String menu_bg = PreferenceStore.getString(appContext,"navi_set","");
        if (menu_bg.equals("")) {
            String tabStyle_text = PreferenceStore.getString(appContext,"tabstyle","default|text_2");
            String[] tabStyleArr_text = tabStyle_text.split(Pattern.quote("|"));
            menu_bg = tabStyleArr_text[0];
        }
        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        // isDarkColor is tested on the raw value, before "default" is mapped to white below. A
        // light bar gets the default text colour for the title and the dark back icon.
        if (!PushUtil.isDarkColor(menu_bg)) {
            title.setTextColor(PushUtil.getColorCompat(appContext, R.color.text_default));
            closeBtn.setBackgroundResource(R.drawable.btn_back_dark);
        }

        // "default" is treated as white, and a white bar gets the line_bg_bottom drawable instead
        // of a solid colour. Any other value must be a string that Color.parseColor accepts.
        if (menu_bg.equals("default")) menu_bg = "#ffffff";
        if (menu_bg.equals("#ffffff")) {
            topBar.setBackgroundResource(R.drawable.line_bg_bottom);
        } else {
            topBar.setBackgroundColor(Color.parseColor(menu_bg));
        }

        // MAKE ITEM DATA
        HashMap<String, String> map;

        // Section
        map = new HashMap<>();
        // Section rows carry an empty label; the row kind is told apart only by the "type" value.
        map.put("type", "section");
        map.put("list", "");
        adapter.addItem(map);

        // Push enable
        map = new HashMap<>();
        map.put("type", "push");
        map.put("list", getString(R.string.settings_menu_push));
        map.put("desc", getString(R.string.push_agree_txt));
        // Every row stores its state as the string "1" or "0", the same form the JSON entries use.
        map.put("on",pushEnabled ? "1" : "0");
        adapter.addItem(map);

        // Rows added later by applyJsonSettings go into this same, already attached adapter, below
        // the two rows added here.
        listView.setAdapter(adapter);


        // pushStateJson on the application holds the last push-state JSON. When it is set, rows are
        // rebuilt from it without a network call.
        if (!((ByappsApplication) getApplication()).pushStateJson.equals("")) {
            applyJsonSettings(((ByappsApplication) getApplication()).pushStateJson);
        } else {
            // A failed or empty response adds nothing further, so the screen then has only the two
            // rows above and no ps1 to ps4 rows.
            fetchPushState();
        }
    }

    /**
     * The text is cached before parsing, so even unparsable JSON is kept. A JSONException stops
     * adding entries part way, but addPushItems still runs afterwards.
     */
    private void applyJsonSettings(String json) {
        ((ByappsApplication) getApplication()).pushStateJson = json;

        // Section
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "section");
        map.put("list", "");
        adapter.addItem(map);

        try {
            JSONObject jsonObj = new JSONObject(json);
            // Each top-level key is a setting name whose value must be an object with title and
            // desc; rows follow the order that keys() yields.
            Iterator<?> keys = jsonObj.keys();

            while( keys.hasNext() ){
                String key = (String) keys.next();
                JSONObject info = jsonObj.getJSONObject(key);

                // An entry counts as on only when it has "on" equal to the string "1"; a missing
                // "on" counts as off.
                boolean itemChecked = (info.has("on") && info.getString("on").equals("1"));
                // For retarget and reminder the server value is replaced by the local ps_
                // preference, which defaults to true, and canNotify returning false forces the row
                // off. For example, an unset ps_reminder with canNotify true gives on "1".
                if ((key.equals("retarget") || key.equals("reminder"))) {
                    itemChecked = PreferenceStore.getBoolean(appContext,"ps_"+key,true);
                    if (!PushUtil.canNotify(appContext, key)) {
                        itemChecked = false;
                    }
                }

                map = new HashMap<String, String>();
                map.put("type", key);
                map.put("list", info.getString("title"));
                map.put("desc", info.getString("desc"));
                map.put("on",itemChecked ? "1" : "0");
                adapter.addItem(map);

                // The resolved state is written back, so ps_reminder, which PushBannerActivity
                // reads, matches the row shown here.
                PreferenceStore.putBoolean(appContext, "ps_"+key, itemChecked);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        addPushItems();
    }

    /**
     * Appends a section and four rows whose state comes only from the local ps1 to ps4
     * preferences; each defaults to off and has an empty desc.
     */
    private void addPushItems() {
        // 수신설정
        boolean s1 = PreferenceStore.getBoolean(appContext,"ps1",false);
        boolean s2 = PreferenceStore.getBoolean(appContext,"ps2",false);
        boolean s3 = PreferenceStore.getBoolean(appContext,"ps3",false);
        boolean s4 = PreferenceStore.getBoolean(appContext,"ps4",false);

        // Section
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "section");
        map.put("list", "");
        adapter.addItem(map);

        map = new HashMap<String, String>();
        map.put("type", "ps1");
        map.put("list", getString(R.string.settings_menu_push_detail1));
        map.put("desc", "");
        map.put("on",s1 ? "1" : "0");
        adapter.addItem(map);

        map = new HashMap<String, String>();
        map.put("type", "ps2");
        map.put("list", getString(R.string.settings_menu_push_detail2));
        map.put("desc", "");
        map.put("on",s2 ? "1" : "0");
        adapter.addItem(map);

        map = new HashMap<String, String>();
        map.put("type", "ps3");
        map.put("list", getString(R.string.settings_menu_push_detail3));
        map.put("desc", "");
        map.put("on",s3 ? "1" : "0");
        adapter.addItem(map);

        map = new HashMap<String, String>();
        map.put("type", "ps4");
        map.put("list", getString(R.string.settings_menu_push_detail4));
        map.put("desc", "");
        map.put("on",s4 ? "1" : "0");
        adapter.addItem(map);
    }

    /**
     * Posts a form request for this device's push state. Volley delivers the result on the main
     * thread, where a non-empty body goes to applyJsonSettings. Errors are dropped silently.
     */
    private void fetchPushState() {
        // These values are captured as finals before the request is queued, so getParams sends
        // these snapshots rather than anything changed later.
        final String app_uid = PreferenceStore.getString(appContext,"app_uid","");
        final String device_id = PreferenceStore.getString(appContext,"device_id","");
        final String byappsID = PreferenceStore.getString(appContext,"byappsID","");
        final boolean pushEnable = PreferenceStore.getBoolean(appContext,"pushEnable",false);
        final String lang = PushUtil.getLanguageShort(appContext);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://api.pushserver.example/API5.5/push_state.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")) {
                            applyJsonSettings(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // 헤더 응답 쿠키저장
                String cookie = response.headers.get("Set-Cookie");
                PushUtil.saveString(appContext, "cookie", cookie);

                // The base implementation still decodes the body, so this override only adds the
                // cookie step in front of it.
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                // 헤더 쿠키보내기
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/x-www-form-urlencoded");
                // A Cookie header is sent only when a non-empty value is stored.
                if (!PushUtil.getStringOrClear(appContext,"cookie").equals("")) {
                    headers.put("Cookie", PushUtil.getStringOrClear(appContext, "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley url-encodes these fields into the POST body; push_agree mirrors the
                // pushEnable preference as "1" or "0".
                params.put("op", "state");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", app_uid);
                params.put("device_id", device_id);
                params.put("push_agree", pushEnable ? "1" : "0");
                params.put("mem_id", byappsID);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                return params;
            }
        };

        // The call returns at once, and the callbacks run later, possibly after this activity has
        // finished.
        VolleyQueue.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * Precondition: pushStateJson must parse as JSON. An empty cache throws JSONException, which
     * is only printed, and nothing is sent. Only the first key equal to name is changed; when no
     * key matches, the JSON is still re-serialized and the state is still sent to MainActivity.
     */
    public void updateSetting(String name, String onoff) {
        String pushStateJson = ((ByappsApplication) getApplication()).pushStateJson;

        try {
            JSONObject jsonObj = new JSONObject(pushStateJson);
            Iterator<?> keys = jsonObj.keys();

            while( keys.hasNext() ){
                String key = (String) keys.next();
                JSONObject entry = jsonObj.getJSONObject(key);

                if (key.equals(name)) {
                    // entry is the object held inside jsonObj, so this put already changes it;
                    // putting it again under the same key just replaces the value.
                    entry.put("on", onoff);
                    jsonObj.put(key, entry);
                    break;
                }
            }

            // The new text replaces the application cache, which onCreate reuses on the next visit
            // instead of fetching. The cast that follows needs MainActivity.appContext to hold a
            // MainActivity.
            pushStateJson = jsonObj.toString();
            ((ByappsApplication) getApplication()).pushStateJson = pushStateJson;

            ((MainActivity)MainActivity.appContext).sendPushState(name, onoff);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The close button and the back key both end here, so they share the same exit animation,
     * which overridePendingTransition sets right after finish.
     */
    public void closeActivity() {
        finish();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list on every resume, which also picks up rows that were added after
        // setAdapter.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    
}
