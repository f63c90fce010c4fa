/*
 * Loads and shows the splash advert while the market or game screen starts, handles taps on it,
 * and reports impressions and clicks. showSplash fetches adverts for slot 5 or 6 on a worker
 * thread, picks one through AdvertPicker, downloads its image and posts showSplashAd to the
 * caller's handler. showSplashAd drops the advert if it arrived later than shortDelayMs. Otherwise
 * it wires the image or web view to the advert's action string and arranges for message 100 to
 * reach the handler, either from the SDK's finish callback or after a delay. The other helpers
 * parse action strings, open links and lay out the recommend panel.
 */
package com.telmemex.assistant.mobile.market.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.solvelia.ad.AdvertSDKManager;
import com.solvelia.ad.AdvertSDKManager.AdvertInfo;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.game.GameFocusActivity;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.common.SkipPageHandler;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.focus.FocusActivity;
import com.telmemex.assistant.mobile.market.focus.RecommendLayout;
import com.telmemex.assistant.mobile.market.support.CompaignClient;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.CvAnalytics;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.PrefsHelper;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.web.HttpHelper;
import com.telmemex.assistant.mobile.market.web.HttpRequest;
import com.telmemex.assistant.mobile.market.web.HttpResponse2;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashAdHelper {
	
	/**
	 * Stat codes passed to trackAdEvent as statType and also sent in the stats post.
	 */
	public static int showStatType = 2;
	public static int clickStatType = 1;
	
	public static String appAdLoadingFile = "appAdLoading.txt";
	public static String gameAdLoadingFile = "gameAdLoading.txt";
	
	public static String useInnerBrowserKey = "use91InnerBrowser";
	public static String useSystemBrowserKey = "useSystemBrowser";
	
	public static int defaultPageId = 0;
	
	/**
	 * The last advert chosen by showSplash; it is null when no advert qualified.
	 */
	public static AdvertInfo currentSplashAd;
	
	public static void showSplash(final Context context, final int mode, final FrameLayout layout, final boolean showFlag,
			final Handler handler) {
		ImageView splashImg = (ImageView) layout.findViewById(R.id.market_splash);
		// Stays hidden until showSplashAd finds an action it can handle.
		splashImg.setVisibility(View.GONE);
		
		final long startTime = System.currentTimeMillis();
		String adLoadingFileName = mode == AppGlobals.modeOne ? appAdLoadingFile :gameAdLoadingFile;
		// Any mode other than modeTwo loads the app slot.
		final boolean isGame = mode == AppGlobals.modeTwo;
		final String filePath = AppConstants.rootDir + adLoadingFileName;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<AdvertInfo> ads;
				if (isGame) {
					ads = AdvertManager.loadAdverts(context, "6");
				} else {
					ads = AdvertManager.loadAdverts(context, "5");
				}
				
				// With no adverts nothing is posted, so this class sends the handler no message
				// 100.
				if (ads.size() == 0) {
					return;
				}
				final AdvertInfo advertInfo = AdvertPicker.pickAdvert(context, ads, isGame);
				currentSplashAd = advertInfo;
				
				try {
					// The image download blocks only this worker thread, and view work is posted
					// to the handler's thread. An exception here skips the display entirely.
					final Bitmap pic = HttpHelper.fetchBitmap(advertInfo.description);
					handler.post(new Runnable() {
						@Override
						public void run() {
							showSplashAd(startTime, layout, context, advertInfo, pic, handler);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	
	public static void showSplashAd(final long startTime, final FrameLayout layout, final Context context, final AdvertInfo advertInfo, final Bitmap pic, final Handler handler) {
		long endTime = System.currentTimeMillis();
   		long timeCha = endTime - startTime;
   		Log.e("====", "====timeCha:" +timeCha / 1000+"===pic:"+advertInfo.description);
		// Returning before removeMessages leaves any message 100 that is already queued in place,
		// so the splash still closes on its earlier schedule.
		if (timeCha > AppGlobals.shortDelayMs) {
			return;
		}
		
		// From here on this method controls when message 100 arrives, and the paths below send it
		// again.
		handler.removeMessages(100);
		
		final ImageView splashImg = (ImageView) layout.findViewById(R.id.market_splash);
		splashImg.setBackgroundDrawable(new BitmapDrawable(pic));
		
		// Every advert that reaches this point counts as shown, including those whose action gets
		// no click handler.
		trackAdEvent(context, advertInfo, advertInfo.advertType, 2, advertInfo.sourceType, showStatType);
		// Image path: actions are checked in the same order as AdvertPicker.classifyAction, except
		// that defaulPage is matched with contains instead of startsWith.
		if (TextUtils.isEmpty(advertInfo.packageName) && TextUtils.isEmpty(advertInfo.targetUrl)) {
			if (advertInfo.versionName != null) {
				// Trimmed in place so that the prefix tests and the later parsing all see the same
				// string.
				advertInfo.versionName = advertInfo.versionName.trim();
				if (advertInfo.versionName.startsWith("downloadDirectly://")) {
					splashImg.setVisibility(View.VISIBLE);
					splashImg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							JSONObject job = parseDownloadAction(advertInfo.versionName);
							String identifier = job.optString("identifier");
							String name = job.optString("name");
							ServerUtil.downloadDirectly(context, identifier, name, advertInfo.imageUrl);
							trackAdEvent(context, advertInfo, advertInfo.advertType, 2, advertInfo.sourceType, clickStatType);
						}
					});
				} else if (advertInfo.versionName.contains("defaulPage://")) {
					splashImg.setVisibility(View.VISIBLE);
					splashImg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							try {
								defaultPageId = Integer.parseInt(advertInfo.versionName.replace("defaulPage://", ""));
								trackAdEvent(context, advertInfo, advertInfo.advertType, 2, advertInfo.sourceType, clickStatType);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					});
				}else if (advertInfo.versionName.startsWith("http://")||advertInfo.versionName.startsWith("https://")) {
					splashImg.setVisibility(View.VISIBLE);
					// The URL reaches the click handler through the view tag.
					splashImg.setTag(advertInfo.versionName);
					splashImg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openUrl(context, advertInfo, (String) v.getTag());
							trackAdEvent(context, advertInfo, advertInfo.advertType, 2, advertInfo.sourceType, clickStatType);
						}
					});
				} else if (TextUtils.isEmpty(advertInfo.versionName)){
					// Only a whitespace-only action lands here after trimming. The image shows
					// with no tap action for the long delay, and the return skips the SDK display
					// below.
					splashImg.setVisibility(View.VISIBLE);
					handler.sendEmptyMessageDelayed(100, AppGlobals.longDelayMs);
					return;
				}else {
					// Remaining actions are treated as a prefix followed by JSON. A failed parse
					// gives an empty object and so an empty act.
					final JSONObject actionParams = parseZmAction(advertInfo.versionName);
					String act = actionParams.optString("act");
					if (!TextUtils.isEmpty(act) && act.equals("action.themeshop.theme.download")) {
						splashImg.setVisibility(View.VISIBLE);
						splashImg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								CompaignClient.bindCompaignService(context);
								// Binds first and waits 400 ms before requesting the theme, which
								// gives the bind time to connect; it then unbinds.
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										CompaignClient.downloadThemeById(actionParams.optString("resId"));
										CompaignClient.unbindCompaignService(context);
									}
								}, 400);
								trackAdEvent(context, advertInfo, advertInfo.advertType, 2, advertInfo.sourceType, clickStatType);
							}
						});
					} else if (!TextUtils.isEmpty(act) && act.equals("intent.dailynews.compaign")) {
						splashImg.setVisibility(View.VISIBLE);
						splashImg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								 Intent intent = new Intent();
								intent.setClassName(context, "com.nd.hilauncherdev.menu.personal.icompaign.ForwordCompaignActivity");
								intent.putExtra("postUrl", actionParams.optString("url"));
								context.startActivity(intent);
								trackAdEvent(context, advertInfo, advertInfo.advertType, 2, advertInfo.sourceType, clickStatType);
							}
						});
					} else if (!TextUtils.isEmpty(act) && act.equals("action.market.open.url.via.qqbrower")) {
						splashImg.setVisibility(View.VISIBLE);
						splashImg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								final String url = actionParams.optString("url");
								// Falls back to a plain VIEW intent when starting the custom
								// action throws.
								try {
									Intent intent = new Intent("com.nd.hilauncherdev.app.activity.X5Launcher");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("url", url);
									intent.putExtra("from", "from_ad_loading");
									context.startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
									Logger.debugWithCaller("when open loading page via qq brower,exception occured! try system default browser");
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(url);
									intent.setData(content_url);
									context.startActivity(intent);
								}
								trackAdEvent(context, advertInfo, advertInfo.advertType, 2, advertInfo.sourceType, clickStatType);
							}
						});
					} else {
						// Any other act, or no act, opens a detail page if the JSON after ://
						// carries a resId. Without one, the advert is only shown until the long
						// delay ends.
						final String resId = parseResId(advertInfo);

						if (TextUtils.isEmpty(resId)) {
							handler.sendEmptyMessageDelayed(100, AppGlobals.longDelayMs);
							return;
						}

						splashImg.setVisibility(View.VISIBLE);
						splashImg.setTag(resId);
						splashImg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The page code depends on whether DetailActivity reports
								// app-center mode.
								int pageName = 0x2c;
								if (DetailActivity.isAppCenter()) {
									pageName = 0x2c;
								} else {
									pageName = 0x2d;
								}
								DetailActivity.startFromId(context, v.getTag().toString(), 2, pageName);
								trackAdEvent(context, advertInfo, advertInfo.advertType, 2, advertInfo.sourceType, clickStatType);
							}
						});
					}
				}
			}
		} else {
			// Adverts with a target URL or HTML body go to the web view instead of the image, and
			// the URL wins when both are set.
			layout.findViewById(R.id.market_splash_layout).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.market_webview_layout).setVisibility(View.VISIBLE);
			CustomWebView webView = (CustomWebView) layout.findViewById(R.id.market_webview_loading);
			// The web view receives the handler, the advert, and expireTime as its show limit.
			webView.setLoadingHandler(handler);
			webView.setShowTimeLimit(advertInfo.expireTime);
			webView.setAdvertInfo(advertInfo);
			if (!TextUtils.isEmpty(advertInfo.targetUrl)) {
				webView.loadUrl(advertInfo.targetUrl);
			} else if (!TextUtils.isEmpty(advertInfo.packageName)){
				webView.loadData(advertInfo.packageName,"text/html","UTF-8");
			}
			layout.findViewById(R.id.loading_webview_skip).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears any queued close before sending one immediately, so only a single
					// message 100 fires.
					handler.removeMessages(100);
					handler.sendEmptyMessage(100);
				}
			});
		}
		
		// Both paths try the SDK display in the splash container. When that call does not throw,
		// the SDK's onFinish sends message 100 and no timer is set here.
		boolean poolShow = false;
		if (layout != null) {
			final FrameLayout adContainer = (FrameLayout) layout.findViewById(R.id.market_splash_layout);
			if (adContainer != null) {
				try {
					AdvertManager.showInLayout(context, adContainer, advertInfo, new AdvertSDKManager.AdvertCallback() {
						@Override
						public void onFinish() {
							handler.sendEmptyMessage(100);
						}
					});
					poolShow = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!poolShow) {
			//setup expire time
			handler.sendEmptyMessageDelayed(100, AdvertPicker.classifyAction(advertInfo) == 8 ? 
					(int) (advertInfo.expireTime == 0 ? AppGlobals.hideDelayMs : advertInfo.expireTime) :
					(int) (advertInfo.expireTime == 0 ? AppGlobals.longDelayMs : advertInfo.expireTime));
		}
	}
	
	public static void openLink(Context context, String url) {
		openUrl(context, null, url);
	}
	
	/**
	 * Removes both browser flags from the URL before opening it. A use91InnerBrowser value of "1"
	 * sends the cleaned URL to SkipPageHandler with code 9999; any other case, including
	 * useSystemBrowser=1, opens it with a VIEW intent. Failures are only logged, and adverInfo is
	 * never read.
	 */
	public static void openUrl(Context context, AdvertInfo adverInfo, String url) {
		try {
			UrlBuilder builder = new UrlBuilder(url);
			boolean isUseInnerBrowser = false;
			if (builder.hasParam(useInnerBrowserKey)
					&& "1".equals(builder.getRawParam(useInnerBrowserKey))) {
				isUseInnerBrowser = true;
				builder.removeParamIfExists(useInnerBrowserKey);
			}
			
			if(builder.hasParam(useSystemBrowserKey)
					&& "1".equals(builder.getRawParam(useSystemBrowserKey))){
				builder.removeParamIfExists(useSystemBrowserKey);
			}
			
			String newUrl = builder.toString();
			if (isUseInnerBrowser) {
				new SkipPageHandler(context).handleUrl(newUrl, 9999);
			}else{
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(newUrl);
				intent.setData(content_url);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Shows the recommend list in place of the first content when asked and the list has entries;
	 * otherwise it hides the splash, web and recommend views and shows the content. The activity
	 * must be an NdAnalyticsActivity, since a confirmed selection casts it to one.
	 */
	public static void setupRecommend(final Activity activity, final FrameLayout layout, boolean isShowRecommend) {
		final RecommendLayout recommendLayout = (RecommendLayout) layout.findViewById(R.id.recommend_layout);
		final FrameLayout splashLayout = (FrameLayout) layout.findViewById(R.id.market_splash_layout);
		final View firstLayoutContent = layout.findViewById(R.id.firtLayoutContent);
		final View webviewLayout = layout.findViewById(R.id.market_webview_layout);
		if (isShowRecommend && recommendLayout.getListSize() > 0) {
			firstLayoutContent.setVisibility(View.INVISIBLE);
			splashLayout.setVisibility(View.GONE);
			webviewLayout.setVisibility(View.GONE);

			recommendLayout.resetSelection();
			recommendLayout.setCallback(new RecommendLayout.RecommendCallback() {
				@Override
				public void onAction(int type) {
					if (type == 1) {
						recommendLayout.setVisibility(View.GONE);
						firstLayoutContent.setVisibility(View.VISIBLE);
					} else if (type == 2) {
						if (recommendLayout.getSelectedCount() == 0) {
							Toast.makeText(activity, activity.getResources().getString(R.string.market_recommend_no_selected), Toast.LENGTH_SHORT).show();
						} else {
							recommendLayout.setVisibility(View.GONE);
							firstLayoutContent.setVisibility(View.VISIBLE);
							
							recommendLayout.refreshData();
							((NdAnalyticsActivity) activity).refreshSearchTipCount();
						}
						if(activity instanceof GameFocusActivity){
							((NdAnalyticsActivity) activity).showMessage(activity, 71001618, "rdj");
							((NdAnalyticsActivity) activity).showMessage(activity, 71001620, recommendLayout.getSelectedCount()+"");
						}else if(activity instanceof FocusActivity){
							((NdAnalyticsActivity) activity).showMessage(activity, 71001618, "ydj");
							((NdAnalyticsActivity) activity).showMessage(activity, 71001619, recommendLayout.getSelectedCount()+"");
						}
					}
					
				}
			});
			recommendLayout.setVisibility(View.VISIBLE);
			// Records in preferences that the game or app recommend list was shown.
			if(activity instanceof GameFocusActivity){
				PrefsHelper.setRecommendGameShown(activity, true);
				((NdAnalyticsActivity) activity).showMessage(activity, 71001618, "rzs");
			}else if(activity instanceof FocusActivity){
				PrefsHelper.setRecommendAppShown(activity, true);
				((NdAnalyticsActivity) activity).showMessage(activity, 71001618, "yzs");
			}
		} else {
			recommendLayout.resetSelection();
			splashLayout.setVisibility(View.GONE);
			recommendLayout.setVisibility(View.GONE);
			webviewLayout.setVisibility(View.GONE);
			firstLayoutContent.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Removes the prefix wherever it appears and parses the rest as JSON. Any failure, including a
	 * null action, returns an empty object, so callers never receive null.
	 */
	public static JSONObject parseZmAction(String action) {
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(action.replace("zm91txwd20141231://", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Same contract as parseZmAction, for direct-download actions.
	 */
	public static JSONObject parseDownloadAction(String action) {
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(action.replace("downloadDirectly://", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * 展示或者点击统计
	 */
	private static void trackAdEvent(final Context context, final AdvertInfo advert,final int resId, final int resType, final int position,
			final int statType){
		
		// Impressions and clicks each go to the SDK and, when the context is one of the two focus
		// activities, to in-app analytics. Any other statType skips both but is still posted
		// below.
		if (statType == showStatType) {
			//上报广告库
			AdvertManager.reportImpression(context, new Handler(), advert);
			
			//上报自有统计
			if(context instanceof FocusActivity){
		       ((FocusActivity) context).showMessage(context, 69001609, "ld2");
		       CvAnalytics.submitShowEvent(AppGlobals.getAppContext(), 92010001, 0, resId, 1,advert.position);
		    }else if(context instanceof GameFocusActivity){
		    	((GameFocusActivity) context).showMessage(context, 69001612, "ld2");
		    	CvAnalytics.submitShowEvent(AppGlobals.getAppContext(), 93010002, 0, resId, 1,advert.position);
		    }
		}else if (statType == clickStatType) {
			AdvertManager.reportClick(context, new Handler(), advert);
			
			if(context instanceof FocusActivity){
			       ((FocusActivity) context).showMessage(context, 69001609, "ld1");
			       CvAnalytics.submitClickEvent(AppGlobals.getAppContext(), 92010001, 0, resId, 1,advert.position);
			    }else if(context instanceof GameFocusActivity){
			    	((GameFocusActivity) context).showMessage(context, 69001612, "ld1");
			    	CvAnalytics.submitClickEvent(AppGlobals.getAppContext(), 93010002, 0, resId, 1,advert.position);
			    }
		}
		
		// Each event posts on its own thread, and a failed post is not retried.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					// Callers pass advertType as ResId, 2 as ResType and sourceType as Position.
					json.put("ResId", resId);
					json.put("ResType", resType);
					json.put("Position", position);
					json.put("StatType", statType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				String postData = json.toString();
				HashMap<String, String> headParams = new HashMap<String, String>();
				HttpRequest.fillHeaders(headParams, context, postData);
				HttpRequest httpRequest = new HttpRequest(
						"http://stats.example/action.ashx/otheraction/9005");
				HttpResponse2 respone = httpRequest.post(headParams, postData);
				if (respone != null && respone.isSuccess()) {
					return;
				}
			}
		}).start();
	}
	
	private static String parseResId(AdvertInfo advert){
		String resId = "";
		try {
			// Takes the JSON after the first "://". Without one, indexOf gives -1 and parsing
			// starts at index 2. Any error returns an empty string.
			int pos = advert.versionName.indexOf("://");
			String paramData = advert.versionName.substring(pos + "://".length());
			JSONObject jsonObject = new JSONObject(paramData);
			resId = jsonObject.optString("resId");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}
	
	public static String toJsonString(AdvertInfo advert){
		// Maps the SDK fields onto the keys of this JSON form; for example, description becomes
		// picUrl and versionName becomes actionIntent. Null fields are left out because org.json
		// removes a key put with null, and after a put failure the partial object is still
		// returned.
		JSONObject object = new JSONObject();
		try {			
			object.put("id", advert.advertType);
			object.put("showId", advert.title);
			object.put("eventId", advert.advertKey);
			object.put("pos", advert.sourceType);
			object.put("name", advert.subTitle);
			object.put("height", advert.height);
			object.put("width", advert.width);
			object.put("picUrl", advert.description);
			object.put("h5Url", advert.targetUrl);
			object.put("h5Data", advert.packageName);
			object.put("linkUrl", advert.appName);
			object.put("actionIntent", advert.versionName);
			object.put("splashTime", advert.expireTime);
			object.put("endTime", advert.extra);
			object.put("sourceId", advert.position);
			object.put("desc", advert.templateId);
			object.put("type", advert.showCount);
			object.put("showUrl", advert.slotId);
			object.put("clickUrl", advert.clickReportUrl);
			object.put("trackUrl", advert.buttonText);
			object.put("passBack", advert.landingPage);
			object.put("opt", advert.trackingUrl);
			object.put("inmobiContextCode", advert.impressionUrl);
			object.put("inmobiShowAction", advert.downloadUrl);
			object.put("inmobiClickAction", advert.md5);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object.toString();
	}
	
}
