/*
 * Handles the alarms scheduled for retargeting and reminders; each is a broadcast to this
 * receiver, told apart by its msg_type extra. An MAI alarm, the repeating one on request code 3,
 * asks the server for retarget settings through scheduleRetargetCheck, which may cancel that alarm
 * or reschedule it with a new period. Reminder and popbanner alarms, and any other type, which is
 * treated as a retarget popup, show a notification through PushUtil.showPushNotification, fetching
 * the image first when one is given. Retarget popups also report the send to the server and chain
 * the next one-shot alarm from the retarget_set_data preference, advancing set_time_count each
 * time until the schedule runs out. Each branch first checks pushEnable and the preference for its
 * kind.
 */
package com.galterex.byapps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NotiReceiver extends BroadcastReceiver
{
    /**
     * All preference values are read when the alarm fires and captured by the request, so the
     * server receives the state of that moment. It then acts on the JSON reply in onResponse.
     */
    private void scheduleRetargetCheck(final Context context)  // 리타겟 설정값을 서버로부터 받아서 알람 등록함
    {
        final String appUid = PreferenceStore.get(context, "app_uid", "");
        final String deviceId = PreferenceStore.get(context, "device_id", "");
        final String mbId = PreferenceStore.get(context, "byappsID", "");
        final String usrType = PreferenceStore.get(context, "mem_type", "");
        final String lang = PushUtil.getLanguageShort(context);

        // With no stored leave time, leaveTime defaults to the current time in seconds, so the
        // server sees a leave time of now.
        final long currentTime = System.currentTimeMillis()/1000;
        final long leaveTime = PreferenceStore.get(context, "leaveTime", currentTime);
        final int sentNo = PreferenceStore.get(context, "no_retarget", 0);

        // 리타겟 정보 가져오기 명령에 대한 Request객체 만들기
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api1.appservice.example/API5.5/app_retarget_check.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // An empty body leaves the alarm unchanged, and a JSON parse error is only
                        // logged.
                        if(!response.equals(""))      // 알람 설정값이 전송됨
                        {
                            try
                            {
                                JSONObject jsonObj = new JSONObject(response);
                                // When both keys are present, service_close Y wins over
                                // service_start.
                                if(jsonObj.has("service_close") && jsonObj.getString("service_close").equals("Y"))    // 서비스 종료신호가 온 경우
                                {
                                    // Same component and request code 3 as the MAI alarm, so this
                                    // matches it without the msg_type extra; cancelling both the
                                    // alarm and the token stops the repeats.
                                    Intent scheduledIntent = new Intent(context, NotiReceiver.class);
                                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 3,
                                            scheduledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                    alarmManager.cancel(alarmIntent);
                                    alarmIntent.cancel();
                                }
                                else if(jsonObj.has("service_start") && !jsonObj.getString("service_start").equals(""))    // 알람시간 설정값이 전송됨
                                {
                                    String serviceStart = jsonObj.getString("service_start");
                                    // The alarm is rebuilt only when the server's period differs
                                    // from the value in mai_set, which defaults to N when unset.
                                    String savedHours = PreferenceStore.get(context, "mai_set", "N");
                                    if(!savedHours.equals(serviceStart)) // 기존에 등록한 값과 다를때만 등록
                                    {
                                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                        Intent scheduledIntent = new Intent(context, NotiReceiver.class);
                                        scheduledIntent.putExtra("msg_type", "MAI");
                                        // FLAG_CANCEL_CURRENT replaces the existing MAI
                                        // PendingIntent, and setting an alarm with a matching
                                        // PendingIntent replaces the earlier alarm.
                                        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 3,
                                                scheduledIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                                        // service_start is a count of hours and must parse as an
                                        // integer; 24 gives 24 × 3600 × 1000 = 86,400,000 ms.
                                        final long interval = Integer.parseInt(serviceStart) * 60 * 60 * 1000L; // service_start시간을 게산
                                        // The first trigger is one period after the leave time
                                        // (converted from seconds to milliseconds), not after the
                                        // current time.
                                        long firstTime = (1000 * leaveTime) + interval;

                                        // 알림받기 시간제한
                                        boolean etiquette = PreferenceStore.get(context, "ps_etiquette", true);
                                        if(etiquette)    // 푸시 예의 범절
                                        {
                                            // Quiet hours move only this first trigger; later
                                            // repeats follow the inexact interval.
                                            firstTime = PushUtil.applyQuietHours(firstTime);
                                        }

                                        // 지시한 시간 후에 알람이 나감
                                        alarmManager.setInexactRepeating(AlarmManager.RTC, firstTime, interval, alarmIntent);
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    // On a network error nothing is changed, and any existing alarm stays as it
                    // was.
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                    }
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
                params.put("op", "check");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("device_id", deviceId);
                params.put("app_os", "android");
                params.put("app_ver", PushUtil.getAppVersion(context));
                params.put("app_lang", lang);
                params.put("mem_id", mbId);
                params.put("mem_type", usrType);
                // leave_time is sent in seconds, and send_no is the stored no_retarget counter.
                params.put("leave_time", ""+ leaveTime);
                params.put("send_no", ""+ sentNo);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        VolleyQueue.getInstance(context).getRequestQueue().add(stringRequest);
    }

    /**
     * Tells the receipt endpoint that a retarget popup was shown, sending setTime as send_no; the
     * reply and any error are ignored.
     */
    private void sendRetargetPush(final Context context, final int setTime)   // 푸시가 전송됨을 서버에 알림
    {
        final String appUid = PreferenceStore.get(context, "app_uid", "");
        final String lang = PushUtil.getLanguageShort(context);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api1.appservice.example/API5.5/push_checker.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                    }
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
                // retarget_push separates this report from the rvc receipts the messaging service
                // sends to the same endpoint.
                params.put("app_op", "retarget_push");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_ver", PushUtil.getAppVersion(context));
                params.put("app_lang", lang);
                params.put("send_no", "" + setTime);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        VolleyQueue.getInstance(context).getRequestQueue().add(stringRequest);
    }

    @Override
    public void onReceive(Context context, final Intent intent)
    {
        // extras and msg_type are used without null checks, so every Intent delivered here must
        // carry a msg_type extra, as the alarms scheduled in this class do.
        Bundle extras = intent.getExtras();
        String msgType = extras.getString("msg_type");

        boolean pushEnable = PreferenceStore.get(context, "pushEnable", false);
        boolean retargetPush = PreferenceStore.get(context, "ps_retarget", true);

        // MAI only triggers the server check and shows no notification itself.
        if(msgType.equals("MAI"))    // 리타겟 확인 알람
        {
            if(pushEnable && retargetPush)
            {
                scheduleRetargetCheck(context);
            }
        }
        else if(msgType.contains("_reminder") || msgType.contains("popbanner"))  // 리마인더 or 배너오픈
        {
            // Reminder and banner alarms depend on ps_reminder (default on), not on ps_retarget.
            boolean reminderPush = PreferenceStore.get(context, "ps_reminder", true);
            if(pushEnable && reminderPush)
            {
                String imageUrl = extras.getString("image_url");
                // With an image, the notification is posted from the Volley callback, and a failed
                // download still posts it without the bitmap.
                if(imageUrl != null && !imageUrl.equals(""))   // 이미지가 추가된경우
                {
                    // 이미지로부터 비트맵 얻기
                    Response.Listener<Bitmap> successListener = new Response.Listener<Bitmap>()
                    {
                        @Override
                        public void onResponse(Bitmap response)
                        {
                            // The RemoteMessage argument is null here, and the alarm Intent, with
                            // the extras put on it when scheduled, is passed in its place.
                            PushUtil.showPushNotification(context, null, intent, response);
                        }
                    };

                    Response.ErrorListener errorListener = new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            PushUtil.showPushNotification(context, null, intent, null);
                        }
                    };

                    ImageRequest imageRequest = new ImageRequest(imageUrl,
                            successListener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
                    // Add the request to the RequestQueue.
                    VolleyQueue.getInstance(context).getRequestQueue().add(imageRequest);
                }
                else
                {
                    PushUtil.showPushNotification(context, null, intent, null);
                }
            }
        }
        else    // 리타겟 팝업
        {
            // 리타겟 푸시활성화 상태일때만 처리함
            if(pushEnable && retargetPush)   // 푸시 수신 활성화 상태일때만
            {
                // When the extra is missing this is 0, which selects the first entry of the
                // schedule below.
                int setTimeCnt = intent.getIntExtra("set_time_count", 0);
                String imageUrl = extras.getString("image_url");

                // 전송됨을 서버에 알림
                sendRetargetPush(context, setTimeCnt);

                // The server report above is queued regardless of whether the image download later
                // succeeds.
                if(imageUrl != null && !imageUrl.equals(""))   // 이미지가 추가된경우
                {
                    // 이미지로부터 비트맵 얻기
                    Response.Listener<Bitmap> successListener = new Response.Listener<Bitmap>()
                    {
                        @Override
                        public void onResponse(Bitmap response)
                        {
                            PushUtil.showPushNotification(context, null, intent, response);
                        }
                    };

                    Response.ErrorListener errorListener = new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            PushUtil.showPushNotification(context, null, intent, null);
                        }
                    };

                    ImageRequest imageRequest = new ImageRequest(imageUrl,
                            successListener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
                    // Add the request to the RequestQueue.
                    VolleyQueue.getInstance(context).getRequestQueue().add(imageRequest);
                }
                else
                {
                    PushUtil.showPushNotification(context, null, intent, null);
                }

                // retarget_set_data holds the popup schedule as JSON; when it is empty, no further
                // popup is chained.
                String resultVal = PreferenceStore.get(context,"retarget_set_data","");
                if(!resultVal.equals(""))   // 리타겟 팝업창 데이터를 가지고 있음
                {
                    // link falls back to a fixed cart URL when the stored JSON has no non-empty
                    // link, and the other fields default to empty.
                    String title = "", time="", img="", link="https://api1.appservice.example/API5.5/app_retarget_cart.php",
                            textColor="", popup="";
                    try
                    {
                        JSONObject jsonObject = new JSONObject(resultVal.toString());
                        // A field is taken only when present and non-empty; a parse error partway
                        // through keeps the fields read so far and the defaults for the rest.
                        if(jsonObject.has("title") && !jsonObject.getString("title").equals(""))
                        {
                            title = jsonObject.getString("title");
                        }

                        if(jsonObject.has("time") && !jsonObject.getString("time").equals(""))
                        {
                            time = jsonObject.getString("time");
                        }

                        if(jsonObject.has("img") && !jsonObject.getString("img").equals(""))
                        {
                            img = jsonObject.getString("img");
                        }

                        if(jsonObject.has("link") && !jsonObject.getString("link").equals(""))
                        {
                            link = jsonObject.getString("link");
                        }

                        if(jsonObject.has("text_color") && !jsonObject.getString("text_color").equals(""))
                        {
                            textColor = jsonObject.getString("text_color");
                        }

                        if(jsonObject.has("popup") && !jsonObject.getString("popup").equals(""))
                        {
                            popup = jsonObject.getString("popup");
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // Another alarm is chained only when both title and time are set; otherwise
                    // the stored data is left as it is.
                    if(!title.equals("") && !time.equals(""))
                    {
                        boolean etiquette = PreferenceStore.get(context, "ps_etiquette", true);

                        int setTime = 0;
                        // countTime is the 1-based index of the next step. With time "24:48:72",
                        // setTimeCnt 0 picks 24 and 2 picks 72. At 3 no entry exists, so setTime
                        // stays 0 and the data is removed; an entry of 0 also ends the chain.
                        int countTime = setTimeCnt + 1;
                        String[] sepTime = time.split(Pattern.quote(":"));
                        if(sepTime.length >= countTime)
                        {
                            setTime = Integer.parseInt(sepTime[countTime-1]);
                        }

                        if(setTime > 0) // 다시 메시지 예약주문
                        {
                            // 메시지 배열데이터가 있는경우에만 countTime번째 배열 사용
                            String message = title;
                            // title may hold one message per step, separated by |; with fewer
                            // parts than countTime, as "A|B" at step 3, the whole title is used.
                            String[] sepTitle = title.split(Pattern.quote("|"));
                            if(sepTitle.length >= countTime)
                            {
                                message = sepTitle[countTime-1];
                            }

                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            // msg_type retarget brings the next firing back to this branch, and
                            // set_time_count = countTime moves it one step further.
                            Intent setIntent = new Intent(context, NotiReceiver.class);
                            setIntent.putExtra("title", context.getString(R.string.app_name));
                            setIntent.putExtra("notice_title", "");
                            setIntent.putExtra("msg", message);
                            setIntent.putExtra("msg_type", "retarget");
                            setIntent.putExtra("msg_idx", "");
                            setIntent.putExtra("set_time_count", countTime);
                            setIntent.putExtra("image_url", img);
                            setIntent.putExtra("short_cut", link);
                            setIntent.putExtra("text_color", textColor);
                            setIntent.putExtra("popup", popup);
                            // Request code 0 keeps the one-shot popup alarm apart from the
                            // repeating MAI alarm on code 3, and FLAG_CANCEL_CURRENT drops any
                            // pending popup, so only the latest step is scheduled.
                            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, setIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                            // Counts from now, unlike the MAI alarm, which counts from the leave
                            // time: 48 hours puts the trigger 172,800,000 ms after the current
                            // time.
                            final long interval = setTime * 60 * 60 * 1000L; // 시간단위로 나옴
                            long firstTime = System.currentTimeMillis() + interval;

                            if(etiquette)    // 푸시 예의 범절
                            {
                                firstTime = PushUtil.applyQuietHours(firstTime);
                            }

                            // From API 23, setExactAndAllowWhileIdle lets the alarm fire during
                            // Doze; earlier versions use the plain set call.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, firstTime, alarmIntent);
                            }
                            else
                            {
                                alarmManager.set(AlarmManager.RTC, firstTime, alarmIntent);
                            }
                        }
                        else    // 더이상 예약주문할 시간이 없다면
                        {
                            // Removing the data ends the chain, so later retarget alarms still
                            // show their notification but schedule nothing more.
                            PreferenceStore.remove(context, "retarget_set_data");
                        }
                    }
                }
            }
        }
    }
}
