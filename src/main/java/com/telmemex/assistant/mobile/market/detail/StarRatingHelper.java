/*
 * Draws five star images into the container, clearing it first, and switches the first count stars
 * to the chosen drawable.
 */
package com.telmemex.assistant.mobile.market.detail;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telmemex.assistant.mobile.market.R;

public class StarRatingHelper {

	public static void showStars(LinearLayout container, int count, Context context) {
		container.removeAllViews();
		for (int i = 0; i < 5; i++) {
			ImageView starView = new ImageView(context);
			starView.setBackgroundResource(R.drawable.market_star_unchoose);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT;
			starView.setLayoutParams(params);
			container.addView(starView);
		}
		// For example, count 3 marks stars 1 to 3 as chosen, and count 0 or less leaves all five
		// unchosen.
		for (int i = 0; i < count; i++) {
			View child = container.getChildAt(i);
			child.setBackgroundResource(R.drawable.market_star_choose);
		}

	}

}
