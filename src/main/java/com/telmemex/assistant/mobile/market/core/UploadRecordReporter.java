/*
 * Reports an app action to MarketApi from a JSON record saved per package at
 * rootDir/apps/download4Upload/<package>.txt. Both public methods run the same steps inside a
 * Runnable given to ThreadUtils.executeSerial: read the file, take the first entry of its
 * appDatail array, copy its fields into a new AppBean and call MarketApi.reportAction.
 * uploadRecord reports with typeThree and leaves the file in place. uploadAndDeleteRecord reports
 * with typeFour and deletes the file once the report returns true. Any exception inside the
 * Runnable, from reading the file through parsing to reporting, is printed and dropped.
 */
package com.telmemex.assistant.mobile.market.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadRecordReporter {

    /**
     * Action type codes passed to MarketApi.reportAction; this class sends typeThree and typeFour.
     * They are not final, so reassigning them at run time changes what is reported.
     */
    public static int typeOne = 1;

    public static int typeTwo = 2;

    public static int typeThree = 3;

    public static int typeFour = 4;

    public static int typeFive = 5;

    /**
     * Acts only when type is 3 and packageName is not empty; any other call returns without doing
     * anything. The method returns as soon as the Runnable is handed over, so callers get no
     * result.
     */
    public static void uploadRecord(final Context context,final String packageName, int type){
        if(type == 3){
            Log.e("====","====packName:"+packageName);
            if(!TextUtils.isEmpty(packageName)){
                ThreadUtils.executeSerial(new Runnable() {
                    public void run() {
                        try{
                            Log.e("====","====packName22222222222:");
                            // The directory is built from AppConstants.rootDir when the Runnable
                            // runs, so a setRootDir call made in between changes which file is
                            // looked up.
                            String downPath = AppConstants.rootDir + "/apps/download4Upload/";
                            File file = new File(downPath + packageName + ".txt");
                            // A missing record file ends the Runnable quietly, and nothing is
                            // reported.
                            if(file.exists()){
                                String fileContent= FileUtils.readTextFile(context,downPath + packageName + ".txt");
                                if(!TextUtils.isEmpty(fileContent)){
                                    JSONObject json = new JSONObject(fileContent);
                                    JSONArray array = json.optJSONArray("appDatail");
                                    if(array!=null){
                                        // Only the first element is read. An empty array makes
                                        // getJSONObject(0) throw, and the catch below absorbs it.
                                        // Missing keys fall back to 0 or an empty string:
                                        // {"appDatail":[{"apkId":5,"pkgName":"a.b"}]} gives apkId
                                        // 5, appId 0, identifier "a.b", and an empty name and
                                        // versionCode.
                                        JSONObject obj = array.getJSONObject(0);
                                        Long apkId = obj.optLong("apkId");
                                        Long appId = obj.optLong("appId");
                                        String pkgName = obj.optString("pkgName");
                                        String appName = obj.optString("appName");
                                        String versionCode = obj.optString("versionCode");
                                        String recommendId = obj.optString("recommendId");
                                        int source = obj.optInt("source");
                                        String channelId = obj.optString("channelId");
                                        String dataAnalysisId = obj.optString("dataAnalysisId");
                                        String interfaceName = obj.optString("interfaceName");
                                        int sourceId = obj.optInt("sourceId");

                                        AppBean app = new AppBean();
                                        app.apkId =apkId;
                                        app.appId = appId;
                                        app.identifier =pkgName;
                                        app.name =appName;
                                        app.versionCode =versionCode;
                                        app.recommendId =recommendId;
                                        app.source =source;
                                        app.channelId =channelId;
                                        app.dataAnalysisId =dataAnalysisId;
                                        app.interfaceName =interfaceName;
                                        app.sourceId =sourceId;
                                        // The record file is kept whatever reportAction returns,
                                        // so a later call can report the same record again.
                                        MarketApi.reportAction(context,typeThree,app);
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Same record lookup as uploadRecord, but with no type check, and the report uses typeFour.
     */
    public static void uploadAndDeleteRecord(final Context context,final String packageName){
        if(TextUtils.isEmpty(packageName)){
            return;
        }
        ThreadUtils.executeSerial(new Runnable() {
            public void run() {
                try{
                    String downPath = AppConstants.rootDir + "/apps/download4Upload/";
                    File file = new File(downPath + packageName + ".txt");
                    if(file.exists()){
                        String fileContent= FileUtils.readTextFile(context,downPath + packageName + ".txt");
                        if(!TextUtils.isEmpty(fileContent)){
                            JSONObject json = new JSONObject(fileContent);
                            JSONArray array = json.optJSONArray("appDatail");
                            if(array!=null){
                                // The same defaults apply as in uploadRecord: an empty appDatail
                                // array throws here, and a missing key becomes 0 or an empty
                                // string.
                                JSONObject obj = array.getJSONObject(0);
                                Long apkId = obj.optLong("apkId");
                                Long appId = obj.optLong("appId");
                                String pkgName = obj.optString("pkgName");
                                String appName = obj.optString("appName");
                                String versionCode = obj.optString("versionCode");
                                String recommendId = obj.optString("recommendId");
                                int source = obj.optInt("source");
                                String channelId = obj.optString("channelId");
                                String dataAnalysisId = obj.optString("dataAnalysisId");
                                String interfaceName = obj.optString("interfaceName");
                                int sourceId = obj.optInt("sourceId");

                                AppBean app = new AppBean();
                                app.apkId =apkId;
                                app.appId = appId;
                                app.identifier =pkgName;
                                app.name =appName;
                                app.versionCode =versionCode;
                                app.recommendId =recommendId;
                                app.source =source;
                                app.channelId =channelId;
                                app.dataAnalysisId =dataAnalysisId;
                                app.interfaceName =interfaceName;
                                app.sourceId =sourceId;

                                // the local record is removed only once the report went through
                                if(MarketApi.reportAction(context,typeFour,app)){
                                    // If reportAction returns false or throws, the file stays, so
                                    // a later call reports the same record again.
                                    FileUtils.deleteFile(downPath + packageName + ".txt");
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
