package com.nd.hilauncherdev.menu.personal.icompaign;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the host launcher's campaign service interface
 * (com.nd.hilauncherdev.menu.personal.icompaign.ICompaignService), written in plain Java instead
 * of AIDL. No service implements it here, so a bind finds nothing, as on a phone without that
 * launcher.
 */
public interface ICompaignService extends IInterface {
	void downLoadThemeById(String id) throws RemoteException;

	/**
	 * @return {"Data":{"nickName":...}} for a signed-in user
	 */
	String hasLogin() throws RemoteException;

	abstract class Stub extends Binder implements ICompaignService {
		private static final String DESCRIPTOR = "com.nd.hilauncherdev.menu.personal.icompaign.ICompaignService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service behind a binder of this process; null for any other binder.
		 */
		public static ICompaignService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof ICompaignService ? (ICompaignService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
