/*
 * Exercises HttpDownloadManager's static download calls against a LocalFileServer that serves one
 * 300000-byte file over plain HTTP or HTTPS. setUp writes the file, computes its MD5, registers
 * the callback names and sends System.out into a buffer, because the download reports each step
 * there as "UnitySendMessage DL <callback> <id>|…" lines; tearDown restores stdout and stops the
 * server. Each test starts a download, polls that buffer for its Finish line, then checks the
 * messages along with the saved and temp files.
 */
package com.garmeto.httpdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/** Downloads as Unity starts them, through HttpDownloadManager's static calls. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadManagerTest
{
    /**
     * Gives each test its own root, so saved and temp files never carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects every line written to System.out during a test; messages are found by substring
     * search over the whole buffer.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private PrintStream stdout;
    private LocalFileServer server;
    private byte[] data;
    private String md5;

    @Before
    public void setUp() throws Exception
    {
        data = new byte[300000];
        // (byte)(i * 7) runs through all 256 byte values before repeating, so a resume at the
        // wrong offset would change the content.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File www = folder.newFolder("www");
        Files.write(new File(www, "data.bin").toPath(), data);
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros so the hex string
        // is always 32 characters.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        server = new LocalFileServer(www.toPath(), false);
        stdout = System.out;
        // Autoflush keeps the buffer current for the polling loop.
        System.setOut(new PrintStream(unity, true));
        HttpDownloadManager.SetRootObjectName("DL");
        HttpDownloadManager.SetFinishCallback("Finish");
        HttpDownloadManager.SetErrorCallback("Error");
        HttpDownloadManager.SetContentLengthCallback("Length");
        HttpDownloadManager.SetDownloadCallback("Progress");
    }

    @After
    public void tearDown()
    {
        System.setOut(stdout);
        server.stop();
    }

    private long begin(String url, String name, float speedLimit, String hash)
    {
        // Only the file names, the speed limit and the expected hash vary; every other argument
        // matches the direct call in the first test.
        return HttpDownloadManager.BeginDownload(url + "/data.bin", file(name + ".bin").getPath(), file(name + ".tmp").getPath(), "", 1, 4096, speedLimit, 10, true, true, true, hash);
    }

    private File file(String name)
    {
        return new File(folder.getRoot(), name);
    }

    private String awaitFinish(long id) throws InterruptedException
    {
        // Polls up to 500 times, 10 ms apart; the "|" after the id keeps id 1 from matching
        // "Finish 12|". The buffer is returned even on timeout, so the asserts that follow report
        // it.
        for (int i = 0; i < 500 && !unity.toString().contains("Finish " + id + "|"); i++) Thread.sleep(10);
        return unity.toString();
    }

    @Test
    public void downloadsCheckedFileAndReportsEachStep() throws Exception
    {
        // saved into a folder that does not exist yet
        long id = HttpDownloadManager.BeginDownload(server.url + "/data.bin", file("saved/fresh.bin").getPath(), file("fresh.tmp").getPath(), "", 1, 4096, 0, 10, true, true, true, md5);
        String messages = awaitFinish(id);
        assertTrue(messages, messages.contains("UnitySendMessage DL Length " + id + "|300000"));
        // The final progress line carries 300000 twice, once the whole file has arrived.
        assertTrue(messages, messages.contains("UnitySendMessage DL Progress " + id + "|300000|300000"));
        assertTrue(messages, messages.contains("UnitySendMessage DL Finish " + id + "|true"));
        assertArrayEquals(data, Files.readAllBytes(file("saved/fresh.bin").toPath()));
        assertFalse(file("fresh.tmp").exists());
        // Once finished, the id no longer reports a length and yields -1.
        assertEquals(-1, HttpDownloadManager.GetTotalLength(id));
    }

    @Test
    public void resumesFromPartialTempFile() throws Exception
    {
        HttpDownloadManager.SetResponseCodeCallback("Code");
        // A temp file holding the first 100000 bytes makes the download continue from there.
        Files.write(file("resume.tmp").toPath(), Arrays.copyOf(data, 100000));
        long id = begin(server.url, "resume", 0, md5);
        String messages = awaitFinish(id);
        // Resuming asks for the rest of the file, so the server answers 206, yet the reported
        // length is still the full 300000.
        assertTrue(messages, messages.contains("Code " + id + "|206"));
        assertTrue(messages, messages.contains("Finish " + id + "|true"));
        assertTrue(messages, messages.contains("Length " + id + "|300000"));
        assertArrayEquals(data, Files.readAllBytes(file("resume.bin").toPath()));
    }

    @Test
    public void wrongMd5FailsAndDropsTempFile() throws Exception
    {
        long id = begin(server.url, "bad", 0, "0123456789abcdef0123456789abcdef");
        String messages = awaitFinish(id);
        // The error carries HTTP status 200 and the MD5 actually computed, and the download then
        // finishes with false.
        assertTrue(messages, messages.contains("Error " + id + "|200|MD5 mismatch: " + md5));
        assertTrue(messages, messages.contains("Finish " + id + "|false"));
        assertFalse(file("bad.bin").exists());
        assertFalse(file("bad.tmp").exists());
    }

    @Test
    public void cancelStopsAndKeepsTempFileForResume() throws Exception
    {
        // A speed limit of 100000 keeps the transfer running long enough for the 300 ms check to
        // see partial progress.
        long id = begin(server.url, "cancel", 100000, md5);
        Thread.sleep(300);
        float progress = HttpDownloadManager.GetDownloadProgress(id, false);
        assertTrue(String.valueOf(progress), progress > 0 && progress < 1);
        HttpDownloadManager.CancelDownload(id);
        String messages = awaitFinish(id);
        assertTrue(messages, messages.contains("Error " + id + "|200|Cancelled"));
        assertFalse(file("cancel.bin").exists());
        // The temp file keeps the partial data, shorter than the whole file, for a later resume.
        long kept = file("cancel.tmp").length();
        assertTrue(kept > 0 && kept < data.length);
    }

    @Test
    public void downloadsOverHttpsThroughCustomSocketFactory() throws Exception
    {
        // A second server over the same folder with the secure flag set, stopped in finally even
        // when an assertion fails.
        LocalFileServer secure = new LocalFileServer(new File(folder.getRoot(), "www").toPath(), true);
        try
        {
            long id = begin(secure.url, "secure", 0, md5);
            String messages = awaitFinish(id);
            assertTrue(messages, messages.contains("Finish " + id + "|true"));
            assertArrayEquals(data, Files.readAllBytes(file("secure.bin").toPath()));
        }
        finally
        {
            secure.stop();
        }
    }
}
