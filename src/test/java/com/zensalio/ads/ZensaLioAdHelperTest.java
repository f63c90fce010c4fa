/*
 * Checks that creating the Application brings the plug-in framework held by FrameworkFactory to
 * Bundle.ACTIVE.
 */
package com.zensalio.ads;

import static org.junit.Assert.assertEquals;

import com.zensalio.bundle.Bundle;
import com.zensalio.bundle.FrameworkFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ZensaLioAdHelperTest {

    @Test
    public void theAppsStartStartsThePlugInFramework() {
        // With lazy loading on, this call creates the Application, and its result is not needed.
        RuntimeEnvironment.getApplication();

        assertEquals(Bundle.ACTIVE, FrameworkFactory.getInstance().getFrameworkStatus());
    }
}
