/*
 * The header of a pull-to-refresh view, with an arrow, a progress bar, a tip text and a
 * last-updated time that calls from the owning list switch between states. reset shows the pull
 * label and the arrow and stamps the current time. releaseToRefresh and pullToRefresh swap the
 * label and rotate the arrow to -180 degrees and back. refreshing hides the arrow and shows the
 * progress bar. The label setters only store text, which appears at the next state call that uses
 * it.
 */
package com.telmemex.assistant.mobile.market.widget.pulltorefresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoadingLayout extends FrameLayout {

	/**
	 * Length in milliseconds of each arrow rotation.
	 */
	static final int DEFAULT_ROTATION_ANIMATION_DURATION = 230;

	private final ImageView mHeaderImage;
	private final ProgressBar mHeaderProgress;

	private final TextView mHeaderText;
	private final TextView mLastUpdatedTextView;

	private final Animation mRotateAnimation, mResetRotateAnimation;

	private String mPullLabel;
	private String mRefreshingLabel;
	private String mReleaseLabel;

	private ViewGroup mHeader;

	public LoadingLayout(Context context, int mode, String releaseLabel,
			String pullLabel, String refreshingLabel) {
		super(context);

		mContext = context;

		// Inflating with this view as root attaches the layout to it and returns this view, so
		// mHeader is the LoadingLayout itself.
		mHeader = (ViewGroup) LayoutInflater.from(context).inflate(
				R.layout.market_overefresh_head, this);

		mHeaderText = (TextView) mHeader.findViewById(R.id.market_tipsTextView);
		mHeaderImage = (ImageView) mHeader.findViewById(R.id.market_arrowImageView);
		mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.market_progressBar);
		
		mLastUpdatedTextView = (TextView) mHeader.findViewById(R.id.market_lastUpdatedTextView);

		final Interpolator interpolator = new LinearInterpolator();
		// Both rotations pivot on the arrow's center and keep their end angle through
		// setFillAfter. The arrow therefore stays flipped after releaseToRefresh until
		// pullToRefresh turns it back.
		mRotateAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(interpolator);
		mRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setFillAfter(true);

		mResetRotateAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mResetRotateAnimation.setInterpolator(interpolator);
		mResetRotateAnimation
				.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		mResetRotateAnimation.setFillAfter(true);

		mReleaseLabel = releaseLabel;
		mPullLabel = pullLabel;
		mRefreshingLabel = refreshingLabel;

		if (mode != 2) {
			mHeaderImage
					.setImageResource(R.drawable.market_overefresh_arrow_down);
		} else {
			mHeaderImage
					.setImageResource(R.drawable.market_overefresh_arrow_down);
		}

		// Runs last, because it needs the labels and mContext assigned above.
		reset();
	}

	private final Context mContext;

	public void reset() {
		mHeaderText.setText(mPullLabel);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		
		
		// Now update the TextViews
		final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		String date = sdf.format(new Date());
		mLastUpdatedTextView.setText(mContext
				.getString(R.string.market_overefresh_update) + date);

	}

	public void releaseToRefresh() {
		mHeaderText.setText(mReleaseLabel);
		// Clearing first restarts the rotation from its start angle, even if the other rotation is
		// still running.
		mHeaderImage.clearAnimation();
		mHeaderImage.startAnimation(mRotateAnimation);
	}

	public void setPullLabel(String pullLabel) {
		mPullLabel = pullLabel;
	}

	public void refreshing() {
		mHeaderText.setText(mRefreshingLabel);
		mHeaderImage.clearAnimation();
		// INVISIBLE rather than GONE keeps the arrow's space in the layout while the progress bar
		// is shown.
		mHeaderImage.setVisibility(View.INVISIBLE);
		mHeaderProgress.setVisibility(View.VISIBLE);
	}

	public void setRefreshingLabel(String refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	public void setReleaseLabel(String releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	public void pullToRefresh() {
		mHeaderText.setText(mPullLabel);
		mHeaderImage.clearAnimation();
		mHeaderImage.startAnimation(mResetRotateAnimation);
	}

	public void setTextColor(int color) {
		mHeaderText.setTextColor(color);
	}
}
