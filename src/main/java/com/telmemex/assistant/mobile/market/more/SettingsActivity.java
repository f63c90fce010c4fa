/*
 * Shows the market settings screen: four checkboxes stored in SettingsPrefs, a large-download size
 * limit picked from a list dialog, and a cache clean that deletes two directories on a worker
 * thread. onCreate reads the tip arrays, wires the navigation bar, then binds and restores each
 * control; preferences are read on create and written as soon as a control changes. The cache
 * clean reports progress through a main-thread Handler, and its running state lives in the static
 * DeviceInfo.cacheCleaning, so any instance can show the button disabled while a clean runs. The
 * static liveInstance and selectedIndex are shared by every instance of the screen.
 */
package com.telmemex.assistant.mobile.market.more;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends NdAnalyticsActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    protected Resources resources;

    /**
     * Row titles of the size dialog, read from a string array in loadTips; the adapter shows one
     * row per entry.
     */
    private ArrayList<String> titles = new ArrayList<String>();

    /**
     * Display labels for the size limit, indexed like sizeValues; the last label is the one shown
     * when the limit flag is off.
     */
    private ArrayList<String> sizeLabels = new ArrayList<String>();

    /**
     * Size limits in MB in row order: 0, 5, 10, 50. On confirm, a row index at or past its size
     * turns the limit off.
     */
    private ArrayList<Float> sizeValues = new ArrayList<Float>();

    protected RelativeLayout gprsNotifyLayout;

    private CheckBox autoUpdateBox, autoInstallBox, deleteAfterInstallBox, saveFlowBox;
    protected TextView miniSizeText;
    private TextView cacheCleanButton;

    /** The instance currently on screen, whose button reflects the running clean. */
    private static SettingsActivity liveInstance;

    /**
     * Created without a Looper argument, so it runs on the thread that constructs the activity,
     * the main thread, and lets the clean worker reach views through messages. Codes: 0 and 1 are
     * the APK clean toasts, 2 means the clean started, 3 that it succeeded, 4 that it failed.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    ToastUtil.showToast(context, R.string.market_setting_apk_clean_begin);
                    break;
                case 1:
                    ToastUtil.showToast(context, R.string.market_setting_apk_clean_done);
                    // Completion of the APK clean also dispatches a StatusEvent with flag true on
                    // EventCenter channel 4.
                    EventCenter.StatusEvent event = new EventCenter.StatusEvent();
                    event.flag = true;
                    EventCenter.dispatch(4, event);
                    break;
                case 2:
                    ToastUtil.showToast(context, R.string.market_setting_cacheclean_begin);
                     // The static flag outlives this activity, so onResume of a new instance can
                     // disable its button while the worker is still running.
                     DeviceInfo.cacheCleaning = true;
                     cacheCleanButton.setEnabled(false);
                    break;
                case 3:
                    ToastUtil.showToast(context, R.string.market_setting_cacheclean_succ);
                    DeviceInfo.cacheCleaning = false;
                    cacheCleanButton.setEnabled(true);
                    // This handler belongs to the instance that started the clean; if the user
                    // left and reopened the screen, the button on screen belongs to another
                    // instance, so both are re-enabled.
                    if (liveInstance != null) {
                        liveInstance.cacheCleanButton.setEnabled(true);
                    }
                    break;
                case 4:
                    ToastUtil.showToast(context, R.string.market_setting_cacheclean_fail);
                    DeviceInfo.cacheCleaning = false;
                    cacheCleanButton.setEnabled(true);
                    if (liveInstance != null) {
                        liveInstance.cacheCleanButton.setEnabled(true);
                    }
                    break;

            }

            super.handleMessage(msg);
        }
    };
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context must be set before loadTips, which reads resources through it.
        context = this;
        resources = this.getResources();
        setContentView(R.layout.market_settings);
        // loadTips must run before initGprsNotify, which looks up sizeLabels and sizeValues.
        loadTips();

        Button backBtn = (Button) this.findViewById(R.id.market_nav_back);
        if(null != backBtn) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    SettingsActivity.this.finish();
                }
            });
        }
        TextView textView = (TextView) this.findViewById(R.id.market_nav_title);
        if(null != textView) {
            textView.setText(R.string.market_setting_title1);
        }

        // initCheckBoxes must come before restoreCheckStates, which uses the box fields; because
        // listeners are set first, each restored value that differs from the box's current state
        // fires onCheckedChanged and writes the same value back.
        initCheckBoxes();
        restoreCheckStates();
        initGprsNotify();
        // initCacheClean must run before onResume, which dereferences cacheCleanButton.
        initCacheClean();
    }

   

	@Override
    protected void onResume() {
	
       // Registers this instance as the one on screen, then syncs the button with the shared
       // cleaning flag, so a clean started from an earlier instance keeps the button disabled.
       liveInstance = this;
       if(DeviceInfo.cacheCleaning){
            cacheCleanButton.setEnabled(false);
        }else{
            cacheCleanButton.setEnabled(true);
        }

	   super.onResume();
	
    }
	
	@Override
    protected void onDestroy() {
        // The reference is cleared only while it still points here, so destroying an older
        // instance after a newer one resumed leaves the newer one registered.
        if (liveInstance == this) {
            liveInstance = null;
        }
        super.onDestroy();
    }

	private void initCacheClean(){

        cacheCleanButton = (TextView)findViewById(R.id.market_btn_cache_clean);
        cacheCleanButton.setEnabled(true);
        cacheCleanButton.setOnClickListener(this);

     }

    private void loadTips() {
        String[] titleArray = context.getResources().getStringArray(R.array.market_large_tips_item);
        fillList(titles, titleArray);
        String[] sizeArray = context.getResources().getStringArray(R.array.market_large_tips);
        fillList(sizeLabels, sizeArray);

        // Indexed to match sizeLabels and the dialog rows: row 0 is 0 MB and row 3 is 50 MB.
        sizeValues.add(Float.valueOf(0));
        sizeValues.add(Float.valueOf(5));
        sizeValues.add(Float.valueOf(10));
        sizeValues.add(Float.valueOf(50));
    }
    private void fillList(List<String> list, String[] array) {
        for (int i = 0; i < array.length; i++) {
            list.add(array[i]);
        }
    }

    private void initGprsNotify() {
        gprsNotifyLayout = (RelativeLayout) findViewById(R.id.market_gprs_notify_layout);
        gprsNotifyLayout.setClickable(true);
        gprsNotifyLayout.setOnClickListener(this);
        miniSizeText = (TextView)findViewById(R.id.market_mini_size);

        // With the flag off the label shows the last entry; with it on, the stored MB value picks
        // the matching label.
        boolean hasWifiOnly = SettingsPrefs.getBooleanOrDefault(this, "NOTIFY_LARGE_WITHOUT_WIFI", SettingsPrefs.showTips);
        if (!hasWifiOnly) {
            miniSizeText.setText(sizeLabels.get(sizeLabels.size() - 1));
        } else {
            float mb = SettingsPrefs.getFloat(this, "GPRS_DOWNLOAD_MAXSIZE", SettingsPrefs.thresholdPercent);
            // indexOf uses Float.equals, so only an exact stored value matches. Any other value
            // gives -1, and the get below throws and is caught: a custom size shows as itself.
            int index = sizeValues.indexOf(mb);
            try {
                miniSizeText.setText(sizeLabels.get(index));
            } catch (IndexOutOfBoundsException ignored) {
                // Example: a stored 12.6 shows as "13MB", since Math.round rounds to the nearest
                // int.
                miniSizeText.setText(Math.round(mb) + "MB");
            }
        }
    }

    private void initCheckBoxes() {
        autoUpdateBox = (CheckBox)findViewById(R.id.market_setting_auto_update);
        autoUpdateBox.setOnCheckedChangeListener(this);
        autoInstallBox = (CheckBox)findViewById(R.id.market_setting_auto_install);
        autoInstallBox.setOnCheckedChangeListener(this);
        deleteAfterInstallBox = (CheckBox)findViewById(R.id.market_setting_installed_delete_soft_box);
        deleteAfterInstallBox.setOnCheckedChangeListener(this);
        saveFlowBox = (CheckBox)findViewById(R.id.market_setting_installed_save_flow_box);
        saveFlowBox.setOnCheckedChangeListener(this);
    }

    private void restoreCheckStates() {
        // Each box reads its own key and falls back to a SettingsPrefs default field when the key
        // is absent.
        autoUpdateBox.setChecked(SettingsPrefs.getBooleanOrDefault(context, "AUTO_UPDATE", SettingsPrefs.notifyEnabled));
        autoInstallBox.setChecked(SettingsPrefs.getBooleanOrDefault(context, "AUTO_INSTALL", SettingsPrefs.autoInstall));
        deleteAfterInstallBox.setChecked(SettingsPrefs.getBooleanOrDefault(context, "DELETE_AFTER_INSTALLED", SettingsPrefs.wifiOnlyDownload));
        saveFlowBox.setChecked(SettingsPrefs.getBooleanOrDefault(context, "SAVE_FLOW_MODE", SettingsPrefs.silentUpdate));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each box writes its key at once; SAVE_FLOW_MODE also updates the static
        // FlowModeConfig.saveFlowMode, and FlowModeConfig.init runs after every box change, not
        // only the flow box.
        int resid = buttonView.getId();
        if (resid == R.id.market_setting_installed_delete_soft_box) {
            SettingsPrefs.putBoolean(context, "DELETE_AFTER_INSTALLED", isChecked);
        } else if (resid == R.id.market_setting_installed_save_flow_box) {
            SettingsPrefs.putBoolean(context, "SAVE_FLOW_MODE", isChecked);
            FlowModeConfig.saveFlowMode = isChecked;
        } else if (resid == R.id.market_setting_auto_install) {
            SettingsPrefs.putBoolean(context, "AUTO_INSTALL", isChecked);
        } else if (resid == R.id.market_setting_auto_update) {
            SettingsPrefs.putBoolean(context, "AUTO_UPDATE", isChecked);
        }
        // re-init flow mode
        FlowModeConfig.init(context);
    }

    @Override
    public void onClick(View v) {

        int resid = v.getId();

        // The size row opens the limit dialog; the clean button first asks for confirmation.
        if(resid == R.id.market_gprs_notify_layout){
            loadUpdateInfo();
        }
        else if(resid == R.id.market_btn_cache_clean){
            showCacheCleanDialog();
        }
    }
    private void showCacheCleanDialog(){
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each confirm starts a new thread for the deletion. Messages 2 and 3 bracket both
                // deletions, and any exception, even after the first directory, sends 4 instead of
                // 3 and skips the rest.
                new Thread(){
                    @Override
                    public void run() {
                        try{
                            handler.sendEmptyMessage(2);
                            FileUtils.deletePath(AppConstants.cacheDir);
                            FileUtils.deletePath(AppConstants.tempDir);
                            handler.sendEmptyMessage(3);
                        }catch (Exception e){
                            handler.sendEmptyMessage(4);
                        }
                    }
                }.start();
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };


        new CustomDialog.Builder(context)
                .setTitleRes(R.string.market_common_prompt)
                .setMessageRes(R.string.market_setting_cacheclean_confirm)
                .setPositiveButton(R.string.market_common_confirm, listener)
                .setNegativeButton(R.string.market_common_cancel, cancel)
                .create()
                .show();
    }


    /**
     * Opens a list dialog of the titles with a marker on the selected row and saves the choice
     * only on confirm. The preselection comes from the stored flag and size: flag off gives
     * sizeValues.size(), which is 4; flag on gives the matching index, or -1 for a custom size, so
     * then no row is marked.
     */
    public void loadUpdateInfo() {
        final int selected;
        // preselect the item stored in the preferences; the last item means no limit
        int listSize = sizeValues.size();
        boolean hasWifiOnly = SettingsPrefs.getBooleanOrDefault(context,
                "NOTIFY_LARGE_WITHOUT_WIFI", SettingsPrefs.showTips);
        if (hasWifiOnly) {
            float mb = SettingsPrefs.getFloat(this, "GPRS_DOWNLOAD_MAXSIZE", SettingsPrefs.thresholdPercent);
            int index = sizeValues.indexOf(mb);
            selected = index;
        } else {
            selected = listSize;
        }
        // selectedIndex is static, so the adapter, the click listener, the confirm button and any
        // other instance all share it.
        selectedIndex = selected;
        final ListView listView = new ListView(context);
        listView.setFadingEdgeLength(0);
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setDivider(null);
		listView.setSelector(R.color.common_header_backgroud);
		

        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public Object getItem(int position) {
                return titles.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder = null;
                // Rows are inflated once and reused; the ViewHolder tag saves the icon and text
                // lookups on reuse.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.market_list_dialog_item_layout, null);
                    viewHolder = new ViewHolder();
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    viewHolder.text = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(viewHolder);
                }

                viewHolder = (ViewHolder) convertView.getTag();
                // Every bind compares against the current selectedIndex, so one
                // notifyDataSetChanged is enough to move the marker.
                if(position == selectedIndex){
                   viewHolder.icon.setImageResource(R.drawable.list_dialog_selected); 
                }else{
                	viewHolder.icon.setImageResource(R.drawable.list_dialog_normal); 
                }
                viewHolder.text.setText(titles.get(position));
                return convertView;
            }

            class ViewHolder {
                ImageView icon;
                TextView text;
            }
        });

         listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only moves the marker and nothing is stored until confirm; after cancel,
                // selectedIndex keeps the tapped row until the next open resets it.
                selectedIndex = position;
                ((BaseAdapter)(listView.getAdapter())).notifyDataSetChanged();  
            }
        });


        new CustomDialog.Builder(context)
                .setTitle(context.getString(
                        R.string.market_setting_gprs_size_title))
                .setNegativeButton(R.string.market_common_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.market_common_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: row 2 stores 10 and turns the limit flag on. Row 4 only turns
                        // the flag off and leaves the old stored size in place. No row (-1) keeps
                        // a custom size as it is.
                        if (selectedIndex < 0) {
                            return;
                        }
                        if (selectedIndex >= sizeValues.size()) {
                            SettingsPrefs.putBoolean(context, "NOTIFY_LARGE_WITHOUT_WIFI", false);
                        } else {
                            SettingsPrefs.putFloat(context, "GPRS_DOWNLOAD_MAXSIZE", sizeValues.get(selectedIndex));
                            SettingsPrefs.putBoolean(context, "NOTIFY_LARGE_WITHOUT_WIFI", true);
                        }
                        // The label is looked up with the same index, so the on-screen text
                        // follows the chosen row without rereading the preferences.
                        miniSizeText.setText(sizeLabels.get(selectedIndex));
                    }
                })
                .setCustomView(listView).show();
    }
    /**
     * Starts at 0 and is reset from the preferences each time the dialog opens.
     */
    static int selectedIndex = 0;
}
