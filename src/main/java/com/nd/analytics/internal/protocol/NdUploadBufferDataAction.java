/*
 * Builds one JSON upload of buffered analytics rows (sessions, events, accumulated event counts
 * and exception stacks), read in ascending order from NdBufferData, and deletes those rows once a
 * reply has been consumed. buildUploadPayload stores each table's MaxId in a field, and
 * consumeDownloadPayload later deletes rows up to those ids, so one instance must build before it
 * consumes. mContinus is raised when a section reaches its size threshold, and completed() reports
 * this to the caller. When no table has rows, no payload is produced.
 */
package com.nd.analytics.internal.protocol;

import android.content.Context;
import android.text.TextUtils;

import com.nd.analytics.internal.Constant;
import com.nd.analytics.internal.NdBufferData;
import com.nd.analytics.internal.PhoneProperty;
import com.nd.analytics.internal.entity.DbList;
import com.nd.analytics.internal.entity.Event;
import com.nd.analytics.internal.entity.EventAcc;
import com.nd.analytics.internal.entity.ExceptionStack;
import com.nd.analytics.internal.entity.Session;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NdUploadBufferDataAction extends NdProtocol {
	private static final int ACTION_ID = 6;
	/**
	 * A section with more than 900 rows marks the upload as incomplete; this value does not limit
	 * how many rows are written.
	 */
	private final int MAX_COUNT = 900;
	
	/**
	 * Highest row id sent for each table; -1 means that table had no rows in this payload, so
	 * nothing is deleted from it.
	 */
	private long mSessionMId = -1;
	private long mExceptionMId = -1;
	private long mEventMId = -1;
	private long mEventAccMId = -1;
	
	/**
	 * Only ever set to true, so once raised, this instance keeps reporting that sending is not
	 * finished.
	 */
	private boolean mContinus = false;
	
	public NdUploadBufferDataAction(Context context) {
		super(context);

		mActionId = ACTION_ID;
		mEncryptType = 3;
		mUrl = "http://analytics.example/api2.ashx";
	}
	
	@Override
	protected String buildUploadPayload() {
		// set once any section has been fully written; nothing to send otherwise
		boolean hasData = false;
		JSONObject root = new JSONObject();
		
		try {
			root.put("IMEI", PhoneProperty.getIMEI());
			String CUID = PhoneProperty.getCUID();
			if (!TextUtils.isEmpty(CUID)) {
				root.put("CUID", CUID);
			}
			root.put("AppVersion", PhoneProperty.getAppVersion());
			
			String channel = Constant.customParamBuilder.getChannel();
			if (TextUtils.isEmpty(channel)) {
				channel = Constant.channel;
			}
			if (!TextUtils.isEmpty(channel)) {
				root.put("Channel", channel);
			}
			
			//当前发送数据的时间
			root.put("SendTime", System.currentTimeMillis());
			root.put("TimeZone", PhoneProperty.getTimeZone());
			
			// Each session becomes {"Uid" when non-empty, "Times": [start, stop]}.
			DbList dbList = NdBufferData.getSessionAscend();
			List<Session> sessions = dbList.list;
			if (null != sessions && sessions.size() > 0) {
				mSessionMId = dbList.MaxId;

				JSONArray jasons = new JSONArray();
				for (Session session : sessions) {
					JSONObject json = new JSONObject();
					if (!TextUtils.isEmpty(session.uid)) {
						json.put("Uid", session.uid);
					}
					
					JSONArray times = new JSONArray();
					times.put(session.start);
					times.put(session.stop);
					json.put("Times", times);
					jasons.put(json);
				}

				root.put("Sessions", jasons);
				if (sessions.size() > MAX_COUNT) {
					mContinus = true;
				}
				hasData = true;
			}
			
			dbList = NdBufferData.getEventAscend();
			List<Event> events = dbList.list;
			if (null != events && events.size() > 0) {
				mEventMId = dbList.MaxId;
				
				JSONArray jasons = new JSONArray();

				for (Event event : events) {
					JSONObject json = new JSONObject();
					json.put("EventID", event.eventId);
					if (event.moduleId > 0) {
						json.put("ModuleID", event.moduleId);
					}

					if (!TextUtils.isEmpty(event.uid)) {
						// Uid keeps at most 200 characters; a 250-character uid sends characters 0
						// to 199.
						if (event.uid.length() > 200) {
							json.put("Uid", event.uid.substring(0, 200));
						} else {
							json.put("Uid", event.uid);
						}
					}
					
					json.put("Time", event.time);
					// Session is sent modulo one day in milliseconds, so 90000000 becomes 3600000.
					json.put("Session", event.session % 86400000L);
					
					if (!TextUtils.isEmpty(event.label)) {
						// Labels keep at most 50 characters, and ExtentData below keeps at most
						// 200.
						if (event.label.length() > 50) {
							json.put("Label", event.label.substring(0, 50));
						} else {
							json.put("Label", event.label);
						}
					}
					if (!TextUtils.isEmpty(event.params)) {
						// Params that are not JSON are left out; the event is still sent.
						try {
							JSONObject jParamsJson = new JSONObject(event.params);  
							json.put("Params", jParamsJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (!TextUtils.isEmpty(event.extra)) {
						if (event.extra.length() > 200) {
							json.put("ExtentData", event.extra.substring(0, 200));
						} else {
							json.put("ExtentData", event.extra);
						}
					}
					jasons.put(json);
				}
				root.put("Events", jasons);
				if (events.size() > MAX_COUNT) {
					mContinus = true;
				}
				hasData = true;
			}
			
			// Accumulated events carry a Count and send no Uid, Session or Params.
			dbList = NdBufferData.getEventAccAscend();
			List<EventAcc> accs = dbList.list;
			if (null != accs && accs.size() > 0) {
				mEventAccMId = dbList.MaxId;
				
				JSONArray jasons = new JSONArray();

				for (EventAcc acc : accs) {
					JSONObject json = new JSONObject();
					
					json.put("EventID", acc.eventId);
					if (acc.moduleId > 0) {
						json.put("ModuleID", acc.moduleId);
					}
					
					json.put("Time", acc.time);
					if (!TextUtils.isEmpty(acc.label)) {
						if (acc.label.length() > 50) {
							json.put("Label", acc.label.substring(0, 50));
						} else {
							json.put("Label", acc.label);
						}
					}
					json.put("Count", acc.count);
					jasons.put(json);
				}

				root.put("EventTotal", jasons);
				if (accs.size() > MAX_COUNT) {
					mContinus = true;
				}
				hasData = true;
			}
			
			
			dbList = NdBufferData.getExceptionAscend();
			List<ExceptionStack> stacks = dbList.list;
			if (null != stacks && stacks.size() > 0) {
				mExceptionMId = dbList.MaxId;
				
				JSONArray jasons = new JSONArray();

				for (ExceptionStack stack : stacks) {
					JSONObject json = new JSONObject();
					// The log text keeps at most 2000 characters; content is read without an empty
					// or null check.
					if (stack.content.length() > 2000) {
						json.put("Log", stack.content.substring(0, 2000));
					} else {
						json.put("Log", stack.content);
					}
					json.put("Time", stack.time);
					if (!TextUtils.isEmpty(stack.version)) {
						json.put("AppVersion", stack.version);
					}
					jasons.put(json);
				}

				root.put("Exceptions", jasons);
				// Exceptions use their own threshold of 100 rows or more instead of MAX_COUNT.
				if (stacks.size() >= 100) {
					mContinus = true;
				}
				hasData = true;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Null when every table was empty.
		return hasData ? root.toString() : null;
	}

	@Override
	protected void consumeDownloadPayload(String payload) {
		// Deletions run after the base class handles the reply, and each deletes ids less than or
		// equal to the captured MaxId, so rows buffered after the build are kept.
		super.consumeDownloadPayload(payload);
		
		if (mSessionMId >= 0) {
			NdBufferData.deleteSessionLessEqual(mSessionMId);
		}
		if (mEventMId >= 0) {
			NdBufferData.deleteEventLessEqual(mEventMId);
		}
		if (mEventAccMId >= 0) {
			NdBufferData.deleteEventAccLessEqual(mEventAccMId);
		}
		
		if (mExceptionMId >= 0) {
			NdBufferData.deleteExceptionStackLessEqual(mExceptionMId);
		}
	}
	
	/**
	 * 是否发送完毕
	 */
	public boolean completed() {
		// Returns false once any section reached its threshold during a build.
		return !mContinus;
	}
}
