/*
 * Launches the app through AppRun with APKs served slowly by SlowApks, so a download's progress
 * can be watched on the home screen's Sky Weather row button. One test pauses the download mid-way
 * and then continues it. The other records each label the button shows until 安装. Both tests
 * compare the saved file with the served APK byte for byte.
 */
package com.telmemex.assistant.mobile.market.focus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.telmemex.assistant.mobile.market.bean.StorageDir;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.AppRun;
import standin.SlowApks;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h2400dp")
public class RecommendRowDownloadTest {

    private AppRun run;
    private SlowApks slow;

    @After
    public void tearDown() throws Exception {
        // slow is stopped before run, whose server it was built on.
        slow.stop();
        run.stop();
    }

    /** A download paused half-way and continued ends with the served APK. */
    @Test
    public void pausedDownloadContinuesToTheServedApk() throws Exception {
        run = new AppRun();
        slow = new SlowApks(run.server, 16, 150);
        // The network is set to Wi-Fi before launch, so the app sees a Wi-Fi connection when the
        // download starts.
        run.network(ConnectivityManager.TYPE_WIFI);
        Activity home = run.launch("Sky Weather");
        final Button button = AppRun.button(home.getWindow().getDecorView(), "Sky Weather");
        button.performClick();
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Accepts 1% to 99% only: a nonzero digit and at most one more digit, so 0% and
                // 100% do not count as mid-download.
                return button.getText().toString().matches("[1-9]\\d?%");
            }
        });

        // The second click pauses the download, and the label switches to 继续. The third click
        // continues it until the label becomes 安装.
        button.performClick();
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "继续".equals(button.getText().toString());
            }
        });
        button.performClick();
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "安装".equals(button.getText().toString());
            }
        });

        // The file name joins the app name, version name and resource id with underscores, under
        // the apps directory of StorageDir.SOFT.
        File file = new File(StorageDir.SOFT.getAppsDir() + "Sky Weather_4.1.2_1003.apk");
        assertArrayEquals(run.apk("com.example.weather-31"), Files.readAllBytes(file.toPath()));
    }

    /** 下载 on a row of the first screen's list, bound at rest: the button counts up, then offers 安装 for the served APK. */
    @Test
    public void rowButtonDownloadsShowingItsProgress() throws Exception {
        run = new AppRun();
        slow = new SlowApks(run.server, 64, 120);
        run.network(ConnectivityManager.TYPE_WIFI);
        Activity home = run.launch("Sky Weather");
        final Button button = AppRun.button(home.getWindow().getDecorView(), "Sky Weather");
        // LinkedHashSet keeps each distinct label once, in the order it first appeared.
        final Set<String> shown = new LinkedHashSet<String>();

        button.performClick();
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // shown.add(...) && false is always false, so the first operand only records the
                // current label. The wait ends on 安装 alone.
                return shown.add(button.getText().toString()) && false || "安装".equals(button.getText().toString());
            }
        });

        // The \b requires a boundary before the first digit. A label such as 105% would otherwise
        // match through its trailing 5%.
        assertTrue(shown.toString(), shown.toString().matches(".*\\b[1-9]\\d?%.*"));
        File file = new File(StorageDir.SOFT.getAppsDir() + "Sky Weather_4.1.2_1003.apk");
        assertArrayEquals(run.apk("com.example.weather-31"), Files.readAllBytes(file.toPath()));
    }
}
