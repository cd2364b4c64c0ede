/*
 * Static helpers for an Android app's push messages, locale, dates, colors and preferences, built
 * around showPushNotification, which turns a push payload or a reminder intent into a posted
 * notification and optional follow-ups. That method reads the payload, rewrites retarget links,
 * applies the user switches and the 21:00–08:00 quiet window (through isWithinTimeRange), and
 * builds either custom RemoteViews or a standard style. It may then schedule a reminder alarm,
 * open a popup activity or start a banner service. Reminder alarms target NotiReceiver with
 * "_reminder" appended to msg_type and the original id in reminder_tag. When such extras come back
 * in as the intent, the method cancels the earlier notification and skips badge counting. On
 * Android O and later the "message" and "retarget" channels from createNotificationChannels are
 * what the posted notifications use.
 */
package com.galterex.byapps;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. The class-level NewApi suppression also covers
 * createNotificationChannels and isChannelEnabled, which call API 26 methods with no SDK check of
 * their own, while the other newer calls sit behind SDK_INT tests.
 */
@SuppressLint("NewApi")
public class PushUtil {
	/**
	 * Packs month, day and hour into an int through "MMddHH": month 03, day 05, hour 14 gives
	 * "030514", parsed to 30514. The value serves as both notification id and PendingIntent
	 * request code, so pushes in the same clock hour replace each other. Its smallest possible
	 * value, 10100, stays clear of the fixed ids 2, 3 and 8 used elsewhere.
	 */
	@SuppressLint("NewApi")
	public static int currentHourCode() {
		Date now = new Date();
		SimpleDateFormat hourFormat = new SimpleDateFormat("MMddHH", Locale.KOREA);
		return Integer.parseInt(hourFormat.format(now));
	}

	/**
	 * Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10dp at density
	 * 2.75 gives 27.5 + 0.5 = 28.0, so 28.
	 */
	public static int dpToPx(Context ctx, float dp) {
		float density = ctx.getResources().getDisplayMetrics().density;   
		return (int)(dp * density + 0.5f);
	}
	
	/**
	 * Counts whole days from local midnight of the given date, truncated by integer division, so
	 * 36 hours later gives 1. A date later today or tomorrow gives 0, and dates further ahead give
	 * negative counts.
	 */
	public static int daysSince(String dateStr) {
		// dateStr Format = "yyyyMMdd";
		DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Date dateObj = null;
		try {
			dateObj = df.parse(dateStr);
		} catch (Exception e) {
		}
		long dayCount = (System.currentTimeMillis() - dateObj.getTime()) / (86400 * 1000);
		return (int) dayCount;
	}
	
	/**
	 * Moves an alarm time out of the 21:00–08:00 window but keeps its calendar date. Times from
	 * 21:00 to 23:58 become 20:50 that day, which is earlier than the input, and times from 00:00
	 * up to 08:00 become 08:10. For example 22:30 becomes 20:50 and 03:00 becomes 08:10, while
	 * times outside the window pass through unchanged.
	 */
	public static long applyQuietHours(long timeMillis) {
		Date mDate = new Date(timeMillis);
		long returnMillis = timeMillis;
		
		String targetTimeStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(mDate);
		
		String quietHourFrom = "21:00";
		String quietHourTo = "08:00";
		
		if (PushUtil.isWithinTimeRange(quietHourFrom, quietHourTo, targetTimeStr)) {
			// These patterns have only digits and separators after the date letters, so
			// SimpleDateFormat copies the clock part literally. Timestamp.valueOf then reads the
			// result in the default time zone.
			String notscheduled_quietHours = PushUtil.isWithinTimeRange(quietHourFrom, "23:59", targetTimeStr) ? "yyyy-MM-dd 20:50:00.0" : "yyyy-MM-dd 08:10:00.0"; 
			Timestamp timestamp = Timestamp.valueOf(new SimpleDateFormat(notscheduled_quietHours, Locale.getDefault()).format(mDate));
			returnMillis = timestamp.getTime();
		}
		
		return returnMillis;
	}
	
	/**
	 * Builds a cookie-style expiry string in GMT: secondsAfter 3600 gives the instant one hour
	 * from now. The long literal 1000L keeps the multiplication from overflowing int for long
	 * spans, and day and month names follow the default locale.
	 */
	public static String formatExpiry(int secondsAfter) {
		Date expiresDate = new Date();
		expiresDate.setTime(expiresDate.getTime() + (secondsAfter * 1000L));
		SimpleDateFormat exSdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.getDefault());
		exSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return exSdf.format(expiresDate);
	}
	
	/**
	 * Returns the manifest versionName, or "1.0" when the package lookup throws
	 * NameNotFoundException.
	 */
	public static String getAppVersion(Context context) {
		String ver = "1.0";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ver = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return ver;
	}

	
/**
 * A 16-byte IV shared by encryptAes and decryptAes. AES-CBC needs exactly one 16-byte block here,
 * and both directions must use the same bytes for a round trip. The array is public and mutable,
 * so any write to it changes both methods.
 */
public static byte[] zeroIv = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};
	
	/**
	 * Builds the fixed suffix that encryptAes and decryptAes append to every caller key. The loop
	 * counts down from 7, appending digits, and stops after an iteration leaves the string exactly
	 * five characters long. It takes no input, so every call returns the same string.
	 */
	private static String makeKey() {
		String usKey = "";
		
		int iter = 7;

		while (iter >= 0) {
			if (usKey.equals("")) {
				usKey = String.valueOf(iter);
			}
			if (usKey.equals(String.valueOf(iter))) {
				usKey += String.valueOf(iter - 6);
			}
			if (iter < 4) {
				usKey = usKey + String.valueOf(iter) + String.valueOf(iter - 3);
			}
			if (iter < 4) {
				usKey = usKey + String.valueOf(iter);
			}
			if (usKey.length() == 5) {
				break;
			}
			iter--;
		}

		return usKey;
	}
	
	/**
	 * Base64-decodes the input, then decrypts with AES/CBC/PKCS5Padding using the caller key plus
	 * makeKey's suffix and the shared IV, and returns UTF-8 text. The joined key must come to 16,
	 * 24 or 32 UTF-8 bytes or init throws InvalidKeyException. An empty caller key returns ""
	 * without decrypting.
	 */
	public static String decryptAes(String usString, String usKey) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (usKey.equals("")) {
			return "";
		}
		usKey = usKey + makeKey();		
		byte[] output = Base64.decode(usString, 0);
		IvParameterSpec iv = new IvParameterSpec(zeroIv);
		SecretKeySpec skeySpec = new SecretKeySpec(usKey.getBytes("UTF-8"), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		byte[] decrypted = cipher.doFinal(output);
		return new String(decrypted, "UTF-8");
	}
	
	/**
	 * Mirror of decryptAes: the UTF-8 bytes are encrypted with the same key joining and IV. The
	 * result is then encoded with Base64 flag 0 (DEFAULT), which inserts line breaks into longer
	 * outputs.
	 */
	@SuppressLint("TrulyRandom")
	public static String encryptAes(String usString, String usKey) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (usKey.equals("")) {
			return "";
		}
		usKey = usKey + makeKey();
		byte[] input = usString.getBytes("UTF-8");
		IvParameterSpec iv = new IvParameterSpec(zeroIv);
		SecretKeySpec skeySpec = new SecretKeySpec(usKey.getBytes("UTF-8"), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] encrypted = cipher.doFinal(input);
		return Base64.encodeToString(encrypted, 0);
	}
	
	/**
	 * Locks the listed activities, matched by substring of the component name, to portrait. Other
	 * activities follow the sensor when system auto-rotate is on. Otherwise they lock to the
	 * rotation stored in ByappsApplication.rotation, with 90 mapped to landscape and 270 to
	 * reverse landscape. IllegalStateException from setRequestedOrientation is swallowed so the
	 * caller carries on.
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	public static void applyOrientation(Activity act) {
		String actStr = act.getComponentName().toString();
		try {
			if (actStr.contains("SplashActivity") || actStr.contains("NoticeActivity") || actStr.contains("PopBannerActivity") || actStr.contains("PushBannerActivity") || actStr.contains("ShowMSGActivity") || actStr.contains("LockScreenActivity") || actStr.contains("RouletteActivity")) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				if (PushUtil.isAutoRotateOn(act)) {
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else {
					ByappsApplication application = (ByappsApplication) act.getApplication();
					
					// unknown values leave the orientation unchanged
					switch (application.rotation) {
						case Surface.ROTATION_0:
							act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
						
						case Surface.ROTATION_90:
							act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
						
						case Surface.ROTATION_180:
							act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						break;
						
						case Surface.ROTATION_270:	
							act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						break;
					}
				}
			}
		} catch (IllegalStateException e) {}
	}

	/**
	 * Treats any stored value containing "expires" as stale: it removes the key with a synchronous
	 * commit and returns "", so later calls also return "". A missing key returns "".
	 */
	public static String getStringOrClear(Context ctx, String which) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String result = prefs.getString(which, "");
		
		if (result.contains("expires")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(which);
			editor.commit();
			return "";
		} else {
			return result;
		}
	}

	/**
	 * Removes a notification posted with notify(id, ...) under this numeric id. In this class such
	 * ids are currentHourCode values or 2, 3 or 8.
	 */
	public static void cancelNotification(Context context, int tagNo) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
		nMgr.cancel(tagNo);
	}
	
	/**
	 * Fields come from rms when it is non-null, otherwise from the intent extras in the shape the
	 * reminder code below writes; with both null they keep their empty defaults. A non-null
	 * bigPictureBitmap selects picture layouts. With custom colors and no bitmap, the image is
	 * fetched from image_url after posting and the notification is posted again.
	 */
	public static void showPushNotification(final Context context, RemoteMessage rms, Intent intent, Bitmap bigPictureBitmap) {
		String title = "";
		String noticeTitle = "";
		String message = "";
		String openType = "";
		String openURL = "";
		String imgURL = "";
		String textColor = "";
		String pushCheckIdx = "";
		int setTimeCount = 0;
		
		String popup = "";
		Boolean reminderPush = false;
		
		if (rms != null) {
			Map<String,String> data = rms.getData();
			title = data.get("title");
			noticeTitle = data.get("notice_title");
			message = data.get("msg");
			openType = data.get("msg_type");
			popup = data.get("popup");
			imgURL = data.get("image_url");
			openURL = data.get("short_cut");
			textColor = data.get("text_color");
			pushCheckIdx = data.get("msg_idx");
			
			// set_time_count is optional and parsed as a base-10 int. It numbers the retarget link
			// built below.
			if (data.containsKey("set_time_count")) {
				setTimeCount = Integer.parseInt(data.get("set_time_count"));
			}
		} else if (intent != null) {
			Bundle bundle = intent.getExtras();
			title = bundle.getString("title");
			noticeTitle = bundle.getString("notice_title");
			message = bundle.getString("msg");
			openType = bundle.getString("msg_type");
			popup = bundle.getString("popup");
			imgURL = bundle.getString("image_url");
			openURL = bundle.getString("short_cut");
			textColor = bundle.getString("text_color");
			pushCheckIdx = bundle.getString("msg_idx");
			setTimeCount = bundle.getInt("set_time_count");
		}
		
		// A "_reminder" suffix marks a repeat of an earlier push. The plain type is restored so
		// the type checks below match, and reminderPush later suppresses badge counting and
		// cancels the original.
		if (openType.contains("_reminder")) {
			openType = openType.replace("_reminder", "");
			reminderPush = true;
		}

		// replaceAll reads the replacement as a regex replacement, so a stored name containing "$"
		// or "\" is not inserted literally. When userName is unset, the fixed default text is
		// used.
		if (message.contains("#USER#")) {
			String userName = PreferenceStore.getString(context, "userName", "회원");
			message = message.replaceAll("#USER#", userName);
		}
		
		// For "retarget_mai", no_retarget is incremented for next time, while the old value
		// noRetarget selects a saved favorite counting back from the end of favor_items. With 5
		// items, noRetarget 0 uses index 4 and noRetarget 3 uses index 1. From 5 on, moveIndex is
		// negative and the payload's own link, image and product_name stay.
		if (openType.equals("retarget_mai")) {
			int noRetarget = PreferenceStore.getInt(context, "no_retarget", 0);
			PreferenceStore.putInt(context, "no_retarget", noRetarget + 1);
			
			if (title == null || title.equals("")) {
				title = context.getString(R.string.settings_menu_retarget);
			}
			
			if (!openURL.equals("byapps://ccf") && !openURL.equals("byapps://plc")) {
				String product_name = "";
				
				if (rms != null && rms.getData().containsKey("product_name")) {
					product_name = rms.getData().get("product_name");
				}
				
				String byapps_items = PreferenceStore.getString(context, "favor_items", "");
				
				if (!byapps_items.equals("")) {
					try {
						JSONObject itemsObj = new JSONObject(byapps_items);
						JSONArray jsonArray = itemsObj.getJSONArray("items");
						if (jsonArray.length() > 0) {
							int moveIndex = jsonArray.length() - 1 - noRetarget;							
							if (moveIndex >= 0) {
								JSONObject eachItem = jsonArray.getJSONObject(moveIndex);
								product_name = eachItem.getString("title");
								openURL = eachItem.getString("link");
								imgURL = eachItem.getString("thum");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// A fixed placeholder keeps the #PRODUCT# marker from staying in the message when
				// neither the payload nor a favorite supplied a name.
				if (product_name.equals("")) {
					product_name = "~상품명~";
				}
				
				message = message.replaceAll("#PRODUCT#", product_name);
				// "&" is chosen when the link already has a query: "x?a=1" becomes
				// "x?a=1&utm_source=byapps_mai_retarget&byapps_reno=0" on the first retarget.
				openURL += openURL.contains("?") ? "&" : "?";
				openURL += "utm_source=byapps_mai_retarget&byapps_reno=" + noRetarget;
			}
		} else if (openType.equals("retarget") && !openURL.equals("")) {
			// The cart endpoint always gets "?rtn=" appended, whatever query it already has. Other
			// retarget links get from and byapps_no after "?" or "&": with setTimeCount 2, "x?a=1"
			// ends in "&byapps_no=2".
			if (openURL.contains("/API5.5/app_retarget_cart.php")) {
				openURL += "?rtn=" + setTimeCount;
			} else {
				openURL += openURL.contains("?") ? "&" : "?";
				openURL += "from=byapps_retarget_service&byapps_no=" + setTimeCount;
			}
		}
		
		if (title == null || title.equals("")) {
			title = context.getString(R.string.app_name);
		}

		// text_color has the form "textHex|backgroundHex". Any non-empty value switches to the
		// custom RemoteViews layouts below, which read both arrColor[0] and arrColor[1].
		String[] arrColor = null;
		if (!textColor.equals("")) {
			arrColor = textColor.split(Pattern.quote("|"));
		}
		
		// The collapsed text falls back to the message when no notice title was sent. It also does
		// so when custom colors are used without a picture.
		if (noticeTitle == null || noticeTitle.equals("") || (bigPictureBitmap == null && !textColor.equals(""))) {
			noticeTitle = message;
		}
		
		// In the code below, ps1 to ps4 drive vibration, sound, lights and the screen-off popup.
		// All four default to off, while quiet hours and reminders default to on.
		Boolean ps1 = PreferenceStore.getBoolean(context, "ps1", false);
		Boolean ps2 = PreferenceStore.getBoolean(context, "ps2", false);
		Boolean ps3 = PreferenceStore.getBoolean(context, "ps3", false);
		Boolean ps4 = PreferenceStore.getBoolean(context, "ps4", false);
		Boolean psEtiquette = PreferenceStore.getBoolean(context, "ps_etiquette", true);
		Boolean psReminder = PreferenceStore.getBoolean(context, "ps_reminder", true);

		// With quiet hours on, all four switches are cleared when the current time is from 21:00
		// up to, but not including, 08:00, so nothing vibrates, sounds or pops up then.
		if (psEtiquette) {
			String quietHour = "21:00~08:00";
			String[] arrQH = quietHour.split(Pattern.quote("~"));
			
			if (PushUtil.isWithinTimeRange(arrQH[0], arrQH[1], "")) {
				ps1 = false;
				ps2 = false;
				ps3 = false;
				ps4 = false;
			}
		}
		
		// 진동/소리 설정 보정
		if (!ps1 && ps2) {
			// Sound is dropped when in-app vibration is off but the device ringer is in vibrate
			// mode.
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				ps2 = false;
			}
		}
		
		int badgeCount = 0;

		// Only ordinary pushes count toward the badge. badge_push is incremented and added to the
		// news and coupon counts: with badge_push 1, news 1 and coupon 0, the total after the
		// increment is 2 + 1 + 0 = 3. Retarget, popbanner and reminder pushes leave badgeCount at
		// 0.
		if (!openType.startsWith("retarget") && !openType.equals("popbanner") && !reminderPush) {
			int noPush = PreferenceStore.getInt(context, "badge_push", 0);
			int noNews = PreferenceStore.getInt(context, "badge_news", 0);
			int noCoupon = PreferenceStore.getInt(context, "badge_coupon", 0);
			
			PreferenceStore.putInt(context, "badge_push", ++noPush);
			badgeCount = noPush + noNews + noCoupon;
		}
		
		Intent nIntent = new Intent(context, MainActivity.class);
		nIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		nIntent.putExtra("openurl", openURL);
		nIntent.putExtra("openType", openType);
		nIntent.putExtra("pushCheckIdx", pushCheckIdx);
		
		// Ordinary pushes use the per-hour id, every retarget type uses 2 and popbanner uses 3, so
		// each of those two kinds keeps only its latest notification. The id is also the
		// PendingIntent request code, so under FLAG_UPDATE_CURRENT a later push with the same id
		// overwrites the extras of the earlier tap intent.
		int tagNo = PushUtil.currentHourCode();
		if (openType.startsWith("retarget")) {
			tagNo = 2;
		} else if (openType.equals("popbanner")) {
			tagNo = 3;
		}
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, tagNo, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

		// reminder_tag holds the id of the notification this reminder repeats, and that
		// notification is cancelled first. Any exception here is ignored so posting continues.
		if (reminderPush) {
			try {
				Bundle bundle = intent.getExtras();
				PushUtil.cancelNotification(context, bundle.getInt("reminder_tag"));
			} catch (Exception e) {}
		}
	
		// The notification as posted and its tag, posted again when a picture fetched below arrives
		final Notification[] posted = new Notification[1];
		// tagNo is reassigned above, so the anonymous image listener needs this final copy to
		// repost under the same id.
		final int postedTag = tagNo;
		final RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.noti_style);
		final RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.noti_big_style);
		
		if (!textColor.equals("")) {
			// Six hex digits without "#" are parsed, then 0x1000000 is subtracted to get an opaque
			// ARGB int. "ffffff" gives 0xFFFFFF − 0x1000000 = −1, which is 0xFFFFFFFF (opaque
			// white), and "000000" gives 0xFF000000 (opaque black). A "#" or other non-hex text
			// throws NumberFormatException.
			final int iTxColor = Integer.parseInt(arrColor[0], 16) - 0x1000000;
			final int iBgColor = Integer.parseInt(arrColor[1], 16) - 0x1000000;
			smallView.setTextColor(R.id.push_from, iTxColor);
			smallView.setTextColor(R.id.push_time, iTxColor);
			smallView.setTextColor(R.id.push_title, iTxColor);
			smallView.setTextColor(R.id.push_message, iTxColor);
			smallView.setInt(R.id.push_pannel, "setBackgroundColor", iBgColor);
			
			smallView.setTextViewText(R.id.push_from, context.getString(R.string.app_name));
			smallView.setTextViewText(R.id.push_time, currentTimeLabel());
			smallView.setTextViewText(R.id.push_title, title);
			
			// The small custom view hides the message and icon and shows the image slot plus
			// noticeTitle instead.
			smallView.setViewVisibility(R.id.push_message, View.GONE);
			smallView.setViewVisibility(R.id.push_icon, View.GONE);
			smallView.setViewVisibility(R.id.push_img, View.VISIBLE);
			
			smallView.setTextColor(R.id.push_notice, iTxColor);
			smallView.setViewVisibility(R.id.push_notice, View.VISIBLE);
			smallView.setTextViewText(R.id.push_notice, noticeTitle);

			bigView.setTextColor(R.id.push_from, iTxColor);
			bigView.setTextColor(R.id.push_time, iTxColor);
			bigView.setTextColor(R.id.push_title, iTxColor);
			bigView.setTextColor(R.id.push_message, iTxColor);
			bigView.setInt(R.id.push_pannel, "setBackgroundColor", iBgColor);
			
			bigView.setTextViewText(R.id.push_from, context.getString(R.string.app_name));
			bigView.setTextViewText(R.id.push_time, currentTimeLabel());
			bigView.setTextViewText(R.id.push_title, title);
			
			bigView.setTextViewText(R.id.push_message, message);
			
			// A supplied bitmap goes into both views at once; otherwise the image is requested and
			// filled in when it arrives.
			if (bigPictureBitmap != null) {
				smallView.setImageViewBitmap(R.id.push_img, bigPictureBitmap);
				bigView.setImageViewBitmap(R.id.push_img, bigPictureBitmap);
			} else {
				// On success both views get the image. If the notification has already been
				// posted, it is posted again under the same id with FLAG_ONLY_ALERT_ONCE, so the
				// update does not sound or vibrate again. If the response comes before posted[0]
				// is set, nothing is reposted. In this branch only the small view is attached to
				// the builder, because the big view is attached only when a bitmap was passed in.
				Response.Listener<Bitmap> successListener = new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						smallView.setImageViewBitmap(R.id.push_img, response);
						bigView.setImageViewBitmap(R.id.push_img, response);
						if (posted[0] != null) {
							posted[0].flags |= Notification.FLAG_ONLY_ALERT_ONCE;
							((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(postedTag, posted[0]);
						}
					}
				};
					
				// Fetch failures are ignored, and the notification stays without a picture.
				Response.ErrorListener errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {}
				};
					
				// A maxWidth and maxHeight of 0 ask Volley for the image at its full decoded size,
				// decoded as ARGB_8888.
				ImageRequest imageRequest = new ImageRequest(imgURL, successListener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
				VolleyQueue.getInstance(context).getRequestQueue().add(imageRequest);
			}
		} else {
			smallView.setViewVisibility(R.id.push_message, View.VISIBLE);
			smallView.setViewVisibility(R.id.push_icon, View.VISIBLE);
			smallView.setViewVisibility(R.id.push_img, View.GONE);
			smallView.setViewVisibility(R.id.push_notice, View.GONE);

			smallView.setTextViewText(R.id.push_message, message);
		}

		// On O and later, sound, vibration and lights come from the channel, so ps1 to ps3 are not
		// applied in this branch. Retarget types post to the "retarget" channel and all others to
		// "message".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelID = openType.startsWith("retarget") ? "retarget" : "message";
			final Notification.Builder notiBuilder;
			
			notiBuilder = new Notification.Builder(context, channelID)
				.setLargeIcon(icon)
				.setSmallIcon(R.drawable.ic_badge)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(noticeTitle)
				.setAutoCancel(true)
				.setNumber(badgeCount)
				.setWhen(System.currentTimeMillis())
				.setShowWhen(true)
				.setContentIntent(contentIntent)
				.setOnlyAlertOnce(false);
			
			// Only "notice" pushes get a full-screen intent, which opens the same MainActivity
			// intent as a tap, subject to system rules.
			if (openType.equals("notice")) {
				notiBuilder.setFullScreenIntent(contentIntent, true);
			}
						
			if (!textColor.equals("")) {
				notiBuilder.setCustomContentView(smallView);
				if (bigPictureBitmap != null) {
					notiBuilder.setCustomBigContentView(bigView);
				}
			} else {
				// Without custom colors, a supplied bitmap gives the big-picture style; otherwise
				// the expanded text style is used, with the app name as summary.
				if (bigPictureBitmap != null) {
					Notification.BigPictureStyle bps = new Notification.BigPictureStyle();
					bps.setBigContentTitle(title).setSummaryText(message).bigPicture(bigPictureBitmap);
					notiBuilder.setStyle(bps);
	            } else {
					Notification.BigTextStyle bts = new Notification.BigTextStyle();
					bts.setSummaryText(context.getString(R.string.app_name)).setBigContentTitle(title).bigText(message);
					notiBuilder.setStyle(bts);
	            }
			}
			
			Notification note = notiBuilder.build();
			// Kept so the image listener above can repost the same Notification once a fetched
			// picture arrives.
			posted[0] = note;
			
			NotificationManager _nM;
			_nM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			_nM.notify(tagNo, note);
		} else {
			// Before O there are no channels, so PRIORITY_MAX and the per-notification defaults
			// set after build() decide how it alerts.
			NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context);

			notiBuilder.setPriority(Notification.PRIORITY_MAX);
			notiBuilder.setLargeIcon(icon);
			notiBuilder.setSmallIcon(R.drawable.ic_badge);
			notiBuilder.setTicker(title);
			notiBuilder.setContentTitle(title);
			notiBuilder.setContentText(noticeTitle);
			
			notiBuilder.setAutoCancel(true);
			notiBuilder.setContentIntent(contentIntent);
			
			if (openType.equals("notice")) {
				notiBuilder.setFullScreenIntent(contentIntent, true);
			}
			
			if (!textColor.equals("")) {
				notiBuilder.setCustomContentView(smallView);
				if (bigPictureBitmap != null) {
					notiBuilder.setCustomBigContentView(bigView);
				}
			} else {
				if (bigPictureBitmap != null) {
					NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
					bps.setBigContentTitle(title);
					bps.setSummaryText(message);
					bps.bigPicture(bigPictureBitmap);
					notiBuilder.setStyle(bps);
	            } else {
					NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
					// Unlike the O branch, which shows the app name here, the summary line in this
					// branch is noticeTitle.
					bts.setSummaryText(noticeTitle);
					bts.setBigContentTitle(title);
					bts.bigText(message);
					notiBuilder.setStyle(bts);
	            }
			}

			Notification rNoti = notiBuilder.build();
			posted[0] = rNoti;
			
			// These flags are set on the built object before notify, so they still take effect.
			// ps3 adds a green LED blinking 500 ms on and 500 ms off.
			if (ps1) {
				rNoti.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (ps2) {
				rNoti.defaults |= Notification.DEFAULT_SOUND;
			}
			if (ps3) {
				rNoti.defaults |= Notification.DEFAULT_LIGHTS;
				rNoti.ledARGB = 0xFF00FF00;
				rNoti.ledOnMS = 500;
				rNoti.ledOffMS = 500;
				rNoti.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
			
			NotificationManager _nM;
			_nM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			_nM.notify(tagNo, rNoti);
		}
		
		// badgeCount is positive only for ordinary pushes, so this guard repeats the condition
		// used when the count was computed.
		if (badgeCount > 0 && !openType.startsWith("retarget") && !openType.equals("popbanner") && !reminderPush) {
			updateBadge(context, badgeCount);
		}
		
		// A popup of "R_<minutes>" schedules a repeat: "R_30" gives 30 × 60 × 1000 = 1,800,000 ms
		// from now, then moved out of quiet hours when etiquette is on. A remainder that is empty
		// or has non-digits schedules nothing. After stripping, popup holds no "R_" prefix, so a
		// reminder popup cannot also equal "Y" or "P" below.
		if (popup.contains("R_") && psReminder) {
			popup = popup.replace("R_", "");
			
			if (!popup.equals("") && popup.matches("^[0-9]*$")) {
				AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Intent reminderIntent = new Intent(context, NotiReceiver.class);
				reminderIntent.putExtra("title", title);
				reminderIntent.putExtra("notice_title", noticeTitle);
				reminderIntent.putExtra("msg", message);
				reminderIntent.putExtra("msg_type", openType + "_reminder");
				reminderIntent.putExtra("msg_idx", pushCheckIdx);
				reminderIntent.putExtra("image_url", imgURL);
				reminderIntent.putExtra("short_cut", openURL);
				reminderIntent.putExtra("text_color", textColor);
				// The empty popup keeps the repeated push from scheduling yet another reminder.
				// The "_reminder" type and reminder_tag are what the top of this method reads
				// back.
				reminderIntent.putExtra("popup", "");
				reminderIntent.putExtra("reminder_tag", tagNo);
				// Request code 1 with FLAG_CANCEL_CURRENT keeps at most one pending reminder; a
				// newer one replaces any older one.
				PendingIntent pending = PendingIntent.getBroadcast(context, 1, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				
				int remindMinute = Integer.parseInt(popup);

				long remindTime = System.currentTimeMillis() + (remindMinute * 1000 * 60);
				if (psEtiquette) {
					remindTime = applyQuietHours(remindTime);
				}
				
				// From M on, setExactAndAllowWhileIdle lets the alarm fire at the exact time even
				// in Doze. Older versions use set(), whose timing the system may adjust.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mgr.setExactAndAllowWhileIdle(AlarmManager.RTC, remindTime, pending);
				} else {
					mgr.set(AlarmManager.RTC, remindTime, pending);
				}
			}
		}
		
		// The screen state is sampled once, after posting, and used only for the screen-off popup
		// below.
		PowerManager powM = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		final boolean isScreenOn = powM.isInteractive();
		
		// A popup of "Y" opens ShowMSGActivity whatever the user switches are. Its extras use the
		// keys "openUrl" and "imgUrl", while the other targets use "openurl" and "imgurl", so each
		// receiver must read its own spelling.
		if (popup.equals("Y")) {
			Intent pushPopup = new Intent(context, ShowMSGActivity.class);
			pushPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			pushPopup.putExtra("msg", message);
			pushPopup.putExtra("openUrl", openURL);
			pushPopup.putExtra("imgUrl", imgURL);
			pushPopup.putExtra("openType", openType);
			pushPopup.putExtra("pushCheckIdx", pushCheckIdx);
			context.startActivity(pushPopup);
		}
		
		Boolean lockScreen =  PreferenceStore.getBoolean(context, "lockScreen", false);
		final Boolean lockEnable =  PreferenceStore.getBoolean(context, "lockEnable", false);
		// The screen-off popup needs ps4 on, which quiet hours clear, the screen off, and the
		// lock-screen feature not both set and enabled.
		if (ps4 && !isScreenOn && !(lockScreen && lockEnable)) {
			final Intent screenOffIntent = new Intent(context, PushPopupActivity.class);
			screenOffIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			screenOffIntent.putExtra("msg", message);
			screenOffIntent.putExtra("openurl", openURL);
			screenOffIntent.putExtra("imgurl", imgURL);
			screenOffIntent.putExtra("openType", openType);
			screenOffIntent.putExtra("pushCheckIdx", pushCheckIdx);
			
			context.startActivity(screenOffIntent);
		}
		
		// A popup of "P" first stops any running banner service and removes notification 8, then
		// resets push_reminder_count to 1. Two seconds later the service is started on the main
		// thread with copies of the fields. On O and later, startForegroundService requires the
		// service to call startForeground promptly.
		if (popup.equals("P") && psReminder) {
			try {
				context.stopService(new Intent(context, PushBannerService.class));
				PushUtil.cancelNotification(context, 8);
			} catch (Exception e) {}
			
			PreferenceStore.putInt(context, "push_reminder_count", 1);
			
			// These locals were reassigned earlier, and the Runnable can only capture effectively
			// final values, so final copies are taken.
			final String origin_message = message;
			final String origin_openURL = openURL;
			final String origin_imgURL = imgURL;
			final String origin_openType = openType;
			final String origin_textColor = textColor;
			final String origin_pushCheckIdx = pushCheckIdx;
			
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(context, PushBannerService.class);
					i.putExtra("msg", origin_message);
					i.putExtra("openurl", origin_openURL);
					i.putExtra("imgurl", origin_imgURL);
					i.putExtra("openType", origin_openType);
					i.putExtra("textColor", origin_textColor);
					i.putExtra("pushCheckIdx", origin_pushCheckIdx);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(i);
					} else {
						context.startService(i);
					}
				}
			}, 2000);
		}
	}
	
	/**
	 * When given "text|bg", only the text part is used. Anything isHexColor rejects, including
	 * uppercase hex such as "#FFFFFF", counts as white and so as light.
	 */
	public static boolean isDarkColor(String colorStr) {
		boolean isDark = false;
		
		if (colorStr.contains("|")) {
			String[] arrColor = colorStr.split(Pattern.quote("|"));
			colorStr = arrColor[0];
		}
		
		if (!PushUtil.isHexColor(colorStr)) {
			colorStr = "#ffffff";
		}
		
		int colorInt = Color.parseColor(colorStr);
		// darkness is 1 minus perceived luminance over 255: "#808080" gives 1 − 128/255 ≈ 0.50, so
		// dark, while "#dddddd" gives 1 − 221/255 ≈ 0.13, so light.
		double darkness = 1-(0.299*Color.red(colorInt) + 0.587*Color.green(colorInt) + 0.114*Color.blue(colorInt))/255;
		if(darkness < 0.20){
		   isDark = false; // It's a light color
		}else{
		   isDark = true; // It's a dark color
		}
		
		return isDark;
	}
	
	/**
	 * Turns a URL into a cookie domain. A malformed URL falls back to a fixed host.
	 */
	public static String getCookieDomain(String usHost) {
		String usDomain = "";
		Matcher matcher;
		Pattern domainPattern;
		
		try {
			URL url = new URL(usHost);
			usHost = url.getHost();
		} catch (Exception e) {
			usHost = "appmaker.example";
		}
		
		domainPattern = Pattern.compile(
		    "[a-z-0-9]+\\." +
			"([a-z]|" +
			"(co|pe|or|ne|re)\\.([a-z])|" +
			"([a-z]\\.kr))+$"
		);
		
		matcher = domainPattern.matcher(usHost);
		if (matcher.find( )) {
			usDomain = "." + matcher.group(0);
		} else {
			usDomain = usHost;
		}
		
		// For this one domain, the whole host with a dot prefix becomes the cookie domain instead
		// of the matched part.
		if (usDomain.equals(".cafe24.com")) {
			usDomain = "." + usHost;
		}
		
		// Drops the first ".m." so that "m.example", which matches as ".m.example", becomes
		// ".example".
		return usDomain.replaceFirst("\\.m\\.", ".");
	}
	
	/**
	 * Broadcasts the badge count with the package name and its MainActivity class.
	 * showPushNotification only calls this with a positive count.
	 */
	public static void updateBadge(Context context, int count){
	    String packageName = context.getPackageName();
	    String className = packageName + ".MainActivity";
	    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
	    intent.putExtra("badge_count", count);
	    intent.putExtra("badge_count_package_name", packageName);
	    intent.putExtra("badge_count_class_name", className);
	    context.sendBroadcast(intent);
	}
	
	/**
	 * Reads ACCELEROMETER_ROTATION, where 1 means auto-rotate is on. A missing setting reads as 0,
	 * so off.
	 */
	public static boolean isAutoRotateOn(Context context) {
		return (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
	}
	
	/**
	 * The size bits are compared against LARGE, so xlarge screens also count as large.
	 */
	public static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * The per-channel check runs only on O and later, and only when app-level notifications are
	 * enabled.
	 */
	public static boolean canNotify(Context context, String channelID) {
		boolean canNotify = false;

		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
		canNotify = notificationManagerCompat.areNotificationsEnabled();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canNotify) {
			canNotify = PushUtil.isChannelEnabled(context, channelID);
		}
		
		return canNotify;
	}
	
	/**
	 * Formats month/day plus a 12-hour time with an AM/PM marker, such as "03/05 PM 2:07" in an
	 * English locale. It fills the time slot of the custom views.
	 */
	public static String currentTimeLabel() {
		Date currentTime = new Date();
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd a h:mm", Locale.getDefault());
		return dateTimeFormat.format(currentTime);
	}
	
	/**
	 * Returns the same yyyyMMdd form that daysSince parses, and it compares correctly with isAfter
	 * because all such strings have equal width.
	 */
	public static String todayString() {
		Date currentTime = new Date();
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		return dateTimeFormat.format(currentTime);
	}

	/**
	 * The whole string must match: "#" plus 3, 6 or 8 lowercase hex digits. "#FFF" and "fff" both
	 * fail.
	 */
	public static boolean isHexColor(String hexColorStr) {
	    Pattern pattern;
	    Matcher matcher;
	    String HEX_PATTERN = "#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})";

		boolean result = false;
	    
	    pattern = Pattern.compile(HEX_PATTERN);
	    matcher = pattern.matcher(hexColorStr);
	    result = matcher.matches();
	    
	    return result;
	}
	
	/**
	 * The channel must already exist, as created by createNotificationChannels. A channel the user
	 * switched off reports IMPORTANCE_NONE.
	 */
	public static boolean isChannelEnabled(Context ctx, String channelID) {
		final NotificationManager notificationManager;
		notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelID);

		return (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
	}
	
	// true when target sorts after base
	public static boolean isAfter(String base, String target) {
		// This is plain String order, which matches numeric or time order only for equal-width
		// strings such as yyyyMMdd. By this order "9" sorts after "10".
		return target.compareTo(base) > 0;
	}
	
	/**
	 * A null value is skipped rather than stored, and commit writes synchronously.
	 */
	public static void saveString(Context context, String which, String value) {
		if (value == null) { 
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		if (prefs == null) {
			return;
		}
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(which, value);
		edit.commit();
	}
	
	/*********
	 * 언어처리
	 *********/
	public static void setLanguage(Context context, String lang) {
		// "tw" maps to language zh with country TW, and "zh" maps to CN; other codes keep
		// ByappsApplication.countryCode. The locale becomes both the JVM default and the resource
		// configuration, and is saved as "lang_COUNTRY" under set_lang for getLanguageCode.
		// MainActivity then restarts in a cleared task.
		String countryCode = ByappsApplication.countryCode;
		if (lang.equals("tw")) {
			countryCode = "TW";
			lang = "zh";
		} else if (lang.equals("zh")) {
			countryCode = "CN";
		}
		
		Locale myLocale = new Locale(lang, countryCode);
		Locale.setDefault(myLocale);
		
		Configuration chConfig = new Configuration();
		chConfig.setLocale(myLocale);
		context.getResources().updateConfiguration(chConfig, context.getResources().getDisplayMetrics());
		PreferenceStore.putString(context, "set_lang", lang + "_" + countryCode);
		
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Creates the group and four channels, using API 26 calls. Android fixes a channel's
	 * vibration, sound and light settings when it is first created, and later calls change only
	 * its name and description, so these flags matter only on the first run. The ids "message" and
	 * "retarget" must match the ones showPushNotification uses.
	 */
	public static void createNotificationChannels(Context context, boolean vibrate, boolean sound, boolean lights) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("galterex", context.getString(R.string.settings_menu_push_detail)));
		
		// The message channel is high importance and fully visible on the lock screen, with a
		// two-pulse vibration and a red light.
		NotificationChannel messageChannel = new NotificationChannel("message", context.getString(R.string.settings_menu_message), NotificationManager.IMPORTANCE_HIGH);
		messageChannel.setDescription(context.getString(R.string.push_agree_txt));
		messageChannel.setGroup("galterex");
		if (vibrate) {
			messageChannel.enableVibration(true);
			messageChannel.setVibrationPattern(new long[]{100L, 200L, 100L, 200L});
		} else {
			messageChannel.enableVibration(false);
		}
		if (sound) {
			messageChannel.setSound(soundUri, null);
		}
		if (lights) {
			messageChannel.enableLights(true);
			messageChannel.setLightColor(Color.RED);
		} else {
			messageChannel.enableLights(false);
		}
		messageChannel.setShowBadge(true);
		messageChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationManager.createNotificationChannel(messageChannel);
		
		// The retarget channel differs from the message channel by private lock-screen visibility,
		// a three-pulse vibration and a blue light.
		NotificationChannel retargetChannel = new NotificationChannel("retarget", context.getString(R.string.settings_menu_retarget), NotificationManager.IMPORTANCE_HIGH);
		retargetChannel.setDescription(context.getString(R.string.retarget_agree_txt));
		retargetChannel.setGroup("galterex");
		if (vibrate) {
			retargetChannel.enableVibration(true);
			retargetChannel.setVibrationPattern(new long[]{100L, 200L, 100L, 200L, 100L, 200L});
		} else {
			retargetChannel.enableVibration(false);
		}
		if (sound) {
			retargetChannel.setSound(soundUri, null);
		}
		if (lights) {
			retargetChannel.enableLights(true);
			retargetChannel.setLightColor(Color.BLUE);
		} else {
			retargetChannel.enableLights(false);
		}
		retargetChannel.setShowBadge(true);
		retargetChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		notificationManager.createNotificationChannel(retargetChannel);
		
		// The reminder and lockscreen channels are minimum importance, secret on the lock screen
		// and show no badge. showPushNotification itself never posts to either.
		NotificationChannel reminderChannel = new NotificationChannel("reminder", context.getString(R.string.settings_menu_reminder), NotificationManager.IMPORTANCE_MIN);
		reminderChannel.setDescription(context.getString(R.string.reminder_agree_txt));
		reminderChannel.setGroup("galterex");
		reminderChannel.enableVibration(false);
		reminderChannel.enableLights(false);
		reminderChannel.setShowBadge(false);
		reminderChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		notificationManager.createNotificationChannel(reminderChannel);
		
		NotificationChannel lockscreenChannel = new NotificationChannel("lockscreen", context.getString(R.string.settings_menu_lock), NotificationManager.IMPORTANCE_MIN);
		lockscreenChannel.setGroup("galterex");
		lockscreenChannel.enableVibration(false);
		lockscreenChannel.enableLights(false);
		lockscreenChannel.setShowBadge(false);
		lockscreenChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		notificationManager.createNotificationChannel(lockscreenChannel);
	}
	
	/**
	 * Checks whether target, or the current time when target is "", falls in [from, to), including
	 * windows that cross midnight. A from or to that fails the H:mm pattern gives false, and so
	 * does an unparsable target. All three parse onto the same epoch day, and selective one-day
	 * shifts make an overnight window contiguous.
	 */
	public static boolean isWithinTimeRange(String from, String to, String target) {
		boolean result = false;
		Date dateFrom, dateTo, dateTarget;
		
		if (!from.matches("^([0-9]|0[0-9]|1?[0-9]|2[0-3]):[0-5]?[0-9]$")) {
			return false;
		}
		
		if (!to.matches("^([0-9]|0[0-9]|1?[0-9]|2[0-3]):[0-5]?[0-9]$")) {
			return false;
		}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			dateFrom = sdf.parse(from);
			
			Calendar calFrom = Calendar.getInstance();
			calFrom.setTime(dateFrom);
			
			if (target.equals("")) {
				long now = System.currentTimeMillis();
				Date curDate = new Date(now);
				target = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(curDate);
			}
			
			dateTarget = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(target);
			Calendar calTarget = Calendar.getInstance();
			calTarget.setTime(dateTarget);
			
			dateTo = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(to);
			Calendar calTo = Calendar.getInstance();
			calTo.setTime(dateTo);
			
			// Trace with from 21:00 and to 08:00. For target 03:00: it is before to, so it moves
			// to the next day; from stays on day 0. target ≥ from and target > to, so to also
			// moves to the next day, and 03:00 < 08:00 gives true. For target 12:00 nothing
			// shifts, 12:00 < 21:00 gives false, and 08:00 itself gives false because to is
			// exclusive.
			if (dateTarget.compareTo(dateTo) < 0) {
				calTarget.add(Calendar.DATE, 1);
				dateTarget = calTarget.getTime();
			}
			
			// For a same-day window such as 09:00–18:00, from also moves a day. Target 12:00,
			// which was moved, lands inside, while 20:00, which was not, falls before from.
			if (dateFrom.compareTo(dateTo) < 0) {
				calFrom.add(Calendar.DATE, 1);
				dateFrom = calFrom.getTime();
			}
			
			if (!dateTarget.before(dateFrom)) {
				if (dateTarget.after(dateTo)) {
					calTo.add(Calendar.DATE, 1);
					dateTo = calTo.getTime();
				}
				
				if (dateTarget.before(dateTo)) {
					result = true;
				}
			}
		} catch (ParseException e) {}
		
		return result;
	}
	
	/**
	 * From M on, getColor resolves the colour against the context theme; older versions use the
	 * single-argument form.
	 */
	@SuppressLint("NewApi")
	public static int getColorCompat(Context context, int colorId) {
		int color = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			color = context.getResources().getColor(colorId, context.getTheme());
		} else {
			color = context.getResources().getColor(colorId);
		}
		
		return color;
	}
	
	/**
	 * Returns the decoded value of the first matching query parameter, or "" when it is absent.
	 */
	public static String getQueryParam(String allUrl, String name) {
		Uri uri = Uri.parse(allUrl);
		String param = uri.getQueryParameter(name);
		if (param == null) {
			return "";
		} else {
			return param;
		}
	}
	
	/**
	 * Legacy mode on N and later keeps the paragraph spacing of the older single-argument form.
	 */
	public static Spanned fromHtmlCompat(String source) {
		Spanned result = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
		} else {
			result = Html.fromHtml(source);
		}
		
		return result;
	}
	
	/**
	 * A stored auto_login wins only when the key exists, so an explicit false overrides
	 * AppConfig's default.
	 */
	public static Boolean getAutoLogin(Context context) {
		Boolean autoLogin = AppConfig.defaultAutoLogin;
		
		if (PreferenceStore.contains(context, "auto_login")) {
			autoLogin = PreferenceStore.getBoolean(context, "auto_login", false);
		}
		
		return autoLogin;
	}
	
	/**
	 * Picks an address by the language prefix from getLanguageCode; for zh, the resource locale's
	 * country separates TW from the rest. Any branch that leaves url empty falls back to the
	 * default address.
	 */
	public static String getBaseUrl(Context ctx) {
		String url = "";

		String language = getLanguageCode(ctx);
		
		if (language.startsWith("ko_")) {
			url = "";
		} else if (language.startsWith("ja_")) {
			url = "";
		} else if (language.startsWith("vi_")) {
			url = "";
		} else if (language.startsWith("zh_")) {
			String country = ctx.getResources().getConfiguration().locale.getCountry();
			if (country.equals("TW")) {
				url = "";
			} else {
				url = "";
			}
		}

		if ("".equals(url)) {
			url = "https://m.shop.example";
		}
		
		return url;
	}
	
	/**
	 * Uses set_lang as saved by setLanguage. Otherwise it joins the resource language with the
	 * default-locale country, such as "ko_KR".
	 */
	public static String getLanguageCode(Context context) {
		String lang = PreferenceStore.getString(context, "set_lang", "");
		
		if (lang.equals("")) {
			String language = context.getResources().getConfiguration().locale.getLanguage();
			String country = Locale.getDefault().getCountry();
			lang = language + "_" + country;
		}
		
		return lang;
	}
	
	/**
	 * Returns the first two characters, except that a zh code containing "_TW" becomes "tw".
	 * "ja_JP" gives "ja" and "zh_CN" gives "zh".
	 */
	public static String getLanguageShort(Context context) {
		String lang = PushUtil.getLanguageCode(context);
		if (lang.startsWith("zh") && lang.contains("_TW")) {
			lang = "tw";
		}
  
		return lang.substring(0, 2);
	}
	
	/**
	 * Applies form encoding, so "a b&c" becomes "a+b%26c". It returns null only if UTF-8 is
	 * reported unsupported.
	 */
	public static String urlEncode(String str) {
		String urlencoded = null;
		try {
			urlencoded = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return urlencoded;
	}
}
