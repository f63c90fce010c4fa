/*
 * Reports each resume and pause of an ActivityGroup to StatService and CrabSDK, printing and
 * swallowing any exception those calls throw.
 */
package com.telmemex.assistant.mobile.market.activity.base;

import android.app.ActivityGroup;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.mobstat.StatService;

public class BaseActivityGroup extends ActivityGroup {

	@Override
	protected void onResume() {
		try {
			super.onResume();
			StatService.onResume(this);
			CrabSDK.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		try {
			CrabSDK.onPause(this);
			super.onPause();
			StatService.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
