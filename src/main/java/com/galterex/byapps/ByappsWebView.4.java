package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"}) 
public class ByappsWebView extends WebView  {

	
	Activity activity;
	WebView webView = this;
	public WebView subWebView;

	private RelativeLayout rootLayout;
	private LinearLayout bottomBar;
	private ImageButton leftButton, rightButton, menuButton;

	private MessageDialog confirmDialog;

	private TextView guideText;
	private ArrayList<ImageButton> tabButtons = new ArrayList<ImageButton>();
	public boolean pageLoaded = false;
	public boolean expanded = false;
	private boolean bannerShown = false;
	private boolean visible = true, dialogShown = false, animating = false, guideShown = false;;
	private String lastUrl = "";

	
	public  boolean overlayVisible = false, popupOpened = false;
	public String animType = "side";
	public RelativeLayout rootLayout2;
	private RelativeLayout popupContainer, bannerLayout;
	private Button closeButton;
	Dialog loadingDialog;
	
	private float currentY;
	private String lastQuery = "";
	public WebView mainWebView;
	private void openUrl(String url, String type) {
	
		if(url.contains("byapps://")) {
			
			if(url.startsWith("byapps://js_")) {
				
				String script = url.replaceFirst("byapps://js_", "");
				evaluateScript(script);
				
				return;
			}
			else {
				url = url.replaceFirst("byapps://", "http://");
			}
		}
		else if(url.startsWith("http:")||url.startsWith("https:")) {
			boolean isApi = false;
			if(url.contains("/API5.5/news_feed.php")||url.contains("/API5.5/app_coupon.php")||url.contains("/API5.5/reward_list.php")||url.contains("/API5.5/app_retarget_cart.php")) {
				
				isApi = true;
				
			}
			Intent intent = new Intent(activity, WebviewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);

			intent.putExtra("isApi", isApi);
			intent.putExtra("isTopbar", true);
			intent.putExtra("title", type);
			intent.putExtra("url", url);
			intent.putExtra("fromSettings", false);
			intent.putExtra("ani", "side");

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
			
			return;
			
		}
		
		webView.loadUrl(url);

		
	}
	
	private void attendOrLogin(String cmd) {
		
		
		if(PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "").equals("")) {
		
			showLoginGuide();
			
			
		}
		else {
			if(cmd.equals("")) cmd = "attend";
			
			checkAppPoint(cmd,"");
		}
	}
	private void requestApi(final String jsonData, String url) {
	
		
		final String uid = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
		final String uLang = PushUtil.getLanguageShort(activity.getApplicationContext());
		
		if(PreferenceStore.getString(activity.getApplicationContext(), "script_api", "N").equals("Y")||webView.getUrl().startsWith("https://api1.appservice.example")) {
		{
			final StringRequest request = new StringRequest(Method.POST, url, new Response.Listener<String>() {
					
				@Override
				public void onResponse(String response) {
							  
					if(!response.equals("")) {
						try{
							
							JSONArray array = new JSONObject(response).getJSONArray("result");	
							JSONObject jsonObj = array.getJSONObject(0);
							

							if(jsonObj.getString("code").equals("1")) {
							
								if(jsonObj.has("roulette")) {
									if(!jsonObj.getString("roulette").equals("")) {
										openRoulette(jsonObj.getString("roulette"),jsonObj.getString("roulette_code"));
									}
								}
								
								if(!jsonObj.getString("msg").equals("")) {
									boolean msgPop = false;
									
									if(jsonObj.has("msg_pop")) {
										if(jsonObj.getString("msg_pop").equals("1")) msgPop = true;
									}
										
									showMessage(jsonObj.getString("msg"),msgPop);
								}
								
								
								
							}
							
					                  
						}catch (JSONException e) {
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
			    	
				      // store the session cookie for later requests
				      String cookie = response.headers.get("Set-Cookie");
				      
				      
				      PushUtil.saveString(activity, "cookie", cookie);

				    
				      return super.parseNetworkResponse(response);
				}
				@Override
				public Map<String, String> getHeaders() {
							
						 Map<String, String> headers = new HashMap<String, String>();
						
						headers.put("Content-Type", "application/x-www-form-urlencoded");
					
						if(!PushUtil.getStringOrClear(activity, "cookie").equals("")) {
							headers.put("Cookie", PushUtil.getStringOrClear(activity, "cookie"));
						}
						
						
						return headers;
				}
				@Override
				protected Map<String, String> getParams() {

					Map<String, String> params = new HashMap<String, String>();  

                    
                    	
                    params.put("app_id", "YOUR_APP_ID");
                    params.put("app_uid", uid);
                    params.put("app_lang", uLang);
                    params.put("app_os", "android");
                    params.put("app_ver", PushUtil.getAppVersion(activity));
                    
                    params.put("app_data", jsonData);
                        
                    return params;
				}
			};
					
			VolleyQueue queue = VolleyQueue.getInstance(activity);
			queue.getRequestQueue().add(request);
		}
		
		}
	}
	private void updateMemType(String memType) {
		


		Pattern p = Pattern.compile("^[1-9]");
		  
		 
			
		if(!memType.equals("")&&p.matcher(memType).matches()) {
		
			if(!memType.equals(PreferenceStore.getString(activity.getApplicationContext(), "mem_type", ""))) {
			        		
				PreferenceStore.put(activity.getApplicationContext(), "mem_type", memType);
			        		
				PreferenceStore.remove(activity.getApplicationContext(), "byappsID");
					
				 
				
			}
		}
		
		
		
	}
	private void openRoulette(String couponGrp, String code) {
		
		Intent intent = new Intent(activity, RouletteActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intent.putExtra("idx", couponGrp);
		intent.putExtra("code", code);
		
		activity.startActivity(intent);
		
	}
	
	private String getCookie() {
		//return cookie	
		String domain = PushUtil.getCookieDomain(webView.getUrl());

		return CookieManager.getInstance().getCookie(domain);
	}
	private void sendActionTabPoint(final String op) {

		
		
		final String uid = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
		final String memId = PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "");
		final String memType = PreferenceStore.getString(activity.getApplicationContext(), "mem_type", "");
		final String uLang = PushUtil.getLanguageShort(activity.getApplicationContext());
			
		final StringRequest request = new StringRequest(Method.POST, "https://api1.appservice.example/API5.5/app_actiontab_point.php", new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						
						animating = false;
						handleResponse(response);
						
						
					}

				}, new Response.ErrorListener() {
		
						
					@Override
					public void onErrorResponse(VolleyError error) {
							
					}
				}) {
					   
					@Override
					public Map<String, String> getHeaders() {
								
						Map<String, String> headers = new HashMap<String, String>();
						
						headers.put("Content-Type", "application/x-www-form-urlencoded");
						
					    return headers;
					}
					@Override
					protected Map<String, String> getParams() {

						Map<String, String> params = new HashMap<String, String>();  

	                    
	                    	
	                    params.put("op", op);
	                    params.put("app_id", "YOUR_APP_ID");
	                    params.put("app_uid", uid);
	                    params.put("app_os", "android");
	                    params.put("app_lang", uLang);
	                    params.put("app_ver", PushUtil.getAppVersion(activity));
	                
	                    params.put("mem_id", memId);
	                    params.put("mem_type", memType);
	                    
	                    	
	                    
	                    return params;
					}
				};
					
				VolleyQueue queue = VolleyQueue.getInstance(activity);
				queue.getRequestQueue().add(request);
		
		
	}
	private void showRemoveDialog() {
		
		confirmDialog = new MessageDialog(activity, activity.getString(R.string.app_name), activity.getString(R.string.action_tab_remove), Gravity.CENTER, activity.getString(android.R.string.yes), activity.getString(android.R.string.no), new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {

				

				resetRecomLayout();
			
				confirmDialog.dismiss();
				
			}
		},  new View.OnClickListener() {

	
			@Override
			public void onClick(View v) {

				animatePanelTo(currentY);
				confirmDialog.dismiss();

				
			}
		});
		
		confirmDialog.show();
		
	}
	
	private void openLogin(String url) {//return url
		
		String loginUrl = PreferenceStore.getString(activity.getApplicationContext(), "homeurl", "");
		
		if(loginUrl.equals("")) loginUrl = PushUtil.getBaseUrl(activity.getApplicationContext());
		
		loginUrl = PushUtil.getCookieDomain(loginUrl);
		
		if(webView.getUrl().toString().contains(loginUrl)){
		
			LoginActivity.pendingReturnUrl = url;
			
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			
			if(activity.getClass().getSimpleName().equals("WebviewActivity")) {
				
				intent.putExtra("fromPopview", true);
				
			}
			
			activity.startActivity(intent);
			
			}
		
		
	}
	
	private void openWebviewUp(String url) {
		
		popupOpened = false;
		Intent intent = new Intent(activity, WebviewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		
		intent.putExtra("isApi", true);
		intent.putExtra("isTopbar", false);
		intent.putExtra("url", url);
		intent.putExtra("ani", "up");
		
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_up, R.anim.scale_down);
		
		
	}
	
	final boolean isLoggedIn() {
		// logged in when every configured tag is found in the page cookie
		
		String shopLoginCookie = PreferenceStore.getString(activity.getApplicationContext(), "shop_login_cookie", "");
		
		if(shopLoginCookie.equals("")) shopLoginCookie = "ec_mem_level|iscache=F";
		
		String cookieStr = getCookie();

		if(cookieStr != null && !cookieStr.equals("") && !shopLoginCookie.equals("")) {
	            
			
			String[] tags= shopLoginCookie.split(Pattern.quote("|"));

			int bOK = 0;
			int len = tags.length;
			for(int i=0;i<len;i++) {
				if(cookieStr.contains(tags[i])) bOK++;
			}
		
			if(bOK==len) return true;
		

		}
			
	
		return false;
		
	
		
		
	}
	private void checkPushSettings() {
		//check push and retarget notification permission.
		
		if(PreferenceStore.getBoolean(activity.getApplicationContext(), "pushEnable", false)
				&& PushUtil.canNotify(activity.getApplicationContext(), "message")) {
				
			boolean retargetEnabled = PreferenceStore.getBoolean(activity.getApplicationContext(), "ps_retarget", false);
					
			if(!retargetEnabled || !PushUtil.canNotify(activity.getApplicationContext(), "retarget")) {
				showRetargetDialog();
						
			}
			
		}
		else {
		//show popup
			
			showPushAgreeDialog();
		}
		
		
	}
	private void sendPushSettings(String functionName) {
		
		final String uid = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
		
		boolean pushEnabled = PreferenceStore.getBoolean(activity.getApplicationContext(), "pushEnable", false);
		boolean retargetEnabled = PreferenceStore.getBoolean(activity.getApplicationContext(), "ps_retarget", false);
		boolean lockEnabled = PreferenceStore.getBoolean(activity.getApplicationContext(), "lockEnable", false);
		
		String memId = PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "");
		String memType = PreferenceStore.getString(activity.getApplicationContext(), "mem_type", "1");
		
		String scriptApi = PreferenceStore.getString(activity.getApplicationContext(), "script_api", "N");
		
		if(pushEnabled) {
			
			pushEnabled = PushUtil.canNotify(activity.getApplicationContext(), "message");	
		}
		if(retargetEnabled) {
			
			retargetEnabled = PushUtil.canNotify(activity.getApplicationContext(), "retarget");	
		}
		
		if(scriptApi.equals("Y")||webView.getUrl().startsWith("https://api1.appservice.example")) {
			
			String array = "('" + uid +"'," + pushEnabled + "," + retargetEnabled  + "," + lockEnabled + ",'YOUR_APP_ID','" + memId + "','" + memType +"');";
				
			evaluateScript(functionName + array);
			
			
			
		}
			
		
		
	}
	private void removeOverlay() {
		
		popupContainer.removeView(mainWebView);
		popupContainer.removeView(closeButton);
		
		
		rootLayout.removeView(popupContainer);
		
		overlayVisible = false;
		
	}
	
	private void removeBanner(String tag) {
		
		RelativeLayout layout = (RelativeLayout)rootLayout.findViewWithTag("ban"+tag);
				
		if(layout != null) {
			
			rootLayout.removeView(layout);
			
			
				
				
		}
	}
	private void closeWebviewActivity() {
		
		if(activity.getClass().getSimpleName().equals("WebviewActivity")) {
			
			activity.finish();
			
			if(animType.equals("up")) {
				activity.overridePendingTransition(R.anim.scale_up, R.anim.slide_out_down);
			}
			else {
				activity.overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
			}
			
			
		}
		
		
	}
	private void handleResponse(String response) {
		
		if(!response.equals("")) {
		
			
			
			try {
				JSONObject jsonObj = new JSONObject(response);	
				
				
				String msg = jsonObj.has("msg")?jsonObj.getString("msg"):"";
				String roulette = jsonObj.has("roulette")?jsonObj.getString("roulette"):"";
				String point = jsonObj.has("point")?jsonObj.getString("point"):"";
				String loginIssue = jsonObj.has("login_issue")?jsonObj.getString("login_issue"):"";
				
				if(!point.equals("")) {
					
					PreferenceStore.put(activity.getApplicationContext(), "apppoint", Integer.parseInt(point));
					
					
				}
			
				if(!msg.equals("")) {
					boolean msgPop = false;
					
					if(jsonObj.has("msg_pop")) {
						if(jsonObj.getString("msg_pop").equals("1")) msgPop = true;
					}
					
					showMessage(msg,msgPop);
				}
				
				if(!roulette.equals("")) {
					
					openRoulette(roulette,jsonObj.getString("roulette_code"));
				}
				
				if(loginIssue.equals("1")) {
					
					//check login
					showLoginGuide();
					
				}
						      
			}catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		
	}
	private void clearLoginData() {
		
		PreferenceStore.remove(activity.getApplicationContext(), "byappsID");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_key");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_token");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_phpsessid");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_phpsessverify");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_host");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_client_id");
		
		PreferenceStore.remove(activity.getApplicationContext(), "shop_login_exe");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_login_param");
		PreferenceStore.remove(activity.getApplicationContext(), "shop_login_key");
		
		
	}
	private void requestLoginCert(final String byappsId) {
		
		final String uid = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
		final String memType = PreferenceStore.getString(activity.getApplicationContext(), "mem_type", "1");
		final String uLang = PushUtil.getLanguageShort(activity.getApplicationContext());
		
		final StringRequest request = new StringRequest(Method.POST, "https://api1.appservice.example/API5.5/login_cert_self.php", new Response.Listener<String>() {
					
			@Override
			public void onResponse(String response) {
						  
				
				if(loadingDialog.isShowing()) loadingDialog.dismiss();
			
			
				try{
					
					JSONArray array = new JSONObject(response).getJSONArray("result");	
					JSONObject jsonObj = array.getJSONObject(0);
					

					if(jsonObj.getString("code").equals("1")) {
					
						
						
						PreferenceStore.put(activity.getApplicationContext(), "byappsID", byappsId);
						PreferenceStore.put(activity.getApplicationContext(), "apppoint", Integer.parseInt(jsonObj.getString("app_point")));

					
						String snsUrl = jsonObj.has("sns_login_url")?jsonObj.getString("sns_login_url"):"";
						
						PreferenceStore.put(activity.getApplicationContext(), "sns_login_url", snsUrl);
						
					}
					
					if(!jsonObj.getString("msg").equals("")) {
						boolean msgPop = false;
						
						if(jsonObj.has("msg_pop")) {
							if(jsonObj.getString("msg_pop").equals("1")) msgPop = true;
						}
							
						showMessage(jsonObj.getString("msg"), msgPop);
					}
					
					
					
					
	                  
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
	
					
			@Override
			public void onErrorResponse(VolleyError error) {
				
				if(loadingDialog.isShowing()) loadingDialog.dismiss();
			}
		}) {
			   
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
								
								
								
				String cookie = response.headers.get("Set-Cookie");
							      
				PushUtil.saveString(activity, "cookie", cookie);
				return super.parseNetworkResponse(response);
			}
			@Override
			public Map<String, String> getHeaders() {
				   				
				Map<String, String> headers = new HashMap<String, String>();
						
				headers.put("Content-Type", "application/x-www-form-urlencoded");
					
				if(!PushUtil.getStringOrClear(activity, "cookie").equals("")) {
					headers.put("Cookie", PushUtil.getStringOrClear(activity, "cookie"));
				}
						
						
				return headers;
			}
			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<String, String>();  

                    
                   	
				params.put("app_op", "cert");	
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_lang", uLang);
                params.put("app_ver", PushUtil.getAppVersion(activity));
                    	
                params.put("mem_id", byappsId);
                params.put("mem_type", memType);
                    
                    	
                    
                return params;
			}
		};
					
		VolleyQueue queue = VolleyQueue.getInstance(activity);
		queue.getRequestQueue().add(request);
		
		
		
		
	}
	private void fadeOutToast() {

		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				rootLayout2.removeView(guideText);
                guideText = null;
                
                guideShown = true;
				
				
			}

			

			
		});
		
		guideText.startAnimation(anim);


	}
	
	private void handleApiUrl(String url) {
		
		
		try {
			url = URLDecoder.decode(url, "utf-8");
			
			try {

    			JSONObject object = new JSONObject(url.toString());
    			
    			if(object.has("api") && !object.getString("api").equals("")) {
    				
    				if(object.has("op") && object.getString("op").equals("jsi")) {
    					
    					requestApi(url, object.getString("api"));
    					
    					
    				}
    				
    			}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		catch(UnsupportedEncodingException exception) {			
			
			
			
		}
		
	}
	private void saveNotToday() {
		PreferenceStore.put(activity.getApplicationContext(), "notToday", PushUtil.todayString());
	}
	private void sendCommonStat(String url) {
	
		String[] querys = url.split("\\?");

		if(querys.length>1 && !querys[1].equals("")) {	
		
			// skip a query that was already reported
			if(querys[1].equals(lastQuery)) {
				
				return;
			}
			
			lastQuery = querys[1];
			
			final String uid = PreferenceStore.getString(activity.getApplicationContext(), "app_uid", "");
			final String byappsID = PreferenceStore.getString(activity.getApplicationContext(), "byappsID", "");
			final String memType = PreferenceStore.getString(activity.getApplicationContext(), "mem_type", "1");
			final String track1 = ((ByappsApplication) activity.getApplication()).pendingUrl;
			final String uLang = PushUtil.getLanguageShort(activity.getApplicationContext());
		
			final StringRequest request = new StringRequest(Method.POST, "https://api1.appservice.example/API5.5/app_common_stat.php", new Response.Listener<String>() {
					
				@Override
				public void onResponse(String response) {
							  
					
					
					if(!response.equals("")) {
						try{
							
							JSONArray array = new JSONObject(response).getJSONArray("result");	
							JSONObject jsonObj = array.getJSONObject(0);
							

							if(jsonObj.getString("code").equals("1")) {
							
								if(jsonObj.has("roulette")) {
									if(!jsonObj.getString("roulette").equals("")) {
										openRoulette(jsonObj.getString("roulette"),jsonObj.getString("roulette_code"));
									}
								}
								
								if(!jsonObj.getString("msg").equals("")) {
									boolean msgPop = false;
									
									if(jsonObj.has("msg_pop")) {
										if(jsonObj.getString("msg_pop").equals("1")) msgPop = true;
									}
										
									showMessage(jsonObj.getString("msg"),msgPop);
									
								}
								
								
								
								
							}
							
					                  
						}catch (JSONException e) {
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
					
					
					
					// store the session cookie for later requests
					String cookie = response.headers.get("Set-Cookie");
				      
				      
					PushUtil.saveString(activity, "cookie", cookie);

				    
					return super.parseNetworkResponse(response);
				}
				@Override
				public Map<String, String> getHeaders() {
							
					Map<String, String> headers = new HashMap<String, String>();
						
					headers.put("Content-Type", "application/x-www-form-urlencoded");
					
					if(!PushUtil.getStringOrClear(activity, "cookie").equals("")) {
						headers.put("Cookie", PushUtil.getStringOrClear(activity, "cookie"));
					}
						
						
					return headers;
				}
				@Override
				protected Map<String, String> getParams() {

					Map<String, String> params = new HashMap<String, String>();  

                    
                    	
					params.put("app_id", "YOUR_APP_ID");
					params.put("app_uid", uid);
					params.put("app_lang", uLang);
					params.put("app_os", "android");
					params.put("app_ver", PushUtil.getAppVersion(activity));
					
                	
	                    
	                
					params.put("mem_id", byappsID);
					params.put("mem_type", memType);
	                    
	               	params.put("tracks", track1);
					params.put("stat_data", querys[1]);

                    return params;
				}
			};
					
			VolleyQueue queue = VolleyQueue.getInstance(activity);
			queue.getRequestQueue().add(request);
	
		}
		
		
	}
	
	private void saveNotTodayRp() {
		PreferenceStore.put(activity.getApplicationContext(), "notToday_rp", PushUtil.todayString());
	}
	
	
}
