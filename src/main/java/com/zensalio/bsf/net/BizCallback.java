package com.zensalio.bsf.net;

/**
 * 业务回掉接口
 * 
 */
public interface BizCallback<T> {
	/**
	 * 成功
	 */
	public static final int STATUS_SUCESS = 1;
	/**
	 * 失败
	 */
	public static final int STATUS_FAILED = 0;

	/**
	 * 业务回调
	 * 
	 * @param status
	 *            回调状态
	 * @param errorCode
	 *            后台的错误码
	 * @param msg
	 *            差错错误提示信息
	 * @param data
	 *            返回的对象
	 */
	public void callback(int status, String errorCode, String msg, T data);

}
