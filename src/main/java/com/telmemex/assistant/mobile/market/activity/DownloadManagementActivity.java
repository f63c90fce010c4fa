/*
 * Lists download tasks from a DownloadTaskList through a DownloadListAdapter, and lets the user
 * enter an edit mode to pick tasks by resource id and delete them after a confirmation dialog. The
 * selectedIds list is the shared state: the adapter's selection listener toggles single ids,
 * toggleSelectAll fills or empties it, and updateCheckState and updateDeleteButton read its size
 * for the select-all icon and the delete label. The task list is registered in onCreate and
 * unregistered in onDestroy, and its change listener refreshes the rows and the empty view. A
 * broadcast receiver for the download-state action is registered and unregistered at the same two
 * points.
 */
package com.telmemex.assistant.mobile.market.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.download.adapter.DownloadListAdapter;
import com.telmemex.assistant.mobile.market.download.adapter.DownloadTaskList;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;

import java.util.ArrayList;
import java.util.List;

public class DownloadManagementActivity extends NdAnalyticsActivity implements
		View.OnClickListener {

	private ListView listView;
	private ImageView editButton;
	private ImageView checkButton;
	private LinearLayout bottomBar;
	private Button cancelButton;
	private Button deleteButton;
	private RelativeLayout emptyView;

	/**
	 * Resource ids checked in edit mode; toggling through contains keeps each id at most once, and
	 * exitEditMode empties it so each edit session starts with nothing selected.
	 */
	private List<String> selectedIds = new ArrayList<String>();

	private DownloadListAdapter adapter;

	/**
	 * Created with the activity, but it only delivers changes between register in onCreate and
	 * unregister in onDestroy.
	 */
	private DownloadTaskList taskManager = new DownloadTaskList();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_download_management);

		taskManager.register();
		// The listener is set before the adapter exists, hence the null check; after refreshing
		// rows it re-runs loadUpdateInfo so the empty view follows the task count.
		taskManager.setChangeListener(new DownloadTaskList.ChangeListener() {
			@Override
			public void onChanged() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				loadUpdateInfo();
			}
		});

		TextView backView = (TextView) findViewById(R.id.download_manager_navi_back);
		if (backView != null) {
			backView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		editButton = (ImageView) findViewById(R.id.download_manager_navi_edit);
		editButton.setOnClickListener(this);

		bottomBar = (LinearLayout) findViewById(R.id.download_manager_bottom);

		cancelButton = (Button) findViewById(R.id.download_manager_edit_cancel);
		cancelButton.setOnClickListener(this);

		deleteButton = (Button) findViewById(R.id.download_manager_edit_delete);
		deleteButton.setOnClickListener(this);

		checkButton = (ImageView) findViewById(R.id.download_manager_navi_check);
		if (checkButton != null) {
			checkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					toggleSelectAll();
				}
			});
		}
		// With selectedIds still empty, this leaves the select-all icon unselected.
		updateCheckState();

		listView = (ListView) findViewById(R.id.download_manager_listview);
		adapter = new DownloadListAdapter(this, taskManager);
		listView.setAdapter(adapter);
		// The adapter calls select to flip one id and isSelected to draw each row; a null id
		// always reads as unselected.
		adapter.selectionListener = new DownloadListAdapter.SelectionListener() {

			@Override
			public void select(String resId) {
				if (selectedIds.contains(resId)) {
					selectedIds.remove(resId);
				} else {
					selectedIds.add(resId);
				}
				updateCheckState();
				updateDeleteButton();
			}

			@Override
			public boolean isSelected(String resId) {
				if (resId != null) {
					return selectedIds.contains(resId);
				}
				return false;
			}
		};

		// Runs only once the adapter exists, because loadUpdateInfo reads adapter.editMode.
		loadUpdateInfo();
		
		// listen for download state broadcasts
		registerReceiver(downloadReceiver, new IntentFilter(LauncherConfig.downloadStateAction));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		taskManager.unregister();
		// Pairs with the registration at the end of onCreate.
		unregisterReceiver(downloadReceiver);
	}
	
	// receives download state changes
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String totalSize = intent.getStringExtra("total_size");
			String notificationID = intent.getStringExtra("identification");
			// Only broadcasts whose identification extra carries this prefix belong to this list;
			// the rest are dropped.
			if (notificationID == null || !notificationID.startsWith("91MARKET_RESID_")) {
				return ;
			}
			final String resId_ = ServerUtil.getDownloadApkPkgName(notificationID);
			TextUtils.isEmpty(resId_);
			int state = intent.getIntExtra("state", 6);
			int progress = intent.getIntExtra("progress", 0);
			String packageName = intent.getStringExtra("packageName");
			Log.d("test", "");
		}
	};

	/**
	 * Counts tasks with getCount(false). At zero it hides both header buttons and shows the empty
	 * layout; otherwise it shows only the button for the current mode and leaves the other as
	 * enterEditMode or exitEditMode set it.
	 */
	private void loadUpdateInfo() {
		int count = taskManager.getCount(false);
		emptyView = (RelativeLayout) findViewById(R.id.no_download_task);
		if (count == 0) {
			// 没有下载项，隐藏按钮
			editButton.setVisibility(View.GONE);
			checkButton.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			if (adapter.editMode) {
				checkButton.setVisibility(View.VISIBLE);
			} else {
				editButton.setVisibility(View.VISIBLE);
			}
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新全选按钮选中状态
	 */
	private void updateCheckState() {
		// Selected only when at least one task is checked and every task is: 3 of 3 selects the
		// icon, 2 of 3 does not, and 0 of 0 does not.
		int selected = getSelectedCount();
		checkButton.setSelected(selected > 0
				&& selected == taskManager.getCount(false));
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.download_manager_navi_edit:
			enterEditMode();
			break;
		case R.id.download_manager_edit_cancel:
			exitEditMode();
			break;
		case R.id.download_manager_edit_delete:
			confirmDelete();
			break;
		}
	}

	/**
	 * 进入编辑模式
	 */

	private void enterEditMode() {
		// The edit button is made INVISIBLE rather than GONE, so it keeps its space in the header;
		// editMode must be set before notifyDataSetChanged so rows redraw in edit mode.
		editButton.setVisibility(View.INVISIBLE);
		checkButton.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);

		adapter.editMode = true;
		adapter.notifyDataSetChanged();
		updateCheckState();
		updateDeleteButton();

		showMessage(DownloadManagementActivity.this, 72000002);
	}

	/**
	 * 点击全选/全不选按钮事件
	 */
	private void toggleSelectAll() {
		// If the size equals the task count, everything is cleared; otherwise the list is rebuilt
		// from every task. With 5 tasks and 2 checked, pressing selects all 5, and pressing again
		// clears them. With no tasks, 0 equals 0 and it just clears.
		int count = taskManager.getCount(false);
		if (selectedIds.size() == count) {
			// 当前全部选中，执行全不选操作
			selectedIds.clear();
		} else {
			// 否则执行全选操作
			selectedIds.clear();
			for (int i = 0; i < count; i++) {
				DownloadTask task = (DownloadTask) taskManager
						.getItem(i);
				selectedIds.add(task.getResId());
			}
		}
		adapter.notifyDataSetChanged();
		updateDeleteButton();
		updateCheckState();
	}

	/**
	 * 退出编辑模式
	 */
	private void exitEditMode() {
		// Mirrors enterEditMode and clears the selection before the rows redraw, so no stale
		// checks show.
		editButton.setVisibility(View.VISIBLE);
		checkButton.setVisibility(View.INVISIBLE);

		bottomBar.setVisibility(View.GONE);

		adapter.editMode = false;
		selectedIds.clear();
		adapter.notifyDataSetChanged();

		showMessage(DownloadManagementActivity.this, 72000003);
	}

	/**
	 * 弹框提示确认删除
	 */
	private void confirmDelete() {
		// The analytics event is sent on every delete press, even when nothing is selected.
		showMessage(DownloadManagementActivity.this, 72000004);

		// With nothing selected, only an information dialog with a single confirm button appears.
		if (getSelectedCount() == 0) {

			new CustomDialog.Builder(
					DownloadManagementActivity.this)
					.setTitle("提示")
					.setMessage("请选择要删除的应用！")
					.setPositiveButton(R.string.market_common_confirm,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.create().show();
		} else {
			new CustomDialog.Builder(
					DownloadManagementActivity.this)
					.setTitle("提示")
					.setMessage("确定删除选中的下载任务及安装包？")
					.setPositiveButton(R.string.market_common_confirm,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Deletion must come before exitEditMode, which clears
									// selectedIds; loadUpdateInfo afterwards shows the empty view
									// if every task is gone.
									taskManager.deleteTasks(selectedIds);
									// 退出编辑模式
									exitEditMode();

									// 如果全部删除，弹出空提示
									loadUpdateInfo();
								}
							}).setNegativeButton(R.string.market_common_cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
					.create().show();
		}
	}

	/**
	 * Shows a bare label when nothing is selected, else appends the count, so 3 selected gives
	 * "删除(3)".
	 */
	private void updateDeleteButton() {
		int count = getSelectedCount();
		String hint = "";
		if (count == 0) {
			hint = "删除";
		} else {
			hint = "删除(" + count + ")";
		}
		deleteButton.setText(hint);
	}

	private int getSelectedCount() {
		return selectedIds.size();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
	}
	

}
