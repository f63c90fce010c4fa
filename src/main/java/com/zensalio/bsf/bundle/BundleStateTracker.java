/*
 * Keeps the framework's installedBundles and activeBundles maps, both keyed by package name, in
 * step with bundle lifecycle events, and logs each change. An uninstall drops the bundle from both
 * maps. A start moves its entry from installed to active, and a stop moves it back, each only if
 * the entry is in the source map. Null events and other event types leave both maps unchanged.
 */
package com.zensalio.bsf.bundle;

import com.zensalio.bsf.util.Logger;
import com.zensalio.bundle.Bundle;
import com.zensalio.bundle.BundleEvent;
import com.zensalio.bundle.BundleListener;

final class BundleStateTracker implements BundleListener {
	final BundleFramework manager;
	
	BundleStateTracker(BundleFramework manager) {
		super();
		this.manager = manager;
	}
	
	@Override
	public final void bundleChanged(BundleEvent event) {
		if (event != null) {
			String packageName = event.getBundle().getPackageName();
			switch (event.getType()) {
				case BundleEvent.UNINSTALLED:
					this.manager.installedBundles.remove(packageName);
					this.manager.activeBundles.remove(packageName);
					Logger.debug(this.manager.tag, new StringBuilder("bundle").append(packageName).append("已经卸载").toString());
					break;
				case BundleEvent.STARTED:
					Logger.debug(this.manager.tag, new StringBuilder("bundle").append(packageName).append("正常运行").toString());
					// A start for a bundle with no installed entry, for example one that is
					// already active, is only logged.
					Bundle installed = this.manager.installedBundles.get(packageName);
					if (installed != null) {
						this.manager.installedBundles.remove(packageName);
						this.manager.activeBundles.put(packageName, installed);
					}
					break;
				case BundleEvent.STOPPED:
					Logger.debug(this.manager.tag, new StringBuilder("bundle").append(packageName).append("已经停止").toString());
					Bundle active = this.manager.activeBundles.get(packageName);
					if (active != null) {
						this.manager.activeBundles.remove(packageName);
						this.manager.installedBundles.put(packageName, active);
					}
					break;
				default:
					break;
			}
		}
	}
}
