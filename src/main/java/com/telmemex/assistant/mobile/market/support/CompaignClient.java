/*
 * Static client for a CompaignService bound inside the app's own package. bindCompaignService
 * starts the bind, the connection stores the binder proxy in service once connected, and
 * downloadThemeById and loadNickName call through that proxy; until the connection arrives service
 * is null, and their calls end in the caught, printed exception. onServiceDisconnected leaves the
 * old proxy in place.
 */
package com.telmemex.assistant.mobile.market.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.nd.hilauncherdev.menu.personal.icompaign.ICompaignService;

import org.json.JSONObject;

public class CompaignClient {
	public static String nickName = "";
	private static ICompaignService service;

	private static ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			service = ICompaignService.Stub.asInterface(iBinder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public static void downloadThemeById(String id) {
		try {
			service.downLoadThemeById(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" for an empty reply or any error. When the reply has no Data object, it returns
	 * the nickName cached by an earlier call.
	 */
	public static String loadNickName() {
		try {
			String result = service.hasLogin();
			JSONObject json;
			if (TextUtils.isEmpty(result))
				return "";
			json = new JSONObject(result);
			json = json.optJSONObject("Data");
			if (json != null)
				nickName = json.optString("nickName");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return nickName;
	}

	public static void bindCompaignService(Context context) {
		try {
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(),
					"com.nd.hilauncherdev.menu.personal.icompaign.CompaignService");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// BIND_AUTO_CREATE creates the service if it is not running. The connection callback
			// arrives later, so calls made right after this may still find service null.
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void unbindCompaignService(Context context) {
		// Unlike binding, this call is not wrapped in try, so an exception from unbindService
		// reaches the caller.
		context.unbindService(connection);
	}

}
