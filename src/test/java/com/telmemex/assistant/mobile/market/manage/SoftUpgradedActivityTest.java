package com.telmemex.assistant.mobile.market.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.MyAppBean;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoftUpgradedActivityTest {

    @Test
    public void listsAnInstalledAppWithANewerVersionAndUpdatesIt() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.app";
        installed.versionName = "1.0";
        installed.versionCode = 1;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // what the update server (5061) answers for it
        ApkBean apk = new ApkBean();
        apk.pkgName = "com.example.app";
        apk.appName = "Example";
        apk.appId = "42";
        apk.versionName = "2.0";
        apk.versionCode = 2;
        apk.signature = "1000";
        apk.apkUrl = "http://127.0.0.1/example.apk";
        InstalledAppUpdater.getInstalledApps().put(apk.pkgName, apk);

        SoftUpgradedActivity activity = Robolectric.buildActivity(SoftUpgradedActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.market_scroll_tab);
        ListAdapter adapter = list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MyAppBean && "com.example.app".equals(((MyAppBean) adapter.getItem(i)).packageName)) {
                row = i;
            }
        }
        if (row < 0) {
            fail("the app with a newer version is not listed");
        }

        View view = adapter.getView(row, null, list);
        view.findViewWithTag("42").performClick();

        long end = System.currentTimeMillis() + 10000;
        Intent start = null;
        while (start == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Thread.sleep(20);
        }
        if (start == null) {
            fail("no download started");
        }
        assertEquals("91MARKET_RESID_42", start.getStringExtra("identification"));
        assertEquals("http://127.0.0.1/example.apk", start.getStringExtra("downloadUrl"));
    }

    @After
    public void tearDown() {
        ServerUtil.downloadTasklist.clear();
        InstalledAppUpdater.getInstalledApps().clear();
    }
}
