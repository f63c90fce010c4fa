/*
 * Shows a promoted app in a dialog: a transparent full-screen RelativeLayout with a 328dp-wide
 * card centered in it, filled from an AppSummaryBean. init must run before show, because it stores
 * the bean, builds the views and sets the content. show then reveals the card after a 100 ms
 * delay, plays the enter animation and starts loading the preview and icon images. The download
 * button starts a direct download, closes the dialog and reports through the hosting activity,
 * while the cancel button and the back key only close it.
 */
package com.telmemex.assistant.mobile.market.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.bean.AppSummaryBean;
import com.telmemex.assistant.mobile.market.util.AsyncImageLoader;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;

public class RecommendDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener{

	private Context context;
	ImageView previewImg;
	TextView titleText;
	TextView descText;
	AppSummaryBean recommendAppBean;
	ImageView iconImage;
	private View recommend_dlg_view = null;
	private RelativeLayout recommend_dlg_layout = null;
	AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	Handler handler = new Handler();
	
	public RecommendDialog(Context context){
		super(context);
		this.context = context;
	}
	
	public RecommendDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	public void init(AppSummaryBean appSummaryBean){
		this.recommendAppBean = appSummaryBean;
		this.initView();
		this.setContentView(recommend_dlg_layout);
		
		// Sizes the root to the screen's width and height so the transparent backdrop covers the
		// whole screen around the centered card.
		FrameLayout.LayoutParams params_close = new FrameLayout.LayoutParams(ScreenUtil.getScreenWidth(context), ScreenUtil.getScreenHeight(context));
		recommend_dlg_layout.setLayoutParams(params_close);
	}
	
	/**
	 * Reads recommendAppBean, so it depends on init having set it first. The card starts GONE and
	 * becomes visible only through the delayed task posted in show.
	 */
	private void initView() {
		recommend_dlg_layout = new RelativeLayout(context);
		recommend_dlg_layout.setBackgroundResource(R.color.trans);
		recommend_dlg_view = LayoutInflater.from(context).inflate(R.layout.recommend_app_dialog, null);
		// The card is fixed at 328dp wide, converted to pixels for the current density, and
		// centered both ways in the root.
		RelativeLayout.LayoutParams params_view = new RelativeLayout.LayoutParams(ScreenUtil.dpToPx(context, 328.0F), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_view.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		recommend_dlg_layout.addView(recommend_dlg_view, params_view);
		
		// Lookups go through the root, which now contains the inflated card, so these ids resolve
		// inside recommend_app_dialog.
		previewImg = (ImageView) recommend_dlg_layout.findViewById(R.id.banner_img);
		iconImage = (ImageView) recommend_dlg_layout.findViewById(R.id.icon);
		titleText = (TextView) recommend_dlg_layout.findViewById(R.id.title);
		descText = (TextView) recommend_dlg_layout.findViewById(R.id.desc);
		
		titleText.setText(recommendAppBean.name);
		descText.setText(recommendAppBean.desc);
		
		recommend_dlg_layout.findViewById(R.id.recommend_cancle_btn).setOnClickListener(this);
		recommend_dlg_layout.findViewById(R.id.recommend_download_btn).setOnClickListener(this);
		
		setOnKeyListener(this);
		
		recommend_dlg_view.setVisibility(View.GONE);
	}
	
	@Override
	public void show(){
		try {
			super.show();
			
			// If super.show throws, the catch below only logs it and the delayed reveal is never
			// posted, so the card stays hidden.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					recommend_dlg_view.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(context, R.anim.recommend_dialog_enter_anim);
					recommend_dlg_view.startAnimation(animation);
					
					showImage();
					
				}
			}, 100);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A non-null return from loadImage is set at once. The callback sets the image later, but only
	 * if the drawable is non-null and its URL equals the bean's URL for that view, so a result for
	 * another URL is not placed here.
	 */
	private void showImage() {
		Drawable cacheImage = asyncImageLoader.loadImage(recommendAppBean.previewUrl, new AsyncImageLoader.ImageLoadCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable,String imageUrl) {
				if(imageDrawable != null && !TextUtils.isEmpty(imageUrl) && imageUrl.equals(recommendAppBean.previewUrl)){
					previewImg.setImageDrawable(imageDrawable);
				}
			}
		});
		if(cacheImage != null){
			previewImg.setImageDrawable(cacheImage);
		}
		
		cacheImage = asyncImageLoader.loadImage(recommendAppBean.iconUrl, new AsyncImageLoader.ImageLoadCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable,String imageUrl) {
				if(imageDrawable != null && !TextUtils.isEmpty(imageUrl) && imageUrl.equals(recommendAppBean.iconUrl)){
					iconImage.setImageDrawable(imageDrawable);
				}
			}
		});
		if(cacheImage != null){
			iconImage.setImageDrawable(cacheImage);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recommend_cancle_btn:
			dismiss();
			break;
		case R.id.recommend_download_btn:
			// Order is start the download, close the dialog, then report. The cast needs the
			// dialog's context to be an NdAnalyticsActivity, otherwise it throws
			// ClassCastException.
			startDownload();
			
			dismiss();
			
			((NdAnalyticsActivity)context).showMessage(context, 63100604, "1302");
			break;
		}
	}
	
	/**
	 * 开始下载
	 */
	public void startDownload() {
		ServerUtil.downloadDirectly(context, recommendAppBean.identifier, recommendAppBean.name, recommendAppBean.iconUrl,
				42); 
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Back closes the dialog and returns true to consume the key; every other key returns
		// false and keeps its default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			dismiss();
			return true;
		}
		return false;
	}
}
