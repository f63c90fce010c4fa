/*
 * Holds one game gift entry. parseJson fills it from JSON after the base fields, compareTo orders
 * gifts by index from highest to lowest, and the Parcelable members let the bean pass between
 * Android components. writeToParcel and the private Parcel constructor must keep the same order of
 * eleven values, from giftId to value.
 */
package com.telmemex.assistant.mobile.market.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏的礼包信息
 * 
 */
public class GameGiftBean extends BaseAppBean implements Parcelable, Comparable {
	/** 礼包id */
	public String giftId = "default";
	/** 排序依据 */
	public int index = 0;
	/** 游戏礼包标题 */
	public String title = "";
	/** 游戏名称 */
	public String gameName = "";
	/** 游戏图标 */
	public String gameIcon = "";
	/** 激活码有效期-开 */
	public String availStartDate = "";
	/** 激活码有效期-止 */
	public String availEndDate = "";
	/** 游戏包名 */
	public String packageName = "";
	/** 卡券信息 */
	public String cardInfo = "";
	/** 激活码使用说明 */
	public String description = "";
	/**价值*/
	public String value = "";
	public String extraInfo = "";
	/**领取的状态*/
	public String status = "0";
	
	/**是否选中*/
	public boolean checked = false;
	 /**
     * 以index降序排列
     */
    @Override
    public int compareTo(Object o) {
       // The cast throws ClassCastException when o is not a GameGiftBean.
       return compareByIndex((GameGiftBean)o);
    }

	public GameGiftBean() {
		
	}
	
	/**
	 * Reads the values in exactly writeToParcel's order. extraInfo, status, checked and the
	 * inherited fields are not in the parcel, so a rebuilt bean has their defaults.
	 */
	private GameGiftBean(Parcel in) {
		giftId = in.readString();
		index = in.readInt();
		title = in.readString();
		gameName = in.readString();
		gameIcon = in.readString();
		availStartDate = in.readString();
		availEndDate = in.readString();
		packageName = in.readString();
		cardInfo = in.readString();
		description = in.readString();
		value = in.readString();
	}
	
	@Override
	public String toString() {
		return "GameGiftBean{" +
				"Avail_end_date='" + availEndDate + '\'' +
				", Id='" + giftId + '\'' +
				", Index=" + index +
				", Sname='" + title + '\'' +
				", Gname='" + gameName + '\'' +
				", Gicon='" + gameIcon + '\'' +
				", Avail_start_date='" + availStartDate + '\'' +
				", Pname='" + packageName + '\'' +
				", Brief='" + cardInfo + '\'' +
				", Usage='" + description + '\'' +
				", Value='" + value + '\'' +
				'}';
	}

	/**
	 * The higher index comes first: index 5 against 3 returns -1, so 5 sorts ahead, and equal
	 * indexes give 0.
	 */
	public int compareByIndex(GameGiftBean arg0) {
		if (index < arg0.index) {  
            return 1;  
        } else if (index > arg0.index) {  
            return -1;  
        }  
        return 0; 
	}
	
	@Override
	public void parseJson(JSONObject json) throws JSONException
	{
		// The base parse reads resId, name and the other shared keys; the gift keys follow.
		super.parseJson(json);
		giftId = json.optString("Id");
		index = json.optInt("Index");
		title = json.optString("Title");
		gameName = json.optString("Gname");
		gameIcon = json.optString("Gicon");
		// availStartDate and value are not read here and keep their previous values, which are ""
		// on a new bean.
		availEndDate = json.optString("EndTime");
		packageName = json.optString("Package");
		cardInfo = json.optString("CardInfo");
		description = json.optString("Desc");
	}

	/**
	 * A gift is keyed by its own id: the gifts of one game share the game's package.
	 */
	@Override
	public String getKey()
	{
		return giftId;
	}
	
	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(giftId);
		dest.writeInt(index);
		dest.writeString(title);
		dest.writeString(gameName);
		dest.writeString(gameIcon);
		dest.writeString(availStartDate);
		dest.writeString(availEndDate);
		dest.writeString(packageName);
		dest.writeString(cardInfo);
		dest.writeString(description);
		dest.writeString(value);
	}
	
	/**
	 * Android uses this CREATOR to rebuild beans, and arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<GameGiftBean> CREATOR
    		= new Parcelable.Creator<GameGiftBean>() {

		@Override
		public GameGiftBean createFromParcel(Parcel source) {
			return new GameGiftBean(source);
		}

		@Override
		public GameGiftBean[] newArray(int size) {
			return new GameGiftBean[size];
		}
	};

}
