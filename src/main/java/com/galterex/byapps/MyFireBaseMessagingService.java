/*
 * Receives Firebase Cloud Messaging data messages and turns them into local notifications, once
 * the user's switches stored in PreferenceStore allow it. onMessageReceived passes a non-empty
 * data payload to handleMessage only while pushEnable is on. handleMessage branches on msg_type:
 * retarget_mai either schedules or cancels the repeating alarm that wakes NotiReceiver, or picks a
 * product thumbnail from the stored favor_items list, and isAlive only reports receipt. Receipts
 * go to the server through reportPushReceipt on the shared VolleyQueue. When an image URL is set,
 * the image is downloaded before PushUtil.showPushNotification is called, and the notification is
 * shown without it if the download fails.
 */
package com.galterex.byapps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFireBaseMessagingService extends FirebaseMessagingService
{
    /**
     * Reports the receipt of a push message to the server.
     *
     * @param msgIdx    Server identification number of the notification
     * @param msgType   Message Type to post
     */
    private void reportPushReceipt(final Context context, final String msgIdx, final String msgType)
    {
        // Language and app_uid are read now and captured by the anonymous request, while getParams
        // builds the form body later, when Volley sends it.
        final String lang = PushUtil.getLanguageShort(context);
        final String appUid = PreferenceStore.get(context, "app_uid", "");

        // Both listeners are empty, so a failed report is neither retried nor surfaced, and the
        // notification never waits on it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api1.appservice.example/API5.5/push_checker.php",
                (Response.Listener<String>) response -> {

                },
                error -> {

                }
        )
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                // rvc is the operation code for a receipt, and msg_type and msg_idx are passed
                // through unchanged from the FCM payload.
                params.put("app_op", "rvc");
                params.put("app_os", "android");
                params.put("app_ver", PushUtil.getAppVersion(context));
                params.put("app_lang", lang);
                params.put("msg_type", msgType);
                params.put("msg_idx", msgIdx);

                return params;
            }
        };

        // Add the request to the RequestQueue.
        VolleyQueue.getInstance(context).getRequestQueue().add(stringRequest);
    }

    /**
     * msg_type is read with equals before any other check, so the payload must carry it; push_back
     * must also be present unless the message is isAlive, which returns before push_back is read.
     * imageUrl may be replaced in the retarget branch, and the image step at the end uses whatever
     * value is left.
     */
    private void handleMessage(RemoteMessage remoteMessage, final Context context)
    {
        String msgType = remoteMessage.getData().get("msg_type");
        final String msgIdx = remoteMessage.getData().get("msg_idx");
        String imageUrl = remoteMessage.getData().get("image_url");
        String pushBack = remoteMessage.getData().get("push_back");

        if(msgType.equals("retarget_mai"))          // 리타겟 정해진 시간마다 설정하는 방식
        {
            boolean retargetPush = PreferenceStore.get(context, "ps_retarget", true);
            if(!retargetPush)   // 설정이 푸시 off상태
            {
                return;
            }

            // Times here are in seconds, and leaveTime defaults to now, so with no stored leave
            // time the difference is 0 and favor_items is kept.
            long currentTime = System.currentTimeMillis()/1000;
            long leaveTime = PreferenceStore.get(context, "leaveTime", currentTime);
            // 604800 seconds is 7 × 24 × 3600, or seven days; older favourites are cleared, so no
            // thumbnail can be chosen from them below.
            if(currentTime - leaveTime > 604800)    // 일주일 이상 된 리타겟 정보는 삭제
            {
                PreferenceStore.put(context, "favor_items", "");
            }

            // These two values only manage the alarm and return without a notification or a
            // receipt.
            if(msgIdx.equals("service_start") || msgIdx.equals("service_close"))
            {
                if(msgIdx.equals("service_start"))  // 정해진 시간마다 NotiReceiver로 전송하도록 알람등록
                {
                    // Resets the counter that selects which favourite thumbnail a retarget push
                    // shows.
                    PreferenceStore.put(context, "no_retarget", 0);

                    String serviceStart = "48";                 // 리타겟 기본값 48시간
                    if(remoteMessage.getData().containsKey("delay_time"))
                    {
                        // delay_time is a count of hours and must parse as an integer, or
                        // Integer.parseInt throws.
                        serviceStart = remoteMessage.getData().get("delay_time");
                    }

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                    Intent scheduledIntent = new Intent(context, NotiReceiver.class);
                    scheduledIntent.putExtra("msg_type", "MAI");
                    // Request code 3 with NotiReceiver as target identifies the repeating retarget
                    // alarm; the cancel branch below and NotiReceiver use the same pair, and
                    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 3, scheduledIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    // The 1000L factor makes the final product long: the default 48 gives 48 ×
                    // 3600 × 1000 = 172,800,000 ms.
                    final long interval = Integer.parseInt(serviceStart) * 60 * 60 * 1000L; // service_start시간을 게산
                    // leaveTime is scaled from seconds to milliseconds, so the first alarm falls
                    // one interval after the stored leave time, not after now.
                    long firstTime = (1000 * leaveTime) + interval;

                    // 알림받기 시간제한
                    boolean etiquette = PreferenceStore.get(context, "ps_etiquette", true);
                    if(etiquette)    // 푸시 예의 범절
                    {
                        // Only the first trigger goes through the quiet-hours adjustment; the
                        // repeat interval is unchanged.
                        firstTime = PushUtil.applyQuietHours(firstTime);
                    }

                    // 지시한 시간 후에 알람이 나감
                    alarmManager.setInexactRepeating(AlarmManager.RTC, firstTime, interval, alarmIntent);
                }
                else    // msgIdx.equals("service_close")   // 리타겟 비활성화 시키는 값이라면
                {
                    // Extras play no part in PendingIntent matching, so this Intent without
                    // msg_type still matches the alarm set above through its component and request
                    // code.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 3,
                            new Intent(context, NotiReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(alarmIntent);
                    // Cancelling the PendingIntent as well as the alarm invalidates the token
                    // itself.
                    alarmIntent.cancel();
                }
                return;
            }

            String shortCut = remoteMessage.getData().get("short_cut");
            // short_cut must be present here; for any link other than ccf and plc, the thumbnail
            // is taken from the stored favourites.
            if(!shortCut.equals("byapps://ccf") && !shortCut.equals("byapps://plc"))
            {
                // 삼품 이미지가 첨부되는 리타겟 푸시라면
                int sent_no = PreferenceStore.get(context, "no_retarget", 0);
                sent_no++;
                String favorItems = PreferenceStore.get(context, "favor_items", "");
                if (!favorItems.equals(""))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(favorItems);
                        JSONArray favorItemsArr = jsonObject.getJSONArray("items");
                        if (favorItemsArr.length() > 0)
                        {
                            if (favorItemsArr.length() - sent_no >= 0)
                            {
                                // Counts back from the end of items: with 5 items, sent_no 1 gives
                                // index 4 (the last item) and 5 gives index 0, while a sent_no
                                // above 5 leaves imageUrl unchanged.
                                imageUrl = favorItemsArr.getJSONObject(favorItemsArr.length() - sent_no).
                                        getString("thum");  // 마지막에 서 몇번째 상품
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // Malformed favor_items JSON is only logged, and imageUrl keeps the
                        // payload's value.
                        e.printStackTrace();
                    }
                }
            }
        }
        else if(msgType.equals("isAlive"))       // isAlive
        {
            // isAlive is answered with a receipt whatever push_back says and shows no
            // notification.
            reportPushReceipt(context, msgIdx, msgType);
            return;
        }

        // retarget_mai messages that fall through reach this check as well.
        if(pushBack.equals("Y"))
        {
            reportPushReceipt(context, msgIdx, msgType);
        }

        // Exactly one notification follows either way: from the image callback on success, or
        // without a picture on error.
        if(imageUrl != null && !imageUrl.equals(""))    // 푸시 이미지가 첨부된 경우
        {
            // 이미지로부터 비트맵 얻기
            Response.Listener<Bitmap> successListener = new Response.Listener<Bitmap>()
            {
                @Override
                public void onResponse(Bitmap response)
                {
                    PushUtil.showPushNotification(context, remoteMessage, null, response);
                }
            };

            // 이미지없이 푸시 처리해주기
            Response.ErrorListener errorListener = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    PushUtil.showPushNotification(context, remoteMessage, null, null);
                }
            };

            // A maximum width and height of 0 ask Volley for the image at its decoded size,
            // without scaling.
            ImageRequest imageRequest = new ImageRequest(imageUrl,
                    successListener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
            // Add the request to the RequestQueue.
            VolleyQueue.getInstance(context).getRequestQueue().add(imageRequest);
        }
        else
        {
            PushUtil.showPushNotification(context, remoteMessage, null, null);
        }
    }

    /*
     * FCM메시지 수신
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Context context = this;
        boolean pushEnable = PreferenceStore.get(context, "pushEnable", false);
        // notification-only messages with an empty data map are ignored here, and pushEnable
        // defaults to off.
        if(remoteMessage.getData().size() > 0 && pushEnable)
        {
            handleMessage(remoteMessage, context);
        }
    }

    @Override
    public void onNewToken(String regId)
    {
        super.onNewToken(regId);

        if(regId != null && !regId.equals(""))
        {
            // MainActivity.appContext must hold the running MainActivity, which stores the token
            // through saveDeviceId.
            MainActivity mainActivity = (MainActivity) MainActivity.appContext;
            mainActivity.saveDeviceId(regId);
        }
    }
}
