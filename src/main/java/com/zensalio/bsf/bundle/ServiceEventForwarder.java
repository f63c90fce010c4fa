/*
 * Posts each service event to the EventDispatcher singleton as a pooled Android Message, with what
 * set to 2 and the event as obj; an exception while sending is printed and swallowed, so it never
 * reaches the caller.
 */
package com.zensalio.bsf.bundle;

import android.os.Message;

import com.zensalio.bundle.ServiceEvent;

final class ServiceEventForwarder implements ServiceEventListener {
	final BundleFramework manager;
	
	ServiceEventForwarder(BundleFramework manager) {
		super();
		this.manager = manager;
	}
	
	@Override
	public final void onServiceEvent(ServiceEvent event) {
		Message message = Message.obtain();
		message.what = 2;
		message.obj = event;
		try { 
			EventDispatcher.getInstance().sendMessage(message);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
}
