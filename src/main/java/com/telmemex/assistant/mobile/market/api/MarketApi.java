/*
 * Wraps the app market's HTTP API for catalog lists, search, categories, update checks, action
 * reports, ads, recommendations, gifts and push-token upload. Each call builds a JSON body
 * (usually starting from fillCommonParams, which adds device id, Wi-Fi MAC, category and brand),
 * signs that exact string into a header map with HttpRequest.fillHeaders, posts it, and parses the
 * response JSON into beans. Paged calls return a PageResult: nextKey carries the server's
 * contextData for the next request, and fromCache is set from the server's page flag. Errors are
 * printed and swallowed, so callers get null, an empty result or a partial result, depending on
 * the method. The class has no fields, so calls share no state.
 */
package com.telmemex.assistant.mobile.market.api;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.telmemex.assistant.mobile.market.bean.BannerItem;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.AppBean2;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.AppSummaryBean;
import com.telmemex.assistant.mobile.market.bean.CardBean;
import com.telmemex.assistant.mobile.market.bean.CategoryInfo;
import com.telmemex.assistant.mobile.market.bean.GameBean;
import com.telmemex.assistant.mobile.market.bean.ItemWrapper;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.web.HttpRequest;
import com.telmemex.assistant.mobile.market.web.HttpResponse2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketApi {
	
	/**
	 * Builds an endpoint address by appending the action number as the last path segment; for
	 * example, 9016 ends the path with "/otheraction/9016". The two helpers below work the same
	 * way for the recommend and distribute routes.
	 */
	private static String otherActionUrl(int ai) {
		return "https://api.market.example/action.ashx/otheraction/" + ai;
	}
	
	private static String recommendUrl(int ri) {
		return "https://api.market.example/api/recommend/" + ri;
	}
	
	private static String distributeActionUrl(int ai) {
		return "https://api.market.example/action.ashx/distributeaction/" + ai;
	}

	/**
	 * Fetches one page of software for a purpose code, parsing each "List" entry with
	 * fillFromSearch and the fixed code 1011. Unlike the other list calls, it adds no common
	 * device parameters.
	 */
	public static PageResult<AppBean> getSoftList(Context context, int pageIndex, int pageSize, int type){
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		String s = "";
		try {
			jsonObject.put("PageIndex", pageIndex);
			jsonObject.put("PageSize", pageSize);
			jsonObject.put("SoftPurpose", type);
			s = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// Signed with the application context over the exact body string, unlike the other
		// requests, which pass their own context. The body must not change after signing.
		HttpRequest.fillHeaders(params, AppGlobals.getAppContext(), s);
		HttpRequest request = new HttpRequest(distributeActionUrl(5038));
		HttpResponse2 response = request.post(params, s);
		// On an HTTP failure the result is returned as it was constructed; nothing in it is filled
		// here.
		PageResult<AppBean> result = new PageResult<AppBean>();
		if ((response == null) || (!response.isSuccess())) {
			return result;
		}
		List list = new ArrayList<AppBean>();
		String r = response.getContent();
		try {
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					AppBean bean = new AppBean();
					bean.fillFromSearch(item, 1011);
					list.add(bean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		result.items = list;
		// total holds the requested page index, not an item count.
		result.total = pageIndex;
		result.nextKey = null;
		// fromCache is set when the server sent fewer items than requested. For example, pageSize
		// 20 with 13 items gives true, and 20 items gives false.
		result.fromCache = list.size() < pageSize;
		return result;
	}
	
	/**
	 * 获取列表
	 * @param context
	 * @param listType
	 * @return
	 */
	public static PageResult<AppBean> getListPage(Context context, String nextKey, int listType, int pageIndex, int pageSize, int categoryId) {
		// Pages through a list type at endpoint 5054, passing the previous page's contextData back
		// to the server to fetch the following page.
		List<AppBean> list = new ArrayList<AppBean>();
		PageResult<AppBean> pageResult = new PageResult<AppBean>();
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		String contextData = nextKey;
		int hasNext = 0;
		try {
			// fillCommonParams writes empty "Identification" and "ContextData", so the specific
			// fields must be put after it to overwrite them; on page 1 the body keeps the empty
			// ContextData.
			fillCommonParams(context, jsonObject,categoryId);
			jsonObject.put("ListType", listType);
			jsonObject.put("PageIndex", pageIndex);
			jsonObject.put("PageSize", pageSize);
			if (pageIndex != 1) {
				jsonObject.put("ContextData", contextData);
			}
			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5054));
			HttpResponse2 response = request.post(params, s);
			if ((response == null) || (!response.isSuccess())) {
				pageResult.fromCache = true;
				return pageResult;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			// The key is lower-case "contextData" in the response, while the request sends
			// "ContextData"; org.json keys are case-sensitive.
			contextData = resultJson.optString("contextData");
			hasNext = resultJson.optInt("hasNext");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					AppBean bean = new AppBean();
					bean.fillFromAppJson(item);
					list.add(bean);
				}
			}
			// The raw response body is stored in title, so callers can reach fields these beans do
			// not parse.
			pageResult.title = r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		pageResult.items = list;
		pageResult.total = pageIndex;// 页码
		pageResult.nextKey = contextData;
		// hasNext defaults to 0 when it is missing or unparsable, so an exception or an absent
		// flag marks the list as finished (fromCache true).
		pageResult.fromCache = hasNext != 1;
		return pageResult;
	}
	
	/**
	 * 根据列表详情页的专辑标签(Identification)请求列表
	 * @return
	 */
	public static PageResult<AppBean> getListByIdentification(Context context, String Identification) {
		// Requests the album list named by an identification tag from the same endpoint 5054,
		// without paging.
		List<AppBean> list = new ArrayList<AppBean>();
		PageResult<AppBean> pageResult = new PageResult<AppBean>();
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		int hasNext;
		try {
			fillCommonParams(context, jsonObject, 0);
			// This overwrites the empty Identification set by fillCommonParams, so it must stay
			// after that call.
			jsonObject.put("Identification", Identification);
			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5054));
			HttpResponse2 response = request.post(params, s);
			if ((response == null) || (!response.isSuccess())) {
				pageResult.fromCache = true;
				return pageResult;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			hasNext = resultJson.optInt("hasNext");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					AppBean bean = new AppBean();
					bean.fillFromAppJson(item);
					list.add(bean);
				}
			}
			pageResult.title = r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		pageResult.items = list;
		// fromCache is true on every path, whether or not the request succeeded, and neither total
		// nor nextKey is set.
		pageResult.fromCache = true;
		return pageResult;
	}
	
	/**
	 * 客户端批量查询
	 * @param context
	 * @param allDatas
	 * @return
	 */
	public static List<AppBean2> getPackageInfos(Context context, List<ApkBean> allDatas, int sourceId, boolean checkUplaod, int market) {
		List<AppBean2> list = new ArrayList<AppBean2>();
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		HttpResponse2 response;
		// The checkUplaod flag is sent as the parentCategoryID: -1 when true, -2 when false.
		int categoryId = 0;
		if (checkUplaod) {
			categoryId = -1;
		} else {
			categoryId = -2;
		}
		try {
			fillCommonParams(context, jsonObject, categoryId);
			jsonObject.put("sourceId", sourceId);
			// Joins the package names with commas; for example, packages a and b give "a,b" once
			// the trailing comma is removed.
			StringBuffer sb = new StringBuffer();
			for (int i = 0 ; i < allDatas.size(); i++) {
				ApkBean b = allDatas.get(i);
				sb.append(b.pkgName);
				sb.append(",");
			}
			// With an empty allDatas, the length is 0, so this deletes at index -1 and throws. The
			// catch below then returns the empty list, and no request is sent.
			sb.deleteCharAt(sb.length() - 1);
			jsonObject.put("pkgNameList", sb.toString());

			// Sp is sent only when market is not -1.
			if (market != -1) {
			    jsonObject.put("Sp", market);
			}

			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5055));
			response = request.post(params, s);
			// An HTTP failure returns null, while a parse failure returns the beans collected so
			// far.
			if ((response == null) || (!response.isSuccess())) {
				return null;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					AppBean2 bean = new AppBean2();
					bean.parseAppJson(item);
					list.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 获取类型
	 * @return
	 */
	public static ArrayList<CategoryInfo> getCategories(Context context, int typ,int parentId) {
		ArrayList<CategoryInfo> list = new ArrayList<CategoryInfo>();
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		HttpResponse2 response;
		try {
			// parentId becomes the parentCategoryID that selects which level of categories is
			// returned; typ is not sent.
			fillCommonParams(context, jsonObject, parentId);
			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5057));
			response = request.post(params, s);
			if ((response == null) || (!response.isSuccess())) {
				return null;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					CategoryInfo bean = new CategoryInfo();
					bean.parseJson(item);
					list.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 上报某一个操作
	 * @param context
	 * @param action
	 * @param bean
	 * @return
	 */
	public static boolean reportAction(Context context, int action, AppBean bean) {
		// Beans whose sourceId is 0 are not reported, and the call returns false without a
		// request.
		if (bean.sourceId == 0) {
			return false;
		}
		List<AppBean2> list = new ArrayList<AppBean2>();
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		HttpResponse2 response;
		try {
			// This body is built by hand instead of with fillCommonParams, so it carries aid, mac,
			// Manufacturer and Channel, but no parentCategoryID, Identification or ContextData.
			String aid = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			String mac = wm.getConnectionInfo().getMacAddress();
			JSONArray appList = new JSONArray();
			JSONObject item = new JSONObject();
			item.put("apkId", bean.apkId);
			item.put("appId", bean.appId);
			item.put("versionCode", bean.versionCode);
			item.put("source", bean.source);
			item.put("packageName", bean.identifier);
			item.put("appName", bean.name);
			item.put("recommendId", bean.recommendId);
			item.put("channelId", bean.channelId);
			item.put("interfaceName", bean.interfaceName);
			item.put("sourceId", bean.sourceId);
			item.put("dataAnalysisId", bean.dataAnalysisId);
			appList.put(item);
			jsonObject.put("appList", appList);
			jsonObject.put("action", action);
			jsonObject.put("aid", aid);
			jsonObject.put("mac", mac);
			jsonObject.put("Manufacturer", Build.BRAND);
			jsonObject.put("Channel", DeviceUtil.getChannel(context));

			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5056));
			response = request.post(params, s);
			// Returns true once post returns, whatever the response status; false means an
			// exception was thrown while building or sending.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return false;
	}

	public static boolean reportActions(Context context, int action, List<AppBean> appList) {
		List<AppBean2> list = new ArrayList<AppBean2>();
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		HttpResponse2 response;
		try {
			String aid = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			String mac = wm.getConnectionInfo().getMacAddress();
			JSONArray appJsonArray = new JSONArray();
			// Beans with sourceId 0 are skipped; if all are skipped, an empty appList is still
			// posted and true is returned.
			for (AppBean bean : appList) {
			    if (bean.sourceId == 0) {
                    continue;
                }
				JSONObject item = new JSONObject();
				item.put("apkId", bean.apkId);
				item.put("appId", bean.appId);
				item.put("versionCode", bean.versionCode);
				item.put("source", bean.source);
				item.put("packageName", bean.identifier);
				item.put("appName", bean.name);
				item.put("recommendId", bean.recommendId);
				item.put("channelId", bean.channelId);
				item.put("sourceId", bean.sourceId);
				item.put("interfaceName", bean.interfaceName);
				item.put("dataAnalysisId", bean.dataAnalysisId);
				// Because Manufacturer is written inside the loop, it is in the body only when at
				// least one bean passes the filter.
				jsonObject.put("Manufacturer", Build.BRAND);
	            appJsonArray.put(item);			    
			}
			jsonObject.put("appList", appJsonArray);
			jsonObject.put("action", action);
			jsonObject.put("aid", aid);
			jsonObject.put("mac", mac);
			jsonObject.put("Channel", DeviceUtil.getChannel(context));

			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5056));
			response = request.post(params, s);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return false;
	}

	/**
	 * 获取综合数据的列表页
	 * @param context
	 * @param nextKey
	 * @param categoryId
	 * @return
	 */
	public static PageResult<AppBean> getCategoryAppList(Context context, String nextKey, int categoryId, int detailType, int type, int pageIndex, int pageSize) {
		// Pages a category's apps through endpoint 5054. type goes to parentCategoryID, categoryId
		// to CategoryId and detailType to ListType.
		PageResult<AppBean> pageResult = new PageResult<AppBean>();
		List<AppBean> list = new ArrayList<AppBean>();

		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		int hasNext = 0;
        String contextData = nextKey;
		try {
			fillCommonParams(context, jsonObject, type);
			jsonObject.put("CategoryId", categoryId);
			jsonObject.put("ListType", detailType);
			jsonObject.put("PageIndex", pageIndex);
			jsonObject.put("PageSize", pageSize);
			// As in getListPage, page 1 keeps the empty ContextData from fillCommonParams, and
			// later pages send the key returned by the previous call.
			if (pageIndex != 1) {
				jsonObject.put("ContextData", contextData);
			}
			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5054));
			HttpResponse2 response = request.post(params, s);
			if ((response == null) || (!response.isSuccess())) {
				pageResult.fromCache = true;
				return pageResult;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			hasNext = resultJson.optInt("hasNext");
			contextData = resultJson.optString("contextData");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					AppBean bean = new AppBean();
					bean.fillFromAppJson(item);
					list.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		pageResult.items = list;
		pageResult.total = pageIndex;
		pageResult.nextKey = contextData;
		pageResult.fromCache = hasNext != 1;
		return pageResult;
	}

	/**
	 * 根据关键字搜索
	 * @param context
	 * @param keyWord
	 * @param categ
	 * @return
	 */
	public static ArrayList<AppBean> searchApps(Context context, String keyWord, int categ) {
		List<AppBean2> list = new ArrayList<AppBean2>();
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		HttpResponse2 response;
		ArrayList<AppBean> appList = new ArrayList<AppBean>();
		try {
			fillCommonParams(context, jsonObject, categ);
			jsonObject.put("keyWord", keyWord);
			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5058));
			response = request.post(params, s);
			// An HTTP failure returns null; otherwise the list holds each entry parsed with
			// fillWordFromJson, possibly partial after a parse error.
			if ((response == null) || (!response.isSuccess())) {
				return null;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					AppBean bean = new AppBean();
					bean.fillWordFromJson(item);
					appList.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appList;
	}
	
	/**
	 * 根据关键字搜索分页
	 * @param context
	 * @param contextData
	 * @param keyWord
	 * @return
	 */
	public static PageResult<AppBean> searchAppsPage(Context context, String keyWord, String contextData, int categ,boolean hasWifi, int pageIndex, int pageSize) {
		PageResult<AppBean> pageResult = new PageResult<AppBean>();
		List<AppBean> list = new ArrayList<AppBean>();

		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		int hasNext = 0;
		// The Wi-Fi flag is sent as parentCategoryID: -2 with Wi-Fi and -1 without. The categ
		// argument is not sent.
		int type = -1;
		if (hasWifi) {
			type = -2;
		}
		try {
			fillCommonParams(context, jsonObject, type);
			jsonObject.put("keyWord", keyWord);
			jsonObject.put("PageIndex", pageIndex);
			jsonObject.put("PageSize", pageSize);
			// ContextData is sent on every page, including the first, so callers pass the empty or
			// previous key themselves.
			jsonObject.put("ContextData", contextData);
			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5059));
			HttpResponse2 response = request.post(params, s);
			if ((response == null) || (!response.isSuccess())) {
				// On HTTP failure the fresh PageResult is returned without items, nextKey or
				// paging flag assigned here.
				return pageResult;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			hasNext = resultJson.optInt("hasNext");
			contextData = resultJson.optString("contextData");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					AppBean bean = new AppBean();
					bean.fillFromAppJson(item);
					list.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		pageResult.items = list;
		pageResult.total = pageIndex;
		pageResult.nextKey = contextData;
		pageResult.fromCache = hasNext != 1;
		return pageResult;
	}

	/**
	 * 软件升级的接口(批量查询)
	 * @param context 
	 * @param appInfoList
	 * @return
	 */
	public static ArrayList<ApkBean> queryAppInfosInBatches(Context context, List<ApkBean> appInfoList,int type) {
		ArrayList<ApkBean> list = new ArrayList<ApkBean>();

		// Splits the list into requests of count items. Full chunks are sent while the chunk's end
		// index stays below the size, and the remainder, or a list of exactly count items, goes in
		// the final block below.
		int count = 240;
		int start = 0;
		int end = start + count;
		// Trace with 500 items: chunks [0,240) and [240,480) run here. At start 480 the end 720
		// fails the test, leaving 480..499 for the tail. With exactly 240 items the loop never
		// runs, and the tail sends all of them.
		for (int i = 0; (start >= 0) && (start < appInfoList.size()) && (end >= 0) 
				&& (end < appInfoList.size()) && (end > start); i += 240) {
			try {
				List<ApkBean> subList = appInfoList.subList(start, end);
				ArrayList<ApkBean> l = queryAppInfoBatch(context, subList, type);
				if ((l != null) && (l.size() > 0)) {
					list.addAll(l);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			start = end;
			end += count;
		}
		// end becomes the last index, so the tail covers start through size-1 inclusive. For an
		// empty list end is -1, the test fails, and an empty result is returned.
		end = appInfoList.size() - 1;
		if ((start >= 0) && (start < appInfoList.size()) && (end >= 0) && (end < appInfoList.size()) && (end >= start)) {
			try {
				// 复制一份，避免修改调用方的列表
				List<ApkBean> subList = new ArrayList<ApkBean>(appInfoList.subList(start, end));
				// subList excludes its upper bound, so the last element is added separately to
				// complete the inclusive range.
				subList.add(appInfoList.get(end));
				ArrayList<ApkBean> l = queryAppInfoBatch(context, subList, type);
				if ((l != null) && (l.size() > 0)) {
					list.addAll(l);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 单次批量查询，每批约240个应用
	 * @param context
	 * @param appInfoList
	 * @return
	 */
	private static ArrayList<ApkBean> queryAppInfoBatch(Context context, List<ApkBean> appInfoList, int categ) {
		ArrayList<ApkBean> list = new ArrayList<ApkBean>();
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray appInfos = new JSONArray();
			// Each ApkBean is serialized with toJson before the common parameters are added, so
			// all of them travel in one "appInfos" array.
			for (int idx = 0; idx < appInfoList.size(); idx++) {
				appInfos.put(appInfoList.get(idx).toJson());
			}
			fillCommonParams(context, jsonObject, categ);
			jsonObject.put("appInfos", appInfos);
			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5061));
			HttpResponse2 response = request.post(params, s);
			// null marks an HTTP failure, which the batching caller skips, keeping the results
			// from other batches.
			if ((response == null) || (!response.isSuccess())) {
				return null;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					ApkBean bean = new ApkBean();
					bean.parseJson(item);
					list.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return list;
	}

	/**
	 * 获取某一个包名下的所有应用的列表
	 * @param context
	 * @param pkgName
	 * @param type
	 * @return
	 */
	public static PageResult<AppBean> getAppsByPackage(Context context, String pkgName, int type) {
		// Lists the server's entries for one package name at endpoint 5060 in a single request.
		PageResult<AppBean> pageResult = new PageResult<AppBean>();
		List<AppBean> list = new ArrayList<AppBean>();
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		int hasNext = 0;
		try {
			fillCommonParams(context, jsonObject, type);
			jsonObject.put("pkgName", pkgName);
            String j = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, j);
			HttpRequest request = new HttpRequest(distributeActionUrl(5060));
			HttpResponse2 response = request.post(params, j);
			if ((response == null) || (!response.isSuccess())) {
				return pageResult;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			// This response uses "IsLastPage" instead of "hasNext", so the flag test below is == 1
			// rather than != 1.
			hasNext = resultJson.optInt("IsLastPage");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					AppBean bean = new AppBean();
					bean.fillFromAppJson(item);
					list.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		pageResult.items = list;
		// A missing or unparsable flag reads as 0, which leaves fromCache false.
		pageResult.fromCache = hasNext == 1;
		return pageResult;
	}
	
	/**
	 * Adds the fields most requests share. Later puts by the caller replace "Identification" and
	 * "ContextData", so callers must call this first.
	 */
	public static void fillCommonParams(Context context, JSONObject jsonObject, int type) {
		try {
			// Any failure, including a missing Wi-Fi service, is caught as Throwable and stops
			// further puts, so the body may lack all of these fields while the request still
			// proceeds.
			String aid = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			String mac = wm.getConnectionInfo().getMacAddress();
			jsonObject.put("aid", aid);
			jsonObject.put("mac", mac);
			jsonObject.put("parentCategoryID", type);
			// Identification and ContextData start empty so that the keys are always present
			// unless a caller overwrites them.
			jsonObject.put("Identification", "");
			jsonObject.put("ContextData", "");

			jsonObject.put("Manufacturer", Build.BRAND);
		} catch (Throwable e) {
			e.printStackTrace();
		} 

	}

	/**
     * 获取包名列表
     * @param context
     */
    public static ArrayList<String> getPackageNames(Context context) {
        // Posts an empty body and collects distinct package names from "List", keeping entry
        // order.
        ArrayList<String> list = new ArrayList<String>();

        String body = "";
        Map<String, String> params = new HashMap<String, String>();
        // The empty string is signed because the empty body is what gets posted.
        HttpRequest.fillHeaders(params, context, "");
        HttpResponse2 response;
        try {
            HttpRequest request = new HttpRequest(otherActionUrl(9016));
            response = request.post(params, body);
            if ((response == null) || (!response.isSuccess())) {
                return null;
            }
            String r = response.getContent();
            JSONObject resultJson = new JSONObject(r);
            JSONArray array = resultJson.optJSONArray("List");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    int id = item.optInt("Id");
                    String pkg = item.optString("Package");
                    // Entries with Id 0 are dropped, and repeated names are kept once. optString
                    // gives an empty string for a missing key, so an entry with a nonzero Id and
                    // no Package contributes a single empty name.
                    if ((id != 0) && (pkg != null) && (!list.contains(pkg))) {
                       list.add(pkg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }
	
	/**
	 * 获取礼品列表
	 * @param context
	 * @return
	 */
	public static ArrayList<GameBean> getTopicList(Context context) {
		// Fetches the gift list from action 9017, which prepareGame also uses. Returns null on
		// HTTP failure.
		ArrayList<GameBean> list = new ArrayList<GameBean>();
		String body = "";
		Map<String, String> params = new HashMap<String, String>();
		HttpRequest.fillHeaders(params, context, "");
		HttpResponse2 response;
		try {
			HttpRequest request = new HttpRequest(otherActionUrl(9017));
			response = request.post(params, body);
			if ((response == null) || (!response.isSuccess())) {
				return null;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("List");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					GameBean bean = new GameBean();
					bean.parseGiftList(item);
					list.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * 获取专题
	 * @param context
	 * @param id
	 */
	public static CardBean getAppDetail(Context context, String id) {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		try {
			// The id is sent as given, as a JSON string.
			jsonObject.put("Id", id);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String body = jsonObject.toString();
		HttpRequest.fillHeaders(params, context, body);
		HttpResponse2 response;
		CardBean card = null;
		try {
			HttpRequest request = new HttpRequest(otherActionUrl(9018));
			response = request.post(params, body);
			if ((response == null) || (!response.isSuccess())) {
				return null;
			}

			String r = response.getContent();

			// If the body is not valid JSON, card is still null and null is returned. If parseJson
			// throws, the card created just before it is returned partly filled.
			JSONObject item = new JSONObject(r);
			card = new CardBean();
			card.parseJson(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return card;
	}
	
	/**
	 * 获取广告
	 * @param context
	 * @return
	 */
	public static BannerItem getAd(Context context, int id) {
		// 拼装请求
		String jsonString = "";
		JSONObject jsonObject = new JSONObject();
		try {
			// The position is sent as a string; for example, id 3 becomes "3".
			jsonObject.put("Position", id + "");
			jsonString = jsonObject.toString();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		Map<String, String> params = new HashMap<String, String>();

		HttpRequest.fillHeaders(params, AppGlobals.getAppContext(), jsonString);

		try {
			HttpRequest request = new HttpRequest(otherActionUrl(9004));
			HttpResponse2 response = request.post(params, jsonString);
			if ((response == null) || (!response.isSuccess())) {
				return null;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONArray array = resultJson.optJSONArray("AdList");

			// Only the first element of "AdList" is parsed, and an empty or missing array returns
			// null.
			if (array != null && array.length() > 0) {
				JSONObject item = (JSONObject) array.get(0);
				BannerItem bannerItem = new BannerItem();
				bannerItem.parseJson(item);
				return bannerItem;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}

		return null;
	}

	/**
	 * 猜你喜欢接口
	 * @param context
	 * @param categId
	 * @return
	 */
	public static PageResult<ItemWrapper> getRecommendApps(Context context, int categId) {
		List<ItemWrapper> list = new ArrayList<ItemWrapper>();
		PageResult<ItemWrapper> pageResult = new PageResult<ItemWrapper>();
		// fromCache is set true before any request, so every return path carries it.
		pageResult.fromCache = true;

		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		try {
			fillCommonParams(context, jsonObject, categId);
			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(distributeActionUrl(5065));
			HttpResponse2 response = request.post(params, s);
			if ((response == null) || (!response.isSuccess())) {
				return pageResult;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			// This response uses lower-case "list", unlike the "List" key read elsewhere.
			JSONArray array = resultJson.optJSONArray("list");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					// ItemWrapper.parseJson can return null, and those entries are skipped, so
					// offset below counts only the items kept.
					ItemWrapper bean = ItemWrapper.parseJson(item);
					if (bean != null) {
						list.add(bean);
					}
				}
			}
			pageResult.title = r;
		} catch (Exception e) {
			e.printStackTrace();
		} 

		pageResult.items = list;
		pageResult.offset = list.size();
		return pageResult;
	}

	/**
	 * 首页各个小图标的推荐
	 * @param context
	 * @return
	 */
	public static PageResult<AppSummaryBean> getIconRecommend(Context context) {
		List<AppSummaryBean> list = new ArrayList<AppSummaryBean>();
		PageResult<AppSummaryBean> pageResult = new PageResult<AppSummaryBean>();;

		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		try {
			// An empty JSON object, "{}", is both signed and posted.
			String s = jsonObject.toString();
			HttpRequest.fillHeaders(params, context, s);
			HttpRequest request = new HttpRequest(recommendUrl(6000));
			HttpResponse2 response = request.post(params, s);
			if ((response == null) || (!response.isSuccess())) {
				return pageResult;
			}
			String r = response.getContent();
			JSONObject resultJson = new JSONObject(r);
			JSONObject iconRecObject = resultJson.optJSONObject("IconRec");
			if (iconRecObject != null) {
				JSONArray array = iconRecObject.optJSONArray("Items");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						AppSummaryBean bean = new AppSummaryBean();
						bean.parseJson(item);
						list.add(bean);
					}
				}
				// title gets the raw body only when "IconRec" is present; otherwise items come
				// back empty and title is not set.
				pageResult.title = r;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

		pageResult.items = list;		
		pageResult.offset = list.size();
		return pageResult;
	}

	/**
	 * 收集设备Token
	 * @param context
	 * @param existToken
	 * @return
	 */
	public static boolean collectPushToken(Context context, String existToken) {
		// Uploads the push token to a fixed path outside the action routes.
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", existToken);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String jsonString = jsonObject.toString();
		HttpRequest.fillHeaders(params, context, jsonString);
		try {
			HttpRequest request = new HttpRequest("https://api.market.example/push/collect");
			HttpResponse2 response = request.post(params, jsonString);
			// Success requires both a response and its success status; exceptions return false.
			return (response != null) && (response.isSuccess());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 从礼品列表(9017)中取与 gameBean.identifier 同包名的礼品，加入 gameBean.giftList
	 * @param context
	 * @param gameBean
	 */
	public static void prepareGame(Context context, GameBean gameBean) {
		// This makes a full gift-list request on every call; an HTTP failure or a null gameBean
		// leaves the bean unchanged.
		ArrayList<GameBean> topics = getTopicList(context);
		if (topics == null || gameBean == null) {
			return;
		}
		for (GameBean topic : topics) {
			// Each topic with the same identifier appends its gifts, so several matching topics
			// add all their gifts, and calling this twice on one bean adds the gifts twice.
			if (topic.identifier.equals(gameBean.identifier)) {
				gameBean.giftList.addAll(topic.giftList);
			}
		}
	}
}
