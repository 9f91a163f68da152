/*
 * Drives WebUIApplet and WebUIBrowser against a local UpdateServer whose catalog offers two
 * messages, 101 and 102, for version 1.0 in language 1033, along with two rule sets that load a
 * KeepRule class from the served files. The tests cover the priority order of queued downloads,
 * rule evaluation with a class compiled at test time, the exception list, and the browser window's
 * page and closing. JSObject.CALLS records calls made into the page script; it is cleared in setUp
 * and polled to learn when asynchronous downloads finish.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.tools.ToolProvider;

import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import updateserver.UpdateServer;

public class WebUITest
{
    private static final String PRODUCT = "F21F6C08A5A34233A2C01E561018D160";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private File files;
    private UpdateServiceProperties props;

    @Before
    public void setUp() throws Exception
    {
        File home = tmp.newFolder("home");
        files = tmp.newFolder("files");
        Util.setHome(home.getPath());
        write(new File(files, "a.bin"), "aaa");
        write(new File(files, "b.bin"), "bbb");
        File catalog = tmp.newFile("catalog.xml");
        // Rule set 5 runs KeepRule with the command keep and set 6 with drop; the KeepRule class
        // is compiled only by evaluateRunsTheRuleSet.
        write(catalog, "<catalog><product id=\"" + PRODUCT + "\" name=\"Sample Product\">"
            + "<version id=\"1.0\" languages=\"1033\">" + message(101, "Patch A", "a.bin") + message(102, "Patch B", "b.bin")
            + "</version></product>" + ruleSet(5, "keep") + ruleSet(6, "drop") + "</catalog>");
        server = new UpdateServer(0, catalog, files, tmp.newFolder("data"));
        server.start();
        props = new UpdateServiceProperties(home.getPath(), PRODUCT);
        props.setProperty("Server", server.getBaseURL());
        props.setProperty("Version", "1.0");
        props.setProperty("Language", "1033");
        // A shared static list, cleared so each test sees only its own script calls.
        JSObject.CALLS.clear();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void downloadAllTakesTheQueueInPriorityOrder() throws Exception
    {
        final List order = new Vector();
        // Records each message id as its download completes, in completion order.
        WebUIApplet applet = new WebUIApplet() {
            public boolean OnDownloadComplete()
            {
                order.add(msgInProgress.getMsgID());
                return super.OnDownloadComplete();
            }
        };
        applet.AddMessageInfo(101, PRODUCT, server.getBaseURL() + "files/a.bin", "");
        applet.AddMessageInfo(102, PRODUCT, server.getBaseURL() + "files/b.bin", "");
        // Message 101 is queued with priority 2 and 102 with priority 1, so the expected order of
        // 102 then 101 shows that lower numbers go first.
        applet.AddFileEx("", "", "", 101, "101", 2, false);
        applet.AddFileEx("", "", "", 102, "102", 1, false);
        // DownloadAll returns at once; the loop polls for up to 20 seconds until two script calls
        // are recorded, and the second must be jsOnDownloadComplete with no arguments.
        applet.DownloadAll(false);

        for (long end = System.currentTimeMillis() + 20000; JSObject.CALLS.size() < 2 && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        assertEquals(Arrays.asList(new String[] {"102", "101"}), order);
        assertEquals(6, applet.isComplete());
        assertEquals("jsOnDownloadComplete[]", JSObject.CALLS.get(1));
    }

    @Test
    public void evaluateRunsTheRuleSet() throws Exception
    {
        File src = new File(tmp.getRoot(), "KeepRule.java");
        write(src, "public class KeepRule { public boolean ExecuteCondition(isus.IMessage2 m, String c) "
            + "{ return c.equals(\"keep\") && m.getMsgID().equals(\"101\"); } }");
        // Compiles against the folder or jar that holds IMessage2, writing KeepRule.class into the
        // served files folder the rule sets point at; exit status 0 means success.
        String cp = new File(IMessage2.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", files.getPath(), src.getPath()));

        WebUIApplet applet = new WebUIApplet();
        // The rule returns true only for the command keep and message 101, so rule set 5 passes
        // message 101 and rule set 6 fails it.
        assertTrue(applet.Evaluate(PRODUCT, "5", 101));
        assertFalse(applet.Evaluate(PRODUCT, "6", 101));
    }

    @Test
    public void exceptionListRoundTrip()
    {
        WebUIApplet applet = new WebUIApplet();
        // True means the message is not excluded; adding 101 turns only 101 false, and removing it
        // restores true.
        assertTrue(applet.EvaluateException(PRODUCT, "101"));
        applet.AddMsgToExceptionList(PRODUCT, "101", "hidden");
        assertFalse(applet.EvaluateException(PRODUCT, "101"));
        assertTrue(applet.EvaluateException(PRODUCT, "102"));
        applet.RemoveMsgFromExceptionList(PRODUCT, "101");
        assertTrue(applet.EvaluateException(PRODUCT, "101"));
    }

    @Test
    public void displayMessagesShowsTheProductPageAndClosingDisposesIt() throws Exception
    {
        new WebUIBrowser().DisplayMessages(props);
        WebUIBrowserFrame frame = null;
        // Takes the WebUIBrowserFrame that is still displayable, skipping frames disposed by
        // earlier tests.
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
            if (frames[i] instanceof WebUIBrowserFrame && frames[i].isDisplayable())
                frame = (WebUIBrowserFrame)frames[i];
        assertNotNull(frame);
        // The frame's panel holds a scroll pane whose view is the editor showing the page.
        JEditorPane pane = (JEditorPane)((JScrollPane)frame.getPanel().getComponent(0)).getViewport().getView();
        // The page loads asynchronously, so the loop waits up to 10 seconds for the second title
        // before checking the first one and the p= product query in the page URL.
        for (long end = System.currentTimeMillis() + 10000; !pane.getText().contains("Patch B") && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        assertTrue(pane.getText().contains("Patch A"));
        assertTrue(pane.getPage().toString().contains("p=" + PRODUCT));

        // A closing event alone must dispose the frame, so that it is no longer displayable.
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        assertFalse(frame.isDisplayable());
    }

    private static String message(int id, String title, String file)
    {
        // Builds a message element whose DownloadURL is relative to ${base} and whose download
        // size is 3, matching the three-byte files written in setUp.
        return "<message ID=\"" + id + "\" Title=\"" + title + "\" UIType=\"8\" Type=\"1\" cattitle=\"Updates\" "
            + "DownloadURL=\"${base}files/" + file + "\" CommandLine=\"\" downloadsize=\"3\"/>";
    }

    private static String ruleSet(int id, String command)
    {
        // A rule set with one group holding one rule, which names the served KeepRule class and
        // the command passed to it.
        return "<ruleset id=\"" + id + "\"><group><rule class=\"${base}files/KeepRule.class\" command=\"" + command
            + "\"/></group></ruleset>";
    }

    private static void write(File file, String text) throws IOException
    {
        // Overwrites the file with the text in the platform default encoding.
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }
}
