package com.telmemex.assistant.mobile.market.bean;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only the fields in writeToParcel survive parcelling. icon (written as null), iconUrl, checked,
 * callbackUrl, callbackMethod, extra, type, installed and updatable return with their defaults.
 */
public class MyAppBean implements Parcelable {
	public int appId;
	public String resId;
	public String name;
	public String packageName;
	public String size = null;
	public String versionName = "";
	public int status;
	public Drawable icon;
	
	//缓存的图标地址
	public String iconUrl;
	public String category;
	public String desc;
	
	/**是否选中*/
	public boolean checked = false;
	
	/**上报的数据*/
	public String callbackUrl;
	public String callbackMethod;
	public String extra;

	public  int type = 1;
	/**
	 * 是否已经安装
	 */
	public boolean installed = false;
	
	public ApplicationInfo applicationInfo;
	
	public String downloadUrl;
	public int downloadCount;
	public String label;
	public String channel;

	/**
	 * 是否可以更新
	 */
	public boolean updatable = false;

	public String getPackageName(){
		return this.packageName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match readFromParcel exactly. Adding a field means adding it at the same
		// position in both.
		out.writeInt(appId);
		out.writeString(resId);
		out.writeString(name);
		out.writeString(packageName);
		out.writeString(size);
		out.writeString(versionName);
		out.writeInt(status);
		out.writeString(category);
		out.writeString(desc);
		out.writeString(label);
		out.writeString(channel);
		out.writeString(downloadUrl);
		out.writeInt(downloadCount);
        // A Drawable cannot be parcelled, so a null takes icon's place. Both slots go through
        // writeValue and are read back with readValue(null), which uses the default class loader.
        out.writeValue(null);
        out.writeValue(applicationInfo);
	}
	
	public final static Parcelable.Creator<MyAppBean> CREATOR = new Parcelable.Creator<MyAppBean>() {
        @Override
        public MyAppBean createFromParcel(Parcel in) {
            return MyAppBean.readFromParcel(in);
        }

        @Override
        public MyAppBean[] newArray(int size) {
            return new MyAppBean[size];
        }
    };
    
    private static MyAppBean readFromParcel(Parcel in) {
    	MyAppBean bean = new MyAppBean();
    	bean.appId = in.readInt();
    	bean.resId = in.readString();
    	bean.name = in.readString();
    	bean.packageName = in.readString();
    	bean.size = in.readString();
    	bean.versionName = in.readString();
    	bean.status = in.readInt();
    	bean.category = in.readString();
    	bean.desc = in.readString();
    	bean.label = in.readString();
    	bean.channel = in.readString();
    	bean.downloadUrl = in.readString();
    	bean.downloadCount = in.readInt();
        bean.icon = (Drawable) in.readValue(null);
        bean.applicationInfo = (ApplicationInfo) in.readValue(null);
        return bean;
    }
}
