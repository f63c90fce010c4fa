/*
 * Robolectric tests of CategoryActivity's Tools list and the screens reached from it. setUp
 * launches the app through AppRun, opens category 1 and waits until the Bright Torch row appears.
 * The tests drive that row's button through download, install and open. They also check the rank
 * tab, a paid row in category 4, the download notification leading to DownloadActivity, and the
 * uninstall screen. installed registers com.example.torch with the shadow PackageManager and
 * broadcasts ACTION_PACKAGE_ADDED, as the device would once the user installs it.
 */
package com.telmemex.assistant.mobile.market.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.manage.download.DownloadActivity;
import com.telmemex.assistant.mobile.market.uninstall.UninstallManagerActivity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppRun;
import standin.SlowApks;

/** A category's list (Tools) opened from the started app, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h2400dp")
public class CategoryActivityTest {

    /**
     * Package of the Bright Torch row, used by installed and by the uninstall and open checks.
     */
    private static final String PKG = "com.example.torch";
    private AppRun run;
    /**
     * The first tab's list from setUp, in which every test finds rows and buttons.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        run.launch("Quick Notes");
        Intent open = new Intent(run.app, CategoryActivity.class).putExtra("CATE_ID", 1).putExtra("TITLE", "Tools");
        // The list is read right after setup, but its rows arrive later, hence the await below.
        list = Robolectric.buildActivity(CategoryActivity.class, open).setup().get().findViewById(R.id.market_scroll_tab_1);
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.row(list, "Bright Torch") != null;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /**
     * Reads the button text directly, so it is only called after setUp has seen the row.
     */
    private String label() {
        return AppRun.button(list, "Bright Torch").getText().toString();
    }

    /**
     * Taps the row's button and waits for the install label "安装", which marks a finished download.
     * Later steps start from that state.
     */
    private void download() throws Exception {
        AppRun.button(list, "Bright Torch").performClick();
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "安装".equals(label());
            }
        });
    }

    /** What the device does when the user installs the app. */
    private void installed() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.sourceDir = "/data/app/" + PKG + ".apk";
        shadowOf(run.app.getPackageManager()).installPackage(info);
        // The launcher is added as a ResolveInfo answering the MAIN/LAUNCHER intent, so a launcher
        // query finds PKG.Main. The open step expects that class to be started.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        launcher.activityInfo.packageName = PKG;
        launcher.activityInfo.name = PKG + ".Main";
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        run.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
    }

    @Test
    public void rowButtonDownloadsShowingItsProgress() throws Exception {
        // SlowApks slows the APK downloads on run.server so the button shows progress labels
        // before install. stop sits in finally so it runs even when the await fails.
        SlowApks slow = new SlowApks(run.server, 64, 120);
        run.network(ConnectivityManager.TYPE_WIFI);
        final Set<String> shown = new LinkedHashSet<String>();
        try {
            AppRun.button(list, "Bright Torch").performClick();
            run.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // shown.add(...) && false is always false, so the condition holds only on the
                    // install label. Meanwhile every distinct label seen is kept in order.
                    return shown.add(label()) && false || "安装".equals(label());
                }
            });
        } finally {
            slow.stop();
        }
        // At least one label must hold a percentage from 1% to 99%, such as "37%". Neither "0%"
        // nor "100%" matches the pattern.
        assertTrue(shown.toString(), shown.toString().matches(".*\\b[1-9]\\d?%.*"));
    }

    @Test
    public void rankTabTurnsToTheRankList() throws Exception {
        Activity screen = (Activity) list.getContext();
        // The rank tab must turn the ViewPager to page index 1.
        screen.findViewById(R.id.tab2).performClick();
        ViewPager pager = screen.findViewById(R.id.market_viewflow);
        assertEquals(1, pager.getCurrentItem());

        // The pager's child order need not match its page order, so the rank page is whichever
        // child does not hold the category list.
        View page = pager.getChildAt(0).findViewById(R.id.market_scroll_tab_1) == list ? pager.getChildAt(1) : pager.getChildAt(0);
        final ListView rank = page.findViewById(R.id.market_scroll_tab_1);
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.row(rank, "Bright Torch") != null;
            }
        });
    }

    @Test
    public void paidRowShowsItsPriceAndDownloadsNothingUnpaid() throws Exception {
        // Category 4 holds the paid Pocket Dictionary, whose button shows its price, "6.00",
        // instead of a download label.
        Intent open = new Intent(run.app, CategoryActivity.class).putExtra("CATE_ID", 4).putExtra("TITLE", "Reading");
        final ListView reading = Robolectric.buildActivity(CategoryActivity.class, open).setup().get()
                .findViewById(R.id.market_scroll_tab_1);
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.row(reading, "Pocket Dictionary") != null;
            }
        });
        Button paid = AppRun.button(reading, "Pocket Dictionary");
        assertEquals("6.00", paid.getText().toString());

        paid.performClick();
        // Idling the main looper lets the click's toast show. Its text refuses the download
        // because payment is not complete.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未完成付费，无法下载该应用", ShadowToast.getTextOfLatestToast());
        // Drains every started service intent, and none may carry downloadUrl, so the unpaid tap
        // queued no download. With no service started, the loop ends at once.
        for (Intent started; (started = shadowOf(run.app).getNextStartedService()) != null; ) {
            assertFalse(started.hasExtra("downloadUrl"));
        }
    }

    @Test
    public void rowFollowsTheInstallAfterADetailPageIsLeft() throws Exception {
        // the user looks at the app's detail page and goes back
        View row = AppRun.row(list, "Bright Torch");
        // The item click starts the detail activity. Its class is taken from the intent, and it is
        // built and run through to destroy, so the row is checked after a detail page has come and
        // gone.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent detail = shadowOf(run.app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(detail.getComponent().getClassName()).asSubclass(Activity.class), detail)
                .setup().pause().stop().destroy();
        download();

        AppRun.button(list, "Bright Torch").performClick();
        // the first install offers auto-install; declined, the platform's installer opens
        Dialog offer = ShadowDialog.getLatestDialog();
        Button left = offer.findViewById(R.id.common_dialog_left_button);
        (run.app.getString(R.string.market_common_cancel).equals(left.getText().toString()) ? left
                : offer.findViewById(R.id.common_dialog_right_button)).performClick();
        Intent installer = shadowOf(run.app).getNextStartedActivity();
        // The platform installer is recognised by the APK MIME type on the started intent.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        installed();
        // After the install broadcast, the row must switch to the open label "打开".
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "打开".equals(label());
            }
        });

        // Tapping open must start the launcher activity that installed registered.
        AppRun.button(list, "Bright Torch").performClick();
        assertEquals(PKG + ".Main", shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationOpensTheDownloadScreenWithTheFile() throws Exception {
        download();
        NotificationManager notes = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the first notification posted and builds DownloadActivity from its saved intent, as
        // a tap would.
        Intent screen = shadowOf(shadowOf(notes).getAllNotifications().get(0).contentIntent).getSavedIntent();
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class, screen).setup().get();
        ExpandableListView view = downloads.findViewById(R.id.market_download_task_view);
        final ExpandableListAdapter tasks = view.getExpandableListAdapter();
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Group 1 of the task list must hold one entry, and its child view's market_name
                // shows the downloaded app.
                return tasks.getChildrenCount(1) == 1;
            }
        });
        View file = tasks.getChildView(1, 0, true, null, view);
        assertEquals("Bright Torch", ((TextView) file.findViewById(R.id.market_name)).getText().toString());
    }

    @Test
    public void uninstallScreenAsksThePlatformToRemoveTheApp() throws Exception {
        // The package is installed before the uninstall screen is built, so the await can expect
        // exactly one row.
        installed();
        ActivityController<UninstallManagerActivity> manager = Robolectric.buildActivity(UninstallManagerActivity.class).setup();
        final ListView apps = manager.get().findViewById(R.id.uninstall_list_view);
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return apps.getAdapter().getCount() == 1;
            }
        });
        // Checking the row's box and then tapping uninstall must ask the platform for
        // ACTION_DELETE with a package: URI.
        apps.getAdapter().getView(0, null, apps).findViewById(R.id.list_view_check).performClick();
        manager.get().findViewById(R.id.uninstall_button).performClick();
        Intent delete = shadowOf(manager.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + PKG, delete.getDataString());

        // the device removes it, and the screen is shown again
        shadowOf(run.app.getPackageManager()).deletePackage(PKG);
        run.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
        // After the removal broadcast, the test pauses and resumes the screen and expects the list
        // to be empty.
        manager.pause().resume();
        assertEquals(0, apps.getAdapter().getCount());
    }
}
