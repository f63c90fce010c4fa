/*
 * Registers two listeners on EventCenter, one for type 1 and one for type 2, and feeds
 * package-added and package-removed intents straight into a new PackageChangeReceiver. The
 * installed field passes state from the install listener to the removal listener. The second test
 * dispatches a PathEvent under type 18 and expects a RuntimeException.
 */
package com.telmemex.assistant.mobile.market.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.telmemex.assistant.mobile.market.receiver.PackageChangeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventCenterTest {

    /**
     * The install listener writes this field; the removal listener clears it, but only when the
     * removed name equals it.
     */
    private String installed;

    @Test
    public void installBroadcastReachesTheListenersOfType1AndRemovalThoseOf2() {
        EventCenter.EventListener2 onInstalled = new EventCenter.EventListener2() {
            @Override
            public void onEvent(int eventType, EventCenter.Event2 event) {
                // The install event arrives as a PathEvent whose path holds the package name taken
                // from the intent's data.
                installed = ((EventCenter.PathEvent) event).path;
            }
        };
        EventCenter.EventListener2 onRemoved = new EventCenter.EventListener2() {
            @Override
            public void onEvent(int eventType, EventCenter.Event2 event) {
                // Removal arrives as a NameEvent; because the names are compared, the later null
                // check also shows that the right package was removed.
                if (((EventCenter.NameEvent) event).name.equals(installed)) {
                    installed = null;
                }
            }
        };
        EventCenter.addListener(1, onInstalled);
        EventCenter.addListener(2, onRemoved);
        Application app = RuntimeEnvironment.getApplication();
        PackageChangeReceiver receiver = new PackageChangeReceiver();

        // package:com.example.notes is the data URI form Android uses for package broadcasts.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        assertEquals("com.example.notes", installed);

        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        assertNull(installed);
    }

    @Test(expected = RuntimeException.class)
    public void anEventSentUnderAnotherTypeIsRefused() {
        // PathEvent goes with type 1 in the test above; sent under type 18 it must be refused with
        // a RuntimeException.
        EventCenter.dispatch(18, new EventCenter.PathEvent());
    }
}
