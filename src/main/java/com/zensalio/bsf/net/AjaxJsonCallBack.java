/*
 * Base callback for JSON requests. It logs the response, parses it on a shared background executor
 * into a BaseInfo envelope, and converts data through the subclass's correctCallback. It then
 * reports status, error code, message and result to a BizCallback on the UI thread. The parent
 * callback runs right after the parse job is queued, not after the job finishes.
 */
package com.zensalio.bsf.net;

import com.zensalio.bsf.entity.BaseInfo;
import com.zensalio.bsf.net.callback.AjaxCallback;
import com.zensalio.bsf.net.callback.AjaxStatus;
import com.zensalio.bsf.net.util.AQUtility;
import com.zensalio.bsf.util.JsonUtil;
import com.zensalio.bsf.util.Logger;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @ClassName: AjaxJsonCallBack
 * @Description: ajax回调json基类
 * 
 * @param <T>
 *            json的data部分泛型对象
 */
public abstract class AjaxJsonCallBack<K, T, Result> extends AjaxCallback<K> {
	static final String TAG = AjaxJsonCallBack.class.getSimpleName();

	private static ExecutorService fetchExe;
	/**
	 * A pool size of 1 makes parse jobs from every instance run one at a time, in the order they
	 * were submitted.
	 */
	private static int NETWORK_POOL = 1;

	BizCallback<Result> bizCallback;

	public AjaxJsonCallBack(BizCallback<Result> callBack) {
		this.bizCallback = callBack;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void callback(String url, K object, final AjaxStatus status) {
		// object may be null when the request failed.
		Logger.debug(TAG, String.valueOf(object));

		final K json = object;
		executeCallback(new Runnable() {
			@Override
			public void run() {
				String errorCode = null;
				String tipMsg = null;
				Result data = null;
				// Stays failed unless the envelope parses and ret equals RET_SUCCESS.
				int reStatus = BizCallback.STATUS_FAILED;
				try {
					if (status != null && status.getCode() == 200) {
						HashMap<String, Object> jsonMap = JsonUtil.parseToMap(json.toString());
						BaseInfo<T> base = new BaseInfo<T>();
						// A missing or non-integer ret throws here, and the catch then reports the
						// parse-error message with status failed.
						base.ret = (Integer) jsonMap.get("ret");
						base.errorCode = (String) jsonMap.get("errorCode");
						base.msg = (String) jsonMap.get("msg");
						base.data = (T) jsonMap.get("data");
						// Example: ret 0 gives success with correctCallback's result; ret -1 keeps
						// status failed and data null, but errorCode and msg are still passed on.
						if (base.ret == BaseInfo.RET_SUCCESS) {
							data = correctCallback(base.data);
							reStatus = BizCallback.STATUS_SUCESS;
						}
						errorCode = base.errorCode;
						tipMsg = base.msg;
					} else {
						// -101: the request did not reach the server
						if (AjaxStatus.NETWORK_ERROR == status.getCode()) {
							// Any non-200 code other than NETWORK_ERROR gives an empty message.
							tipMsg = "网络请求失败";
						} else {
							tipMsg = "";
						}

					}
				} catch (Exception e) {
					tipMsg = "解析数据发生异常";
					Logger.error(TAG, e, e.getMessage());
				}
				if (null != bizCallback) {
					// The result is delivered directly when already on the UI thread and posted
					// there otherwise; exceptions thrown by bizCallback are logged, not passed on.
					if (AQUtility.isUIThread()) {
						try {
							bizCallback.callback(reStatus, errorCode, tipMsg, data);
						} catch (Exception e) {
							Logger.error(TAG, e, e.getMessage());
						}
					} else {
						final int fs = reStatus;
						final String fe = errorCode;
						final String fm = tipMsg;
						final Result fd = data;
						AQUtility.post(new Runnable() {
							@Override
							public void run() {
								try {
									bizCallback.callback(fs, fe, fm, fd);
								} catch (Exception e) {
									Logger.error(TAG, e, e.getMessage());
								}
							}
						});
					}
				}
			}
		});
		super.callback(url, object, status);
	}

	public void executeCallback(Runnable runn) {
		if (null == fetchExe) {
			fetchExe = Executors.newFixedThreadPool(NETWORK_POOL);
		}
		fetchExe.execute(runn);
	}

	public abstract Result correctCallback(T bodyData);
}
