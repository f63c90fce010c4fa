package com.zensalio.bsf.bundle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zensalio.bundle.ServiceEvent;
import com.zensalio.bundle.ServiceListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands framework events to their listeners on the main thread. Message type 2 carries a
 * ServiceEvent.
 */
public class EventDispatcher extends Handler {
	private static EventDispatcher instance;

	/** The ServiceListeners added through a BundleContext. */
	final List<ServiceListener> serviceListeners = new CopyOnWriteArrayList<ServiceListener>();

	private EventDispatcher() {
		super(Looper.getMainLooper());
	}

	public static synchronized EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 2) {
			for (ServiceListener listener : serviceListeners) {
				listener.serviceChanged((ServiceEvent) msg.obj);
			}
		}
	}
}
