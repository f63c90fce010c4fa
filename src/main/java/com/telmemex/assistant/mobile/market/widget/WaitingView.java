/*
 * A centered, untitled waiting dialog with a transparent background, managed through static
 * methods on one shared instance. showProgress builds and shows it only for an Activity context
 * and only when none is already showing. hideProgress dismisses it and drops the instance.
 * cancelProgress also sets isCancel to true, while a successful show sets it to false.
 */
package com.telmemex.assistant.mobile.market.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.telmemex.assistant.mobile.market.R;

/**
 * 等待对话框
 */
public class WaitingView extends Dialog {

	/**
	 * One shared instance, rebuilt with the given Activity whenever it is not showing, cleared by hideProgress.
	 */
	private static WaitingView mDailog;
	private static String tag = "WaitingView";
	/** 标识是否取消显示 **/
	public static boolean isCancel = true;

	public WaitingView(Context context) {
		super(context, R.style.market_DialogThemeActivity);
		// The no-title feature is requested here because it must come before content is added,
		// which happens in onCreate when the dialog is first shown.
		Window window = this.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE); // 去掉窗口标题
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// 不允许触摸屏幕
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		// Touches outside the dialog do not close it.
		setCanceledOnTouchOutside(false);
		window.addFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_wait_dialog);
	}

	/**
	 * 显示加载提示
	 */
	@Override
	public void show() {
		if (this.isShowing())
			return;
		WindowManager.LayoutParams mAttrParams = getWindow().getAttributes();
		mAttrParams.gravity = Gravity.CENTER;
		mAttrParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mAttrParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// A failed show is swallowed and leaves isCancel unchanged.
		try {
			super.show();
			isCancel = false;
		} catch (Exception e) {
		}
	}

	/**
	 * show Progress
	 * 
	 * @param con
	 *            Context
	 */
	public static void showProgress(Context con) {
		if (isShow()) {
			return;
		}
		if (!(con instanceof Activity)) {
			return;
		}
		if (mDailog == null || !mDailog.isShowing())
			mDailog = new WaitingView(con);
		mDailog.show();
	}

	public static boolean isShow() {
		if (mDailog == null) {
			return false;
		} else {
			return mDailog.isShowing();
		}
	}

	/**
	 * 取消加载框的显示
	 */
	public static void cancelProgress() {
		isCancel = true;
		hideProgress();
	}

	/**
	 * hide Progress
	 */
	public static void hideProgress() {
		// Dismissal is tried only while the dialog is showing. An instance that exists but is not
		// showing is kept, and the next showProgress replaces it.
		if (isShow()) {
			try {
				mDailog.dismiss();
			} catch (Exception e) {
			}
			mDailog = null;
		}
	}

}
