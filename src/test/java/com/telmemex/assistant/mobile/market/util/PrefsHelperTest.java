/*
 * Checks DeviceUtil.isSameVersion against the package info that Robolectric's package manager
 * holds: it holds for the app as installed and stops holding once the versionCode is raised.
 */
package com.telmemex.assistant.mobile.market.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsHelperTest {

    @Test
    public void anUpdatedAppIsSeenAsANewVersion() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(DeviceUtil.isSameVersion(app));

        // The mutable package info is the record the shadow package manager returns to later
        // lookups, so adding one to its versionCode acts as an update without a reinstall.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        assertFalse(DeviceUtil.isSameVersion(app));
    }
}
