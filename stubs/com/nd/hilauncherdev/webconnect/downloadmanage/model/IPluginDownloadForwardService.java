package com.nd.hilauncherdev.webconnect.downloadmanage.model;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stands in for the host launcher's AIDL interface of its forward download service, written as
 * plain Java. The service runs in this process, so the binder is always local.
 */
public interface IPluginDownloadForwardService extends IInterface {

	/** JSON array of the service's tasks */
	String getDownloadTasks() throws RemoteException;

	abstract class Stub extends Binder implements IPluginDownloadForwardService {
		private static final String DESCRIPTOR = "com.nd.hilauncherdev.webconnect.downloadmanage.model.IPluginDownloadForwardService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPluginDownloadForwardService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IPluginDownloadForwardService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
