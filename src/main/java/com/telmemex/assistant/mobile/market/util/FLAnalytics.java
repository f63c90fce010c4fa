/*
 * Sets up and wraps the NdAnalytics statistics library. init runs once: it configures the library
 * with the app id and key from AppConfig and turns off the once-a-day startup limit. It then reads
 * the channel, decrypts it with DesUtil and passes a non-empty result to StatService as the app
 * channel. submitEvent, startup, getCommonParam and getChannel are thin pass-throughs, and only
 * startup and getCommonParam catch failures.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.bba.common.util.CommonParam;
import com.baidu.mobstat.StatService;
import com.nd.analytics.NdAnalytics;
import com.nd.analytics.NdAnalyticsSettings;
import com.telmemex.assistant.mobile.config.AppConfig;

import java.util.HashMap;

public class FLAnalytics {
    
    /**
     * -1 means not yet initialized; init sets it to 1 only at its end, so an exception thrown
     * earlier leaves it at -1 and the next init call runs the setup again.
     */
    private static int initialized = -1;
    
    public static void init(Context context){
        if (initialized != -1) {
            return;
        }
        
        final NdAnalyticsSettings setting = new NdAnalyticsSettings();
        // The version code is used as the app id.
        setting.setAppId(AppConfig.versionCode);
        setting.setAppKey(AppConfig.appKey);
     
        Log.d("FLAnalytics", "AppId:" + AppConfig.versionCode + "   AppKey:" + AppConfig.appKey);
        // 设置是否每天只上报一次
        NdAnalytics.setReportStartupOnlyOnceADay(false);
        NdAnalytics.initialize(context, setting);
        
        //获得渠道号并解密返回，做百度渠道应用
      	String channel = NdAnalytics.getChannel(context);
        if (!TextUtils.isEmpty(channel)) {
    		String channelValue = "";
	        try {
	        	// Decryption errors are caught here, so a bad channel only skips setting the
	        	// StatService channel; init still finishes and marks itself initialized.
	        	channelValue = DesUtil.decrypt(channel);
	        	if (!TextUtils.isEmpty(channelValue)) {
	                Log.d("FLAnalytics", "channelValue:" + channelValue);
	        		StatService.setAppChannel(context, channelValue, true);
				}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }
        
        initialized = 1;
        Log.d("FLAnalytics", "=============================FLAnalytics.init=============================");
    }

    public static void submitEvent(Context context, int eventId, String label){
        // An empty or null label sends the event id alone; otherwise the label is passed along
        // with it.
        if (TextUtils.isEmpty(label)) {
            NdAnalytics.onEvent(context, eventId);
        } else {
            new HashMap<String, String>().put("param", label);
            NdAnalytics.onEvent(context, eventId, label);
        }
        Log.d("FLAnalytics", "submitEvent: context = " + context + ", eventId=" + eventId + " label = "+label);
    }
    
    public static void startup(Context context){
        try {
            NdAnalytics.startup(context);
            Log.d("FLAnalytics", "=============================FLAnalytics.startUp=============================");
        } catch (Throwable e) {
           e.printStackTrace();
        }
    }
    
    /**
     * 获得百度数据传输所需公共参数
     */
    public static String getCommonParam(Context context){
    	String result = "";
		try {
			// Returns "" if the call throws.
			result = CommonParam.a(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
    }
    
    /**
     * 获得渠道号
     */
    public static String getChannel(Context context){
    	String result = "";
		// No error handling here: whatever NdAnalytics.getChannel returns or throws passes
		// straight to the caller.
		result = NdAnalytics.getChannel(context);
		return result;
    }
}
