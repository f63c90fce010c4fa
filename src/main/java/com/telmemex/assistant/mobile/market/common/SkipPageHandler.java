/*
 * Turns a server-supplied URL into navigation. handleUrl reads the act code, or the sact code when
 * act is -1, and opens topic, category or detail screens, or posts an update notification. Topic
 * and category pages open inside the host's page stack when the context is MainActivity or
 * GameMainActivity and groupId is above -1, and start as a normal activity otherwise. Other codes
 * go to openUrl, which picks by sact: an ACTION_VIEW intent after URL parameters are adjusted, a
 * Play Store page, or the in-app WebViewActivity.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.telmemex.assistant.mobile.game.GameMainActivity;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.core.ServerActionParser;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.main.MainActivity;
import com.telmemex.assistant.mobile.market.soft.CategoryActivity;
import com.telmemex.assistant.mobile.market.soft.TopicActivity;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.web.WebViewActivity;

public class SkipPageHandler {
	/**
	 * Used for every activity start, string lookup and host-type check in this class.
	 */
	private Context context;
	private String tag = SkipPageHandler.class.getSimpleName();
	
	public SkipPageHandler(Context context){
		this.context = context;
	}
	
	public void handleUrl(String url,int groupId){
		// A null or empty URL does nothing.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		
		UrlBuilder ub = new UrlBuilder(url);
		// 无法解析act(-1)时退而使用sact
		int act;
		if (ServerActionParser.parseAct(ub) == -1) {
			act = ServerActionParser.parseSubAct(ub);
		} else {
			act = ServerActionParser.parseAct(ub);
		}
		
		switch (act) {
		case 228: {
			Intent intent = new Intent(context, TopicActivity.class);
			intent.putExtra("URL", ub.toString());
			if(context instanceof MainActivity && groupId > -1){
				intent.putExtra("GROUPID",groupId);
				((MainActivity)context).showChildActivity(groupId, R.string.market_soft_topic_app,intent);
			}else if(context instanceof GameMainActivity && groupId > -1){
				intent.putExtra("GROUPID",groupId);
				((GameMainActivity)context).pushPage(groupId, R.string.market_soft_topic_app,intent);
			}else{
			    context.startActivity(intent);
			}
			break;
		}
		case 214: {
			Intent intent = new Intent(context, CategoryActivity.class);
			intent.putExtra("URL", ub.toString());
			if(context instanceof MainActivity && groupId > -1){
				intent.putExtra("GROUPID",groupId);
				((MainActivity)context).showChildActivity(groupId, R.string.market_soft_topic_app,intent);
			}else if(context instanceof GameMainActivity && groupId > -1){
				intent.putExtra("GROUPID",groupId);
				((GameMainActivity)context).pushPage(groupId, R.string.market_soft_topic_app,intent);
			}else{
			    context.startActivity(intent);
			}
			break;
		}
		case 226: {
			Intent intent = new Intent(context, DetailActivity.class);
			intent.putExtra("URL", ub.toString());
			context.startActivity(intent);
			break;
		}
		case 102:{
			openUrl(ub);
			break;
		}
		case 240:{
			// A missing or non-numeric "number" leaves count at 0, which means the notification is
			// always posted.
			int count = 0;
			try {
				count = Integer.valueOf(ub.getRawParam("number"));
			} catch (Exception e) {
				e.printStackTrace();
			}			
			InstalledAppUpdater.loadFromFile(context);
			int updateCount = InstalledAppUpdater.getPendingCount();
			Log.d("CommonSkipPageBO","updateCount :" + updateCount);
			// Posts only when pending updates reach the threshold: number=5 with 3 pending skips,
			// while 5 pending posts.
			if(count != 0 &&  updateCount < count){
				break;
			}
			//发送通知
			InstalledAppUpdater.postUpdateNotification(context, updateCount, InstalledAppUpdater.buildNotifyText(context), true);
			break;
	   }
		
		// Any unrecognised act is handled the same way as 102.
		default:
			openUrl(ub);
			break;
		}
	}
	
	/**
	 * A known sact of 8 or 14 returns early; an unknown or unparsed sact falls through to the
	 * in-app web view.
	 */
	private void openUrl(UrlBuilder ub) {
		int sact = ServerActionParser.parseSubAct(ub);
		if (sact != -1) {
			switch (sact) {
			case 8:
				//内部链接打开
				prepareParams(ub);
				Uri uri = Uri.parse(ub.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK lets the intent start even when the context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return;
			case 14:{
				boolean isPlayExist = AppInstaller.isPackageInstalled(context, "com.android.vending");
				String identifier = ub.getRawParam("identifier");
				// Opens the store page only if an identifier is present and com.android.vending is
				// installed; otherwise nothing is opened, and there is no web view fallback.
				if(!TextUtils.isEmpty(identifier) && isPlayExist){
					Intent playIntent = new Intent("android.intent.action.VIEW");
					playIntent.setData(Uri.parse("market://details?id=" + identifier));
					playIntent.setPackage("com.android.vending");
					context.startActivity(playIntent);
				}
				return;
			}
			default:
				break;	
			}
		} else {
			Logger.error(tag, "无法解析SACT，url:" + ub.toString());
		}
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("URL", ub.toString());
		context.startActivity(intent);
	}
	
	/**
	 * 处理参数连接
	 */
	private UrlBuilder prepareParams(UrlBuilder ub) {
		// 带有该字段且值不为0时追加公共参数，否则移除这些参数
		if (ub.hasParam("withParams")
				&& !ub.getRawParam("withParams").equals("0")) {
			RequestUrls.addCommonParams(ub);
		} else {
			// The opened URL then carries neither the routing parameters nor the common
			// parameters.
			ub.removeParamIfExists("withParams");
			ub.removeParamIfExists("act");
			ub.removeParamIfExists("sact");
			RequestUrls.removeCommonParams(ub);
		}
		return ub;
	}
}
