/*
 * Lists user-installed apps so that several can be chosen and uninstalled together. Apps load on a
 * worker thread; on the main thread they are then appended to appList, each with a "0" in
 * checkedStates, and message 1 removes the loading panel. checkedStates must stay index-aligned
 * with appList. A row click flips an app's system flag, the adapter redraws the checkbox from that
 * flag, and the checkbox callback writes "1" or "0" back. Those states drive the button count and
 * the uninstall list, and on each resume, checked apps that are no longer installed are removed
 * from both lists.
 */
package com.telmemex.assistant.mobile.market.uninstall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.common.LoadingPanel;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用卸载
 */
public class UninstallManagerActivity extends NdAnalyticsActivity {
	private Button uninstallButton;
	/**
	 * The adapter shares this list, and it is changed only on the main thread.
	 */
	private List<AppInfo> appList = new ArrayList<AppInfo>();
	// 保存勾选状态
	private List<String> checkedStates = new ArrayList<String>();
	
	private ListView listView;
	private UninstallListAdapter adapter;
	
	private UninstallHandler handler;
	private LoadingPanel loadingView;
	private RelativeLayout rootLayout;
	private TextView tipView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall_manager);
        rootLayout = (RelativeLayout)findViewById(R.id.uninstall_layout);
        loadingView = new LoadingPanel(this);
        rootLayout.addView(loadingView.getLayout());
        tipView = (TextView)findViewById(R.id.tv_tip);
        // The handler is created on the main thread before loadApps runs, so the worker's posts
        // and messages run there.
        handler = new UninstallHandler(this);
        
    	loadApps();
        
        Button back = (Button)findViewById(R.id.market_nav_back);
        if(back != null) {
        	back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UninstallManagerActivity.this.finish();
				}
			});
        }
        TextView navTitle = (TextView)findViewById(R.id.market_nav_title);
        if(navTitle != null) {
        	navTitle.setText("应用卸载");
        }
        
        uninstallButton = (Button)findViewById(R.id.uninstall_button);
        uninstallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uninstallChecked();
			}
		});
        
        listView = (ListView)findViewById(R.id.uninstall_list_view);
    	adapter = new UninstallListAdapter(this, appList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click does not write checkedStates itself. It sets the flag to the opposite
				// of the stored state, and the redraw makes the checkbox report the change back
				// through onItemChecked.
				boolean isSelect = isChecked(position);
				
				AppInfo app = appList.get(position);
				if(isSelect) {
					app.setSystem(false);
				}else {
					app.setSystem(true);
				}
				adapter.notifyDataSetChanged();
				updateButton();
			} 
        }); 
        adapter.listener = new UninstallListAdapter.OnItemCheckedListener() {
			@Override
			public void onItemChecked(boolean checked, int position) {
				// The state is stored first and then mirrored into the system flag, so later
				// redraws keep the checkbox where the user left it.
				String state = checked? "1" : "0";
				checkedStates.set(position, state);
				if(position < appList.size()) {
					AppInfo app = appList.get(position);
					if(checked){
						app.setSystem(true);
					}else{
						app.setSystem(false);
					}
					adapter.notifyDataSetChanged();
					updateButton();
				}
			}
        };
        // The button starts disabled because nothing is checked and the list is still empty.
        updateButton();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs every time the screen returns, including after the system uninstall prompts
		// close, so packages that were removed leave the list.
		removeUninstalled();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
    @Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void loadApps() {
		loadingView.showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This part runs off the main thread, and appList and checkedStates are not
				// touched here.
				List<AppInfo> apps = InstalledAppLoader.loadInstalledApps(UninstallManagerActivity.this);
				final List<AppInfo> loaded = new ArrayList<AppInfo>();
				for(AppInfo appInfo : apps) {
					// System packages are skipped, and so is this app's own package.
					if(appInfo.isIgnored()){
						continue;
					}

					final String MY_PACKAGE_NAME = getPackageName();

					if ((appInfo.getPackageName()).equals(MY_PACKAGE_NAME)) {
						continue;
					}
					Log.d("UninstallManagerActivity", "PackageName: " + appInfo.getPackageName());
					loaded.add(appInfo);
				}
				// The list is sorted before any state exists, and is then added to appList and
				// checkedStates on the main thread. AppInfo sorts by last update, newest first.
				Collections.sort(loaded);
				
				// The message is sent from inside the posted runnable, so loadUpdateInfo runs only
				// after both lists are filled.
				handler.post(new Runnable() {
					@Override
					public void run() {
						for(AppInfo app : loaded) {
							appList.add(app);
							checkedStates.add("0");
						}
						adapter.notifyDataSetChanged();
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
				});
			}
		}).start();
	}
	
	
	private void removeUninstalled() {
		boolean isUpdated = false;
		List<AppInfo> checkedApps = getCheckedApps();
		for(AppInfo checkedApp : checkedApps) {
			// AppInfo does not override equals, so indexOf finds the same object taken from
			// appList. Both lists are cut at the same index so that they stay aligned.
			int index = appList.indexOf(checkedApp);
			if(index >= 0 && index < appList.size()) {
				String packageName = appList.get(index).getPackageName();
				boolean installed = AppInstaller.isPackageInstalled(this, packageName);
				if(!installed) {
					isUpdated = true;
					appList.remove(index);
					checkedStates.remove(index);
				}
			}
		}
		if(isUpdated) {
			adapter.notifyDataSetChanged();
			updateButton();
		}
	}
	
	
	private List<AppInfo> getCheckedApps() {
        List<AppInfo> selected = new ArrayList<AppInfo>();
        for(int index = 0; index < checkedStates.size(); ++index){
            String state = checkedStates.get(index);
            // Only "1" counts as checked, and every entry starts as "0".
            if (state.equals("1")) {
            	AppInfo app = appList.get(index);
                if(app != null){
                    selected.add(app);
                }
            }
        }
        return selected;
    }
    
	
	private void updateButton() {
        int count = countChecked();
        // With zero checked apps, the button is disabled and shows the plain label; with 3 checked
        // apps, it shows the label followed by (3).
        if (count == 0) {
            uninstallButton.setEnabled(false);
            uninstallButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
            uninstallButton.setText("卸载");
        } else {
            uninstallButton.setEnabled(true);
            uninstallButton.setTextColor(getResources().getColor(android.R.color.white));
            uninstallButton.setText("卸载(" + count + ")");
        }
    }
    
	
	private int countChecked() {
        int c = 0;
        for (int i = 0; i < checkedStates.size(); i++) {
            String state = checkedStates.get(i);
            if (state.equals("1")) {
                c++;
            }
        }
        return c;
    }
    
	
	private boolean isChecked(int position) {
        if(position >= checkedStates.size()) {
            return false;
        }
        String state = checkedStates.get(position);
        return state.equals("1");
    }
	
	
    private void uninstallChecked () {
        showMessage(this, 73000002);
        List<AppInfo> selected = getCheckedApps();
        int count = selected.size();
        for (int i=0; i < count; i++) {
        	AppInfo ai = selected.get(i);
            String packageName = ai.getPackageName();
            if (packageName != null) {
            	// One uninstall prompt is opened for each checked package. The list itself changes
            	// only later, when removeUninstalled runs in onResume.
            	AppInstaller.openUninstallIntent(this, packageName);
            }
        }
    }
	
	
	public void loadUpdateInfo() {
		// The loading panel is removed; when no user apps were found, the tip replaces the list.
		rootLayout.removeView(loadingView.getLayout());
		if(appList.size() == 0) {
			tipView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}
	
	private static class UninstallHandler extends Handler {
		/**
		 * A weak reference is used so that a pending message does not keep a finished activity
		 * alive, and messages that arrive after the activity is gone are dropped.
		 */
		WeakReference<UninstallManagerActivity> activityRef;
		private UninstallHandler(UninstallManagerActivity activity) {
			activityRef = new WeakReference<UninstallManagerActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UninstallManagerActivity activity = activityRef.get();
			//应用列表加载完成
			if(activity != null && msg.what == 1){
				activity.loadUpdateInfo();
			}
		}
	}
	
}
