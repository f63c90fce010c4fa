/*
 * Carries a service reference as the event source, together with an int type.
 */
package com.zensalio.bundle;

import java.util.EventObject;

/**
 * A service that was registered or unregistered, given to ServiceListeners.
 */
public class ServiceEvent extends EventObject {
	public static final int REGISTERED = 1;
	/**
	 * Types are plain ints, and only REGISTERED and UNREGISTERING are defined here.
	 */
	public static final int UNREGISTERING = 4;

	private final int type;

	public ServiceEvent(int type, ServiceReference<?> reference) {
		super(reference);
		this.type = type;
	}

	public ServiceReference<?> getServiceReference() {
		return (ServiceReference<?>) getSource();
	}

	public int getType() {
		return type;
	}
}
