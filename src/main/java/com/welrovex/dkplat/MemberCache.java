/*
 * Caches a membership record as one encoded line in a hidden file and refreshes it from a server
 * in the background. loadMemberInfo reads and decodes the file and splits it into seven
 * '#'-separated fields to build a MemberInfo. It starts fetchMemberInfo when the file is missing,
 * unreadable or stale. fetchMemberInfo posts the host device id on a new thread and passes the
 * reply to saveMemberInfo, which rewrites the file in the same field order. Because the fetch is
 * asynchronous, a refreshed record is only seen by a later load.
 */
package com.welrovex.dkplat;

import com.welrovex.chaos.cache.util.StringUtils;
import android.os.Build;
import android.os.Environment;

import com.common.app.callback.JsonCallback;
import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaosapp.application.BLYApplication;
import com.welrovex.dkplat.member.MemberInfo;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.io.File;
import java.util.Date;

import okhttp3.Call;

import org.json.JSONObject;

public class MemberCache {
    private static File cacheDir;

    static {
        // Below API 29 the folder sits on shared external storage; from API 29 on it goes under
        // the app's files dir. BLYApplication.getInstance() must already be available when this
        // class loads.
        if (Build.VERSION.SDK_INT < 29) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), "/dkplat");
        } else {
            cacheDir = new File(BLYApplication.getInstance().getFilesDir(), "/dkplat");
        }

        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }

    /**
     * Returns the cached record even when a refresh is also started. Returns null when nothing
     * usable is stored, and the fetch it then starts may have written the file by a later call.
     */
    public static MemberInfo loadMemberInfo(){
        retryCount = 0;

        File memberFile = new File(cacheDir, ".member_new");
        try{
            if(memberFile.exists()){
                // The modification time is compared with the record's startTime below to decide
                // whether the record is fresh.
                long tm = memberFile.lastModified();
                String txt = CacheCleaner.readFile(memberFile);
                if(StringUtils.isNotEmpty(txt)){
                    txt = CodecUtils.decode(txt);
                    if(StringUtils.isNotEmpty(txt)){
                        // Fewer than seven fields throw an ArrayIndexOutOfBoundsException, and a
                        // non-numeric field throws a NumberFormatException. Both reach the outer
                        // catch, which fetches and returns null.
                        String[] infos = txt.split("#");
                        //appAuthCode#version#endTime#startTime#newVersion#platformCode#safeAccess
                        String auth = infos[0];
                        String version = infos[1];
                        String endtime = infos[2];
                        String starttime = infos[3];
                        String newVersion = infos[4];
                        String platformCode = infos[5];
                        String safeAccess = infos[6];

                        MemberInfo backup = new MemberInfo();
                        // The first field, written by saveMemberInfo as appAuthCode, is stored as
                        // the device id.
                        backup.setDeviceId(auth);
                        backup.setVersion(Integer.parseInt(version));
                        backup.setEndTime(Long.parseLong(endtime));
                        backup.setStartTime(Long.parseLong(starttime));
                        backup.setNewVersion(Integer.parseInt(newVersion));
                        backup.setPlatformCode(Integer.parseInt(platformCode));
                        backup.setSafeAccess(Integer.parseInt(safeAccess));

                        // refresh from the server unless the file was written at the start time
                        // and within the current minute (hour when safe access is set)
                        if(backup.getSafeAccess() == 0){
                            // With safeAccess 0 the times are compared to the minute. For example,
                            // a file modified at 10:05:30 on the start day, a startTime of
                            // 10:05:10 and a current time of 10:05:50 give equal strings, so there
                            // is no fetch; at 10:06 the current string differs and a fetch starts.
                            String f = DateFormatUtils.format(new Date(tm), "yyyyMMddHHmm");
                            String s = DateFormatUtils.format(new Date(backup.getStartTime()), "yyyyMMddHHmm");
                            String n = DateFormatUtils.format(new Date(), "yyyyMMddHHmm");
                            if (!f.equals(s)) {
                                fetchMemberInfo();
                            }else{
                                if (!n.equals(f)) {
                                    fetchMemberInfo();
                                }
                            }
                        }else{
                            // With safeAccess nonzero the same test runs at hour granularity, so
                            // the record counts as fresh until the hour it was written in ends.
                            String f = DateFormatUtils.format(new Date(tm), "yyyyMMddHH");
                            String s = DateFormatUtils.format(new Date(backup.getStartTime()), "yyyyMMddHH");
                            String n = DateFormatUtils.format(new Date(), "yyyyMMddHH");
                            if (!f.equals(s)) {
                                fetchMemberInfo();
                            }else{
                                if (!n.equals(f)) {
                                    fetchMemberInfo();
                                }
                            }
                        }
                        // The fetch never updates this object; it only rewrites the file for later
                        // loads.
                        return backup;
                    }else{
                        //txt格式错误
                        fetchMemberInfo();
                    }
                }else{
                    //文件为空
                    fetchMemberInfo();
                }
            }else{
                //没有文件
                fetchMemberInfo();
            }
        }catch (Exception e){
            //解析异常
            fetchMemberInfo();
        }

        // Reached when the file is absent, empty, undecodable or unparsable, each case having
        // started a fetch.
        return null;
    }

    /**
     * Shared by all fetches: each failed request increments it and every load resets it to 0.
     */
    static int retryCount = 0;
    private static void fetchMemberInfo(){
        try{
            // A fresh thread keeps loadMemberInfo from waiting on the network. The catch covers
            // only creating and starting the thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpRequestBuilder request = OkHttpUtils.post();
                    request.url("http://service.example/ServerV110?fn=svv");
                    PostFormBuilder builder = (PostFormBuilder) request;
                    // Concatenating with an empty string sends the text null when the host device
                    // id is unset.
                    builder.addParams("i", "" + CRuntime.hostDeviceId);
                    builder.build().execute(new JsonCallback(){
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            retryCount++;
                            if(retryCount == 0){
                                fetchMemberInfo();
                            }
                        }

                        @Override
                        public void onResponse(JSONObject response, int i) {
                            if(StringUtils.hasText(JsonUtils.readString(response, "err"))){
                                //存到本地
                                long end = JsonUtils.readLong(response, "et");
                                int version = JsonUtils.readInt(response, "iv");
                                long start = JsonUtils.readLong(response, "st");
                                int newVersion = JsonUtils.readInt(response, "nv");
                                // Missing pm and sa default to 0. Only an sa value of exactly 1
                                // makes safeAccess true.
                                int platformCode = JsonUtils.readIntOrDefault(response, "pm", 0);
                                boolean safeAccess = (JsonUtils.readIntOrDefault(response, "sa", 0) == 1);

                                // The plugin key becomes the first stored field, which
                                // loadMemberInfo later reads back as the device id.
                                saveMemberInfo(PluginEnvironment.getPluginKey(BLYApplication.getInstance()),
                                        version, end, start, newVersion, platformCode, safeAccess);
                            }
                        }
                    });
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void saveMemberInfo(String appAuthCode, int version, long endTime, long startTime, int newVersion, int platformCode, boolean safeAccess){
        // Field order must match the split indices in loadMemberInfo. A '#' inside any value would
        // shift every later field.
        String bakStr = appAuthCode + "#" + version + "#" + endTime + "#" + startTime + "#" + newVersion + "#" + platformCode + "#" + (safeAccess ? 1 : 0);
        // Recreates the folder in case it was removed after class load.
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }

        File newFile = new File(cacheDir, ".member_new");
        if(newFile.exists()){
            newFile.delete();
        }
        CacheCleaner.writeString(newFile, CodecUtils.encode(bakStr));
    }
}
