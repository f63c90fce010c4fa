/*
 * Static wrappers that forward page and exposure events to the com.a.a.a.a_2 calls, then write
 * each event to the error log under "CvAnalysis:market". Each method returns early on a null
 * context. Each prints exceptions from the forwarded call instead of passing them to the caller.
 * Show and click events are also dropped when zoneID is 0.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;
import android.util.Log;

import com.telmemex.assistant.mobile.config.AppConfig;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;

public class CvAnalytics {
	public static void init(Context mContext){
		if(mContext==null){
			return;
		}
		try{
		   // The channel passed here comes from FLAnalytics.getChannel, while the log line below
		   // prints DeviceUtil.getChannel, a different source.
		   com.a.a.a.a_2.a(mContext, AppConfig.versionCode,FLAnalytics.getChannel(mContext));
		}catch(Exception e){
			e.printStackTrace();
		}
		// Logged even when the call above threw, so this line does not confirm success.
		Log.e("CvAnalysis:market", "=========================init=========================="+DeviceUtil.getChannel(mContext));
	}
	
	public static void submitPageStartEvent(Context mContext,int PageID){
		if(mContext==null){
			return;
		}
		try{
			com.a.a.a.a_2.a(mContext, PageID);	
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.e("CvAnalysis:market", PageID+"=========================submitPageStartEvent==========================");
	}
	
	public static void submitPageEndEvent(Context mContext,int PageID){
		if(mContext==null){
			return;
		}
		try{
			com.a.a.a.a_2.b(mContext, PageID);
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.e("CvAnalysis:market", PageID+"=========================submitPageEndEvent==========================");
	}
	

	
	public static void submitShowEvent(Context mContext,int PageID, int ModuleType, int zoneID, int TargetType, int TargetID){
		if(mContext==null){
			return;
		}
		// A zone of 0 skips both the call and the log, so exposures without a zone are not
		// recorded.
		if(zoneID==0){
			return;
		}
		try{
			com.a.a.a.a_2.a(mContext,PageID,ModuleType,zoneID,TargetType,TargetID);
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.e("CvAnalysis:market", PageID+"=="+ModuleType+"=="+zoneID+"=="+TargetType+"=="+TargetID+"=========================submitShowEvent==========================");
	}
	
	public static void submitClickEvent(Context mContext,int PageID, int ModuleType, int zoneID, int TargetType, int TargetID){
		if(mContext==null){
			return;
		}
		// Same zone rule as submitShowEvent, so show and click counts stay comparable per zone.
		if(zoneID==0){
			return;
		}
		try{
			com.a.a.a.a_2.b(mContext,PageID,ModuleType,zoneID,TargetType,TargetID);
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.e("CvAnalysis:market", PageID+"=="+ModuleType+"=="+zoneID+"=="+TargetType+"=="+TargetID+"=========================submitClickEvent==========================");
	}
}
