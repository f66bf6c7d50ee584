/*
 * One download, run as a Runnable on HttpDownloadManager's pool. Bytes go to the temp file first;
 * a temp file left by an earlier run is resumed with a Range request (a server that answers 200
 * instead of 206 restarts it from zero). When the body is complete the length and MD5 checks run
 * and the temp file is renamed to the save path. Every event reaches Unity through the manager's
 * Notify* calls: response code, content length, progress, error and finally finish(true|false).
 * Cancel stops the transfer and keeps the temp file for a later resume.
 */
package com.garmeto.httpdownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The state fields are volatile because Cancel and the Get methods can be called from another
 * thread while run updates them.
 */
public class HttpDownloader implements Runnable
{
    /** Progress is sent at most this often, and once more when the body ends. */
    private static final long NOTIFY_INTERVAL_MS = 100;

    private final long m_DownloaderId;
    private final String m_UrlString;
    private final String m_SavePathName;
    /**
     * This file survives between runs, and its length at start decides where a resumed download
     * begins.
     */
    private final String m_TempFilePathName;
    private final Map<String, String> m_HeaderInfo;
    private final int m_MaxThreadCount;
    private final int m_BufferSize;
    /**
     * Limit in bytes per second on the average since the transfer began; zero or less disables
     * throttling.
     */
    private final float m_SpeedLimit;
    private final int m_TimeoutSeconds;
    /**
     * When set, a finished file already at the save path is deleted before the download starts.
     */
    private final boolean m_AutoDelete;
    private final boolean m_CheckLength;
    private final boolean m_CheckHash;
    private final String m_Md5;

    private volatile boolean m_Cancelled;
    /**
     * Total expected size, including resumed bytes; -1 when the server sends no length.
     */
    private volatile long m_ContentLength;
    private volatile long m_DownloadedLength;
    /**
     * Bytes already in the temp file at start; reset to 0 when the server answers 200.
     */
    private volatile long m_StartLength;
    private volatile float m_CurrentSpeed;

    public HttpDownloader(long downloaderId, String urlString, String savePathName, String tempFilePathName, Map<String, String> headerInfo, int maxThreadCount, int bufferSize, float speedLimit, int timeoutSeconds, boolean autoDelete, boolean checkLength, boolean checkHash, String md5)
    {
        m_DownloaderId = downloaderId;
        m_UrlString = urlString;
        m_SavePathName = savePathName;
        m_TempFilePathName = tempFilePathName;
        m_HeaderInfo = headerInfo;
        m_MaxThreadCount = maxThreadCount;
        // A size of zero or less falls back to an 8192-byte buffer.
        m_BufferSize = bufferSize > 0 ? bufferSize : 8192;
        m_SpeedLimit = speedLimit;
        m_TimeoutSeconds = timeoutSeconds;
        m_AutoDelete = autoDelete;
        m_CheckLength = checkLength;
        m_CheckHash = checkHash;
        m_Md5 = md5;
    }

    @Override
    public void run()
    {
        if(HttpDownloadLogger.LOG_VERBOSE)
        {
            HttpDownloadLogger.Log(HttpDownloadLogger.VERBOSE, "HttpDownloader " + m_DownloaderId + ": " + m_UrlString + " -> " + m_SavePathName + " (threads " + m_MaxThreadCount + ")");
        }
        File saveFile = new File(m_SavePathName);
        File tempFile = new File(m_TempFilePathName);
        if(m_AutoDelete && saveFile.exists())
        {
            saveFile.delete();
        }
        HttpURLConnection connection = null;
        // Stays -1 until a response arrives, so failures before the response report -1.
        int code = -1;
        try
        {
            m_StartLength = tempFile.exists() ? tempFile.length() : 0;
            connection = (HttpURLConnection) new URL(m_UrlString).openConnection();
            if(connection instanceof HttpsURLConnection)
            {
                // When the factory is null, the connection keeps its default SSL setup.
                SSLSocketFactory factory = CustomSSLSocketFactory.getSSLSocketFactory(null);
                if(factory != null)
                {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
                }
            }
            // Seconds are converted to milliseconds; for HttpURLConnection a value of 0 means no
            // timeout.
            connection.setConnectTimeout(m_TimeoutSeconds * 1000);
            connection.setReadTimeout(m_TimeoutSeconds * 1000);
            if(m_HeaderInfo != null)
            {
                for(Map.Entry<String, String> header : m_HeaderInfo.entrySet())
                {
                    // Caller headers are set first, so when resuming, a caller-supplied Range
                    // header is replaced by the one below.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if(m_StartLength > 0)
            {
                // For example, a 400-byte temp file asks for "bytes=400-".
                connection.setRequestProperty("Range", "bytes=" + m_StartLength + "-");
            }
            code = connection.getResponseCode();
            HttpDownloadManager.NotifyResponseCode(m_DownloaderId, code);
            // Any other status, 416 included, fails, and the temp file is left in place.
            if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
            {
                Fail(code, connection.getResponseMessage());
                return;
            }
            // On a 200 the body is the whole file. The start is reset, and the stream opens
            // without append, which truncates the old temp contents.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if(!append)
            {
                m_StartLength = 0;
            }
            long bodyLength = connection.getContentLengthLong();
            // For example, 400 resumed bytes plus a Content-Length of 600 gives 1000; an unknown
            // body length gives -1.
            m_ContentLength = bodyLength >= 0 ? m_StartLength + bodyLength : -1;
            m_DownloadedLength = m_StartLength;
            HttpDownloadManager.NotifyContentLength(m_DownloaderId, m_ContentLength);

            MakeParentDirs(tempFile);
            // Both streams are closed before the checks below read the temp file's size and hash.
            try(InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(tempFile, append))
            {
                Transfer(input, output);
            }
            if(m_Cancelled)
            {
                Fail(code, "Cancelled");
                return;
            }
            // The check runs only when the length is known; on a 206 it compares the whole file,
            // resumed part included.
            if(m_CheckLength && m_ContentLength >= 0 && tempFile.length() != m_ContentLength)
            {
                Fail(code, "Length mismatch: " + tempFile.length() + " of " + m_ContentLength);
                return;
            }
            if(m_CheckHash && m_Md5 != null && !m_Md5.isEmpty())
            {
                String md5 = Md5Of(tempFile);
                if(!md5.equalsIgnoreCase(m_Md5))
                {
                    // A corrupt body would be resumed as it is, so the next try starts anew.
                    tempFile.delete();
                    Fail(code, "MD5 mismatch: " + md5);
                    return;
                }
            }
            // Any file at the save path is removed first, so the rename never depends on replacing
            // one.
            saveFile.delete();
            MakeParentDirs(saveFile);
            if(!tempFile.renameTo(saveFile))
            {
                Fail(code, "Cannot move " + m_TempFilePathName + " to " + m_SavePathName);
                return;
            }
            HttpDownloadManager.NotifyFinish(m_DownloaderId, true);
        }
        catch(Exception e)
        {
            // Any exception, including a bad URL, an I/O error or an interrupt during the throttle
            // sleep, ends in Fail with the last known code.
            Fail(code, e.toString());
        }
        finally
        {
            if(connection != null)
            {
                // Runs on every path, the early returns included.
                connection.disconnect();
            }
        }
    }

    private void Transfer(InputStream input, OutputStream output) throws IOException, InterruptedException
    {
        byte[] buffer = new byte[m_BufferSize];
        long begin = System.currentTimeMillis();
        // Starting at 0 means the first chunk always sends progress.
        long lastNotify = 0;
        // Counts only this run's bytes, so the speed ignores the resumed part.
        long received = 0;
        int count;
        // Cancel is checked before each read; a read already in progress still completes.
        while(!m_Cancelled && (count = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, count);
            received += count;
            m_DownloadedLength = m_StartLength + received;
            // Clamped to at least 1 ms to avoid dividing by zero on a very fast first chunk.
            long elapsed = Math.max(1, System.currentTimeMillis() - begin);
            m_CurrentSpeed = received * 1000f / elapsed;
            // For example, with a limit of 1000 bytes per second and 5000 bytes received after
            // 2000 ms, the speed is 2500, so the loop sleeps 5000 - 2000 = 3000 ms.
            if(m_SpeedLimit > 0 && m_CurrentSpeed > m_SpeedLimit)
            {
                // Sleeps until the average since the start is back at the limit (bytes a second).
                Thread.sleep((long) (received * 1000f / m_SpeedLimit) - elapsed);
            }
            long now = System.currentTimeMillis();
            if(now - lastNotify >= NOTIFY_INTERVAL_MS)
            {
                lastNotify = now;
                HttpDownloadManager.NotifyDownload(m_DownloaderId, m_DownloadedLength, m_ContentLength);
            }
        }
        if(!m_Cancelled)
        {
            HttpDownloadManager.NotifyDownload(m_DownloaderId, m_DownloadedLength, m_ContentLength);
        }
    }

    private void Fail(int code, String error)
    {
        if(HttpDownloadLogger.LOG_ERROR)
        {
            HttpDownloadLogger.Log(HttpDownloadLogger.ERROR, "HttpDownloader " + m_DownloaderId + ": " + error);
        }
        HttpDownloadManager.NotifyError(m_DownloaderId, code, error);
        HttpDownloadManager.NotifyFinish(m_DownloaderId, false);
    }

    private static void MakeParentDirs(File file)
    {
        // Using the absolute file gives a bare relative name a parent too. A directory that cannot
        // be created surfaces later as the FileOutputStream exception.
        File parent = file.getAbsoluteFile().getParentFile();
        if(parent != null)
        {
            parent.mkdirs();
        }
    }

    private static String Md5Of(File file) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try(InputStream input = new FileInputStream(file))
        {
            byte[] buffer = new byte[8192];
            int count;
            while((count = input.read(buffer)) != -1)
            {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder hex = new StringBuilder();
        for(byte b : digest.digest())
        {
            // %02x pads to two digits and prints negative bytes unsigned; for example, 10 becomes
            // "0a" and -1 becomes "ff", giving 32 lowercase characters in all.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public void Cancel()
    {
        // Only sets the flag; the transfer stops at the next loop check, and run then reports
        // "Cancelled".
        m_Cancelled = true;
    }

    public long GetContentLength()
    {
        return m_ContentLength;
    }

    public long GetDownloadedLength()
    {
        return m_DownloadedLength;
    }

    public long GetStartLength()
    {
        // The offset this run resumed from; it is 0 after a 200 response or when there was no temp
        // file.
        return m_StartLength;
    }

    public float GetCurrentSpeed()
    {
        return m_CurrentSpeed;
    }
}
