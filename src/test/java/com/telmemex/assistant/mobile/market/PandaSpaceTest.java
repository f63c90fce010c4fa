package com.telmemex.assistant.mobile.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.telmemex.assistant.mobile.market.receiver.PackageChangeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PandaSpaceTest {

    @Test
    public void screensOpeningAgainKeepOnePackageReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        PandaSpace.unregisterReceiver(app); // a receiver of an earlier test's application
        int before = packageReceivers(app);
        PandaSpace.init(Robolectric.buildActivity(Activity.class).get());
        PandaSpace.init(app);
        assertEquals(before + 1, packageReceivers(app));
    }

    private static int packageReceivers(Application app) {
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof PackageChangeReceiver) {
                receivers++;
            }
        }
        return receivers;
    }
}
