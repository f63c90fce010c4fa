package com.telmemex.assistant.mobile.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.search.MarketTestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagementActivityTest {

    private MarketTestServer server;

    @Before
    public void startServer() throws Exception {
        // the recommended pending apps are asked of the market: none here
        server = new MarketTestServer(new HashMap<String, String>());
    }

    @After
    public void stopServer() {
        server.stop();
        ServerUtil.finishTasklist.clear();
    }

    @Test
    public void selectAllAndDeleteRemovesTheFinishedDownloadAndItsFile() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        AppBean bean = new AppBean();
        bean.resId = ServerUtil.downloadResourceID("7");
        bean.name = "Notes";
        bean.identifier = "com.example.notes";
        DownloadTask task = new DownloadTask(bean);
        task.setFilePath(apk.getPath());
        ServerUtil.addFinishTask(task);

        DownloadManagementActivity activity = Robolectric.buildActivity(DownloadManagementActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.download_manager_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.no_download_task).getVisibility());

        activity.findViewById(R.id.download_manager_navi_edit).performClick();
        activity.findViewById(R.id.download_manager_navi_check).performClick();
        Button delete = (Button) activity.findViewById(R.id.download_manager_edit_delete);
        assertEquals("删除(1)", delete.getText().toString());

        delete.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.common_dialog_right_button).performClick();

        assertFalse(apk.exists());
        assertEquals(0, ServerUtil.getFinishTaskCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_download_task).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.download_manager_bottom).getVisibility());
    }
}
