/*
 * Management screen with a menu of cells, each wired to an action in onCreateView. The cells open
 * the download and upgrade manager, the uninstall manager, settings and feedback, share the
 * market, and check for a new version. onResume shows the pending-update count on a red badge when
 * it is above zero, and the download-manager click hides it again. onCheckedChanged saves two
 * settings toggles to preferences and then re-initialises FlowModeConfig. Every listener reads the
 * activity field, so all of them rely on onCreateView having run.
 */
package com.telmemex.assistant.mobile.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.felink.market91.R;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.config.AppConfig;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.manage.SoftUpgradedActivity;
import com.telmemex.assistant.mobile.market.more.FeedbackActivity;
import com.telmemex.assistant.mobile.market.more.SettingsActivity;
import com.telmemex.assistant.mobile.market.uninstall.UninstallManagerActivity;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;
import com.telmemex.assistant.mobile.market.version_checker.UpdateChecker;

public class ManagerFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

	protected NdAnalyticsActivity activity;

	protected Resources resources;
	
	/**
	 * Badge on the download manager cell; null until onCreateView runs, which onResume checks for.
	 */
	private TextView redPointView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_manager, container, false);
		activity = (NdAnalyticsActivity)getActivity();

		resources = getResources();
		
		// Must come after activity is set, since the version text and its click handler both use
		// it.
		bindVersionCell(view);
		
		redPointView = (TextView)view.findViewById(R.id.download_manager_redpoint);
		
		view.findViewById(R.id.download_manager).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the badge and clears the static red-point flag before opening the upgrade
				// screen.
				view.findViewById(R.id.download_manager_redpoint).setVisibility(View.GONE);
				ServerUtil.showSettingsRedPoint = false;
				activity.startActivity(new Intent(activity, SoftUpgradedActivity.class));
			}
		});
		
		view.findViewById(R.id.uninstall_manager).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows message 73000001 through the activity, then opens the uninstall manager.
				activity.showMessage(activity, 73000001);
				activity.startActivity(new Intent(activity, UninstallManagerActivity.class));
			}
		});
		
		view.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, SettingsActivity.class));
			}
		});
		
		view.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, FeedbackActivity.class));
			}
		});
		
		view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the market itself, in the detail page's way of sharing an app.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.market_common_share_subject));
				// The share text is a format resource filled with the app's own name.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.market_manager_share_text, getString(R.string.market_app_name)));
				// A chooser lets the user pick which app receives the plain-text share.
				activity.startActivity(Intent.createChooser(sharingIntent, getString(R.string.market_common_share)));
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		int count = InstalledAppUpdater.getPendingCount();
		// The badge is only shown here, never hidden; hiding happens in the download manager click
		// handler.
		if (count > 0 && redPointView != null) {
			redPointView.setVisibility(View.VISIBLE);
			// Appending "" turns the count into text, since setText(int) would treat the number as
			// a resource id.
			redPointView.setText(count + "");
		}
	}
	
	private void bindVersionCell(View view) {
		View versionCell = view.findViewById(R.id.version_cell);
		// Forces the cell visible whatever the layout's default visibility is.
		versionCell.setVisibility(View.VISIBLE);
		versionCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检查版本更新
				new UpdateChecker().checkUpdate(activity, AppConfig.versionCode, true,0l);
			}
		});
		TextView text = (TextView) view.findViewById(R.id.tv_current_version);
		// The label comes from a format resource filled with the installed version name.
		text.setText(getString(R.string.market_current_version,
				DeviceUtil.getVersionName(activity)));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		// Each box id maps to its own preference key; any other id writes nothing but still
		// reaches the re-init below.
		if (id == R.id.market_setting_installed_delete_soft_box) {
			SettingsPrefs.putBoolean(activity, "DELETE_AFTER_INSTALLED", isChecked);
		} else if (id == R.id.market_setting_installed_save_flow_box) {
			SettingsPrefs.putBoolean(activity, "SAVE_FLOW_MODE", isChecked);
			// The save-flow value is also mirrored into the static FlowModeConfig.saveFlowMode
			// field.
			FlowModeConfig.saveFlowMode = isChecked;
		}
		// Runs after every toggle, once its preference has been written.
		FlowModeConfig.init(activity);
	}
}
