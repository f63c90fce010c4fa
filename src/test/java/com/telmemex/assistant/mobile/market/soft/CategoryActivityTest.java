package com.telmemex.assistant.mobile.market.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ForwardDownloadService;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.api.LocalHosts;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.main.MainActivity;
import com.telmemex.assistant.mobile.market.manage.download.DownloadActivity;
import com.telmemex.assistant.mobile.market.uninstall.UninstallManagerActivity;
import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.MarketServer;

/**
 * A category list opened over the home screen, against the stand-in server: a row's button
 * downloads the app with progress, installs it through the platform and opens it once the device
 * has installed it; the engine's notification opens the old download screen; the uninstall screen
 * then asks the platform to remove the app.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CategoryActivityTest {

    private static final String PKG = "com.example.torch";
    private MarketServer server;
    private ForwardDownloadService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new MarketServer(0);
        System.setProperty(ServerSetting.KEY, server.url());
        LocalHosts.routeTo(URI.create(server.url()).getPort());
        ChildActivities.enable();
        app = RuntimeEnvironment.getApplication();
        // the package receiver is registered once per process: on this test's application
        PandaSpace.unregisterReceiver(app);
        PandaSpace.registerReceiver(app);
        service = Robolectric.buildService(ForwardDownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerSetting.KEY);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        ServerUtil.downloadTasklist.clear();
        ServerUtil.finishTasklist.clear();
    }

    /** Hands the started downloads to the forward service and runs the main looper until done. */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // (the task-list binding is recorded here too: it carries no task)
                if (started.hasExtra("identification")) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The download button of the app's row on screen (redrawn only when the list is told of a change). */
    private static Button button(ListView list) {
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = rows.getItem(list.getFirstVisiblePosition() + i);
            if (item instanceof AppBean && PKG.equals(((AppBean) item).identifier)) {
                return (Button) list.getChildAt(i).findViewById(R.id.market_state);
            }
        }
        return new Button(list.getContext());
    }

    @Test
    public void rowDownloadsInstallsOpensAndTheAppIsUninstalled() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent open = new Intent(app, CategoryActivity.class).putExtra("CATE_ID", 1).putExtra("TITLE", "Tools");
        final ListView list = Robolectric.buildActivity(CategoryActivity.class, open).setup().get().findViewById(R.id.market_scroll_tab_1);
        final String download = app.getString(R.string.market_common_download);
        await(() -> download.equals(button(list).getText().toString()));

        button(list).performClick();
        await(() -> button(list).getText().toString().matches("\\d+%"));
        final String install = app.getString(R.string.market_common_buttom_install);
        await(() -> install.equals(button(list).getText().toString()));

        // the engine's notification opens the old download screen, which holds the file
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent screen = shadowOf(shadowOf(notes).getAllNotifications().get(0).contentIntent).getSavedIntent();
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class, screen).setup().get();
        ExpandableListView view = downloads.findViewById(R.id.market_download_task_view);
        final ExpandableListAdapter tasks = view.getExpandableListAdapter();
        await(() -> tasks.getChildrenCount(1) == 1);
        View file = tasks.getChildView(1, 0, true, null, view);
        assertEquals("Bright Torch", ((TextView) file.findViewById(R.id.market_name)).getText().toString());

        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started so far
        }
        button(list).performClick();
        // the first install offers auto-install; declined, the platform's installer opens
        Dialog offer = ShadowDialog.getLatestDialog();
        Button left = offer.findViewById(R.id.common_dialog_left_button);
        String cancel = app.getString(R.string.market_common_cancel);
        (cancel.equals(left.getText().toString()) ? left : offer.findViewById(R.id.common_dialog_right_button)).performClick();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // the device installs it
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.sourceDir = "/data/app/" + PKG + ".apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        launcher.activityInfo.packageName = PKG;
        launcher.activityInfo.name = PKG + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        final String run = app.getString(R.string.market_download_run);
        await(() -> run.equals(button(list).getText().toString()));

        button(list).performClick();
        assertEquals(PKG + ".Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ActivityController<UninstallManagerActivity> manager = Robolectric.buildActivity(UninstallManagerActivity.class).setup();
        final ListView apps = manager.get().findViewById(R.id.uninstall_list_view);
        await(() -> apps.getAdapter().getCount() == 1);
        apps.getAdapter().getView(0, null, apps).findViewById(R.id.list_view_check).performClick();
        manager.get().findViewById(R.id.uninstall_button).performClick();
        Intent delete = shadowOf(manager.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + PKG, delete.getDataString());

        // the device removes it, and the screen is shown again
        shadowOf(app.getPackageManager()).deletePackage(PKG);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
        manager.pause().resume();
        assertEquals(0, apps.getAdapter().getCount());
    }
}
