package com.zensalio.bundle;

/**
 * 过滤器语法错误之后将会抛出异常
 * 
 */
public class InvalidSyntaxException extends Exception {
	/**
	 * 发生错误的过滤器
	 * 
	 */
	private transient String filter;

	/**
	 * 创建一个<tt>InvalidSyntaxException</tt> 
	 * 
	 * @param msg the  message.
	 * @param filter the invalid filter string.
	 */
	public InvalidSyntaxException(String msg, String filter) {
		super(msg);
		// The filter field is transient, so a deserialized exception returns null from getFilter.
		this.filter = filter;
	}

	/**
	 * Returns the filter string that generated this <tt>InvalidSyntaxException</tt>.
	 * 
	 * @return the invalid filter string.
	 * @see Filter
	 */
	public String getFilter() {
		return filter;
	}
}
