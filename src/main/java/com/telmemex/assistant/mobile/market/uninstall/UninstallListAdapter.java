/*
 * Shows the apps of a caller-owned list one per row, with icon, label, version, size and a
 * checkbox. Checkbox changes are reported to the public listener along with the row position. Each
 * checkbox is drawn from the app's system flag, which the owning screen keeps in step with its own
 * checked states. Because the list belongs to the caller, the caller must call
 * notifyDataSetChanged after changing it.
 */
package com.telmemex.assistant.mobile.market.uninstall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;

import java.util.List;

public class UninstallListAdapter extends BaseAdapter {
	public interface OnItemCheckedListener {
		void onItemChecked(boolean checked, int position);
	}
	
	private List<AppInfo> apps;
	private LayoutInflater inflater;
	/**
	 * The owner sets this after construction, and the checkbox callback in getView calls it.
	 */
	public OnItemCheckedListener listener;
	
    public UninstallListAdapter(Context context, List<AppInfo> data) {
        this.apps = data;
        this.inflater = LayoutInflater.from(context);
    }

    public final class ViewHolder {
        public ImageView icon,separator;
        public TextView name;
        public TextView info;
        public CheckBox checkBox;
    }
    
	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {  
            holder=new ViewHolder();
            convertView = inflater.inflate(R.layout.market_uninstall_manager_list_item, null);
            holder.icon = (ImageView)convertView.findViewById(R.id.list_view_app_icon);
            
            holder.name = (TextView)convertView.findViewById(R.id.list_view_app_name);
            holder.info = (TextView)convertView.findViewById(R.id.list_view_app_info);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.list_view_check);
            holder.separator = (ImageView)convertView.findViewById(R.id.list_view_separator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
		holder.icon.setImageResource(R.drawable.market_icon_default);  
        final AppInfo app = apps.get(position);
        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getLabel());
        String appSize = formatSize(app.getSize());
        // For example, version 1.2 and 2097152 bytes give "V1.2  2.00M".
        String info = "V"+app.getVersionName()+"  "+appSize;
        holder.info.setText(info);
        // The listener is attached before setChecked below. It replaces the listener from the
        // row's previous use, and restoring the state can report a change for this position
        // through it.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppInfo app = (AppInfo)getItem(position);
				if (app != null){
					listener.onItemChecked(isChecked, position);
				}
			}
        });
        if (app.isSystem()) {
        	holder.checkBox.setChecked(true);
        } else {
        	holder.checkBox.setChecked(false);
        }
        
        // The separator under the last row is hidden and is shown again when a recycled view lands
        // on any other row.
        if(position==apps.size()-1) {
        	holder.separator.setVisibility(View.INVISIBLE);
        } else {
        	holder.separator.setVisibility(View.VISIBLE);
        }
        
        return convertView;
	}
	

	private String formatSize(int size) {
			float megas = 1048576.0f;
		    // Exactly 1048576 bytes is not over the limit, so it prints as "1024.00K", while
		    // 2097152 bytes prints as "2.00M".
		    if((float)size>megas)
		    {
		    	float mm = size/megas;
		    	return String.format("%.2f",mm)+"M";
		    }
		    else
		    {
		        float m = (float)size / 1024.0f;
		        return String.format("%.2f",m) + "K";
		    }
		}

}
