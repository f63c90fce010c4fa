/*
 * Keeps only the Android context from start and an int state that start, stop and shutdown move
 * between ACTIVE and RESOLVED. The two bundle maps are never filled here, so the context's
 * getBundle by name always gives null. Service listeners are added to the shared EventDispatcher
 * singleton's list, but this class registers no service that could be reported to them.
 */
package com.zensalio.bsf.bundle;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.zensalio.bundle.Bundle;
import com.zensalio.bundle.BundleContext;
import com.zensalio.bundle.BundleListener;
import com.zensalio.bundle.FrameworkListener;
import com.zensalio.bundle.ServiceListener;
import com.zensalio.bundle.ServiceReference;
import com.zensalio.bundle.apkplug.launch.FrameworkInstance;

import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.cert.X509Certificate;

/**
 * Stand-in for the plug-in framework that hosts bundles (com.zensalio.bsf.bundle.BundleFramework):
 * it starts with no bundles installed, so every service look-up finds nothing and the ad helpers
 * stay inert.
 */
public class BundleFramework implements FrameworkInstance {
	final Map<String, Bundle> installedBundles = new HashMap<String, Bundle>();
	final Map<String, Bundle> activeBundles = new HashMap<String, Bundle>();
	final String tag = "BundleFramework";

	private Context androidContext;
	private int state = INSTALLED;

	private final BundleContext context = new BundleContext() {
		public Bundle getBundle(String bundleName) {
			Bundle bundle = activeBundles.get(bundleName);
			return bundle != null ? bundle : installedBundles.get(bundleName);
		}

		public Bundle[] getBundles() {
			return new Bundle[0];
		}

		public Context getAndroidContext() {
			return androidContext;
		}

		public ServiceReference getServiceReference(String clazz) {
			return null;
		}

		public boolean ungetService(ServiceReference reference) {
			return false;
		}

		public String getProperty(String kv) {
			return null;
		}

		public Bundle installBundle(String location, String classloader) {
			return null;
		}

		public Bundle getBundle() {
			return BundleFramework.this;
		}

		public void addBundleListener(BundleListener listener) {
		}

		public void removeBundleListener(BundleListener listener) {
		}

		public ServiceReference<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
			return null;
		}

		public void addServiceListener(ServiceListener listener) {
			EventDispatcher.getInstance().serviceListeners.add(listener);
		}

		public void removeServiceListener(ServiceListener listener) {
			EventDispatcher.getInstance().serviceListeners.remove(listener);
		}

		public void addFrameworkListener(FrameworkListener listener) {
		}

		public void removeFrameworkListener(FrameworkListener listener) {
		}
	};

	@SuppressWarnings("rawtypes")
	public void start(List scanInfo, Context mcontext, DisplayMetrics dm, boolean isDebug) {
		androidContext = mcontext;
		state = ACTIVE;
	}

	public void shutdown() {
		state = RESOLVED;
	}

	public int getFrameworkStatus() {
		return state;
	}

	public BundleContext getSystemBundleContext() {
		return context;
	}

	public Bundle getSystemBundle() {
		return this;
	}

	public void setMetrics(DisplayMetrics dm) {
	}

	public URL getResource(String name) {
		return null;
	}

	public ServiceReference<?>[] getRegisteredServices() {
		return new ServiceReference<?>[0];
	}

	public BundleContext getBundleContext() {
		return context;
	}

	public String getPackageName() {
		return androidContext == null ? null : androidContext.getPackageName();
	}

	public int getVersionCode() {
		return 0;
	}

	public int getPreviousVersionCode() {
		return 0;
	}

	public void start() {
		state = ACTIVE;
	}

	public void stop() {
		state = RESOLVED;
	}

	public int getState() {
		return state;
	}

	public void update() {
	}

	public void uninstall() {
	}

	public X509Certificate getCertigicate() {
		return null;
	}

	public String getBundleActivity() {
		return null;
	}

	public String getBundleService() {
		return null;
	}

	public String getBundleReceiver() {
		return null;
	}

	public Bitmap getBundle_icon() {
		return null;
	}

	public Dictionary getHeaders() {
		return null;
	}

	public PackageInfo getPackageInfo() {
		return null;
	}
}
