/*
 * Chooses which of a slot's adverts to show next by rotating through the list and saving the
 * position in preferences, kept separately for game and app mode. pickAdvert resets the saved
 * position to 0 when the sorted type key or the day has changed. It then walks the list once from
 * that spot, wrapping around, and returns the first advert whose action classifyAction accepts.
 * For download and detail actions, the target package must also not be installed. The chosen index
 * plus one is saved along with the key and date, so the next call starts after it.
 */
package com.telmemex.assistant.mobile.market.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.solvelia.ad.AdvertSDKManager;
import com.telmemex.assistant.mobile.market.util.PrefsHelper;
import com.telmemex.assistant.mobile.market.util.SystemInfo;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class AdvertPicker {

	
	public static AdvertSDKManager.AdvertInfo pickAdvert(final Context context, final List<AdvertSDKManager.AdvertInfo> adverts, final boolean isGame) {
		if (adverts.size() == 0) {
			return null;
		}

		int positionFromFile = PrefsHelper.getLoadingAdPosition(context, isGame);
		String savedIds = PrefsHelper.getLoadingAdIds(context, isGame);
		String lastDate = PrefsHelper.getLoadingAdPlayDate(context, isGame);

		String ids = buildIdKey(adverts);
		String today = SystemInfo.getToday();

		// A saved position only counts for the same set of advert types on the same day; otherwise
		// rotation restarts at 0.
		if (TextUtils.isEmpty(savedIds) || (!TextUtils.isEmpty(savedIds) && !savedIds.equals(ids))) {
			positionFromFile = 0;
		}

		if (TextUtils.isEmpty(lastDate) || (!TextUtils.isEmpty(lastDate) && !lastDate.equals(today))) {
			positionFromFile = 0;
		}

		// Example: with 3 adverts and a saved 3 (written after showing index 2), the position
		// becomes 0, which wraps the rotation.
		if (positionFromFile > adverts.size() - 1) {
			positionFromFile = 0;
		}

		int currentPosition = positionFromFile % adverts.size();
		boolean firstLoop = true;
		// Visits each index once: it starts at the saved position, moves on modulo size, and stops
		// when it comes back round. With size 3 and start 1 it visits 1, 2, 0, then returns null
		// if nothing qualified.
		while (true) {
			if (currentPosition >= adverts.size() || (currentPosition == positionFromFile % adverts.size() && !firstLoop)) {
				break;
			}
			final AdvertSDKManager.AdvertInfo advert = adverts.get(currentPosition);
			if (advert != null) {
				// Codes -1 and any value not listed fall through, and the next advert is tried.
				switch (classifyAction(advert)) {
					case 1: // 下载
						String identifier = getActionParam(advert.versionName, 1);
						if (!TextUtils.isEmpty(identifier) && !isPackageInstalled(context, identifier)) {
							// The saved currentPosition + 1 may equal the list size; the next call
							// resets that to 0.
							saveShownState(context, currentPosition + 1, ids, today, isGame);
							return advert;
						}
						break;
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
					case 8:
						saveShownState(context, currentPosition + 1, ids, today, isGame);
						return advert;
					case 4: // app 中心
						String id = getActionParam(advert.versionName, 4);
						if (!TextUtils.isEmpty(id) && !isPackageInstalled(context, id)) {
							saveShownState(context, currentPosition + 1, ids, today, isGame);
							return advert;
						}
						break;
				}
			}
			currentPosition = (currentPosition + 1) % adverts.size();
			firstLoop = false;
		}

		return null;
	}

	private static void saveShownState(Context context, int position, String ids, String playDate, boolean isGame) {
		PrefsHelper.setLoadingAdPosition(context, position, isGame);
		PrefsHelper.setLoadingAdIds(context, ids, isGame);
		PrefsHelper.setLoadingAdPlayDate(context, playDate, isGame);
	}

	/**
	 * 由广告id拼接成的key
	 */
	private static String buildIdKey(List<AdvertSDKManager.AdvertInfo> ads) {
		// Joins the sorted advertType values with commas, so the same types in any order give the
		// same key; types 7, 3, 5 give "3,5,7". The final trim of one character needs a non-empty
		// list, which pickAdvert ensures.
		String key = "";
		int[] advertTypes = new int[ads.size()];
		for (int i = 0; i < ads.size(); i++) {
			advertTypes[i] = ads.get(i).advertType;
		}
		Arrays.sort(advertTypes);
		for (int i = 0; i < advertTypes.length; i++) {
			key += advertTypes[i] + ",";
		}
		return key.substring(0, key.length() - 1);
	}

	/**
	 * 判断某个app是否安装
	 * 
	 * @param identifier
	 *            应用唯一标记号
	 */
	public static boolean isPackageInstalled(Context context, String identifier) {
		// An empty identifier counts as installed, so pickAdvert skips download and detail adverts
		// that have no package id.
		if (TextUtils.isEmpty(identifier)) {
			return true;
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			// Flag 0 asks for no extra package data; any package that is found counts as
			// installed.
			packageManager.getPackageInfo(identifier, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int classifyAction(AdvertSDKManager.AdvertInfo advert) {
		// Order matters: a target URL or HTML body wins over the action string and gives 8. An
		// empty action gives 2, the same as http or https. The other codes are 1 for direct
		// download, 3 for the default page, 4 to 7 for a JSON action chosen by its act value, and
		// -1 for anything else.
		if (!TextUtils.isEmpty(advert.targetUrl) || !TextUtils.isEmpty(advert.packageName)) {
			return 8;
		}
		if (TextUtils.isEmpty(advert.versionName)) {
			return 2;
		}
		String action = advert.versionName.trim();
		if (action.startsWith("downloadDirectly://")) {
			return 1;
		}
		if (action.startsWith("http://") || action.startsWith("https://")) {
			return 2;
		}
		if (action.startsWith("defaulPage://")) {
			return 3;
		}
		if (action.startsWith("zm91txwd20141231://")) {
			JSONObject job = SplashAdHelper.parseZmAction(advert.versionName);
			String act = job.optString("act");
			if (TextUtils.isEmpty(act)) {
				return -1;
			}
			if (act.equals("action.themeshop.theme.download")) {
				return 6;
			} else if (act.equals("intent.dailynews.compaign")) {
				return 5;
			} else if (act.equals("intent.appcenter.detail")) {
				return 4;
			} else if (act.equals("action.market.open.url.via.qqbrower")) {
				return 7;
			} else {
				return -1;
			}
		}
		return -1;

	}

	/**
	 * 获取广告行为中的参数
	 */
	private static String getActionParam(String action, int actionType) {
		// Returns null for any other actionType. optString gives an empty string when the key is
		// missing or the JSON failed to parse, so callers test the result with isEmpty.
		String param = null;
		switch (actionType) {
			case 1:
				JSONObject job = SplashAdHelper.parseDownloadAction(action);
				param = job.optString("identifier");
				break;
			case 4:
				JSONObject job2 = SplashAdHelper.parseZmAction(action);
				param = job2.optString("resId");
				break;
		}
		return param;
	}

}
