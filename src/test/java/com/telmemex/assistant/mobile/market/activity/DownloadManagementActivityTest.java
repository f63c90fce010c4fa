/*
 * Drives the whole app through AppRun. It launches home, clicks the Sky Weather button and waits
 * until the button reads 安装. Then it drains the started-activity queue, clicks the home screen's
 * 下载 entry and builds the download manager from the intent that click records. It waits for both
 * the downloaded app's row and the Hello Chat recommendation. Finally it deletes the download
 * through edit mode, the check control, delete and the confirmation dialog, and checks that the
 * apk file is gone and the empty-state view shows.
 */
package com.telmemex.assistant.mobile.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.StorageDir;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.AppRun;

/** The download manager, opened from the home screen's 下载 after a download. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h2400dp")
public class DownloadManagementActivityTest {

    private AppRun run;

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /**
     * Reads a row's status label; for a recommendation the label names what the row's button would
     * do.
     */
    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.list_view_download_status)).getText().toString();
    }

    @Test
    public void listsTheDownloadAndRecommendationsAndDeletesTheFile() throws Exception {
        run = new AppRun();
        Activity home = run.launch("Sky Weather");
        final Button button = AppRun.button(home.getWindow().getDecorView(), "Sky Weather");
        button.performClick();
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "安装".equals(button.getText().toString());
            }
        });
        // Empties the queue of recorded starts so the intent read after the 下载 click belongs to
        // that click, not to the launch or the download.
        while (shadowOf(run.app).getNextStartedActivity() != null) {
            // the screens started so far
        }
        home.findViewById(R.id.market_download).performClick();
        Intent open = shadowOf(run.app).getNextStartedActivity();
        // The shadow only records the start, so the test builds the manager from that intent by
        // hand.
        final Activity manager = Robolectric.buildActivity(DownloadManagementActivity.class, open).setup().get();
        final View list = manager.findViewById(R.id.download_manager_listview);
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both rows must be present before the checks, since the recommendation is
                // asserted right after.
                return AppRun.row(list, "Sky Weather") != null && AppRun.row(list, "Hello Chat") != null;
            }
        });
        // a recommendation offers what its button does
        assertEquals("下载", status(AppRun.row(list, "Hello Chat")));

        // Enters edit mode and ticks through the navigation check control; delete then opens a
        // dialog, and nothing is removed until its right button confirms.
        manager.findViewById(R.id.download_manager_navi_edit).performClick();
        manager.findViewById(R.id.download_manager_navi_check).performClick();
        manager.findViewById(R.id.download_manager_edit_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.common_dialog_right_button).performClick();

        // The path is StorageDir.SOFT's apps directory plus the file name the download was saved
        // under.
        assertFalse(new File(StorageDir.SOFT.getAppsDir() + "Sky Weather_4.1.2_1003.apk").exists());
        // no_download_task becomes visible once the download's entry is gone.
        assertEquals(View.VISIBLE, manager.findViewById(R.id.no_download_task).getVisibility());
    }
}
