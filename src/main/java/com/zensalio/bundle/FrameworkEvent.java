package com.zensalio.bundle;

import java.util.EventObject;

/**
 * A change in the framework's state, given to FrameworkListeners.
 */
public class FrameworkEvent extends EventObject {
	public static final int STARTED = 1;
	public static final int ERROR = 2;

	private final int type;

	public FrameworkEvent(int type, Bundle bundle) {
		super(bundle);
		this.type = type;
	}

	public Bundle getBundle() {
		return (Bundle) getSource();
	}

	public int getType() {
		return type;
	}
}
