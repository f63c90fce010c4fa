/*
 * Robolectric test of the mobile-data download size limit in SettingsActivity. It seeds
 * SettingsPrefs with a custom 20 MB limit before the activity is built, then opens the limit
 * dialog twice. Confirming without picking a row must leave both the stored float and the label
 * unchanged. Picking row 2 must store 10 MB and show that row's text from market_large_tips.
 */
package com.telmemex.assistant.mobile.market.more;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void sizeLimitDialogKeepsACustomLimitAndStoresAChosenRow() {
        Context context = RuntimeEnvironment.getApplication();
        // Both prefs are written before setupActivity, so the screen reads them when it is
        // created. The label shows the stored float as whole megabytes, here "20MB".
        SettingsPrefs.putBoolean(context, "NOTIFY_LARGE_WITHOUT_WIFI", true);
        SettingsPrefs.putFloat(context, "GPRS_DOWNLOAD_MAXSIZE", 20f);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        TextView label = (TextView) activity.findViewById(R.id.market_mini_size);
        assertEquals("20MB", label.getText().toString());

        // OK without picking a row keeps the custom limit.
        activity.findViewById(R.id.market_gprs_notify_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_right_button).performClick();
        // A delta of 0 demands an exact float match. The 0f default would only come back if the
        // key were missing.
        assertEquals(20f, SettingsPrefs.getFloat(context, "GPRS_DOWNLOAD_MAXSIZE", 0f), 0f);
        assertEquals("20MB", label.getText().toString());

        // Picking the 10 MB row stores it.
        activity.findViewById(R.id.market_gprs_notify_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The ListView is the first child of the dialog's custom view layout. Clicking position 2
        // selects the 10 MB row, which is also index 2 in market_large_tips.
        ListView rows = (ListView) ((ViewGroup) dialog.findViewById(R.id.common_dialog_custom_view_layout)).getChildAt(0);
        rows.performItemClick(null, 2, 0);
        dialog.findViewById(R.id.common_dialog_right_button).performClick();
        assertEquals(10f, SettingsPrefs.getFloat(context, "GPRS_DOWNLOAD_MAXSIZE", 0f), 0f);
        assertEquals(activity.getResources().getStringArray(R.array.market_large_tips)[2], label.getText().toString());
    }
}
