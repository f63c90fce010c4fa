/*
 * Fetches ad lists from a remote ad service, turns each entry into one or more
 * AdvertSDKManager.AdvertInfo records, reports show, click, track, action and install events back,
 * and draws banner overlays with an optional countdown. Each request is signed: addCommonParams or
 * addTerminalParams fill the request params and put in Sign, an MD5 digest over the param values
 * joined with the JSON body. The device fields in that digest are cached in static fields by
 * initDeviceInfo on first use. submitStat first makes sure a terminal id exists through
 * uploadTerminalInfo and sends nothing without one. JS ads load server-supplied HTML plus a script
 * into a new WebView on the caller's Handler, while banner countdown state lives in static fields
 * shared by every banner.
 */
package com.solvelia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.sdk.common.util.HttpRequest;
import com.sdk.common.util.HttpResponse2;
import com.sdk.common.util.NetworkUtils;
import com.sdk.common.util.SignUtils;
import com.sdk.common.util.ThreadUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertApi {

	/**
	 * Rewritten by every addTerminalParams call and sent both as the NetMode param and as the
	 * first part of that signature.
	 */
	public static String netMode = "";
	/**
	 * Seconds left on the banner countdown; renderBanner resets it to 3 and so does the last tick,
	 * and since it is static, two countdowns running at once would both decrement the same value.
	 */
	private static int countTime = 3;
	/**
	 * Milliseconds before the next countdown tick: 1000 normally, dropped to 500 once countTime
	 * reaches 1, and set back to 1000 when the countdown ends.
	 */
	private static int delayTime = 1000;

	/**
	 * Builds the request body for one ad position, signs it and posts it, returning the raw
	 * response text on success or null on failure. Width and height are only sent when positive,
	 * so 0 leaves the size to the server. JSON errors while building the body are thrown to the
	 * caller, which loadAdList catches.
	 */
	public static String fetchAdJson(Context context,String flag,int width,int height,String channelName) throws JSONException {
		
		JSONObject body = new JSONObject();
		body.put("Position", flag);
		
		if(width>0){
			body.put("Width",width);
		}
		
		if(height>0){
			body.put("Height",height);
		}
		
		body.put("AdPolicyVersion", 1);
		body.put("gpid", "");
		
		// A null id is replaced because JSONObject.put with a null value removes the entry instead
		// of storing it.
		String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId == null){
			androidId = "";
		}
		body.put("", androidId);
		body.put("locale", channelName);
		body.put("", HttpRequest.getClientVersion(context));
		body.put("orientation", 1);
		body.put("connecttype",getConnectType(context));
		body.put("carrier", NetworkUtils.getCarrier(context));
		body.put("mac", NetworkUtils.getMacAddress(context));
		
		String json = body.toString();
		
		HashMap<String, String> params = new HashMap<String, String>();
		// The signature covers this exact json string, so the body must not change after signing
		// or Sign would no longer match what is posted.
		addCommonParams(params, context.getApplicationContext(), json);
		
		HttpRequest request = new HttpRequest("https://api.adservice.example/action.ashx/otheraction/9004");
		
		HttpResponse2 response = request.post(params, json);
		
		boolean success = response.isSuccess();
		if (!success) {
			return null;
		} else {
			return response.getContent();
		}
	}

	/**
	 * Returns 5 only for a connected network that is not Wi-Fi; Wi-Fi, no connection and any
	 * exception all give 2, e.g. mobile data gives 5 and airplane mode gives 2.
	 */
	public static int getConnectType(Context context) {
		int connecttype = 2; 
		try {
			if(NetworkUtils.isNetworkConnected(context)) {
				if(NetworkUtils.isWifi(context)) {
					connecttype = 2;
				} else {
					connecttype = 5;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return connecttype;
	}

	/**
	 * Always returns a non-null list, empty when the fetch fails or the response has no AdList.
	 * The whole loop sits in one try, so an exception partway through keeps the adverts already
	 * added and drops the rest. Each server entry can expand to several adverts: ImgUrl and Action
	 * are split on "##" and paired by index, so "a##b" with "x##y" gives two adverts, (a,x) as j=0
	 * and (b,y) as j=1.
	 */
	public static List<AdvertSDKManager.AdvertInfo> loadAdList(Context context,String flag,int width,int height) {
		List<AdvertSDKManager.AdvertInfo> result = new ArrayList<AdvertSDKManager.AdvertInfo>();
		try {
			String json = fetchAdJson(context, flag, width, height,"");
			if (TextUtils.isEmpty(json)) {
				return result;
			}

			JSONObject jsonObject = new JSONObject(json);
			JSONArray array = jsonObject.optJSONArray("AdList");
			if (array == null)
				return result;

			for (int i = 0; i < array.length(); i++) {
				JSONObject infoJson = array.getJSONObject(i);
				
				// Splitting an empty string yields a one-element array, so an entry with neither
				// field still produces one advert.
				String[] imgUrl = infoJson.optString("ImgUrl").split("##");
				String[] action = infoJson.optString("Action").split("##");
				
				//图片与动作数量不一致时跳过该广告
				if(imgUrl.length != action.length){
					continue;
				}
				
				for (int j = 0; j < action.length; j++) {
					
					AdvertSDKManager.AdvertInfo advert = new AdvertSDKManager.AdvertInfo();
					// advertKey combines the type with the current time in milliseconds and does
					// not include j, while title does.
					advert.advertType = infoJson.optInt("");
					advert.title = advert.advertType + "_" +j;
					advert.advertKey = advert.advertType + "_" + System.currentTimeMillis();
					
					// Fields land in members with different names: SourceID goes to position and
					// Position to sourceType; submitStat and submitDistributionStat read them back
					// under these member names.
					advert.position = infoJson.optInt("SourceID");
					advert.sourceType = infoJson.optInt("Position");
					
					advert.subTitle = infoJson.optString("Title");
					advert.templateId = infoJson.optString("Desc");
					advert.height = infoJson.optInt("Height");			//广告高
					advert.width = infoJson.optInt("Width");
					// The icon URL goes to imageUrl, TaskId to clickUrl, UserBenefit to
					// categoryName and AdResType to flags; the paired image from ImgUrl becomes
					// description.
					advert.imageUrl = infoJson.optString("AlbumIconUrl");
					advert.clickUrl = infoJson.optString("TaskId");
					advert.categoryName = infoJson.optString("UserBenefit");
					advert.flags = infoJson.optInt("AdResType");
					advert.description = imgUrl[j];
					
					if(action[j].startsWith("")){

						JSONObject xnlink = new JSONObject(action[j].replace("",""));
						advert.targetUrl = xnlink.optString("url");
						advert.packageName = new String(Base64.decode(xnlink.optString("data"), Base64.DEFAULT));

					} else if(action[j].startsWith("jscontextcode://")){
						//js

						JSONObject jscontextcode = new JSONObject(action[j].replace("jscontextcode://",""));
						advert.impressionUrl = new String(Base64.decode(jscontextcode.optString(""), Base64.DEFAULT));
						advert.downloadUrl =  jscontextcode.optString("showAction");
						advert.md5 =  jscontextcode.optString("clickAction");
						advert.versionName = infoJson.optString("LinkUrl");
					} else {
						
						// A plain action string is stored as versionName and LinkUrl as appName,
						// which requestLinkUrl later requests.
						advert.versionName = action[j];
						advert.appName = infoJson.optString("LinkUrl");
					}
					
					advert.expireTime = infoJson.optInt("ShowTime");
					
					advert.extra = infoJson.optString("EndTime");
					
					String actionArea = infoJson.optString("ActionArea");	//广告可点击范围
					
					if(!TextUtils.isEmpty(actionArea)){
						try {
							// The area is "left,top,right,bottom" once spaces are removed, e.g.
							// "0, 0, 320, 50" gives Rect(0,0,320,50); fewer than four parts or a
							// non-number throws, is caught here, and leaves bounds unset without
							// dropping the advert.
							actionArea = actionArea.replaceAll(" ","");
							String[] strings = actionArea.split(",");
							advert.bounds = new Rect(Integer.valueOf(strings[0]),
									Integer.valueOf(strings[1]), 
									Integer.valueOf(strings[2]), 
									Integer.valueOf(strings[3]));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The report URL lists are kept for submitStat: ShowUrl in slotId, ClickUrl in
					// clickReportUrl and TrackUrl in buttonText, with PassBack and Opt sent back
					// unchanged in each report.
					advert.showCount = infoJson.optInt("AdType");
					advert.slotId = infoJson.optString("ShowUrl");
					advert.clickReportUrl = infoJson.optString("ClickUrl");
					advert.buttonText = infoJson.optString("TrackUrl");
					advert.landingPage = infoJson.optString("PassBack");
				
					// AdWordLogo becomes the banner text label and AdSrcLogo the URL of the small
					// image that showBanner downloads.
					advert.channel = infoJson.optString("AdWordLogo");
					advert.signature = infoJson.optString("AdSrcLogo");			
					advert.trackingUrl = infoJson.optString("Opt");

					result.add(advert);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static void reportShow(Context context,AdvertSDKManager.AdvertInfo advert) {
		// Stat type 1 marks a show, 2 a click and 3 a track event; submitStat chooses the report
		// URL list by this number.
		submitStat(context, advert, 1);
	}
	
	public static void reportClick(Context context,AdvertSDKManager.AdvertInfo advert) {
		submitStat(context, advert, 2);
	}
	
	public static void reportTrack(Context context,AdvertSDKManager.AdvertInfo advert) {
		submitStat(context, advert, 3);
	}
	
	/**
	 * Registers the device first if needed and returns silently when no terminal id is stored
	 * afterwards. The body is signed with addTerminalParams, and the same body and params go to
	 * every URL in the chosen list. Every exception, including a failed registration, is caught
	 * and only printed.
	 */
	private static void submitStat(Context context, AdvertSDKManager.AdvertInfo advert,int statType) {
		
		try {
			uploadTerminalInfo(context);
			
			String terminalId = HttpRequest.getTerminalId(context);
			
			if(TextUtils.isEmpty(terminalId)){
				return;
			}

			JSONObject body = new JSONObject();

			body.put("Position", advert.sourceType);
			body.put("ResID", advert.position);
			
			// Show and click report ResType 1; track and any other type report 2.
			if(statType != 1 && statType != 2){
				body.put("ResType", 2);
			}else{
				body.put("ResType", 1);
			}
			body.put("Identifier", "");
			body.put("SourceID", advert.position);
			
			body.put("StatType", statType);
			
			body.put("PassBack", advert.landingPage);
			body.put("Opt", advert.trackingUrl);	
			
			body.put("idfa", "");
			body.put("gpid", "");
			
			body.put("mac", NetworkUtils.getMacAddress(context));
			String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(androidId == null){
				androidId = "";
			}
			body.put("", androidId);
			
			String json = body.toString();

			HashMap<String, String> params = new HashMap<String, String>();
			addTerminalParams(params, context, json);
			
			String reportUrl = null;
			
			// An unknown statType or an empty URL for that type leaves reportUrl null and nothing
			// is sent.
			if(statType == 1 && !TextUtils.isEmpty(advert.slotId)){
				reportUrl = advert.slotId; 				//展示
			}else if(statType == 2 && !TextUtils.isEmpty(advert.clickReportUrl)){
				reportUrl = advert.clickReportUrl;	//点击
			}else if(statType == 3 && !TextUtils.isEmpty(advert.buttonText)){
				reportUrl = advert.buttonText;	//追踪
			}
			
			if(TextUtils.isEmpty(reportUrl)){
				return;
			}
			
			// A list such as "u1;u2" produces two separate requests with the same signed body.
			String[] split = reportUrl.split(";");
			
			for (String string : split) {
				
				HttpRequest req = new HttpRequest(string);
				
				//Opt 中 CallBackMethod 不为 get 时用 post 请求
				if(isPostCallback(advert.trackingUrl)){

					// Posts with protocol 1.1; a response asking for a retry gets exactly one more
					// post, whose result is not checked.
					HttpResponse2 response = req.postWithVersion(params, json, "1.1");

					boolean success = response.isSuccess();
					if (!success) {
						Log.e("submitAppDistribution", "err");
					}
					
					if(response.needsRetry()){
						req.postWithVersion(params, json, "1.1");
						
					}
				}else{

					//get请求
					req.get(context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults to POST: empty Opt, Opt that is not valid JSON, or any CallBackMethod other than
	 * exactly "Get" or "get" returns true, so {"CallBackMethod":"GET"} is posted.
	 */
	private static boolean isPostCallback(String adinfo) {
		try {
			if(TextUtils.isEmpty(adinfo)){
				return true;
			}
			
			JSONObject json = new JSONObject(adinfo);
			
			String httpMethod = json.optString("CallBackMethod");
			
			if(httpMethod.equals("Get") || httpMethod.equals("get"))
				return false;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} 
	}
	
	
	public static void reportAction(Context context,AdvertSDKManager.AdvertInfo advert,String md5) {
		// Action events use type 1 and install events type 4; md5 is sent as Indentifier, with
		// null or empty becoming an empty string.
		submitDistributionStat(context, advert, 1,md5);
	}
	
	public static void reportInstall(Context context,AdvertSDKManager.AdvertInfo advert,String md5) {
		submitDistributionStat(context, advert, 4,md5);
	}
	
	

	/**
	 * Unlike submitStat, needs no terminal id: the body is signed with addCommonParams and posted
	 * once to the distribution endpoint, and failures are only logged. The position code is 2100
	 * plus sourceType, e.g. sourceType 3 gives 2103, and ResId carries advertType, not position.
	 */
	private static void submitDistributionStat(Context context, AdvertSDKManager.AdvertInfo advert,int type,String md5) {
		
		try {
			
			JSONObject body = new JSONObject();

			body.put("", 2100 + advert.sourceType);
			body.put("Indentifier", TextUtils.isEmpty(md5) ? "":md5);
			body.put("StatType", type);
			body.put("ResId", advert.advertType);
			body.put("SourceID",advert.position);

			String json = body.toString();

			
			HashMap<String, String> params = new HashMap<String, String>();
			addCommonParams(params, context, json);
			
			String url = "http://api.adservice.example/action.ashx/distributeaction/5002";
			
			HttpRequest request = new HttpRequest(url);

			HttpResponse2 response = request.post(params, json);
			boolean success = response.isSuccess();
			if (!success) {
				Log.e("submitAppDistribution", "errrrr");
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Does nothing when a terminal id is already stored; otherwise registers the device details
	 * from buildTerminalJson and stores the returned TerminalID. A failed request stores an empty
	 * id, so the next report tries to register again. A response that is not JSON or lacks
	 * TerminalID throws JSONException, which submitStat catches.
	 */
	private static void uploadTerminalInfo(Context context) throws JSONException {
		String tid = HttpRequest.getTerminalId(context);
		if (TextUtils.isEmpty(tid)) {
			String jsonBody = buildTerminalJson(context);
			
			HashMap<String, String> params = new HashMap<String, String>();
			addTerminalParams(params, context, jsonBody);
			
			HttpRequest request = new HttpRequest("http://stats.example/action/commonaction/7");
			
			HttpResponse2 response = request.postWithVersion(params, jsonBody,"1.1");
			boolean success = response.isSuccess();
			
			if (success) {
				String responseJson = response.getContent();
				JSONObject jsonObject = new JSONObject(responseJson);
				
				String value = jsonObject.getString("TerminalID");
				
				if(!TextUtils.isEmpty(value)) {
					HttpRequest.setTerminalId(context, value);
				}
			} else {
				HttpRequest.setTerminalId(context,"");
			}
		}
		
	}

	public static void showJsAd(Context context,Handler handler,AdvertSDKManager.AdvertInfo advert) {
		// Runs the show script over the page code, then requests LinkUrl in the background when
		// appName is set.
		loadScriptPage(context,handler, advert.impressionUrl, advert.downloadUrl);
		requestLinkUrl(context,advert);
	}
	
	public static void clickJsAd(Context context,Handler handler,AdvertSDKManager.AdvertInfo advert) {
		// Runs the click script kept in md5 over the same page code; no link request is made here.
		loadScriptPage(context, handler, advert.impressionUrl, advert.md5);
	}

	private static void requestLinkUrl(final Context context,
			final AdvertSDKManager.AdvertInfo advert) {
		// An empty appName means no request; otherwise the call runs on a ThreadUtils worker so
		// the caller's thread does not wait on the network.
		if (!TextUtils.isEmpty(advert.appName)) {
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					HttpRequest request = new HttpRequest(advert.appName);
					request.send(null);
				}
			});
		}
	}

	/**
	 * Does nothing when the page code, the script or the handler is missing. The WebView is
	 * created inside the posted Runnable, so it is built on the Handler's thread; a WebView needs
	 * a thread with a Looper, normally the UI thread. The view is never added to a layout and only
	 * loads the page.
	 */
	private static void loadScriptPage(final Context context,Handler handler,final String pageCode, final String script) {
		if(TextUtils.isEmpty(pageCode) || TextUtils.isEmpty(script) || handler == null){
			return;
		}

		handler.post(new Runnable() {
			
			@Override
			public void run() {
				WebView webView = createWebView(context);
				// The page code comes first and the script is appended in its own tag, e.g.
				// "<p>x</p>" with "f()" gives "<p>x</p><script>f()</script>".
				final String data = appendScript(pageCode,script);
				// The client callbacks only log; page errors do not reach the caller.
				webView.setWebViewClient(new WebViewClient(){
					
					@Override
					public void onPageFinished(WebView view, String url){
						Log.e("AdvertApi","FireJS onPageFinished:");
					}
					
					@Override
					public void onLoadResource(WebView view, String url){
						super.onLoadResource(view, url);
						 Log.e("AdvertApi","FireJS onLoadResource:");
					}
					
					 @Override
					 public void onReceivedError(WebView view, 
		                         int errorCode,
		                         String description, 
		                         String failingUrl) {
						 Log.e("AdvertApi","FireJS onReceivedError:");
					 }
				});
				
				webView.loadData(data, "text/html", "UTF-8");
			}
		});
	}
	
	private static WebView createWebView(Context context) {
		WebView webView = new WebView(context);
		// JavaScript must be enabled or the appended script would not run; LOAD_NO_CACHE makes
		// every load fetch its resources again.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setLoadsImagesAutomatically(true); // 加载时显示图片
		webView.getSettings().setBlockNetworkImage(false);
		webView.setVisibility(View.VISIBLE);
		return webView;
	}
	
	private static String appendScript(String pageCode,String script) {
		return new StringBuffer().append(pageCode).append("<script>")
				.append(script).append("</script>")
				.toString();
	}
	

	/**
	 * Device values cached by initDeviceInfo in encoded form and shared by both signing methods
	 * and buildTerminalJson.
	 */
	public static String phoneModel;
	public static String osVersion;
	public static String imei;
	public static String imsi;
	public static String cuid;
	
	/**
	 * Fills the device and version params, then adds Sign, the MD5 of pid, "4", DivideVersion,
	 * model, OS version, IMEI, IMSI, CUID, "3.0" and the body joined in that order. The digest
	 * repeats the param values, so changing a value in params without changing the joined string
	 * would break the signature. If anything throws, params stay partly filled with no Sign, and a
	 * null body counts as an empty string.
	 */
	public static void addCommonParams(HashMap<String, String> params, Context context, String body) {
		
		if (params == null) {
			return;
		}
		
		try {
			
			if(body == null){
				body = "";
			}

			initDeviceInfo(context);

			int pid = HttpRequest.getPid(context);
			params.put("PID", String.valueOf(pid));
			params.put("", "4");
			
			params.put("DivideVersion", HttpRequest.getDivideVersion(context));
			params.put("SupPhone", phoneModel);
			params.put("", osVersion);
			params.put("IMEI", imei);
			params.put("IMSI", imsi);
			params.put("SessionId", "");
			params.put("CUID", cuid);
			
			params.put("ProtocolVersion", "3.0");
			
			// 签名为各参数值与请求体拼接后的摘要
			String sign = pid + "4" + HttpRequest.getDivideVersion(context) + phoneModel 
					+ osVersion + imei + imsi + cuid + "3.0" + body + "";
			
			params.put("Sign", SignUtils.md5(sign));
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Signs with netMode, "1.1", the stored terminal id and the body joined in that order. During
	 * registration the terminal id is still empty, so the signature then covers netMode, "1.1" and
	 * the body alone.
	 */
	public static void addTerminalParams(HashMap<String, String> params, Context context, String body) {
		
		if (params == null) {
			return;
		}
		
		if(body == null){
			body = "";
		}
		
		try {
			initDeviceInfo(context);
				
				if(NetworkUtils.isWifi(context)){
					netMode = "";
				}else{
					netMode = "";
				}
				
				String terminalId = HttpRequest.getTerminalId(context);

				params.put("NetMode", netMode);
				params.put("ProtocolVersion", "1.1");		
				params.put("TerminalID", terminalId);

				String sign = netMode + "1.1" + terminalId + body + "";
				params.put("Sign", SignUtils.md5(sign));
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the registration body, or null if reading device data or building the JSON throws.
	 */
	public static String buildTerminalJson(Context context) {
		try {
			initDeviceInfo(context);
			
			JSONObject body = new JSONObject();
			body.put("SupPhone", phoneModel);
			body.put("", osVersion);
			body.put("Platform", 4);
			body.put("Channel", HttpRequest.getChannel(context));
			body.put("DivideVersion", HttpRequest.getDivideVersion(context));
			body.put("Duid", cuid);
			body.put("Pid", HttpRequest.getPid(context));
			body.put("Imsi", imsi);
			body.put("Imei", imei);
			
			return body.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Each value is computed only while its field is null, so the first successful call fixes the
	 * values for the life of the process. CUID is encoded with URLEncoder in UTF-8 and the others
	 * with HttpRequest.encode.
	 */
	public static void initDeviceInfo(Context context) throws UnsupportedEncodingException {
		if (phoneModel == null) {
			phoneModel = HttpRequest.encode(Build.MODEL);
		}
		if (osVersion == null) {
			osVersion = HttpRequest.encode(Build.VERSION.RELEASE);
		}
		
		if (imei == null) {
			imei = HttpRequest.encode(NetworkUtils.getImei(context));
		}
		if (imsi == null) {
			imsi = HttpRequest.encode(NetworkUtils.getImsi(context));
		}
		if (cuid == null) {
			cuid = URLEncoder.encode(NetworkUtils.getCuid(context), "UTF-8");
		}
	}
	
	/**
	 * Shows a text label and an optional small image over the display. With an image URL, a
	 * background task creates the adcache folder on external storage, downloads the image only if
	 * no file exists at its local path yet, then renders. Without one it renders the text label at
	 * once. Both paths are fine from any thread because renderBanner posts to the main looper.
	 */
	public static void showBanner(final Context context,final FrameLayout display,final AdvertSDKManager.AdvertInfo advert,final boolean blank,final AdvertSDKManager.AdvertCallback callback) {
		final String channel = advert.channel;
		final String imgUrl = advert.signature;
		if(display == null){
			return;
		}
		if(!TextUtils.isEmpty(imgUrl)){
			ThreadUtils.submit(new Runnable() {
				@Override
				public void run() {
					String dir = Environment.getExternalStorageDirectory() + "/adcache";
					
                    File cacheDir = new File(dir);
					if(!cacheDir.isDirectory()){
						cacheDir.mkdir();
					}
					
					dir = dir + "";
					
					File sign = new File(dir);
					if(!sign.isDirectory()){
						sign.mkdir();
					}
					
					String localPath = NetworkUtils.getLocalPath(imgUrl,dir + "/");

					File signImg = new File(localPath);
					if(!signImg.exists()){
						NetworkUtils.downloadFile(imgUrl,localPath);
					}
					//显示图片
					renderBanner(context,display,channel,localPath,blank,callback);
				}
			});
		}else{
			//显示通栏
			renderBanner(context,display,channel,null,blank,callback);
		}
		
	}

	/**
	 * Posts to the main looper so the views are created on the UI thread whatever thread called.
	 * Sizes depend on the display height: up to 120dp gives the small set, above 120dp up to 200dp
	 * the medium set, and above 200dp the large set, e.g. a 150dp display gives a 25dp strip with
	 * 14sp text. A display not yet laid out reports height 0 and gets the small set.
	 */
	private static void renderBanner(final Context context,final FrameLayout display,final String channel, final String imgUrl,final boolean blank,final AdvertSDKManager.AdvertCallback callback) {
		final Handler handler = new Handler(context.getMainLooper());
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				
				int height = NetworkUtils.dip2px(context,20);
				int padding = NetworkUtils.dip2px(context,3);
				int wt = NetworkUtils.dip2px(context,35);
				int wb = NetworkUtils.dip2px(context,25);
				int ts = 12;
				if(display.getHeight()>NetworkUtils.dip2px(context,120)&&display.getHeight()<=NetworkUtils.dip2px(context,200)){
					height = NetworkUtils.dip2px(context,25);
					padding = NetworkUtils.dip2px(context,5);
					ts = 14;
					wt = NetworkUtils.dip2px(context,40);
					wb = NetworkUtils.dip2px(context,25);
				}else if(display.getHeight()>NetworkUtils.dip2px(context,200)){
					height = NetworkUtils.dip2px(context,30);
					padding = NetworkUtils.dip2px(context,10);
					ts = 16;
					wt = NetworkUtils.dip2px(context,50);
					wb = NetworkUtils.dip2px(context,30);
				}
				// One translucent rounded shape serves as the background of every view in the
				// strip.
				GradientDrawable shape = new GradientDrawable();
		        shape.setColor(0x4c000000);
		        shape.setCornerRadius(NetworkUtils.dip2px(context, 2));
				RelativeLayout layout = new RelativeLayout(context);

				//显示下标图片
				if(!TextUtils.isEmpty(imgUrl)){
					File file = new File(imgUrl);
					Bitmap bmp = file.exists() ? BitmapFactory.decodeFile(imgUrl) : null;
					if(bmp != null){
						ImageView signView = new ImageView(context);
						
						signView.setImageBitmap(bmp);
						signView.setBackgroundDrawable(shape);
						// The image keeps its aspect ratio at the strip height, e.g. a 40x20
						// bitmap with a 50px strip gives a 100px wide view.
						float scale = bmp.getWidth()*1.0f/bmp.getHeight();
						int signWidth = (int) (height*scale);
						LayoutParams params = new LayoutParams(signWidth,height);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						layout.addView(signView, params);
					}
				}
				
				if(!TextUtils.isEmpty(channel)){
					TextView textView = new TextView(context);
					textView.setText(channel);
					textView.setTextColor(Color.WHITE);
					textView.setBackgroundDrawable(shape);
					textView.setGravity(Gravity.CENTER);
					textView.setTextSize(ts);
					
					LayoutParams params = new LayoutParams(wt,height);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					// With a countdown the label is moved 33dp left so it sits beside the
					// countdown view at the right edge.
					if(blank){
						params.setMargins(0, 0, NetworkUtils.dip2px(context,33), 0);
					}
					layout.addView(textView, params);
				}

				//显示时间
				if(blank){
					final TextView b = new TextView(context);
					// The leading zero shows the count as "03", "02", "01".
					b.setText("0"+countTime);
					b.setTextColor(Color.WHITE);
					b.setBackgroundDrawable(shape);
					b.setGravity(Gravity.CENTER);
					b.setTextSize(ts);
					
					LayoutParams p = new LayoutParams(wb,height);
					p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					
					layout.addView(b, p);
					
					// Resetting both values before starting means a countdown left unfinished by
					// an earlier banner does not shorten this one.
					delayTime = 1000;
					
					countTime = 3;
					startCountdown(handler, b,callback);
					
				}
				// The strip fills the display's width at the chosen height, inset by the padding
				// on the left, top and right only.
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,height);
				param.setMargins(padding,padding,padding,0);
				display.addView(layout,param);
			}

			//倒计时
			private void startCountdown(final Handler handler, final TextView b,final AdvertSDKManager.AdvertCallback callback) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						countTime --;
						if(countTime >0){
							b.setText("0"+countTime);
							if(countTime == 1){
								delayTime = 500;
							}
							startCountdown(handler, b,callback);
						}else{
							delayTime = 1000;
							countTime = 3;
							if(callback != null){
								callback.onFinish();
							}
						}
					}
				}, delayTime);
			}
			
		});
	}
}
