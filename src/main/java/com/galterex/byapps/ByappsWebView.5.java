package com.galterex.byapps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ByappsWebView extends WebView {
	Activity activity;
	public	android.webkit.WebView	mainWebView;
	public RelativeLayout rootLayout2;

	private RelativeLayout rootLayout;
	WebView		webView = this;

	ProgressBar		progressBar;
	private TabPagerAdapter host;
	private LinearLayout bottomBar;
	private ArrayList<ImageButton> tabButtons = new ArrayList<ImageButton>();
	private ImageButton menuButton;	
	private ImageButton favoriteButton;
	private String encodedItemData = "";

	public boolean pageLoaded = false;
	public boolean expanded = false;
	private boolean visible = true;
	private boolean animating = false;
	private boolean bannerVisible = false;
	private String pendingCode = "";
	private int progressTarget2 = 0;
	private float progress = 0;

	private Timer progressTimer;
	private TimerTask progressTask;

	// Shows a "pop" icon or a "banner" described by a JSON string
	private void showPopup(String data) {
		String icon = "alert";
		String type = "pop";
		String id = "";
		String bgColor = "";
		String text = "";
		String image = "";
		String link = "";
		// A parse failure keeps the fields read so far and defaults for the rest, so data that
		// fails to parse at the start still shows an alert pop.
		try {
			JSONObject json = new JSONObject(data);
			type = json.has("typ") ? json.getString("typ") : "pop";
			if (json.has("ico")) {
				icon = json.getString("ico");
			}
			id = json.has("id") ? json.getString("id") : "";
			bgColor = json.has("bgc") ? json.getString("bgc") : "";
			text = json.has("txt") ? json.getString("txt") : "";
			image = json.has("img") ? json.getString("img") : "";
			link = json.has("url") ? json.getString("url") : "";
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		final RelativeLayout popupLayout = new RelativeLayout(activity);
		// A banner with an id replaces any banner already showing with the same id; the tag lets
		// removeBanner find it later.
		if (!id.equals("") && type.equals("banner")) {
			removeBanner(id);
			popupLayout.setTag("ban" + id);
		}
		final boolean isPop = type.equals("pop");
		final boolean isCart = icon.equals("cart");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (type.equals("pop")) {
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			popupLayout.setGravity(Gravity.CENTER);
			popupLayout.setLayoutParams(params);
			popupLayout.getLayoutParams().width = popupLayout.getLayoutParams().height = ByappsUtil.dpToPx(activity, 100.0F);
			popupLayout.setBackgroundResource(R.drawable.pop_circle);
			if (!bgColor.equals("")) {
				try {
					((GradientDrawable) popupLayout.getBackground()).setColor(Color.parseColor(bgColor));
				}
				catch (Exception e) {}
			}
			// getIdentifier returns 0 for an unknown icon name, leaving the circle without an
			// icon.
			int iconResource = activity.getResources().getIdentifier("pop_" + icon, "drawable", activity.getPackageName());
			ImageView iconView = new ImageView(activity);
			iconView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iconView.getLayoutParams().width = iconView.getLayoutParams().height = ByappsUtil.dpToPx(activity, 48.0F);
			iconView.setBackgroundResource(iconResource);
			popupLayout.addView(iconView);
		}
		else if (type.equals("banner")) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.setMargins(0, 0, 0, ByappsUtil.dpToPx(activity, 65.0F));
			popupLayout.setLayoutParams(params);
			popupLayout.getLayoutParams().width = ByappsUtil.dpToPx(activity, 216.0F);
			popupLayout.getLayoutParams().height = ByappsUtil.dpToPx(activity, 105.0F);
			popupLayout.setBackgroundResource(R.drawable.pop_banner);
			// The banner consumes taps so they do not reach the page underneath.
			popupLayout.setClickable(true);
			if (!bgColor.equals("")) {
				try {
					((GradientDrawable) popupLayout.getBackground()).setColor(Color.parseColor(bgColor));
				}
				catch (Exception e) {}
			}
			if (!image.equals("")) {
				NetworkImageView imageView = new NetworkImageView(activity);
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				imageView.setLayoutParams(imageParams);
				imageView.getLayoutParams().width = ByappsUtil.dpToPx(activity, 216.0F);
				imageView.getLayoutParams().height = ByappsUtil.dpToPx(activity, 105.0F);
				popupLayout.addView(imageView);
				ImageLoader imageLoader = VolleySingleton.getInstance(activity).getImageLoader();
				imageLoader.get(image, ImageLoader.getImageListener(imageView, R.drawable.pop_coupon,
						R.drawable.pop_alert));
				imageView.setImageUrl(image, imageLoader);
				if (!link.equals("")) {
					final String url = link;
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ByappsWebView.this.openLink(url, "");
							ByappsWebView.this.rootLayout.removeView(popupLayout);
						}
					});
				}
			}
			else if (!text.equals("")) {
				try {
					// The text arrives URL-encoded and is then rendered as HTML.
					text = URLDecoder.decode(text, "utf-8");
				}
				catch (UnsupportedEncodingException e) {}
				TextView textView = new TextView(activity);
				textView.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				textView.setGravity(Gravity.CENTER);
				textView.getLayoutParams().width = ByappsUtil.dpToPx(activity, 216.0F);
				textView.getLayoutParams().height = ByappsUtil.dpToPx(activity, 105.0F);
				// Negative extra spacing, in pixels, tightens the lines to fit the 105 dp banner.
				textView.setLineSpacing(-20.0F, 1.0F);
				popupLayout.addView(textView);
				textView.setTextColor(ByappsUtil.getColor(activity, R.color.text_white));
				textView.setText(Html.fromHtml(text));
				if (!link.equals("")) {
					final String url = link;
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ByappsWebView.this.openLink(url, "");
							ByappsWebView.this.rootLayout.removeView(popupLayout);
						}
					});
				}
			}
			ImageButton closeButton = new ImageButton(activity);
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			closeButton.setLayoutParams(closeParams);
			closeButton.getLayoutParams().width = closeButton.getLayoutParams().height = ByappsUtil.dpToPx(activity, 18.0F);
			closeButton.setBackgroundResource(R.drawable.pop_close);
			popupLayout.addView(closeButton);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ByappsWebView.this.rootLayout.removeView(popupLayout);
				}
			});
		}
		rootLayout.addView(popupLayout);

		AnimatorSet animatorSet = new AnimatorSet();
		// holds the popup for a moment after the bounce has finished
		ValueAnimator holdAnimator = ValueAnimator.ofFloat(1.0F, 0.8F);
		// Banners slide up from 400 px below their place; pops grow from a tenth of their size.
		// Both use the same 500 ms bounce.
		ValueAnimator bounceAnimator = ValueAnimator.ofFloat(type.equals("banner") ? 400.0F : 0.1F, 1.0F);
		bounceAnimator.setDuration(500L);
		bounceAnimator.setInterpolator(new BounceInterpolator());
		bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedValue();
				if (isPop) {
					popupLayout.setScaleY(value);
					popupLayout.setScaleX(value);
				}
				else {
					popupLayout.setTranslationY(value);
				}
			}
		});
		// Pops remove themselves when the set ends; banners stay until closed or tapped. The cart
		// count is raised only after the animation.
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (isPop) {
					ByappsWebView.this.rootLayout.removeView(popupLayout);
				}
				if (isCart) {
					ByappsWebView.this.updateCount("add", "cart");
				}
			}
		});
		animatorSet.play(bounceAnimator);
		animatorSet.play(holdAnimator).after(bounceAnimator);
		animatorSet.start();
	}

	private void updateProgress() {
		float current = progress;
		// Progress climbs one point per tick while below progressTarget2, then creeps 0.02 per
		// tick. From 0 with a target of 70 it takes 70 ticks to reach 70, then 1500 more to reach
		// 100 and stop.
		progress = (float) (current + (progressTarget2 > current ? 1.0 : 0.02));
		progressBar.setProgress((int) progress);
		if (progress >= 100.0F) {
			stopProgress();
		}
	}

	// style is "color|tabStyle"; the tab style falls back to the stored one
	private void setTabStyle(String style) {
		// split takes a regular expression, so the bar must be quoted; a bare "|" would split
		// between every character.
		String[] values = style.split(Pattern.quote("|"));
		if (!ByappsUtil.isColor(values[0])) {
			values[0] = "#ffffff";
		}
		String tabStyle;
		// A missing tab style falls back to the part after the bar in the stored "tabstyle".
		// Nothing stored gives "text_2", and a stored value without a bar gives "default_4".
		if (values.length < 2) {
			String savedStyle = PreferenceStore.getString(activity.getApplicationContext(), "tabstyle", "");
			String[] savedValues = (savedStyle.equals("") ? "default|text_2" : savedStyle).split(Pattern.quote("|"));
			if (savedValues.length > 1) {
				tabStyle = savedValues[1];
			}
			else {
				tabStyle = "default_4";
			}
		}
		else {
			tabStyle = values[1];
		}
		Boolean darkColor = ByappsUtil.isDarkColor(values[0]);
		if (values[0].equals("#ffffff")) {
			bottomBar.setBackgroundResource(R.drawable.line_bg);
		}
		else {
			bottomBar.setBackgroundColor(Color.parseColor(values[0]));
		}
		// Posted so the height change runs after the bar has been laid out; the catch ignores
		// parents whose layout params are not RelativeLayout ones.
		bottomBar.post(new Runnable() {
			@Override
			public void run() {
				try {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ByappsWebView.this.bottomBar.getLayoutParams();
					layoutParams.height = ByappsUtil.dpToPx(ByappsWebView.this.activity, 60.0F);
					ByappsWebView.this.bottomBar.setLayoutParams(layoutParams);
					ByappsWebView.this.bottomBar.setGravity(Gravity.CENTER);
				}
				catch (Exception e) {}
			}
		});

		// "_w" icons are used on dark backgrounds; the pressed state uses the other set
		final String normalSuffix = darkColor ? "_w" : "";
		String pressed = "_w";
		if (normalSuffix.equals("_w")) {
			pressed = "";
		}
		final String pressedSuffix = pressed;
		final String styleName = tabStyle;

		int index = 1;
		for (ImageButton button : tabButtons) {
			String tag = button.getTag().toString();
			// Drawable names follow tab_<style>_<tag><suffix>, so style "text_2" and tag "home" on
			// a dark bar resolve to tab_text_2_home_w. getIdentifier returns 0 for a missing name,
			// which clears the background.
			button.setBackgroundResource(activity.getResources()
					.getIdentifier("tab_" + tabStyle + "_" + tag + normalSuffix, "drawable", activity.getPackageName()));
			// The listener consumes every event, so the click is fired only by performClick on
			// ACTION_UP; other actions leave the icon unchanged.
			button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					int action = event.getAction();
					String suffix;
					if (action == MotionEvent.ACTION_DOWN) {
						suffix = pressedSuffix;
					}
					else if (action == MotionEvent.ACTION_UP) {
						view.performClick();
						suffix = normalSuffix;
					}
					else {
						return true;
					}
					view.setBackgroundResource(ByappsWebView.this.activity.getResources().getIdentifier(
							"tab_" + styleName + "_" + view.getTag().toString() + suffix, "drawable",
							ByappsWebView.this.activity.getPackageName()));
					return true;
				}
			});
			// Tab positions are 1-based and are the same index passed to setBadge.
			final int tabIndex = index;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ByappsWebView.this.selectTab(view.getTag().toString(), tabIndex);
				}
			});
			// Tabs other than these keep no badge, so their count is reset to zero on every style
			// change.
			if (!tag.equals("news") && !tag.equals("cart") && !tag.equals("push") && !tag.equals("coupon")
					&& !tag.equals("viewed") && !tag.equals("settings")) {
				((MainActivity) MainActivity.instance).setBadge(index, 0);
			}
			index++;
		}
	}

	// Both may be null before progress has started. A cancelled Timer takes no new tasks, so the
	// next progress run needs a new one.
	final void stopProgress() {
		TimerTask task = progressTask;
		if (task != null) {
			task.cancel();
		}
		Timer timer = progressTimer;
		if (timer != null) {
			timer.cancel();
		}
		progressBar.setVisibility(View.GONE);
	}

	private void setFavoriteIcon(String state) {
		int iconResource = activity.getResources().getIdentifier("icon_favorite_" + state, "drawable", activity.getPackageName());
		favoriteButton.setImageResource(iconResource);
		// The tag keeps the state so setFavorite can tell from "_on" whether the item is saved.
		favoriteButton.setTag(state);
	}

	private void setActionBanner(String data) {
		if (!data.equals("")) {
			try {
				JSONObject json = new JSONObject(data);
				String eventType = json.has("event_type") ? json.getString("event_type") : "";
				String eventIdx = json.has("event_idx") ? json.getString("event_idx") : "";
				String eventCode = json.has("event_code") ? json.getString("event_code") : "";
				// Entries need an idx and a type other than "none"; a later entry with the same
				// idx replaces the earlier one.
				if (!eventType.equals("") && !eventType.equals("none") && !eventIdx.equals("")) {
					HashMap map = new HashMap<>();
					map.put("idx", "" + eventIdx);
					map.put("type", "" + eventType);
					map.put("code", "" + eventCode);
					if (eventType.equals("text")) {
						if (json.has("event_content")) {
							map.put("content", json.getString("event_content"));
						}
						if (json.has("event_tc")) {
							map.put("tc", json.getString("event_tc"));
						}
						if (json.has("event_bc")) {
							map.put("bc", json.getString("event_bc"));
						}
						if (json.has("event_link")) {
							map.put("link", json.getString("event_link"));
						}
					}
					else if (eventType.equals("image")) {
						if (json.has("event_image")) {
							map.put("content", json.getString("event_image"));
						}
						if (json.has("event_link")) {
							map.put("link", json.getString("event_link"));
						}
					}
					// replace an earlier banner with the same idx
					for (int i = 0; i < ByappsApplication.actionBanners.size(); i++) {
						// Only the first match is removed; the loop stops there.
						if (ByappsApplication.actionBanners.get(i).get("idx").equals(eventIdx)) {
							ByappsApplication.actionBanners.remove(i);
							break;
						}
					}
					ByappsApplication.actionBanners.add(map);
					showActionBanner(eventIdx);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void setAlarm(String data) {
		try {
			String decoded = URLDecoder.decode(data, "utf-8");
			// Stored already decoded; if decoding fails nothing is saved.
			PreferenceStore.putString(activity.getApplicationContext(), "retarget_set_data", decoded);
		}
		catch (UnsupportedEncodingException e) {}
	}

	private void setAppPoint(String data) {
		// Points need a stored byappsID; without one the login is shown instead.
		if (PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "").equals("")) {
			showLogin();
		}
		else {
			requestAppPoint("custom", data);
		}
	}

	// mode is "add", "remove" or "" to toggle by the current icon state
	private void setFavorite(String mode) {
		// Without item data the icon is left as it is.
		if (encodedItemData.equals("")) {
			return;
		}
		String savedItems = PreferenceStore.getString(activity.getApplicationContext(), "favor_items", "");
		String iconTag = favoriteButton.getTag().toString();
		String action;
		// With an empty mode the current icon decides: a tag containing "_on" means saved, so the
		// call removes.
		if (mode.equals("") ? iconTag.contains("_on") : mode.equals("remove")) {
			action = "remove";
		}
		else {
			action = "add";
		}
		String icon = iconTag.contains("_on") ? iconTag.replace("_on", "") : iconTag;

		String itemData;
		try {
			itemData = URLDecoder.decode(encodedItemData, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			setFavoriteIcon(icon);
			return;
		}

		String code = "";
		String title = "";
		String thumb = "";
		String link = "";
		try {
			JSONObject item = new JSONObject(itemData);
			code = item.has("code") ? item.getString("code") : "";
			title = item.has("title") ? item.getString("title") : "";
			thumb = item.has("thum") ? item.getString("thum") : "";
			link = item.has("link") ? item.getString("link") : "";
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// All four fields are required; otherwise nothing is stored and the icon is set to its off
		// state.
		if (!code.equals("") && !title.equals("") && !thumb.equals("") && !link.equals("")) {
			JSONArray items = new JSONArray();
			boolean found = false;
			try {
				// An empty or unparsable stored value throws here and counts as an empty list.
				JSONArray savedArray = new JSONObject(savedItems).getJSONArray("items");
				int length = savedArray.length();
				// The list is rebuilt without the matching code. With saved codes A, B, C, an
				// explicit add of B gives A, C, B and shows the popup, while an explicit add of C
				// keeps A, B, C and shows nothing.
				for (int i = 0; i < length; i++) {
					JSONObject saved = savedArray.getJSONObject(i);
					if (saved.getString("code").equals(code)) {
						if (mode.equals("add")) {
							// an explicit add moves the item to the end of the list
							if (length - 1 != i) {
								found = false;
							}
							else {
								items.put(saved);
								found = true;
							}
						}
						else {
							found = true;
						}
					}
					else {
						items.put(saved);
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			if (action.equals("add")) {
				if (!found) {
					try {
						JSONObject item = new JSONObject();
						item.put("code", code);
						item.put("title", title);
						item.put("thum", thumb);
						item.put("link", link);
						items.put(item);
						showPopup("{\"typ\":\"pop\",\"ico\":\"like\",\"bgc\":\"#ff0000\"}");
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				icon = icon + "_on";
			}

			try {
				String itemsData;
				if (items.length() > 0) {
					JSONObject itemsObject = new JSONObject();
					itemsObject.put("items", items);
					itemsData = itemsObject.toString();
				}
				else {
					// An empty list is stored as an empty string rather than an object with an
					// empty array; the read above accepts both.
					itemsData = "";
				}
				PreferenceStore.putString(activity.getApplicationContext(), "favor_items", itemsData);
			}
			catch (JSONException e) {
				e.printStackTrace();
				setFavoriteIcon(icon);
				return;
			}

			String reloadMode;
			try {
				// The removeCancel button marks that the favorite page is in removing mode, so it
				// reloads in that mode.
				if ((ImageButton) rootLayout2.findViewWithTag("removeCancel") != null) {
					reloadMode = "remove";
				}
				else {
					reloadMode = "";
				}
			}
			catch (Exception e) {
				reloadMode = "";
			}
			((FavoritePage) host.getPage(1)).reload(reloadMode);
			// When visible is false, an add switches the pager to page 1, the favorite page.
			if (!visible && action.equals("add")) {
				try {
					ViewPager pager = (ViewPager) rootLayout2.findViewWithTag("tabpager");
					if (pager != null) {
						pager.setCurrentItem(1);
					}
				}
				catch (Exception e) {}
			}
		}
		setFavoriteIcon(icon);
	}
}
