/*
 * Static entry point for logging. init stores a LoganControlCenterGiga built from the config and
 * creates a first log file, and the create, write, flush, send and file-info calls then use that
 * shared instance. Those calls throw a RuntimeException before init, while getDir and
 * getWriteDiagnostics report the missing setup through their return values. The upload overloads
 * wrap a URL, headers and callback into a SendLogDefaultRunnableGiga for one date, and a static
 * listener receives write status codes.
 */
package com.dianping.logan;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LoganGiga {
    static boolean sDebug = false;

    /**
     * Null until init; a second init replaces it with whatever instance(config) returns.
     */
    private static LoganControlCenterGiga sLoganControlCenter;

    private static OnLoganProtocolStatus sLoganProtocolStatus;

    /**
     * 需要在使用前进行初始化
     *
     * config中都有哪些必须注意的字段
     * @param config
     */
    public static void init(LoganConfig config) {
        // The first file name is the current time in epoch milliseconds as a decimal string, the
        // numeric form getAllFilesInfo parses.
        sLoganControlCenter = LoganControlCenterGiga.instance(config);
        //在logan内部创建任务
        sLoganControlCenter.create(System.currentTimeMillis() + "");
    }

    /**
     * 手动创建日志文件，你需要了解logan内部的日志切分规则
     *
     * @param fileName 文件名称自己指定，不过最好是按照时间创建文件名
     */
    public static void c(String fileName) {
        // Same guard as in the write, flush, send and file-info methods, so a call before init
        // fails with a clear message instead of a NullPointerException.
        if (sLoganControlCenter == null) {
            throw new RuntimeException("Please initialize Logan first");
        }

        //添加文件写任务
        sLoganControlCenter.create(fileName);
    }

    /**
     * 传入要写的日志数据
     *
     * @param log  日志
     * @param flag 日志标记
     */
    public static void w(String log, int flag) {
        if (sLoganControlCenter == null) {
            throw new RuntimeException("Please initialize Logan first");
        }

        sLoganControlCenter.write(log, flag);
    }

    /**
     * 刷新日志
     */
    public static void f() {
        if (sLoganControlCenter == null) {
            throw new RuntimeException("Please initialize Logan first");
        }

        sLoganControlCenter.flush();
    }

    /**
     * 发送本地日志至服务器
     *
     * @param dates                 选择需要上传的日志日期
     * @param sendLogRunnable       发送至远程接口
     */
    public static void s(String[] dates, SendLogRunnable sendLogRunnable) {
        if (sLoganControlCenter == null) {
            throw new RuntimeException("Please initialize Logan first");
        }

        sLoganControlCenter.send(dates, sendLogRunnable);
    }

    /**
     * 上传文件接口
     *
     * @param fileDate
     * @param unionId
     * @param deviceId
     * @param buildVersion
     * @param appVersion
     */
    public static void s(String url,
                         String fileDate,
                         String appId,
                         String unionId,
                         String deviceId,
                         String buildVersion,
                         String appVersion,
                         SendLogCallback callback){
        // Null arguments become null header values and platform is fixed at "1"; the init check
        // runs only in the overload called below, after this map is built.
        Map<String, String> requestHeader = new HashMap<>();
        requestHeader.put("fileDate", fileDate);
        requestHeader.put("appId", appId);
        requestHeader.put("unionId", unionId);
        requestHeader.put("deviceId", deviceId);
        requestHeader.put("buildVersion", buildVersion);
        requestHeader.put("appVersion", appVersion);
        requestHeader.put("platform", "1");

        s(url, fileDate, requestHeader, callback);
    }

    /**
     * 指定请求头参数
     * @param url
     * @param fileData
     * @param requestHeader
     * @param callback
     */
    public static void s(String url, String fileData, Map<String, String> requestHeader, SendLogCallback callback){
        if (sLoganControlCenter == null){
            throw new RuntimeException("Please initialize Logan first");
        }
        SendLogDefaultRunnableGiga sendLogDefaultRunnable = new SendLogDefaultRunnableGiga();
        sendLogDefaultRunnable.setUrl(url);
        sendLogDefaultRunnable.setSendLogCallback(callback);
        sendLogDefaultRunnable.setRequestHeader(requestHeader);
        // The single date is wrapped in a one-element array, so this uploads logs for exactly one
        // date string.
        sLoganControlCenter.send(new String[]{fileData}, sendLogDefaultRunnable);
    }

    /**
     * 写入诊断.
     *
     * <p>If Logan has not been initialised, the returned map reports it as not initialised.</p>
     */
    public static Map<String, Object> getWriteDiagnostics() {
        Map<String, Object> diagnostics = new HashMap<>();
        try {
            // The initialised key is set before anything that can fail, so every returned map has
            // it, though writeDiagnostics entries added later would replace it if they share the
            // key.
            if (sLoganControlCenter == null) {
                diagnostics.put("initialised", false);
                return diagnostics;
            }
            diagnostics.put("initialised", true);
            diagnostics.putAll(sLoganControlCenter.writeDiagnostics());
            return diagnostics;
        }
        // Any failure is reported in the returned map instead of being thrown.
        catch (Throwable e) {
            // Catching Throwable turns even errors into a diagnosticsError string instead of
            // propagating them.
            diagnostics.put("diagnosticsError", String.valueOf(e));
            return diagnostics;
        }
    }

    public static File getDir() {
        // Before init this yields null rather than an exception.
        if (sLoganControlCenter == null) {
            return null;
        } else {
            return sLoganControlCenter.getDir();
        }
    }

    /**
     * 获得所有文件的信息
     */
    public static Map<String, Long> getAllFilesInfo() {
        if (sLoganControlCenter == null) {
            throw new RuntimeException("Please initialize Logan first");
        }

        File dir = sLoganControlCenter.getDir();
        // Null, not an empty map, comes back when the directory is missing or cannot be listed.
        if (!dir.exists()) {
            return null;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }

        Map<String, Long> map = new HashMap<>();
        for (File file : files) {
            try {
                // Names are parsed as epoch milliseconds and keyed by Util.getDateStr with the
                // size in bytes; non-numeric names are skipped, and files sharing a date string
                // keep only the last one listed.
                map.put(Util.getDateStr(Long.parseLong(file.getName())), file.length());
            } catch (NumberFormatException e) {
            }
        }

        return map;
    }

    /**
     * 设置是否打印debug日志
     *
     * @param debug true开启
     */
    public static void setDebug(boolean debug) {
        Logan.sDebug = debug;
    }

    /**
     * 通知日志写入状态
     *
     * @param log       日志内容
     * @param err       状态码
     */
    static void onListenerLogWriteStatus(String log, int err) {
        // Without a registered listener the status is dropped.
        if (sLoganProtocolStatus != null) {
            sLoganProtocolStatus.loganProtocolStatus(log, err);
        }
    }

    public static void setOnLoganProtocolStatus(OnLoganProtocolStatus loganProtocolStatus) {
        LoganGiga.sLoganProtocolStatus = loganProtocolStatus;
    }
}
