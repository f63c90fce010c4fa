/*
 * Records page and resource display events in the local events table, then uploads them and
 * deletes the uploaded rows once the server reports success. Helpers build the SQL strings and
 * ContentValues that write the rows. reportEvents reads rows back, groups them by session into a
 * JSON payload and posts it to a stats endpoint. uploadCpcEvents does the same for the events_cpc
 * table. Both upload paths first call registerTerminal, which posts device info from
 * buildDeviceInfoJson to get a terminal id, and they stop if no id is stored. Every post is signed
 * by fillSignedParams, which also overwrites the shared static netMode field.
 */
package com.talrabex.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talrabex.data.EventDatabase;
import com.talrabex.data.EventRecord;
import com.common.net.HttpRequest;
import com.common.net.HttpResponse2;
import com.common.net.NetworkUtils;
import com.common.net.SignUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
	/**
	 * 手机型号
	 */
	public static String phoneModel;

	/**
	 * 系统固件版本号
	 */
	public static String osVersion;

	/**
	 * Filled on the first buildDeviceInfoJson call and reused afterwards for as long as it stays
	 * non-null.
	 */
	public static String imei;

	public static String imsi;

	/**
	 * 网络类型
	 */
	public static String netMode = "0";

	/**
	 * URL-encoded as UTF-8 in buildDeviceInfoJson, unlike the other cached fields, which go
	 * through HttpRequest.encode.
	 */
	public static String deviceId;

	/**
	 * 上报起点事件
	 */
	public static String insertStartEventSql(int pId, int psId, int resId,
			int resType, long sessionId, long sourceId, long startShowTime) {

		// startShowTime is joined into the pattern as text before formatting, so only the ids pass
		// through %d; the type column is fixed at 1.
		String sql = "insert into events"
				+ "(pageId, posId, resId, resType, sessionId, sourceId, type, startShowTime) values"
				+ "(%d, %d, %d, %d, %d, %d, 1, " + startShowTime + ")";

		return String.format(sql, pId, psId, resId, resType,
				sessionId, sourceId);
	}

	/**
	 * 上报终点事件
	 */
	public static String insertEndEventSql(int pId, int psId, int resId,
			int resType, long sessionId, long sourceId, long endShowTime) {

		String sql = "insert into events"
				+ "(pageId, posId, resId, resType, sessionId, type, sourceId, startShowTime, endShowTime) values"
				+ "(%d, %d, %d, %d, %d, %d, %d, %d, %d)";

		// The arguments follow the column order, which puts type before sourceId, unlike
		// insertStartEventSql; the literal 2 fills the type column.
		return String.format(sql, pId, psId, resId, resType,
				sessionId, 2, sourceId, sessionId, endShowTime);
	}

	/**
	 * 查找未关闭的起点事件
	 */
	public static String openEventCondition(int pId, int psId, int resId,
			int resType, long sessionId) {

		// Returns a bare WHERE condition with no "where" keyword. It matches rows of this page,
		// position, resource and session that are not type 2 and have no positive endShowTime yet.
		return String
				.format("type != 2 and pageId = %d and posId = %d and resId = %d and resType = %d and sessionId = %d and endShowTime <= 0",
						pId, psId, resId, resType, sessionId);
	}

	/**
	 * 将未关闭的起点事件关闭
	 */
	public static String endOpenEventsSql(int pId, long sessionId,
			long endShowTime) {

		// Sets the end time on every still-open row of the page in that session, whatever its type
		// or resId; rows whose endShowTime is already positive are left alone.
		String sql = "update events set endShowTime = %d where pageId = %d and sessionId = %d and endShowTime <= 0";

		return String.format(sql, endShowTime, pId, sessionId);
	}

	public static String insertPageEventSql(Context context, int pId,
			long sessionId, long startShowTime) {
		// The network code is stored with the page row and later read back as the payload's
		// netMode.
		int netModeCode = getNetModeCode(context);

		String sql = "insert into events"
				+ "(pageId, netMode, sessionId, startShowTime) values"
				+ "(%d, %d, %d, " + startShowTime + ")";

		return String.format(sql, pId, netModeCode, sessionId);
	}

	/**
	 * Maps connectivity to payload codes: 5 with no network, 10 on Wi-Fi, 30 otherwise. isWifi is
	 * only asked once a network is known to be available.
	 */
	private static int getNetModeCode(Context ctx) {
		int netMode;

		if (!NetworkUtils.isNetworkAvailable(ctx)) {
			netMode = 5;
		} else if (NetworkUtils.isWifi(ctx)) {
			netMode = 10;
		} else {
			netMode = 30;
		}

		return netMode;
	}

	public static ContentValues startEventValues(long startShowTime) {
		ContentValues values = new ContentValues();

		// 1是起点事件
		values.put("type", 1);
		values.put("startShowTime", startShowTime);

		return values;
	}

	public static ContentValues endEventValues(long endShowTime) {
		ContentValues values = new ContentValues();

		// 2是终点事件
		values.put("type", 2);
		values.put("endShowTime", endShowTime);

		return values;
	}

	/**
	 * 根据数据库信息生成并上报事件数据
	 */
	public static void reportEvents(Context context, boolean isPageOnly,
			int pId) {

		// extra holds the WHERE condition that picks the rows to send. The same condition is
		// reused at the end to delete those rows after a successful post.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			// 无网络时不拼装数据
			return;
		}

		Cursor sessionCursor = null;

		Cursor cursor = null;

		String extra = null;

		try {

			int count;

			if (isPageOnly) {
				extra = "pageId = " + pId;
				// With count fixed at 1, the later count <= 6 test always holds on this path.
				count = 1;
			} else {

				// Picks the 20 highest session ids; the rows of older sessions stay in the table
				// for a later call.
				sessionCursor = EventDatabase
						.getInstance(context)
						.rawQuery("select sessionId from events group by sessionId order by sessionId desc limit 20");

				if (sessionCursor == null) {
					return;
				}

				String sids = "";

				// count is the number of distinct sessions found, from 0 to 20.
				count = sessionCursor.getCount();

				if (count != 0) {
					while (sessionCursor.moveToNext()) {
						sids += (sessionCursor.getLong(0) + ",");
					}

					// Drops the trailing comma: sessions 12 and 9 give "12,9," and become "12,9".
					sids = sids.substring(0, sids.length() - 1);

					sessionCursor.close();

					extra = "sessionId in (" + sids + ")";

				} else {
					return;
				}
			}

			cursor = EventDatabase.getInstance(context)
					.rawQuery("select * from events where " + extra);

			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return;
				}
			} else {
				return;
			}

			// Rows are grouped by sessionId in a HashMap, so the order of sessions in the payload
			// is not fixed.
			HashMap<Long, ArrayList<EventRecord>> sessions = new HashMap<Long, ArrayList<EventRecord>>();

			int idx_pId = cursor.getColumnIndexOrThrow("pageId");
			int idx_psId = cursor.getColumnIndexOrThrow("posId");
			int idx_resId = cursor.getColumnIndexOrThrow("resId");
			int idx_sourceId = cursor.getColumnIndexOrThrow("sourceId");
			int idx_netMode = cursor.getColumnIndexOrThrow("netMode");

			int idx_startShowTime = cursor
					.getColumnIndexOrThrow("startShowTime");
			int idx_endShowTime = cursor.getColumnIndexOrThrow("endShowTime");

			int idx_eventType = cursor.getColumnIndexOrThrow("type");

			int idx_resType = cursor.getColumnIndexOrThrow("resType");

			int idx_sessionId = cursor.getColumnIndexOrThrow("sessionId");

			while (cursor.moveToNext()) {

				long sessionId = cursor.getLong(idx_sessionId);

				if (!sessions.containsKey(sessionId)) {
					sessions.put(sessionId, new ArrayList<EventRecord>());
				}

				EventRecord event = new EventRecord();
				event.sessionId = sessionId;

				event.pageId = cursor.getInt(idx_pId);

				event.posId = cursor.getInt(idx_psId);

				event.sourceId = cursor.getInt(idx_sourceId);

				event.resId = cursor.getInt(idx_resId);

				event.netMode = cursor.getInt(idx_netMode);

				event.startShowTime = cursor.getLong(idx_startShowTime);

				event.endShowTime = cursor.getLong(idx_endShowTime);

				event.type = cursor.getInt(idx_eventType);

				event.resType = cursor.getInt(idx_resType);

				sessions.get(sessionId).add(event);
			}

			cursor.close();

			JSONArray items = new JSONArray();

			boolean hasClick = false;

			for (long sessionId : sessions.keySet()) {

				ArrayList<EventRecord> events = sessions.get(sessionId);

				JSONObject pageItem = new JSONObject();

				// The first row of each session supplies pId, netMode and the page showTime. The
				// query has no ORDER BY, so which row comes first depends on the database.
				EventRecord firstItem = events.get(0);

				// 填页面id
				pageItem.put("pId", firstItem.pageId);

				// 填网络类型
				pageItem.put("netMode", firstItem.netMode);

				// A duration counts only if it lies in (0, 86400000]. For example, start 1000 and
				// end 6000 give 5000. A row still open has endShowTime 0 or less, so its
				// difference is negative and it is reported as 0.
				long showTime = firstItem.endShowTime - firstItem.startShowTime;

				if (showTime > 0 && showTime <= 86400000) {
					pageItem.put("showTime", showTime);
				} else {
					pageItem.put("showTime", 0);
				}

				// A single-row session gives the page time; if its resId is nonzero it is also
				// listed as a resource under con.
				if (events.size() == 1) {
					pageItem.put("time", getStartTime(firstItem));

					if (firstItem.resId != 0) {
						JSONArray conArray = new JSONArray();

						appendEventJson(firstItem, conArray);

						// Any resource row of type 1 sets hasClick, which lets a page-only upload
						// go out on mobile data.
						if (firstItem.type == 1) {
							hasClick = true;
						}

						pageItem.put("con", conArray);
					}

				} else {

					JSONArray conArray = new JSONArray();

					boolean gotTime = false;

					for (EventRecord item : events) {

						// Rows with resId 0 are page rows. If several exist, the last one read
						// sets time, and every other row goes into con.
						if (item.resId == 0) {
							// resId为0的是页面事件，取其时间
							pageItem.put("time", getStartTime(item));
							gotTime = true;
						} else {
							appendEventJson(item, conArray);

							if (item.type == 1) {
								hasClick = true;
							}
						}
					}

					if (!gotTime) {
						pageItem.put("time", getStartTime(firstItem));
					}

					pageItem.put("con", conArray);
				}

				items.put(pageItem);
			}

			if (items.length() == 0) {
				return;
			}

			// 按页面上报时，非WiFi且数据不足时暂不上报
			if (isPageOnly && !NetworkUtils.isWifi(context) && count <= 6 && !hasClick) {
				return;
			}

			// 上报前，先保证已经注册过
			registerTerminal(context);

			// registerTerminal stores an empty id when registration fails, so this check also
			// stops the upload in that case.
			if (TextUtils.isEmpty(HttpRequest.getTerminalId(context))) {
				// 未注册成功，返回
				return;
			}

			JSONObject items_json = new JSONObject();
			items_json.put("items", items);
			String itemString = items_json.toString();
			HashMap<String, String> params = new HashMap<String, String>();
			// The JSON string is both the signed content and the body of the post, so it must not
			// change between these two steps.
			fillSignedParams(params, context, itemString);

			HttpResponse2 response = new HttpRequest(
					"http://stats.example/action/commonaction/5").post(params,
					itemString, "1.1");
			if (!response.isSuccess()) {
				Log.e("EventReporter", "errrrr");
				return;
			}

			// Rows are deleted only after success, so a failed post or an exception leaves them
			// for the next call.
			EventDatabase.getInstance(context).execSQL("delete from events where " + extra);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Early returns skip the explicit close calls, so the cursors are closed here.
			if (sessionCursor != null && !sessionCursor.isClosed()) {
				sessionCursor.close();
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	private static void appendEventJson(EventRecord item, JSONArray conArray)
			throws JSONException {

		// posId and resType are left out of the item when they are not positive; resId, type and
		// SourceID are always written.
		JSONObject subItem = new JSONObject();

		if (item.posId > 0) {
			subItem.put("psId", item.posId);
		}

		subItem.put("resId", item.resId);

		subItem.put("type", item.type);

		if (item.resType > 0) {
			subItem.put("resType", item.resType);
		}

		subItem.put("SourceID", item.sourceId);

		// A negative start time falls back to the current clock, which is then clamped by
		// toValidSeconds.
		if (item.startShowTime >= 0) {
			subItem.put("time", getStartTime(item));
		} else {
			subItem.put("time", toValidSeconds(System.currentTimeMillis()));
		}

		// Uses the same (0, 86400000] window as the page showTime, with 0 for anything outside it.
		long showTime = item.endShowTime - item.startShowTime;

		if (showTime > 0 && showTime <= 86400000) {
			subItem.put("showTime", showTime);
		} else {
			subItem.put("showTime", 0);
		}

		conArray.put(subItem);
	}

	private static long getStartTime(EventRecord item) {
		return toValidSeconds(item.startShowTime);
	}

	private static long toValidSeconds(long ms) {

		// Converts milliseconds to whole seconds and replaces anything outside the open range with
		// the lower bound. For example, 0 ms gives 0 s, which is returned as 1445875200.
		long s = ms / 1000;

		if (s > 1445875200 && s < 1893427200) {
			return s;
		} else {
			return 1445875200;
		}
	}

	/**
	 * 先注册获取terminalId信息
	 * 
	 * @throws JSONException
	 */
	private static void registerTerminal(Context context) throws JSONException {
		// 尚未获取terminalId时才注册
		if (TextUtils.isEmpty(HttpRequest.getTerminalId(context))) {
			// Runs only while no terminal id is stored. On success, getString throws JSONException
			// if TerminalID is missing, and the exception reaches the caller's catch.
			String deviceInfo = buildDeviceInfoJson(context);

			HashMap<String, String> params = new HashMap<String, String>();
			fillSignedParams(params, context, deviceInfo);

			HttpResponse2 response = new HttpRequest(
					"http://stats.example/action/commonaction/7").post(params,
					deviceInfo, "1.1");

			if (response.isSuccess()) {

				JSONObject jsonObject = new JSONObject(response.getBody());

				String terminalId = jsonObject.getString("TerminalID");

				if (!TextUtils.isEmpty(terminalId)) {
					HttpRequest.setTerminalId(context, terminalId);
				}

			} else {
				// 注册失败也要保存
				HttpRequest.setTerminalId(context, "");
			}
		}
	}

	/**
	 * 上报CPC数据
	 */
	public static void uploadCpcEvents(Context context) {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			// 无网络时不拼装数据
			return;
		}

		Cursor cursor = null;

		try {

			// Unlike reportEvents, this registers before checking whether any rows exist.
			registerTerminal(context);

			if (TextUtils.isEmpty(HttpRequest.getTerminalId(context))) {
				return;
			}

			ArrayList<EventRecord> events = new ArrayList<EventRecord>();

			cursor = EventDatabase.getInstance(context)
					.rawQuery("select * from events_cpc");

			// Reads only ids, netMode and resType. The stored netMode is not used, because the
			// payload takes the current code from getNetModeCode.
			if (cursor != null && cursor.getCount() != 0) {

				int idx_psId = cursor.getColumnIndexOrThrow("posId");

				int idx_resId = cursor.getColumnIndexOrThrow("resId");

				int idx_sourceId = cursor.getColumnIndexOrThrow("sourceId");

				int idx_netMode = cursor.getColumnIndexOrThrow("netMode");

				int idx_resType = cursor.getColumnIndexOrThrow("resType");

				while (cursor.moveToNext()) {

					EventRecord event = new EventRecord();

					event.posId = cursor.getInt(idx_psId);

					event.sourceId = cursor.getInt(idx_sourceId);

					event.resId = cursor.getInt(idx_resId);

					event.netMode = cursor.getInt(idx_netMode);

					event.resType = cursor.getInt(idx_resType);

					events.add(event);
				}

			} else {
				return;
			}

			cursor.close();

			JSONArray items = new JSONArray();

			// Each row becomes its own item with pId 0, type 2 and the current time, so there is
			// no grouping by session.
			for (EventRecord event : events) {

				JSONArray conArray = new JSONArray();

				JSONObject subItem = new JSONObject();

				subItem.put("psId", event.posId);

				subItem.put("resId", event.resId);

				subItem.put("type",2);

				subItem.put("resType", event.resType);

				subItem.put("time",toValidSeconds(System.currentTimeMillis()));

				subItem.put("sourceId", event.sourceId);

				conArray.put(subItem);

				JSONObject pageItem = new JSONObject();

				pageItem.put("pId", 0);

				pageItem.put("netMode", getNetModeCode(context));

				pageItem.put("con",conArray);

				items.put(pageItem);
			}

			JSONObject items_json = new JSONObject();
			items_json.put("items", items);
			String itemString = items_json.toString();
			HashMap<String, String> params = new HashMap<String, String>();
			fillSignedParams(params, context, itemString);

			HttpResponse2 response = new HttpRequest(
					"http://stats.example/action/commonaction/5").post(params,
					itemString, "1.1");
			// On success every events_cpc row is deleted, including any inserted after the query
			// ran.
			if (response.isSuccess()) {
				EventDatabase.getInstance(context).execSQL("delete from events_cpc");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * 填充签名参数
	 */
	public static void fillSignedParams(HashMap<String, String> params,
			Context context, String itemString) {

		// A null map makes this a no-op; a null body is signed as an empty string.
		if (params == null) {
			return;
		}

		if (itemString == null) {
			itemString = "";
		}

		try {

			// Writes only 10 or 30, never 5, and overwrites the shared static field on every call.
			if (NetworkUtils.isWifi(context)) {
				netMode = "10";
			} else {
				netMode = "30";
			}

			String terminalID = HttpRequest.getTerminalId(context);

			params.put("NetMode", netMode);

			params.put("ProtocolVersion", "1.1");

			params.put("TerminalID", terminalID);

			// The signature covers netMode, protocol version, terminal id, body and a fixed key,
			// in that order. The server must join the same values in the same order.
			params.put("Sign", SignUtils.sign("" + netMode + ""
					+ "1.1" + terminalID + itemString
					+ "YOUR_SIGN_KEY"));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 构建当前设备信息的JSON 对象
	 */
	public static String buildDeviceInfoJson(Context context) {

		try {

			// Each device field is computed once while its static is null and then reused by later
			// calls.
			if (phoneModel == null) {
				phoneModel = HttpRequest.encode(Build.MODEL);
			}
			if (osVersion == null) {
				osVersion = HttpRequest.encode(Build.VERSION.RELEASE);
			}
			if (imei == null) {
				imei = HttpRequest
						.encode(NetworkUtils.getImei(context));
			}
			if (imsi == null) {
				imsi = HttpRequest.encode(NetworkUtils
						.getImsi(context));
			}

			if (deviceId == null) {
				deviceId = URLEncoder.encode(
						NetworkUtils.getDuid(context), "UTF-8");
			}

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("SupPhone", phoneModel);

			jsonObject.put("SupFirm", osVersion);
			jsonObject.put("Platform", 4);
			jsonObject.put("Channel", HttpRequest.getChannel(context));

			jsonObject.put("DivideVersion", HttpRequest
					.getDivideVersion(context));

			jsonObject.put("Duid", deviceId);

			jsonObject.put("Pid", HttpRequest.getPid(context));

			jsonObject.put("Imsi", imsi);

			jsonObject.put("Imei", imei);

			return jsonObject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception while collecting or encoding gives null. registerTerminal still posts it,
		// and fillSignedParams signs it as an empty string.
		return null;
	}

}
