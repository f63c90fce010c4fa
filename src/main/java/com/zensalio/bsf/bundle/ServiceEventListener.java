package com.zensalio.bsf.bundle;

import com.zensalio.bundle.ServiceEvent;

/**
 * Told of each service event inside the framework.
 */
public interface ServiceEventListener {
	public void onServiceEvent(ServiceEvent event);
}
