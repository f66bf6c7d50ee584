/*
 * Static entry point a Unity scene calls to start and watch HTTP downloads. BeginDownload assigns
 * the next numeric ID, parses the header string, registers an HttpDownloader under that ID and
 * runs it on a thread pool. The getters look a downloader up by ID and return -1 or 0 when it is
 * unknown, which includes after NotifyFinish has removed it. Notify methods relay events back to
 * Unity as pipe-separated strings through UnitySendMessage. They do so only once SetRootObjectName
 * and the matching Set*Callback have supplied a target.
 */
package com.garmeto.httpdownloader;

import android.support.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class HttpDownloadManager
{
    /**
     * Starts at 0 and is incremented before use, so the first download gets ID 1; IDs are never
     * reused.
     */
    private static long UniqueDownloaderID;
	/**
	 * Created on the first BeginDownload; until then every lookup finds nothing. Download threads
	 * remove their entries while the caller's thread adds and looks up others, so the map is a
	 * concurrent one.
	 */
	private static Map<Long, HttpDownloader> CurrentDownloaders;
	
    /**
     * Zero core threads and a SynchronousQueue mean no task waits in a queue: each execute hands
     * off to an idle thread or creates a new one, and idle threads are retired after 30 seconds.
     */
    private static final Executor DOWNLOAD_EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory("HttpDownloadManager", false));

    /**
     * All threads from one factory share the same name; with daemon false, a running download
     * keeps the process alive.
     */
    public static ThreadFactory threadFactory(final String name, final boolean daemon)
    {
        return new ThreadFactory()
        {
            @Override public Thread newThread(@NonNull Runnable runnable)
            {
                Thread result = new Thread(runnable, name);
                result.setDaemon(daemon);
                return result;
            }
        };
    }

	/**
	 * 开始下载
	 * @param urlString 要下载的URL字符串
	 * @param savePathName 下载文件保存的路径名
	 * @param tempFilePathName 下载临时文件路径名
	 * @param headerInfo 请求头信息kv，如String.Format("{0}:{1}|{2}:{3}", key0, value0, key1, value1)
	 * @param maxThreadCount 最大线程数
	 * @param bufferSize 读取缓冲大小
	 * @param speedLimit 下载速度限制
	 * @param timeoutSeconds 连接/读写超时时间
	 * @param autoDelete 覆盖下载则删除原文件
	 * @param checkLength 验证文件大小
	 * @param checkHash 验证文件散列
	 * @param md5 文件MD5校验字符串
	 * @return 下载器Id
	 */
	public static long BeginDownload(String urlString, String savePathName, String tempFilePathName, String headerInfo, int maxThreadCount, int bufferSize, float speedLimit, int timeoutSeconds, boolean autoDelete, boolean checkLength, boolean checkHash, String md5)
	{
		if(CurrentDownloaders == null)
		{
			CurrentDownloaders = new ConcurrentHashMap<>();
		}
        UniqueDownloaderID++;
		HttpDownloader downloader = new HttpDownloader(UniqueDownloaderID, urlString, savePathName, tempFilePathName, ParseHeaderInfo(headerInfo), maxThreadCount, bufferSize, speedLimit, timeoutSeconds, autoDelete, checkLength, checkHash, md5);
		// Registered before execution starts, so queries made with the returned ID find the
		// downloader straight away.
		CurrentDownloaders.put(new Long(UniqueDownloaderID), downloader);

        // HttpDownloader本身是个Runnable，可以直接执行别步操作
        DOWNLOAD_EXECUTOR.execute(downloader);

		return UniqueDownloaderID;
	}

	public static void CancelDownload(long downloaderId)
    {
		HttpDownloader downloader = GetDownloader(downloaderId);
		if(downloader != null)
		{
			downloader.Cancel();
		}
	}

	public static long GetTotalLength(long downloaderId)
    {
		HttpDownloader downloader = GetDownloader(downloaderId);
		if(downloader != null)
		{
			return downloader.GetContentLength();
		}
		return -1;
	}

	public static long GetDownloadedLength(long downloaderId)
    {
		HttpDownloader downloader = GetDownloader(downloaderId);
		if(downloader != null)
		{
			return downloader.GetDownloadedLength();
		}
		return -1;
	}

	public static long GetStartLength(long downloaderId)
    {
		HttpDownloader downloader = GetDownloader(downloaderId);
		if(downloader != null)
		{
			return downloader.GetStartLength();
		}
		return -1;
	}

	public static float GetCurrentSpeed(long downloaderId)
    {
		HttpDownloader downloader = GetDownloader(downloaderId);
		if(downloader != null)
		{
			return downloader.GetCurrentSpeed();
		}
		return 0f;
	}

	public static float GetDownloadProgress(long downloaderId, boolean clean)
    {
		HttpDownloader downloader = GetDownloader(downloaderId);
		if(downloader != null)
		{
			float progress = 0f;
			long totalLength = downloader.GetContentLength();
			long downloadedLength;
			// With clean set, progress counts only this session's bytes by removing those already
			// present at the start. For example, total 1000, start 400 and downloaded 700 give 0.3
			// with clean and 0.7 without.
			if(clean)
            {
                downloadedLength = downloader.GetDownloadedLength() - downloader.GetStartLength();
            }
            else
            {
                downloadedLength = downloader.GetDownloadedLength();
            }
			// An unknown or zero total leaves progress at 0 instead of dividing by it.
			if(totalLength > 0)
			{
				progress = downloadedLength / (float) totalLength;
			}
			return progress;
		}
		return 0f;
	}

	private static HttpDownloader GetDownloader(long downloaderId)
    {
		Long key = new Long(downloaderId);
		if(CurrentDownloaders != null && CurrentDownloaders.containsKey(key))
		{
			return CurrentDownloaders.get(key);
		}
		return null;
	}
	/**
	 * Splits on '|' and then on ':', keeping only pairs with exactly two parts. For example,
	 * 'A:1|B:2|C' gives {A=1, B=2}, and a value that itself contains ':' is dropped. Returns null
	 * for a null or empty string, and a later duplicate key overwrites an earlier one.
	 */
	private static Map<String, String> ParseHeaderInfo(String headerInfo)
    {
		if(headerInfo == null || headerInfo.isEmpty())
		{
			return null;
		}
		String[] headerArray = headerInfo.split("\\|");
		if(headerArray == null || headerArray.length == 0)
		{
			return null;
		}
        Map<String, String> result = new HashMap<>();
		for (int i = 0; i < headerArray.length; i++)
		{
			String individualKV = headerArray[i];
			String[] kv = individualKV.split(":");
			if(kv != null && kv.length == 2)
            {
                result.put(kv[0], kv[1]);
            }
		}
		return result;
	}

    // 接口通信
	private static String RootObjectName;
    /**
     * Target object for every UnitySendMessage call; while it is null, all notifications are
     * dropped.
     */
    public static void SetRootObjectName(String name)
    {
        RootObjectName = name;
    }

	// 下载完成回调
	private static String FinishCallback;
	public static void SetFinishCallback(String methodName)
    {
        FinishCallback = methodName;
	}
	/**
	 * Sends 'id|true' or 'id|false', such as '5|true'. It then forgets the downloader whether or
	 * not a message went out, so later getter calls for that ID return their not-found values.
	 */
	public static void NotifyFinish(long downloaderId, boolean success)
    {
        if (RootObjectName != null && FinishCallback != null)
        {
            UnityPlayer.UnitySendMessage(RootObjectName, FinishCallback, EncodeToMessage(downloaderId, success));
        }
		Long key = new Long(downloaderId);
		if(CurrentDownloaders != null && CurrentDownloaders.containsKey(key))
		{
			CurrentDownloaders.remove(key);
		}
	}
    private static String EncodeToMessage(long downloaderId, boolean success)
    {
        return String.format("%d|%s", downloaderId, success);
    }

	// 请求错误回调
	private static String ErrorCallback;
	public static void SetErrorCallback(String methodName)
    {
        ErrorCallback = methodName;
	}
	/**
	 * The message is 'id|code|error', such as '5|404|Not Found'; the downloader stays registered.
	 */
	public static void NotifyError(long downloaderId ,int code, String error)
    {
        if (RootObjectName != null && ErrorCallback != null)
        {
            UnityPlayer.UnitySendMessage(RootObjectName, ErrorCallback, EncodeToMessage(downloaderId, code, error));
        }
	}
    private static String EncodeToMessage(long downloaderId, int code, String error)
    {
        return String.format("%d|%s|%s", downloaderId, code, error);
    }

    // 请求错误码回调
    private static String ResponseCodeCallback;
    public static void SetResponseCodeCallback(String methodName)
    {
        ResponseCodeCallback = methodName;
    }
    /**
     * An int code selects the (long, int) encoder, giving for example '5|200'.
     */
    public static void NotifyResponseCode(long downloaderId, int code)
    {
        if (RootObjectName != null && ResponseCodeCallback != null)
        {
            UnityPlayer.UnitySendMessage(RootObjectName, ResponseCodeCallback, EncodeToMessage(downloaderId, code));
        }
    }
    private static String EncodeToMessage(long downloaderId, int code)
    {
        return String.format("%d|%s", downloaderId, code);
    }
	
	// 请求长度回调
	private static String ContentLengthCallback;
	public static void SetContentLengthCallback(String methodName)
    {
        ContentLengthCallback = methodName;
	}
	/**
	 * Encoded as 'id|length' through the (long, long) overload.
	 */
	public static void NotifyContentLength(long downloaderId, long contentLength)
    {
		if(RootObjectName != null && ContentLengthCallback != null)
        {
            UnityPlayer.UnitySendMessage(RootObjectName, ContentLengthCallback, EncodeToMessage(downloaderId, contentLength));
        }
	}
    private static String EncodeToMessage(long downloaderId, long contentLength)
    {
        return String.format("%d|%s", downloaderId, contentLength);
    }
    private static String EncodeToMessage(long downloaderId, long downloadedLength, long totalLength)
    {
        return String.format("%d|%s|%s", downloaderId, downloadedLength, totalLength);
    }

	// 下载数据回调
	private static String DownloadCallback;
    public static void SetDownloadCallback(String methodName)
    {
        DownloadCallback = methodName;
    }
	/**
	 * The message is 'id|current|total', such as '5|2048|10240'.
	 */
	public static void NotifyDownload(long downloaderId, long currentLength, long totalLength)
    {
		if(RootObjectName != null && DownloadCallback != null)
        {
            UnityPlayer.UnitySendMessage(RootObjectName, DownloadCallback, EncodeToMessage(downloaderId, currentLength, totalLength));
        }
	}

	// log
	public static void SetLogEnable(boolean verbose, boolean entrance, boolean error)
    {
        // The second flag, named entrance, switches warning output, which also gates the TLS
        // factory's failure logs. Verbose must be set before the shared TLS factory is first built
        // for handshake logging to appear.
        HttpDownloadLogger.LOG_VERBOSE = verbose;
        HttpDownloadLogger.LOG_WARN = entrance;
        HttpDownloadLogger.LOG_ERROR = error;
	}
	// log回调
	private static String LogCallback;
	public static void SetLogCallback(String methodName)
    {
        LogCallback = methodName;
	}
	/**
	 * The message is 'type|text'; the int type selects the (int, String) encoder.
	 */
	public static void NotifyLog(int type, String error)
    {
		if(RootObjectName != null && LogCallback != null)
        {
            UnityPlayer.UnitySendMessage(RootObjectName, LogCallback, EncodeToMessage(type, error));
        }
	}
    private static String EncodeToMessage(int type, String error)
    {
        return String.format("%d|%s", type, error);
    }
}
