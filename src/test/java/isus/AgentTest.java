/*
 * Drives the agent end to end against a local update server that serves a catalog XML file, which
 * each test may rewrite. Every test gets fresh temporary folders, the temp home set as the agent's
 * data folder, the product's Server setting pointing at the running server, and the product
 * registered by its braced GUID as version 1.0, language 1033. Tests call the agent's API or its
 * command line. They then check stored settings, files the server writes under the data folder,
 * and the windows shown. Helper threads act as the user on modal dialogs.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import updateserver.UpdateServer;

public class AgentTest
{
    /**
     * PRODUCT and GUID are one product code in its two forms; Util.convert2UID turns GUID into
     * PRODUCT, so both reach the same settings and log files.
     */
    private static final String PRODUCT = "F21F6C08A5A34233A2C01E561018D160";
    private static final String GUID = "{F21F6C08-A5A3-4233-A2C0-1E561018D160}";
    /**
     * Not in the catalog, which holds only PRODUCT, so the server does not know it.
     */
    private static final String UNKNOWN = "00000000000000000000000000000001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private File files, data, catalog;
    private UpdateServiceProperties props;
    private Agent agent = new Agent();

    @Before
    public void setUp() throws Exception
    {
        File home = tmp.newFolder("home");
        files = tmp.newFolder("files");
        data = tmp.newFolder("data");
        // Util keeps the home in a static field, so it is set again for every test to keep
        // settings from leaking between tests.
        Util.setHome(home.getPath());
        catalog = tmp.newFile("catalog.xml");
        // Four messages: 101 and 104 are updates (Type 1, UIType 8), 102 and 103 news (Type 2);
        // 103 carries a filter key and 104 belongs to the instance "server". ${base} comes back as
        // the server's base URL, as the GetMessages test checks.
        catalog(message(101, "Patch 1", 8, 1, "Updates", "DownloadURL=\"${base}files/patch.sh\"")
            + message(102, "News", 2, 2, "News", "")
            + message(103, "Beta news", 2, 2, "News", "Filter=\"beta\"")
            + message(104, "Server patch", 8, 1, "Updates", "instance=\"server\""));
        server = new UpdateServer(0, catalog, files, data);
        server.start();
        // The Server setting is written before Register so that the agent finds the server from
        // the start.
        props = new UpdateServiceProperties(home.getPath(), PRODUCT);
        props.setProperty("Server", server.getBaseURL());
        agent.Register(GUID, "1.0", "1033");
    }

    @After
    public void tearDown()
    {
        server.stop();
        // Windows left open by one test would be found by the next test's helper threads or window
        // checks.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    private void catalog(String messages) throws IOException
    {
        // Wraps the messages in version 1.0 for language 1033 of PRODUCT, matching the
        // registration in setUp.
        write(catalog, "<catalog><product id=\"" + PRODUCT + "\" name=\"Sample Product\"><version id=\"1.0\" languages=\"1033\">"
            + messages + "</version></product></catalog>");
    }

    private static String message(int id, String title, int uiType, int type, String category, String more)
    {
        // `more` is pasted in raw, so it must be complete attributes such as DownloadURL="…";
        // downloadsize is always 1.
        return "<message ID=\"" + id + "\" Title=\"" + title + "\" UIType=\"" + uiType + "\" Type=\"" + type
            + "\" cattitle=\"" + category + "\" downloadsize=\"1\" " + more + "/>";
    }

    private static void write(File f, String text) throws IOException
    {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /** An install script that writes its marker file. */
    private File script(File dir, File marker) throws IOException
    {
        // Named patch.sh to match the DownloadURL in the setUp catalog; the quotes keep a path
        // with spaces whole, and the execute bit lets the agent run it.
        File f = new File(dir, "patch.sh");
        write(f, "#!/bin/sh\necho installed > '" + marker.getPath() + "'\n");
        f.setExecutable(true);
        return f;
    }

    private static boolean waitFor(File f) throws InterruptedException
    {
        // Installs finish on their own, so this polls up to 100 × 100 ms, about 10 seconds, before
        // giving up.
        for (int i = 0; i < 100 && !f.exists(); i++)
            Thread.sleep(100);
        return f.exists();
    }

    private static List<String> titles(IMessages messages)
    {
        List<String> ret = new Vector<String>();
        for (int i = 0; i < messages.getlength(); i++)
            ret.add(messages.item(i).getTitle());
        return ret;
    }

    /** Waits for a showing window of the given class, then runs what the user does on it. */
    private static Thread answer(final Class<?> type, final java.util.function.Consumer<Window> user)
    {
        Thread t = new Thread() {
            public void run()
            {
                // Up to 200 rounds of 100 ms, about 20 seconds; if no such window shows, the
                // thread ends doing nothing and the test's later assertions fail.
                for (int i = 0; i < 200; i++)
                {
                    for (final Window w : Window.getWindows())
                    {
                        if (type.isInstance(w) && w.isShowing())
                        {
                            try
                            {
                                // The user's action runs on the event thread, as Swing components
                                // require.
                                SwingUtilities.invokeAndWait(new Runnable() { public void run() { user.accept(w); } });
                                Thread.sleep(1000);
                                // Closes the dialog even when the action did not, so the modal
                                // call in the test thread always returns.
                                w.dispose();    // never leave it waiting
                            }
                            catch (Exception e)
                            {
                                throw new RuntimeException(e);
                            }
                            return;
                        }
                    }
                    try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                }
            }
        };
        // Started before the blocking call, because a modal dialog holds the test thread until it
        // closes.
        t.start();
        return t;
    }

    private static List<Component> components(Container c, List<Component> list)
    {
        // Depth first, so nested panels' fields and buttons are included.
        for (Component child : c.getComponents())
        {
            list.add(child);
            if (child instanceof Container)
                components((Container) child, list);
        }
        return list;
    }

    @Test
    public void registerFromTheCommandLineStoresVersionLanguageAndInstance()
    {
        // The instance name given as two arguments comes back joined by a space; -r carries
        // product, version and language separated by commas.
        Agent.main(new String[] {"-i", "second", "copy", "-r" + PRODUCT + ",2.0,1031"});
        assertEquals("2.0", props.getProperty("Version"));
        assertEquals("1031", props.getProperty("Language"));
        IInstances instances = agent.EnumInstances(GUID);
        assertEquals(1, instances.getlength());
        assertEquals("second copy", instances.item(0).getName());
    }

    @Test
    public void updateFromTheCommandLineInstallsTheFirstUpdate() throws Exception
    {
        File marker = new File(tmp.getRoot(), "installed.txt");
        File patch = script(tmp.newFolder("local"), marker);
        // News is listed first, yet the marker must appear, so the update command installs the
        // first update (Type 1) rather than the first message; file URLs let the agent run the
        // local script.
        catalog(message(102, "News", 2, 2, "News", "DownloadURL=\"file://" + patch.getPath() + "\"")
            + message(101, "Patch 1", 8, 1, "Updates", "DownloadURL=\"file://" + patch.getPath() + "\""));
        Agent.main(new String[] {"-p", PRODUCT});
        assertTrue(waitFor(marker));
    }

    @Test
    public void getMessagesReturnsTheServersMessagesForTheRegisteredVersion() throws Exception
    {
        IMessages messages = agent.GetMessages(PRODUCT);
        // Three of four: 104 is left out because no instance "server" is active.
        assertEquals(3, messages.getlength());
        IMessage m = messages.item(0);
        assertEquals("101", m.getMsgID());
        assertEquals("Patch 1", m.getTitle());
        assertEquals("Updates", m.getCategory());
        assertEquals(8, m.getUIType());
        assertEquals(server.getBaseURL() + "files/patch.sh", m.getDownloadURL());
        assertEquals(PRODUCT, m.getProductCode());
    }

    @Test
    public void aMessageWithoutUITypeIsKeptAndOneWhoseRuleClassIsMissingIsLeftOut() throws Exception
    {
        // Rule set 5 names a class file the server does not have, so 101 is dropped; 102 lacks
        // UIType, cattitle and downloadsize and is still returned.
        write(catalog, "<catalog><product id=\"" + PRODUCT + "\" name=\"Sample Product\"><version id=\"1.0\" languages=\"1033\">"
            + message(101, "Patch 1", 8, 1, "Updates", "RuleSetID=\"5\"") + "<message ID=\"102\" Title=\"News\" Type=\"2\"/>"
            + "</version></product><ruleset id=\"5\"><group><rule class=\"${base}files/NoRule.class\" command=\"\"/></group></ruleset></catalog>");
        assertEquals(List.of("News"), titles(agent.GetMessages(PRODUCT)));
        assertEquals(1, new AgentEx().getNotificationCollection(PRODUCT).getCount());
    }

    @Test
    public void theCategoryFilterDropsOtherCategories() throws Exception
    {
        // Only category Updates is kept: 101 (104 is already out for its instance).
        agent.setMsgCategoryFilter(new String[] {"Updates"});
        assertEquals(List.of("Patch 1"), titles(agent.GetMessages(PRODUCT)));
    }

    @Test
    public void theTypeFilterDropsOtherTypes() throws Exception
    {
        // Type 2 keeps the two news items, 102 and 103.
        agent.setMsgTypeFilter(2);
        assertEquals(List.of("News", "Beta news"), titles(agent.GetMessages(PRODUCT)));
    }

    @Test
    public void theCallersFilterDecidesOnMessagesWithAFilterKey() throws Exception
    {
        final List<String> asked = new Vector<String>();
        agent.SetMessageFilter(new IMessageFilter() {
            public boolean IsMessageIncluded(IMessage msg)
            {
                asked.add(msg.getFilterKey());
                return false;
            }
        });
        // Only 103 has a filter key, so the filter is asked once; its false drops Beta news while
        // messages without a key stay.
        assertEquals(List.of("Patch 1", "News"), titles(agent.GetMessages(PRODUCT)));
        assertEquals(List.of("beta"), asked);
    }

    @Test
    public void displayMessagesShowsTheMessagesWindow() throws Exception
    {
        assertTrue(agent.DisplayMessages(GUID));
        boolean shown = false;
        for (Window w : Window.getWindows())
            shown |= w.isShowing() && (w instanceof WebUIBrowserFrame || w instanceof Browser);
        assertTrue(shown);
    }

    @Test
    public void anUnregisteredProductShowsTheServersTextInAMessageBox() throws Exception
    {
        final List<String> boxes = new Vector<String>();
        // Records the message box's title and closes it so the call in the test thread can go on.
        Thread user = answer(isus.util.MessageBox.class, w -> { boxes.add(((isus.util.MessageBox) w).getTitle()); w.dispose(); });
        // The unknown product needs its own settings file pointing at the server before it can be
        // asked about.
        new UpdateServiceProperties(Util.getHome(), UNKNOWN).setProperty("Server", server.getBaseURL());
        agent.Register(UNKNOWN, "1.0", "1033");
        try
        {
            // The server's answer both shows a message box and comes back as an
            // UpdateServiceException carrying the same localized text.
            agent.DisplayMessages(UNKNOWN);
            fail();
        }
        catch (UpdateServiceException e)
        {
            assertEquals(Strings.getUIString("IDS_E_PRODUCT_NOT_REGISTERED_SERVER"), e.getMessage());
        }
        // Joins so that the box count is read only after the helper has acted.
        user.join();
        assertEquals(1, boxes.size());
    }

    @Test
    public void scheduledMessagesWaitForTheInterval() throws Exception
    {
        props.setProperty("ScheduleInterval", "1");
        // The first scheduled call shows messages and stores LastCheck, so an immediate second
        // call finds the interval not yet elapsed.
        assertTrue(agent.DisplayScheduledMessages(PRODUCT));
        assertTrue(props.getProperty("LastCheck").length() > 0);
        for (Window w : Window.getWindows())
            w.dispose();
        assertFalse(agent.HasIntervalElapsed(PRODUCT));
        assertFalse(agent.DisplayScheduledMessages(PRODUCT));
        // LastCheck is in milliseconds; moving it 25 × 3600 × 1000 ms, more than a day, back makes
        // an interval of 1 elapsed.
        props.setProperty("LastCheck", Long.toString(System.currentTimeMillis() - 25L * 3600 * 1000));
        assertTrue(agent.HasIntervalElapsed(PRODUCT));
    }

    @Test
    public void autoUpdateInstallsTheMatchingUpdatesSilently() throws Exception
    {
        File marker = new File(tmp.getRoot(), "installed.txt");
        // Placed in the files folder, where ${base}files/patch.sh in the catalog points.
        script(files, marker);
        final List<String> events = new Vector<String>();
        IUpdateEvents listener = new IUpdateEvents() {
            public boolean OnDownloadBegin() { events.add("begin"); return true; }
            public boolean OnDownloadProgress(int s, int d, int p) { return true; }
            public boolean OnDownloadComplete() { events.add("complete"); return true; }
            public boolean OnDownloadError(String s) { events.add("error " + s); return true; }
            public boolean OnInstallStart() { events.add("install"); return true; }
            public boolean OnInstallEnd(int code) { events.add("end " + code); return true; }
        };
        // With UICritical nothing here gets installed: the call returns false and the marker stays
        // absent.
        assertFalse(agent.AppUpdate(PRODUCT, IMessage.UICritical));
        assertFalse(marker.exists());
        assertTrue(agent.AutoUpdate(PRODUCT, false, IMessage.UIManual, listener));
        assertTrue(waitFor(marker));
        // The listener sees download then install, and "end 0" is the script's exit code.
        assertEquals(List.of("begin", "complete", "install", "end 0"), events);
    }

    @Test
    public void setHostPointsTheProductAtAServer()
    {
        assertTrue(agent.IsConnected(GUID));
        server.stop();
        // Connection is checked live, so stopping the server turns the answer false.
        assertFalse(agent.IsConnected(GUID));
        // The host is stored as given into the product's Server setting.
        agent.SetHost(PRODUCT, "http://127.0.0.1:9/");
        assertEquals("http://127.0.0.1:9/", props.getProperty("Server"));
    }

    @Test
    public void preferencesStoreWhatTheUserConfirms() throws Exception
    {
        props.setProperty("ScheduleInterval", "3");
        Thread user = answer(USPreferencesDialog.class, w -> {
            for (Component c : components(w, new Vector<Component>()))
            {
                // Finds the interval field by the value 3 stored above rather than by its place in
                // the dialog.
                if (c instanceof JTextField && "3".equals(((JTextField) c).getText()))
                    ((JTextField) c).setText("5");
            }
            for (Component c : components(w, new Vector<Component>()))
            {
                if (c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))
                    ((AbstractButton) c).doClick();
            }
        });
        agent.getUserPreferences(PRODUCT, null);
        user.join();
        assertEquals("5", props.getProperty("ScheduleInterval"));
        // Confirming writes the proxy choice too, here "0".
        assertEquals("0", props.getProperty("UseProxy"));
    }

    @Test
    public void profilesAreCollectedAndUploaded() throws Exception
    {
        agent.RegisterEx(PRODUCT, "1.0", "1033", "server");
        // Stored values come back from profileEnum by name and reach the server as
        // section___name=value lines.
        agent.profileSetValue(PRODUCT, "Site", "Seats", "12");
        // Adds default values such as OS_NAME and PRODUCT_VERSION, and the instances under
        // Default.
        agent.collectDefaultProfileData(GUID, true);
        Map<String, String> values = new HashMap<String, String>();
        IProfileList list = agent.profileEnum(PRODUCT);
        for (int i = 0; i < list.getlength(); i++)
            values.put(list.item(i).getName(), list.item(i).getValue());
        assertEquals("12", values.get("Seats"));
        assertEquals(System.getProperty("os.name"), values.get("OS_NAME"));
        assertEquals("1.0", values.get("PRODUCT_VERSION"));
        agent.synchProfiles(PRODUCT);
        String sent = new String(Files.readAllBytes(new File(data, PRODUCT + "/profiles.txt").toPath()));
        assertTrue(sent, sent.contains("Site___Seats=12"));
        assertTrue(sent, sent.contains("Default___PRODUCT_INSTANCES=server"));
    }

    @Test
    public void transactionsAreLoggedAndUploaded() throws Exception
    {
        File base = tmp.newFolder("base");
        agent.setProductBaseDir(base.getPath());
        // The fifth argument 42 lands in the log's information field, after number, description
        // and quantity.
        agent.logTransaction(PRODUCT, "7", "Started", Integer.valueOf(1), Integer.valueOf(42));
        agent.uploadTransactionLog(PRODUCT);
        assertEquals(base.getPath(), agent.getDatabaseDir());
        // The log lives in the product base dir, named after the 32 digit code.
        assertTrue(new File(base, PRODUCT + ".tlog").exists());
        File log = new File(data, PRODUCT + "/transactions.txt");
        String sent = new String(Files.readAllBytes(log.toPath()));
        assertTrue(sent, sent.contains("7\tStarted\t1\t42"));

        // with no base dir the log follows the central home
        Agent other = new Agent();
        // Without a base dir this goes to the temp home set in setUp.
        other.logTransaction(PRODUCT, "8", "Old home", Integer.valueOf(1), Integer.valueOf(1));
        File central = tmp.newFolder("central");
        other.setCentralHome(central.getPath());
        // The central home has no settings yet, so the server must be set again for the upload to
        // reach it.
        other.SetHost(PRODUCT, server.getBaseURL());
        other.logTransaction(PRODUCT, "9", "New home", Integer.valueOf(1), Integer.valueOf(1));
        assertTrue(new File(central, PRODUCT + ".tlog").exists());
        other.uploadTransactionLog(PRODUCT);
        // The server appends to its file, so cutting off the first upload's length leaves only
        // what the second upload sent.
        sent = new String(Files.readAllBytes(log.toPath())).substring(sent.length());
        // Only the log under the new home is uploaded; the entry written under the old home is not
        // sent.
        assertTrue(sent, sent.contains("9\tNew home") && !sent.contains("Old home"));
    }

    @Test
    public void settingsComeFromTheAgentAndFromAConfigurationFile() throws Exception
    {
        File cfg = tmp.newFile("isus.cfg");
        write(cfg, "ScheduleInterval=7\nLauncher=launch.sh\n");
        Agent.main(new String[] {"-p", PRODUCT, "-cfg", cfg.getPath()});
        // The -cfg file's values become the product's settings.
        assertEquals("7", agent.getProperty(PRODUCT, "ScheduleInterval"));
        // Written through the GUID form, read back through PRODUCT's settings file.
        agent.setProperty(GUID, "Launcher", "other.sh");
        assertEquals("other.sh", props.getProperty("Launcher"));
        assertEquals(0, agent.setUserID("USER1"));
        assertEquals("USER1", agent.getUserID());
        File central = tmp.newFolder("central");
        agent.setCentralHome(central.getPath());
        assertEquals(central.getPath(), Util.getHome());
    }

    @Test
    public void headersGoWithDownloads() throws Exception
    {
        // the stand-in does not keep request headers: a one-file server that does
        final List<String> seen = new Vector<String>();
        HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records each request's method with its X-Test header; a HEAD gets a length of -1,
        // meaning no body.
        hs.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test"));
            byte[] b = "#!/bin/sh\n".getBytes();
            ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : b.length);
            ex.getResponseBody().write(ex.getRequestMethod().equals("HEAD") ? new byte[0] : b);
            ex.close();
        });
        hs.start();
        catalog(message(101, "Patch 1", 8, 1, "Updates",
            "DownloadURL=\"http://127.0.0.1:" + hs.getAddress().getPort() + "/patch.sh\""));
        AgentEx ex = new AgentEx();
        ex.SetHeaders(Map.of("X-Test", "yes"));
        assertTrue(ex.AppUpdate(PRODUCT, IMessage.UIManual));
        hs.stop(0);
        // The header set through SetHeaders must ride on the GET that downloads the update.
        assertTrue(seen.toString(), seen.contains("GET yes"));
    }

    @Test
    public void theActiveInstanceGetsItsOwnMessages() throws Exception
    {
        agent.RegisterEx(PRODUCT, "1.0", "1033", "server");
        // Both forms of the code reach the same product, so two instances are listed.
        agent.RegisterEx(GUID, "1.0", "1033", "desktop");
        assertEquals(2, agent.EnumInstances(PRODUCT).getlength());
        agent.setActiveInstance(GUID, "server");
        // With "server" active, message 104 for that instance is returned as well.
        assertTrue(titles(agent.GetMessages(PRODUCT)).contains("Server patch"));
        // Unregisters only the named instance, leaving "desktop".
        agent.UnRegister(PRODUCT, "server");
        IInstances left = agent.EnumInstances(PRODUCT);
        assertEquals(1, left.getlength());
        assertEquals("desktop", left.item(0).getName());
    }

    @Test
    public void notificationsThroughIUSAgent() throws Exception
    {
        IUSAgent us = new AgentEx();
        us.register(GUID, "1.0", tmp.getRoot().getPath(), "server", "Sample Product");
        us.setNotificationServerURL(PRODUCT, server.getBaseURL());
        assertEquals(server.getBaseURL(), us.getNotificationServerURL(GUID));
        assertTrue(us.isConnectedToNotificationServer(PRODUCT));
        us.setActiveInstance(PRODUCT, "server");
        INotificationCollection nc = us.getNotificationCollection(PRODUCT);
        // With "server" active all four catalog messages come back.
        assertEquals(4, nc.getCount());
        assertEquals("Patch 1", nc.item(0).getProperty(NotificationProperty.NP_TITLE));
        assertTrue(nc.item(0).isUpdate());
        assertTrue(nc.item(1).isMessage());
        // An interval of 3600 and a LastCheck 1800 seconds back leave it not yet elapsed.
        us.setIntervalElapse(PRODUCT, 3600);
        assertEquals(3600, us.getIntervalElapse(GUID));
        us.setValue(PRODUCT, "LastCheck", Long.toString(System.currentTimeMillis() - 1800 * 1000));
        assertFalse(us.hasIntervalElapsed(PRODUCT));
        // At application start nothing is shown, while a menu request shows the notifications.
        assertFalse(us.showNotifications(PRODUCT, IUSAgent.AppStart));
        assertTrue(us.showNotifications(PRODUCT, IUSAgent.AppMenu));
        us.unRegister(PRODUCT, "server");
        // The only instance was "server", so none remain.
        assertEquals(0, ((AgentEx) us).EnumInstances(PRODUCT).getlength());
    }
}
