/*
 * Builds the recommendation panel. setRecommendMode inflates the layout, sizes the title art and
 * picks the images and texts for app or game mode, then attaches a RecommendAdapter to the grid
 * and starts loading. The dismiss and download-all buttons report actions 1 and 2 to the
 * RecommendCallback, so setCallback has to be called before either button is tapped. Until
 * setRecommendMode runs there is no adapter, and the count methods return 0.
 */
package com.telmemex.assistant.mobile.market.focus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;

public class RecommendLayout extends LinearLayout {
	public Context context;
	public boolean appMode = false;
	private RecommendCallback callback;
	private RecommendAdapter adapter;
	private GridView gridView;
	
	public interface RecommendCallback
	{
		void onAction(int action);//1:dismiss;2:download
	}
	
	public RecommendLayout(Context context) {
		super(context);
		this.context = context;
	}

	public RecommendLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public void setCallback(RecommendCallback c)
	{
		this.callback = c;
	}
	
	public void setRecommendMode(boolean app)
	{
		appMode = app;
		addView(LayoutInflater.from(context).inflate(R.layout.market_recommend, null));
		ImageView iconView = (ImageView) findViewById(R.id.recommend_icon);
		TextView textView = (TextView) findViewById(R.id.tips_text);
		ImageView titleView = (ImageView) findViewById(R.id.recommend_app_title_image);
		RelativeLayout.LayoutParams titleViewLayout = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
		// The title spans the screen width at a 2:1 ratio, so 720 px wide gives 360 px high;
		// integer division drops a half pixel on odd widths.
		titleViewLayout.width = ScreenUtil.getScreenWidth(context);
		titleViewLayout.height = titleViewLayout.width/2;
		titleView.setLayoutParams(titleViewLayout);
		// Game mode uses fixed game artwork, while app mode picks the title art by launcher flag
		// in the same order FocusActivity uses for the splash logo.
		if(!app){
			titleView.setImageResource(R.drawable.recommend_game_title);
			iconView.setImageResource(R.drawable.recommend_icon_game);
			textView.setText(context.getString(R.string.game_recommend_enter));
		}else{
			if(DeviceInfo.dianxinLauncher){
				titleView.setImageResource(R.drawable.recommend_app_title_dx);
			}else if(DeviceInfo.smartHomeLauncher){
				titleView.setImageResource(R.drawable.recommend_app_title_az);
			}else if(DeviceInfo.baiduLauncher){
				titleView.setImageResource(R.drawable.recommend_app_title_bd);
			}else{
				titleView.setImageResource(R.drawable.recommend_app_title);
			}
			iconView.setImageResource(R.drawable.recommend_icon_app);
			textView.setText(context.getString(R.string.app_recommend_enter));
		}
		gridView = (GridView) findViewById(R.id.app_recommend_gridview);
		adapter = new RecommendAdapter(context, app);
		gridView.setAdapter(adapter);
		adapter.loadRecommendations();
		this.findViewById(R.id.dismiss_view).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				callback.onAction(1);
			}
		});
		this.findViewById(R.id.download_all).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				callback.onAction(2);
			}
		});
	}

	public void resetSelection() {
		if(adapter != null){
			// It runs only once setRecommendMode has made an adapter.
			adapter.setExhausted(true);
		}
	}

	public int getListSize() {
		if (adapter != null){
			return adapter.getCount();
		}
		return 0;
	}

	/**
	 * Asks the adapter to download the selected entries; setRecommendMode must have run first,
	 * since the adapter is not null-checked here.
	 */
	public void refreshData() {
		adapter.downloadSelected();
	}

	public int getSelectedCount() {
		if (adapter != null){
			return adapter.countSelected();
		}
		return 0;
	}
	
}
