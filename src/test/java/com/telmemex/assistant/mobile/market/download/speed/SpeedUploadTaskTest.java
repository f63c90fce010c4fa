/*
 * Seeds one download-speed record into the app's database, launches MainActivity, and checks that
 * the record reaches the server's /stat.ashx path and is then deleted from download_speed_table.
 * The server's accepted map holds what it received for each path, and the test polls both that map
 * and the table.
 */
package com.telmemex.assistant.mobile.market.download.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.market.cache.MarketDatabaseHelper;
import com.telmemex.assistant.mobile.market.main.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.MarketServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpeedUploadTaskTest {

    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        ChildActivities.enable();
    }

    @After
    public void tearDown() {
        StandIn.stop(server);
    }

    @Test
    public void aDownloadsSpeedRecordIsSentAtTheNextStartAndThenCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same database singleton the app uses, so the row inserted here is the one the app
        // reads at start.
        SQLiteDatabase db = MarketDatabaseHelper.getInstance(app).getDb();
        SpeedRecord record = new SpeedRecord();
        record.resourceId = 1003;
        record.url = server.url() + "/standin/apk/com.example.weather-31.apk";
        record.speed = 4096;
        SpeedRecordDao.insertRecord(db, record);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Up to 200 rounds, each sleeping 50 ms so background work advances and then running 50 ms
        // of main-looper time for posted tasks, about 20 seconds in all.
        for (int i = 0; i < 200 && !server.accepted.containsKey("/stat.ashx"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }

        String sent = server.accepted.get("/stat.ashx");
        // String.valueOf turns a missing upload into the message "null" instead of throwing.
        assertTrue(String.valueOf(sent), sent != null && sent.contains("com.example.weather-31.apk") && sent.contains("4096"));
        // The deletion can land after the upload is seen, so it gets its own poll of up to 100
        // rounds of 50 ms.
        for (int i = 0; i < 100 && DatabaseUtils.queryNumEntries(db, "download_speed_table") > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "download_speed_table"));
    }
}
