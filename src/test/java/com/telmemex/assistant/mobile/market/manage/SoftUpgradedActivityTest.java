/*
 * Robolectric tests of SoftUpgradedActivity, the screen that opens from the app's update
 * notification. Each test first registers older packages with the shadow PackageManager through
 * installed. Then open launches the app through AppRun, waits for the notification the update
 * check posts, builds the activity from that notification's saved intent and waits until every
 * named app has a button. The tests tap buttons and poll the row labels through label until the
 * expected state appears. setUp sets a mobile connection on AppRun before each test, and tearDown
 * stops it afterwards.
 */
package com.telmemex.assistant.mobile.market.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.StorageDir;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppRun;

/** The updates screen, filled by the start's update check against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h2400dp")
public class SoftUpgradedActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Every test here runs with a mobile, not Wi-Fi, connection type set before the app is
        // launched.
        run.network(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /** An older version on the device, its APK at apk (or none). */
    private void installed(String pkg, int versionCode, String versionName, File apk) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // With no APK given, sourceDir is a path under /data/app that this test never creates. The
        // smart-update test passes a real file instead, so a patch has bytes to apply to.
        info.applicationInfo.sourceDir = apk == null ? "/data/app/" + pkg + ".apk" : apk.getPath();
        shadowOf(run.app.getPackageManager()).installPackage(info);
        // A MAIN/LAUNCHER activity is registered so the package counts as a launchable app.
        // ACTION_PACKAGE_ADDED is then broadcast, as the platform does after an install.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        run.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** The start's update check tells of the updates in a notification; the user taps it. */
    private View open(final String... apps) throws Exception {
        // The update check posts its notification under the id R.string.market_app_stick_name. The
        // first await holds until it exists, so its contentIntent below is never read from null.
        run.launch("Quick Notes");
        final NotificationManager notes = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notes).getNotification(R.string.market_app_stick_name) != null;
            }
        });
        // The PendingIntent's saved Intent is the one a tap would fire, so building the activity
        // from it reproduces opening the screen from the notification.
        Intent tapped = shadowOf(shadowOf(notes).getNotification(R.string.market_app_stick_name).contentIntent).getSavedIntent();
        final View screen = Robolectric.buildActivity(SoftUpgradedActivity.class, tapped).setup().get().getWindow().getDecorView();
        // The list fills asynchronously, so this await holds until every name passed in has a
        // button. With no names it returns at once.
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String app : apps) {
                    if (AppRun.button(screen, app) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        return screen;
    }

    /**
     * Returns "" while the app has no button, so await conditions can compare labels without a
     * null check.
     */
    private static String label(View screen, String app) {
        Button button = AppRun.button(screen, app);
        return button == null ? "" : button.getText().toString();
    }

    @Test
    public void updateAllFetchesTheNewVersionsAndOffersToInstallThem() throws Exception {
        installed("com.example.notes", 10, "2.1.0", null);
        installed("com.example.books", 20, "3.2", null);
        final View screen = open("Quick Notes", "Book Shelf");

        // Update all asks for confirmation first. The dialog's right button confirms, and
        // afterwards both rows must reach the install label "安装".
        screen.findViewById(R.id.market_update_all).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        sure.findViewById(R.id.common_dialog_right_button).performClick();

        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "安装".equals(label(screen, "Quick Notes")) && "安装".equals(label(screen, "Book Shelf"));
            }
        });
    }

    @Test
    public void smartUpdateFetchesAPatchAndRebuildsTheNewApk() throws Exception {
        // The old APK's bytes are written to a real file for the patch to be applied to. Version
        // 38 installed against version 40 on the server gives the patch name
        // com.example.music-38-40.
        File old = new File(run.app.getFilesDir(), "music-38.apk");
        Files.write(old.toPath(), run.apk("com.example.music-38"));
        installed("com.example.music", 38, "4.8", old);
        final View screen = open("Tune Box");
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "省流量更新".equals(label(screen, "Tune Box"));
            }
        });

        // Tapping the data-saving update label starts the patch download. The install label
        // appears once the new APK has been rebuilt.
        AppRun.button(screen, "Tune Box").performClick();
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "安装".equals(label(screen, "Tune Box"));
            }
        });

        // The rebuilt APK is read from the apps directory under the file name the screen writes,
        // and it must equal the version-40 APK byte for byte.
        File apk = new File(StorageDir.SOFT.getAppsDir() + "Tune Box_5.0_1006.apk");
        byte[] whole = run.apk("com.example.music-40");
        assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
        // the user is told what the patch saved
        long patch = run.served("/standin/patch/com.example.music-38-40.xdt").length;
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.market_smart_save_first_time,
                Formatter.formatFileSize(run.app, whole.length - patch))));
    }
}
