/*
 * Exercises Message end to end against a local UpdateServer started on a free port for each test,
 * using fresh home, files and data folders from the temporary folder rule. setUp writes a catalog
 * that registers the product at version 1.0 along with an auth entry, then points the properties'
 * Server and Version at that server. Each test builds a Message through message(), serves a file
 * with serve() or serveScript(), and checks the events an Events listener recorded, the bytes on
 * disk, or the reports the server stored. Asynchronous operations are awaited through the
 * listener's latch, and a callout jar reports back through a log file.
 */
package isus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import updateserver.UpdateServer;

public class MessageTest
{
    /**
     * The product id in its plain 32-digit form; one test reopens the exception list under the
     * braced form of the same digits.
     */
    private static final String PRODUCT = "F21F6C08A5A34233A2C01E561018D160";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    /**
     * home holds the client's stored settings, files is what the server serves, and data is where
     * the server writes uploads such as reports.txt.
     */
    private File home, files, data;
    private UpdateServiceProperties props;

    /** Records the events a message sends, in order. */
    static class Events implements IUpdateEvents
    {
        /**
         * A Vector, so events appended on a download thread and read from the test thread go
         * through a synchronized list; progress is not recorded, which leaves only begin,
         * complete, error, start and end entries.
         */
        List<String> seen = new Vector<String>();
        /**
         * Counted down by either complete or error, so a test awaiting an asynchronous download
         * wakes on either outcome and then checks which one came last.
         */
        CountDownLatch done = new CountDownLatch(1);
        public boolean OnDownloadBegin() { seen.add("begin"); return true; }
        public boolean OnDownloadProgress(int a, int b, int c) { return true; }
        public boolean OnDownloadComplete() { seen.add("complete"); done.countDown(); return true; }
        public boolean OnDownloadError(String msg) { seen.add("error"); done.countDown(); return true; }
        public boolean OnInstallStart() { seen.add("start"); return true; }
        public boolean OnInstallEnd(int ret) { seen.add("end " + ret); return true; }
    }

    /** The callout put into the jar; CalloutHolder loads it on its own, so it tells what it saw through a file. */
    public static class LogCallout implements ICalloutEvents
    {
        /**
         * Reads the log path from the callout.log system property on every call and appends one
         * line, creating the file on the first write; an IOException is rethrown unchecked because
         * these callback methods declare none.
         */
        private void log(String s)
        {
            try
            {
                Files.write(new File(System.getProperty("callout.log")).toPath(), (s + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
        /**
         * Each callback writes one line, so the log's line order is the order the callouts fired;
         * OnDownloadComplete logs only the file name of the local path, which keeps the line
         * independent of the temporary folder.
         */
        public void OnMessagePending(IMessageProperties m) { log("pending " + m.getMsgID()); }
        public void OnDownloadBegin(IMessageProperties m) { log("begin"); }
        public void OnDownloadComplete(IMessageProperties m) { log("complete " + new File(m.getLocalFileName()).getName()); }
        public void OnInstallStart(IMessageProperties m) { log("start"); }
        public void OnInstallEnd(IMessageProperties m, int r) { log("end " + r); }
    }

    @Before
    public void setUp() throws Exception
    {
        home = tmp.newFolder("home");
        files = tmp.newFolder("files");
        data = tmp.newFolder("data");
        // Set before the properties are created, since they are opened under the same home path.
        Util.setHome(home.getPath());
        File catalog = tmp.newFile("catalog.xml");
        // Registers the product at version 1.0 and an auth entry 7 whose Serial parameter accepts
        // 1234 or 5678, which testAuthentication relies on.
        Files.write(catalog.toPath(), ("<catalog><product id=\"" + PRODUCT + "\" name=\"Sample\"><version id=\"1.0\"/></product>"
            + "<auth id=\"7\"><param name=\"Serial\" values=\"1234,5678\"/></auth></catalog>").getBytes());
        // Port 0 lets the server take any free port; getBaseURL then gives the real address,
        // ending in a slash because paths like files/ are appended to it directly.
        server = new UpdateServer(0, catalog, files, data);
        server.start();
        props = new UpdateServiceProperties(home.getPath(), PRODUCT);
        // Messages built from props reach this server through the Server property;
        // testAuthentication later repoints it at a closed port.
        props.setProperty("Server", server.getBaseURL());
        props.setProperty("Version", "1.0");
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * Builds a message for the product with id 101 whose download URL is the served file's name
     * under the server's files/ path.
     */
    private Message message(String file)
    {
        Message msg = new Message(props);
        msg.setProductCode(PRODUCT);
        msg.setMsgID("101");
        msg.setDownloadURL(server.getBaseURL() + "files/" + file);
        return msg;
    }

    private byte[] serve(String name, int size) throws IOException
    {
        byte[] b = new byte[size];
        // Seeding with the size makes the content repeatable for a given length, so two serves of
        // 5000 bytes would match; the returned array lets tests compare the downloaded bytes.
        new Random(size).nextBytes(b);
        Files.write(new File(files, name).toPath(), b);
        return b;
    }

    private File serveScript(String name) throws IOException
    {
        File f = new File(files, name);
        // The script exits with its first argument, so a command line of "3" gives exit code 3 and
        // "0" gives success.
        Files.write(f.toPath(), "#!/bin/sh\nexit $1\n".getBytes());
        return f;
    }

    private String reports() throws IOException
    {
        // Reads the reports the server wrote for the product under data/<product>/reports.txt.
        return new String(Files.readAllBytes(new File(data, PRODUCT + "/reports.txt").toPath()));
    }

    @Test
    public void testDownloadArrives() throws Exception
    {
        byte[] content = serve("patch.bin", 100000);
        Message msg = message("patch.bin");
        Events ev = new Events();
        msg.addUpdateListener(ev);
        File target = tmp.newFolder("target");

        // Downloading into a folder keeps the served name, so the bytes land in target/patch.bin;
        // the listener sees exactly begin then complete, and the server logs a DOWNLOADED report.
        assertTrue(msg.Download(target.getPath(), true));
        assertArrayEquals(content, Files.readAllBytes(new File(target, "patch.bin").toPath()));
        assertEquals(Arrays.asList("begin", "complete"), ev.seen);
        assertTrue(reports().contains("verb=DOWNLOADED"));
    }

    @Test
    public void testDownloadResumesPartialFile() throws Exception
    {
        byte[] content = serve("patch.bin", 50000);
        // Both the served file and the 20000-byte partial file get the same modification time
        // before the download.
        new File(files, "patch.bin").setLastModified(1600000000000L);
        File local = new File(tmp.getRoot(), "patch.part");
        byte[] prefix = new byte[20000];
        Arrays.fill(prefix, (byte) 'x');
        Files.write(local.toPath(), prefix);
        local.setLastModified(1600000000000L);

        // The result must be 50000 bytes long, with the first 20000 still the local 'x' prefix and
        // bytes 20000 to 49999 equal to the served content at those offsets, so the existing part
        // was kept rather than fetched again.
        assertTrue(message("patch.bin").Download(local.getPath(), false));
        byte[] got = Files.readAllBytes(local.toPath());
        assertEquals(content.length, got.length);
        assertArrayEquals(prefix, Arrays.copyOf(got, prefix.length));
        assertArrayEquals(Arrays.copyOfRange(content, prefix.length, content.length), Arrays.copyOfRange(got, prefix.length, got.length));
    }

    @Test
    public void testCancelledDownload() throws Exception
    {
        serve("big.bin", 3000000);
        final Message msg = message("big.bin");
        Events ev = new Events()
        {
            public boolean OnDownloadProgress(int a, int b, int c)
            {
                // Cancels on the first progress callback, so the 3000000-byte download stops
                // early: Download returns false, the listener gets error after begin with no
                // complete, and the local file stays shorter than the full size.
                msg.CancelDownload();
                return true;
            }
        };
        msg.addUpdateListener(ev);
        File local = new File(tmp.getRoot(), "big.bin");

        assertFalse(msg.Download(local.getPath(), true));
        assertEquals(Arrays.asList("begin", "error"), ev.seen);
        assertTrue(local.length() < 3000000);
    }

    @Test
    public void testInstallExitCodeReachesListener() throws Exception
    {
        serveScript("setup.sh");
        Message msg = message("setup.sh");
        // Passed to the script as its argument, so the install exits with 3; DownloadAndInstall
        // then returns false, the listener sees end 3 after the download events, and the report
        // records INSTALLFAILED with errcode 3.
        msg.setCommandLine("3");
        Events ev = new Events();
        msg.addUpdateListener(ev);

        assertFalse(msg.DownloadAndInstall(true));
        assertEquals(Arrays.asList("begin", "complete", "start", "end 3"), ev.seen);
        assertTrue(reports().contains("verb=INSTALLFAILED\terrcode=3"));
    }

    @Test
    public void testInstallRunsFileURLInPlace() throws Exception
    {
        File script = serveScript("local.sh");
        // The script is left non-executable and reached by a file: URL, and this message has no
        // product code or message id.
        script.setExecutable(false);
        Message msg = new Message(props);
        msg.setDownloadURL(script.toURI().toString());
        msg.setCommandLine("0");
        Events ev = new Events();
        msg.addUpdateListener(ev);

        // Install alone produces only start and end 0 with no download events, so the file URL is
        // run where it lies without being fetched.
        msg.Install();
        assertEquals(Arrays.asList("start", "end 0"), ev.seen);
    }

    @Test
    public void testAuthentication() throws Exception
    {
        Message msg = message("patch.bin");
        msg.setAuthID("7");
        // Auth id 7 exposes one parameter, Serial, taken from the catalog.
        String[][] params = msg.GetAuthenticationParameters();
        assertEquals(1, params.length);
        assertEquals("Serial", params[0][0]);

        StringBuffer failed = new StringBuffer();
        // Authenticate returns 1 when the value is one the catalog lists and 0 when it is not,
        // appending the failing parameter name to the buffer.
        assertEquals(1, msg.Authenticate(new String[][] { { "Serial", "5678" } }, failed));
        assertEquals(0, msg.Authenticate(new String[][] { { "Serial", "999" } }, failed));
        assertEquals("Serial", failed.toString());

        // Binding to port 0 and then closing the socket leaves a port with nothing listening, so
        // the unreachable server makes Authenticate return -1.
        ServerSocket s = new ServerSocket(0);
        props.setProperty("Server", "http://127.0.0.1:" + s.getLocalPort() + "/");
        s.close();
        assertEquals(-1, msg.Authenticate(new String[][] { { "Serial", "5678" } }, new StringBuffer()));
    }

    @Test
    public void testExceptionListKeptAcrossMessages() throws Exception
    {
        Message msg = message("patch.bin");
        msg.AddToExceptionList(true);
        // A second message opened under the braced form of the same product id sees the first
        // message's exception list, so the list is kept under the home folder and both id forms
        // share it.
        Message again = new Message(new UpdateServiceProperties(home.getPath(), "{F21F6C08-A5A3-4233-A2C0-1E561018D160}"));
        again.setMsgID("101");
        assertTrue(again.IsException());
        // Id 10 is not an exception even though 101 starts with it, so ids match whole.
        again.setMsgID("10");
        assertFalse(again.IsException());
        // Passing false removes 101 again, as the final check shows.
        msg.AddToExceptionList(false);
        again.setMsgID("101");
        assertFalse(again.IsException());
    }

    @Test
    public void testDownloadBeforePresentBecomesReady() throws Exception
    {
        serve("dtp.bin", 30000);
        Message msg = message("dtp.bin");
        // Nothing is downloaded yet, so the message is not ready.
        assertFalse(msg.IsReadyToPresent());
        Events ev = new Events();
        msg.addUpdateListener(ev);

        // Returns before the download ends; the latch waits up to 20 seconds for complete or
        // error, and complete must be the last event.
        msg.DownloadBeforePresent();
        assertTrue(ev.done.await(20, TimeUnit.SECONDS));
        assertEquals("complete", ev.seen.get(ev.seen.size() - 1));
        // A fresh message for the same file reports ready, so readiness outlives the instance that
        // downloaded it.
        assertTrue(message("dtp.bin").IsReadyToPresent());
    }

    @Test
    public void testFileSyncFetchesOnlyChangedEntries() throws Exception
    {
        // Random contents for the three zip entries, written into sync.zip under the names a.txt,
        // sub/b.txt and c.txt.
        byte[] a = serve("a.tmp", 5000), b = serve("b.tmp", 6000), c = serve("c.tmp", 7000);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, "sync.zip")));
        String[] names = { "a.txt", "sub/b.txt", "c.txt" };
        byte[][] contents = { a, b, c };
        for (int i = 0; i < names.length; i++)
        {
            zip.putNextEntry(new ZipEntry(names[i]));
            zip.write(contents[i]);
        }
        zip.close();
        // Locally, a.txt already holds the served bytes with an old timestamp, sub/b.txt holds
        // different bytes, and c.txt is missing.
        File local = tmp.newFolder("sync");
        File la = new File(local, "a.txt");
        Files.write(la.toPath(), a);
        la.setLastModified(1500000000000L);
        new File(local, "sub").mkdirs();
        Files.write(new File(local, "sub/b.txt").toPath(), "old".getBytes());

        Message msg = message("sync.zip");
        Events ev = new Events();
        msg.addUpdateListener(ev);
        // FileSynchronization returns 1 and finishes in the background, signalled through the
        // latch.
        assertEquals(1, msg.FileSynchronization(local.getPath(), true));
        assertTrue(ev.done.await(20, TimeUnit.SECONDS));
        assertEquals("complete", ev.seen.get(ev.seen.size() - 1));
        // a.txt keeps its old modification time, so the matching entry was left untouched, while
        // sub/b.txt is replaced and c.txt is created.
        assertEquals(1500000000000L, la.lastModified());
        assertArrayEquals(b, Files.readAllBytes(new File(local, "sub/b.txt").toPath()));
        assertArrayEquals(c, Files.readAllBytes(new File(local, "c.txt").toPath()));
    }

    @Test
    public void testFileSyncOfNonZipReportsError() throws Exception
    {
        serve("plain.bin", 3000);
        Message msg = message("plain.bin");
        Events ev = new Events();
        msg.addUpdateListener(ev);
        // The same call on a plain file still returns 1; the failure arrives only as an error
        // event after begin.
        assertEquals(1, msg.FileSynchronization(tmp.newFolder("sync").getPath(), true));
        assertTrue(ev.done.await(20, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("begin", "error"), ev.seen);
    }

    @Test
    public void testCalloutReceivesEvents() throws Exception
    {
        // The jar holds META-INF/Callouts.properties naming LogCallout as implementor, plus that
        // class's bytes copied from the test classpath.
        File jar = new File(tmp.getRoot(), "callout.jar");
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
        jos.putNextEntry(new JarEntry("META-INF/Callouts.properties"));
        jos.write("implementor=isus.MessageTest$LogCallout\n".getBytes());
        jos.putNextEntry(new JarEntry("isus/MessageTest$LogCallout.class"));
        jos.write(getClass().getResourceAsStream("MessageTest$LogCallout.class").readAllBytes());
        jos.close();
        File log = new File(tmp.getRoot(), "callout.log");
        // LogCallout reads this property for its log path on every call.
        System.setProperty("callout.log", log.getPath());

        serveScript("setup.sh");
        Message msg = message("setup.sh");
        msg.setCommandLine("0");
        // setCallout names the jar and initCallout loads it before DownloadAndInstall; the
        // expected log starts with pending 101, then lists the download and install callbacks in
        // order, ending with the script's exit code 0.
        msg.setCallout(jar.getPath());
        msg.initCallout();
        assertTrue(msg.DownloadAndInstall(true));
        assertEquals(Arrays.asList("pending 101", "begin", "complete setup.sh", "start", "end 0"), Files.readAllLines(log.toPath()));
    }
}
