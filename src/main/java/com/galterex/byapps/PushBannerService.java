package com.galterex.byapps;

import android.support.v4.app.NotificationCompat;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

/**
 * [리마인더 플로팅 서비스]
 * 서비스가 돌아가고 있는 동안 화면 꺼짐 시 리마인더 팝업창을 띄운다.
 *
 */

public class PushBannerService extends Service {

	/**
	 * Holds the receiver registered by the latest "msg" start, or null when none is registered.
	 * Each new message and onDestroy unregister it, so at most one is registered at a time.
	 */
	private BroadcastReceiver screenOffReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only runs through start commands.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		//Foreground Service 구동 시 Status Bar에 알림 추가
		//아이콘과 문구 등의 요소를 설정할 수 있으나, 사용자가 임의로 닫을 수 없고 앱이 실행 중일 때 위에 고정되어 있기 때문에
		//되도록 보기 싫지 않게 Noti Style XML에 맞춰서 최대한 작게 표시한다.

		RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.noti_min_style);
		notificationLayout.setTextViewText(R.id.push_title, getResources().getString(R.string.app_name));
		notificationLayout.setTextViewText(R.id.push_message, getResources().getString(R.string.settings_menu_reminder_noti));

		Notification notification;

		// From API 26 a notification is built against a channel id; older versions take the
		// support builder path below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "reminder";

			// Noti Style에 따로 입력받은 내용을 넣어준다.
			Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_alert)
					.setContentTitle(getResources().getString(R.string.settings_menu_reminder))
					.setContentText(getResources().getString(R.string.settings_menu_reminder_noti))
					.setAutoCancel(true);

			// The custom view replaces the standard title and text layout, so the two text views
			// above are what the user sees.
			builder.setCustomContentView(notificationLayout);
			notification = builder.build();
		}else{
			// Noti Style에 따로 입력받은 내용을 넣어주고, Priority를 최소로 한다.
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

			notificationBuilder.setSmallIcon(R.drawable.ic_alert);
			notificationBuilder.setContentTitle(getResources().getString(R.string.settings_menu_reminder));
			notificationBuilder.setContentText(getString(R.string.settings_menu_reminder_noti));

			// -2: 최소 Priority
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

			notificationBuilder.setAutoCancel(true);

			notificationBuilder.setCustomContentView(notificationLayout);

			notification = notificationBuilder.build();
		}

		//Foreground Service로 구동하며 알림을 표시한다.
		startForeground(8, notification);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(screenOffReceiver != null) {
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The stop action is checked before "msg". A null intent, which a restarted sticky service
		// can receive, matches neither branch and leaves the current receiver in place.
		if(intent != null && intent.getAction() != null && intent.getAction().equals("co.kr.byapps.reminder.stop")){
			//Reminder 중지 intent를 받으면 서비스를 중지하고 알림을 제거한다.
			try{
				Intent stopIntent = new Intent(getApplicationContext(), PushBannerService.class);
				stopService(stopIntent);
				// Id 8 is the id passed to startForeground, so this removes the service's own
				// notification.
				PushUtil.cancelNotification(getApplicationContext(), 8);
			}catch (Exception e){}
		}else if(intent != null && intent.hasExtra("msg")){
			// These extras are captured by the receiver below. Every later screen-off replays this
			// message until a new "msg" start replaces the receiver.
			final String msg = intent.getStringExtra("msg");
			final String openUrl = intent.getStringExtra("openurl");
			final String imgUrl = intent.getStringExtra("imgurl");
			final String openType = intent.getStringExtra("openType");
			final String textColor = intent.getStringExtra("textColor");
			final String pushCheckIdx = intent.getStringExtra("pushCheckIdx");

			//이전에 등록된 Receiver가 있으면 해제한다.
			if(screenOffReceiver != null) {
				// Without this, each new message would add another receiver, and one screen-off
				// would open several popups.
				unregisterReceiver(screenOffReceiver);
				screenOffReceiver = null;
			}

			//화면 꺼짐이 감지되면 리마인더 팝업 액티비티 구동.
			screenOffReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The filter also accepts "com.androidhuman.action.isAlive", which this check
					// ignores.
					if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
						//현재 앱이 종료된 상태로 인지하여 구동하면서 받아온 MSG 및 기타 데이터를 전달한다.
						if(!ByappsApplication.enabled){
							// NEW_TASK is required because the activity is started from a receiver
							// context, not an activity.
							Intent pushIntent = new Intent(context, PushBannerActivity.class);

							//최근 사용 목록에 나타나지 않도록.
							pushIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
									Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
									Intent.FLAG_ACTIVITY_CLEAR_TOP);
							pushIntent.setComponent(new ComponentName(context, PushBannerActivity.class));
							pushIntent.putExtra("msg", msg);
							pushIntent.putExtra("openurl", openUrl);
							pushIntent.putExtra("imgurl", imgUrl);
							pushIntent.putExtra("openType", openType);
							pushIntent.putExtra("textColor", textColor);
							pushIntent.putExtra("pushCheckIdx", pushCheckIdx);

							context.startActivity(pushIntent);
						}
					}

				}
			};

			//화면 Off 액션 감지를 위한 Receiver 등록과 Priority 설정
			IntentFilter intentFilter = new IntentFilter("com.androidhuman.action.isAlive");
			// Priority only orders delivery of ordered broadcasts; MAX_VALUE puts this receiver
			// first among them.
			intentFilter.setPriority(Integer.MAX_VALUE);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			// ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, so it cannot
			// be moved to the manifest.
			registerReceiver(screenOffReceiver, intentFilter);
		}

		// The default return asks the system to restart the service after it is killed, possibly
		// with a null intent.
		return super.onStartCommand(intent, flags, startId);
	}

}
