/*
 * Hides the soft keyboard at once, using the search button's window token. It attaches no
 * listener, so it only takes effect when called.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * 界面辅助
 */
public class ViewHelper {

    /**
     * 点击搜索按钮时收起软键盘
     */
    public static void setSearchButton(Activity activity, TextView searchButton) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null button or a missing input method service does nothing.
        if (imm != null && searchButton != null) {
            imm.hideSoftInputFromWindow(searchButton.getWindowToken(), 0);
        }
    }
}
