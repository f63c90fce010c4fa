/*
 * Static front end for an advertising SDK. It sets up HttpRequest, loads and shows adverts through
 * AdvertApi, and sends impression, click, action and install reports on TaskRunner background
 * tasks. Impressions and clicks are reported at most once per advertKey: two process-wide lists
 * guarded by one shared lock record which keys have been sent. AdvertInfo carries a single
 * advert's data and can pass through both an Android Parcel and Java serialization.
 */
package com.solvelia.ad;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.FrameLayout;

import com.sdk.base.util.HttpRequest;
import com.sdk.base.util.TaskRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdvertSDKManager {

    /**
     * Becomes true only after collect returns without throwing, so a failed first attempt lets a
     * later initSdk call try collect again.
     */
    private static boolean sdkInitialized = false;
    /**
     * HttpRequest.init runs on every call, while collect runs only until it first succeeds. Any
     * exception is printed and swallowed, so the caller gets no sign that setup failed.
     */
    public static void initSdk(Context context, int vendor, String key) {
        try {
            HttpRequest.init(context, vendor, key);
            if(!sdkInitialized) {
                HttpRequest.collect(context);
                sdkInitialized = true;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns whatever AdvertApi.loadAdList returns, unchanged.
     */
    public static List<AdvertInfo> loadAdverts(Context context, String slotId, int width, int height) {
        return AdvertApi.loadAdList(context, slotId, width, height);
    }

    public static void showAdvert(Context context, FrameLayout parent, AdvertInfo info) {
        // Passes false and a null callback, so nothing is notified when the banner is shown.
        AdvertApi.showBanner(context, parent, info, false, null);
    }

    public static void showAdvertWithCallback(Context context, FrameLayout parent, AdvertInfo info, AdvertCallback callback) {
        // The same call as showAdvert, but with the flag set to true and the caller's callback
        // passed on.
        AdvertApi.showBanner(context, parent, info, true, callback);
    }

    // Keys of adverts whose impression / click has already been reported, so each is reported once
    private static ArrayList<String> reportedImpressionIds = new ArrayList<String>();
    /**
     * Entries are never removed, so a key that has been reported once stays suppressed for the
     * life of the process.
     */
    private static ArrayList<String> reportedClickIds = new ArrayList<String>();
    /**
     * A single lock guards both lists, so impression and click checks never run at the same time.
     */
    private static Object reportLock = new Object();

    /**
     * A null info is ignored. A null advertKey is stored like any other key, so only the first
     * advert with a null key is reported. For example, two calls with key "a" schedule one task;
     * the second call returns at the contains check.
     */
    public static void reportImpression(final Context context, final Handler handler, final AdvertInfo info) {
        if(info == null) {
            return;
        }

        synchronized (reportLock) {
            if(reportedImpressionIds.contains(info.advertKey)) {
                return;
            }
            // The key is recorded before the background task runs, so if the task fails the advert
            // still counts as reported and is not retried.
            reportedImpressionIds.add(info.advertKey);

            // Only the scheduling happens under the lock; showJsAd and then reportShow run in
            // order on the TaskRunner thread.
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    AdvertApi.showJsAd(context, handler, info);
                    AdvertApi.reportShow(context, info);
                }
            });
        }
    }

    /**
     * Works like reportImpression but uses the click list, so clicks and impressions are
     * deduplicated separately. The same advert can be reported once for each.
     */
    public static void reportClick(final Context context, final Handler handler, final AdvertInfo info) {
        if(info == null) {
            return;
        }

        synchronized (reportLock) {
            if(reportedClickIds.contains(info.advertKey)) {
                return;
            }
            reportedClickIds.add(info.advertKey);

            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    AdvertApi.clickJsAd(context, handler, info);
                    AdvertApi.reportClick(context, info);
                }
            });
        }
    }

    /**
     * Has no deduplication, so each call schedules one reportAction with the given tag.
     */
    public static void reportAdvertEvent(final Context context, final AdvertInfo info, final String tag) {
        if(info == null) {
            return;
        }

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                AdvertApi.reportAction(context, info, tag);
            }
        });
    }

    /**
     * reportTrack runs first and takes no tag; the tag goes only to reportInstall. Neither call is
     * deduplicated.
     */
    public static void reportClickEvent(final Context context, final AdvertInfo info, final String tag) {
        if(info == null) {
            return;
        }

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                AdvertApi.reportTrack(context, info);
                AdvertApi.reportInstall(context, info, tag);
            }
        });
    }

    /**
     * Callback passed through showAdvertWithCallback to AdvertApi.showBanner.
     */
    public interface AdvertCallback {
        public void onFinish();
    }
    /**
     * Plain data holder. The Parcel constructor and writeToParcel must handle the fields in
     * exactly the same order, because a Parcel has no field names.
     */
    public static class AdvertInfo implements Parcelable, Serializable {
        public int advertType;
        public String title;
        public String advertKey;
        public int sourceType;
        public String iconUrl;
        public int width;
        public int height;
        public String description;
        public String imageUrl;
        public String targetUrl;
        public String packageName;
        public String appName;
        public String versionName;
        /**
         * Defaults to 0 when the advert data gives no expiry.
         */
        public long expireTime = 0;
        public String extra;
        /** Rect is not Serializable, so bounds does not survive Java serialization. */
        public transient Rect bounds;
        public int position;
        public String templateId;
        public int showCount;
        public String slotId;
        public String subTitle;
        public String buttonText;
        public String landingPage;
        public String trackingUrl;
        public String clickUrl;
        public String clickReportUrl;
        public String impressionUrl;
        public String downloadUrl;
        public String md5;
        public String categoryName;
        public int flags;
        public String channel;
        public String signature;
        /**
         * Neither written to nor read from the Parcel, so a copy made through a Parcel always has
         * null here.
         */
        public String callbackData = null;

        public AdvertInfo() {

        }

        /**
         * Reads fields in the same order that writeToParcel writes them; adding or moving a field
         * in one place without the other shifts every value after it.
         */
        public AdvertInfo(Parcel in) {
            advertType = in.readInt();
            title = in.readString();
            advertKey = in.readString();
            sourceType = in.readInt();
            iconUrl = in.readString();
            width = in.readInt();
            height = in.readInt();
            description = in.readString();
            imageUrl = in.readString();
            targetUrl = in.readString();
            packageName = in.readString();
            appName = in.readString();
            versionName = in.readString();
            expireTime = in.readLong();
            extra = in.readString();
            // A null bounds written by writeParcelable comes back as null here.
            bounds = (Rect) in.readParcelable(Rect.class.getClassLoader());
            position = in.readInt();
            templateId = in.readString();
            showCount = in.readInt();
            slotId = in.readString();
            subTitle = in.readString();
            buttonText = in.readString();
            landingPage = in.readString();
            trackingUrl = in.readString();
            clickUrl = in.readString();
            clickReportUrl = in.readString();
            impressionUrl = in.readString();
            downloadUrl = in.readString();
            md5 = in.readString();
            categoryName = in.readString();
            flags = in.readInt();
            channel = in.readString();
            signature = in.readString();
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so the result is 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(advertType);
            dest.writeString(title);
            dest.writeString(advertKey);
            dest.writeInt(sourceType);
            dest.writeString(iconUrl);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeString(description);
            dest.writeString(imageUrl);
            dest.writeString(targetUrl);
            dest.writeString(packageName);
            dest.writeString(appName);
            dest.writeString(versionName);
            dest.writeLong(expireTime);
            dest.writeString(extra);
            dest.writeParcelable(bounds, flags);
            dest.writeInt(position);
            dest.writeString(templateId);
            dest.writeInt(showCount);
            dest.writeString(slotId);
            dest.writeString(subTitle);
            dest.writeString(buttonText);
            dest.writeString(landingPage);
            dest.writeString(trackingUrl);
            dest.writeString(clickUrl);
            dest.writeString(clickReportUrl);
            dest.writeString(impressionUrl);
            dest.writeString(downloadUrl);
            dest.writeString(md5);
            dest.writeString(categoryName);
            // this.flags writes the advert's own flags field, not the Parcel write flags passed
            // into the method.
            dest.writeInt(this.flags);
            dest.writeString(channel);
            dest.writeString(signature);

        }

        /**
         * Android looks up this static CREATOR field to rebuild AdvertInfo objects and arrays from
         * a Parcel.
         */
        public static final Parcelable.Creator<AdvertInfo> CREATOR = new Parcelable.Creator<AdvertInfo>() {
            @Override
            public AdvertInfo createFromParcel(Parcel in) {
                return new AdvertInfo(in);
            }

            @Override
            public AdvertInfo[] newArray(int size) {
                return new AdvertInfo[size];
            }
        };


    }

}
