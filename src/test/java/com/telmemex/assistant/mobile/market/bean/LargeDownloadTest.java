/*
 * Switches AppRun's network to mobile before launching, opens the Social category list by intent
 * and waits for the Hello Chat row. Tapping that row records a started intent, and the test builds
 * whatever activity the intent names. It waits until the detail state button has a click listener,
 * clicks it, and then polls the shown dialogs for one whose content is the download tip formatted
 * with the app's name.
 */
package com.telmemex.assistant.mobile.market.bean;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.soft.CategoryActivity;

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

/**
 * On mobile data the detail page of an app larger than the limit (10 MB by default) asks before it
 * downloads; the page is opened by a tap on the app's row, as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h2400dp")
public class LargeDownloadTest {

    private AppRun run;

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void detailButtonOfALargeAppOnMobileDataAsksFirst() throws Exception {
        run = new AppRun();
        // Set before launch, so every screen built afterwards sees a mobile connection.
        run.network(ConnectivityManager.TYPE_MOBILE);
        run.launch("Quick Notes");
        // The category screen is built straight from an intent carrying CATE_ID 2 and its title,
        // not reached by navigation.
        Intent open = new Intent(run.app, CategoryActivity.class).putExtra("CATE_ID", 2).putExtra("TITLE", "Social");
        final ListView list = Robolectric.buildActivity(CategoryActivity.class, open).setup().get().findViewById(R.id.market_scroll_tab_1);
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.row(list, "Hello Chat") != null;
            }
        });
        View row = AppRun.row(list, "Hello Chat");
        // The position comes from getPositionForView, so any header rows above the item are
        // counted the way a real tap would count them.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent tapped = shadowOf(run.app).getNextStartedActivity();
        // The class to build is read from the recorded intent, so the test does not fix which
        // detail activity a row opens.
        Activity detail = Robolectric.buildActivity(Class.forName(tapped.getComponent().getClassName()).asSubclass(Activity.class), tapped)
                .setup().get();
        final View page = detail.getWindow().getDecorView();
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A click before the button has a listener would do nothing, so the test waits for
                // the listener first.
                return page.findViewById(R.id.market_detailstate).hasOnClickListeners();
            }
        });

        page.findViewById(R.id.market_detailstate).performClick();

        // The expected text is the app's own format string filled with the app name, as the dialog
        // fills it.
        final String asks = run.app.getString(R.string.market_download_tip_title, "Hello Chat");
        run.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans every shown dialog, not just the latest, and requires it still showing,
                // since other dialogs may appear during the run.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    TextView content = dialog.findViewById(R.id.common_dialog_content);
                    if (dialog.isShowing() && content != null && asks.equals(content.getText().toString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
