package com.galterex.byapps;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lock-screen calls to the app's API server.
 */
public class ApiHelper {
    private static final String LOCK_API_URL = "https://api1.appservice.example/API5.5/app_lockscreen.php";

    /**
     * Fetches the lock-screen banners. The answer {"banner":[{idx,banner,link}],"sync_time":hours,
     * "lock_limit":pages} is stored as lockjson, sync_time and lock_limit, with lock_update set to
     * the fetch time in epoch seconds.
     */
    public static void requestLockData(final Context context) {
        post(context, "banner", new HashMap<String, String>(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject lockJson = new JSONObject();
                    lockJson.put("banner", jsonObj.getJSONArray("banner"));
                    PreferenceStore.put(context, "lockjson", lockJson.toString());
                    PreferenceStore.put(context, "sync_time", jsonObj.getString("sync_time"));
                    PreferenceStore.put(context, "lock_limit", Integer.parseInt(jsonObj.getString("lock_limit")));
                    PreferenceStore.put(context, "lock_update", "" + (System.currentTimeMillis() / 1000));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports a lock-screen action ("unlock" or "link") on the page shown: idx is the banner idx or
     * product code, pt is "2" for a banner and "3" for a product. The answer is not read.
     */
    public static void sendLockAction(Context context, String action, String idx, String pt) {
        Map<String, String> extra = new HashMap<>();
        extra.put("idx", idx);
        extra.put("pt", pt);
        post(context, action, extra, null);
    }

    private static void post(final Context context, final String op, final Map<String, String> extra,
                             Response.Listener<String> listener) {
        final String appUid = PreferenceStore.get(context, "app_uid", "");
        final String mbId = PreferenceStore.get(context, "byappsID", "");
        final String usrType = PreferenceStore.get(context, "mem_type", "");
        final String lang = PushUtil.getLanguageShort(context);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, LOCK_API_URL, listener,
                new Response.ErrorListener() {
                    // The stored data stays; the next screen off or lock screen asks again.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>(extra);
                params.put("op", op);
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_ver", PushUtil.getAppVersion(context));
                params.put("app_lang", lang);
                params.put("mem_id", mbId);
                params.put("mem_type", usrType);
                return params;
            }
        };

        VolleyQueue.getInstance(context).getRequestQueue().add(stringRequest);
    }
}
