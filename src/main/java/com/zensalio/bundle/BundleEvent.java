package com.zensalio.bundle;

import java.util.EventObject;

/**
 * A change in a bundle's life cycle, given to BundleListeners.
 */
public class BundleEvent extends EventObject {
	public static final int UNINSTALLED = 1;
	public static final int STARTED = 2;
	public static final int STOPPED = 4;

	private final int type;

	public BundleEvent(int type, Bundle bundle) {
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
