/*
 * Log switches and levels of the downloader. HttpDownloadManager.SetLogEnable sets the three
 * switches; callers test the switch of a level before they call Log, which hands the line on to
 * Unity through HttpDownloadManager.NotifyLog as 'type|text'.
 */
package com.garmeto.httpdownloader;

public final class HttpDownloadLogger
{
    public static final int VERBOSE = 0;
    public static final int WARN = 1;
    public static final int ERROR = 2;

    public static boolean LOG_VERBOSE = false;
    public static boolean LOG_WARN = false;
    public static boolean LOG_ERROR = false;

    public static void Log(int type, String msg)
    {
        HttpDownloadManager.NotifyLog(type, msg);
    }
}
