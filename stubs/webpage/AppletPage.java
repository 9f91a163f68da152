// Example stand-in for the update web page hosting isus.WebUIApplet in a browser: it holds the real applet
// in a window and calls it as the page's script would, for the messages of the stub server's sample catalog
// (stubs/sample/catalog.xml). What the applet calls back on the page shows through netscape.javascript.JSObject.
// Start the server first, then:
//   java --limit-modules java.se,jdk.httpserver -cp target/classes webpage.AppletPage [http://127.0.0.1:8080/]
package webpage;

import isus.WebUIApplet;

import java.awt.Frame;

import javax.xml.parsers.DocumentBuilderFactory;

import netscape.javascript.JSObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppletPage
{
    static final String PRODUCT = "F21F6C08A5A34233A2C01E561018D160";

    public static void main(String[] args) throws Exception
    {
        String sBase = args.length > 0 ? args[0] : "http://127.0.0.1:8080/";
        System.setProperty("isushost", sBase);
        // the message data the server writes into the page
        NodeList msgs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(sBase + "GetMessages.asp?p=" + PRODUCT + "&ver=1.0&lang=1033").getElementsByTagName("message");

        Frame frame = new Frame("Sample Product updates");
        frame.setSize(400, 200);
        frame.setVisible(true);
        WebUIApplet applet = load(frame, msgs);
        applet.ShowMessageInfo(101);
        for (int i = 0; i < msgs.getLength(); i++) {
            Element m = (Element)msgs.item(i);
            String sId = m.getAttribute("ID");
            String sRuleSet = m.getAttribute("RuleSetID").length() > 0 ? m.getAttribute("RuleSetID") : "0";
            boolean bShown = applet.Evaluate(PRODUCT, sRuleSet, Integer.parseInt(sId)) && applet.EvaluateException(PRODUCT, sId);
            System.out.println("message " + sId + " " + m.getAttribute("Title") + (bShown ? ": shown" : ": hidden"));
        }
        // the user hides message 102, then shows it again
        applet.AddMsgToExceptionList(PRODUCT, "102", "hidden by the user");
        System.out.println("102 shown after hiding: " + applet.EvaluateException(PRODUCT, "102"));
        applet.RemoveMsgFromExceptionList(PRODUCT, "102");
        System.out.println("102 shown after showing again: " + applet.EvaluateException(PRODUCT, "102"));

        applet.Download(PRODUCT, "", "Sample Product", 101, "101", "1.0");
        System.out.println("Download 101: isComplete = " + applet.isComplete());
        applet.DownloadAndExecute(PRODUCT, "Sample Product", 101, "101", "1.0");
        System.out.println("DownloadAndExecute 101: isComplete = " + applet.isComplete());

        System.out.println("ScheduleDownload 105: " + applet.ScheduleDownload(PRODUCT, 105, sBase + "files/sync.zip"));

        // the page loaded again: its basket, filled in reverse priority, downloaded
        applet = load(frame, msgs);
        applet.AddFileEx("", "", "", 105, "105", 2, false);
        applet.AddFileEx("", "", "", 101, "101", 1, false);
        int iCalls = JSObject.CALLS.size();
        applet.DownloadAll(true);
        for (int i = 0; i < 300 && JSObject.CALLS.size() < iCalls + 2; i++)
            Thread.sleep(100);
        System.out.println("DownloadAll: isComplete = " + applet.isComplete());

        // and once more: its basket downloaded and installed
        applet = load(frame, msgs);
        applet.AddFileEx("", "", "", 101, "101", 1, false);
        applet.DownloadAndInstall(true);
        for (int i = 0; i < 300 && applet.isComplete() != 6; i++)
            Thread.sleep(100);
        System.out.println("DownloadAndInstall: isComplete = " + applet.isComplete());
        frame.dispose();
        System.exit(0);
    }

    /**
     * Puts a new applet in the window and hands it the messages, as the page does when it loads.
     */
    static WebUIApplet load(Frame frame, NodeList msgs)
    {
        frame.removeAll();
        WebUIApplet applet = new WebUIApplet();
        frame.add(applet);
        frame.validate();
        applet.init();
        applet.start();
        for (int i = 0; i < msgs.getLength(); i++) {
            Element m = (Element)msgs.item(i);
            int iId = Integer.parseInt(m.getAttribute("ID"));
            applet.AddMessageInfo(iId, PRODUCT, m.getAttribute("DownloadURL"), m.getAttribute("CalloutURL"));
            applet.SetMessageInfo(iId, 5, m.getAttribute("prname"));
            applet.SetMessageInfo(iId, 17, m.getAttribute("versionid"));
            applet.SetMessageInfo(iId, 6, m.getAttribute("downloadsize"));
            applet.SetMessageInfo(iId, 7, m.getAttribute("CommandLine"));
            applet.SetMessageInfo(iId, 20, m.getAttribute("AuthID"));
            // media type 10: the agent keeps the file itself (no folder chooser)
            applet.SetMessageInfo(iId, 15, "10");
        }
        return applet;
    }
}
