package com.zensalio.bsf.net.callback;

/**
 * Stand-in for the async HTTP helper's request status (a copy of AQuery's AjaxStatus kept in this
 * package): the HTTP code, or NETWORK_ERROR when the request did not reach the server.
 */
public class AjaxStatus {
	public static final int NETWORK_ERROR = -101;

	private final int code;

	public AjaxStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
