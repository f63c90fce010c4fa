package com.zensalio.bundle;

/**
 * A Bundle exception used to indicate problems.
 * 
 */
public class BundleException extends Exception {
	/**
	 * Nested exception.
	 * 
	 */
	private transient Throwable throwable;

	/**
	 * Creates a <tt>BundleException</tt> with the specified message.
	 * 
	 * @param msg
	 *            the message.
	 */
	public BundleException(String msg) {
		super(msg);
		this.throwable = null;
	}

	/**
	 * Creates a <tt>BundleException</tt> with the specified message and
	 * exception cause.
	 * 
	 * @param msg
	 *            the associated message.
	 * @param cause
	 *            the cause of this exception.
	 */
	public BundleException(String msg, Throwable cause) {
		// Only the message goes to super, so getCause() stays null unless initCause is called. The
		// cause is held in a transient field, so it is lost after serialization.
		super(msg);
		this.throwable = cause;
	}

	/**
	 * Returns any nested exceptions included in this exception.
	 * 
	 * @return the nested exception; <tt>null</tt> if none.
	 */
	public Throwable getNestedException() {
		return throwable;
	}
}
