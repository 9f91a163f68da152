/*
 * Exposes update operations to a browser page as an applet. Scripts register messages with
 * AddMessageInfo and SetMessageInfo, evaluate rules and exception-list state, and then start a
 * single download, a download-and-run, or a queued batch. Messages are kept in mapMessages by
 * numeric id, and a queued batch is a set of ids with priorities in setQueue, sorted and walked by
 * one shared iterator. Each queued step runs on a fresh thread, and the IUpdateEvents callbacks
 * (OnDownloadComplete, OnInstallEnd, OnDownloadError) choose the next step, so bUsingQueue,
 * bDownloadOnly and bInProgress must be set before a download starts. Progress is reported through
 * the code polled by isComplete and, in download-only mode, by calling the page's
 * jsOnDownloadComplete function.
 */
package isus;

import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;
import isus.util.WizardDialog;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFileChooser;

import netscape.javascript.JSObject;

public class WebUIApplet extends Applet implements IUpdateEvents
{
    /**
     * Message objects keyed by Integer message id. AddMessageInfo fills it and every download path
     * looks ids up here, so an id must be added before it is downloaded.
     */
    HashMap mapMessages;
    /**
     * Product properties keyed by the upper-cased product code, filled by AddMessageInfo.
     */
    HashMap mapProductProperties;
    /**
     * Created on the first Evaluate call and reused by later calls.
     */
    MessageEngine messageengine;
    /**
     * QueuedMessage entries added by AddFileEx. They are sorted before a batch starts and cleared
     * when the batch ends.
     */
    Vector setQueue;
    /**
     * Cursor over setQueue shared by the download and install steps. Each worker thread advances
     * it, and it is restarted from the front to begin the install pass.
     */
    Iterator queueIterator;
    /**
     * Message that CancelDownload and the callbacks act on, set by each download or install step.
     */
    Message msgInProgress = null;
    /**
     * Page window obtained lazily by InitializeJSO. OnDownloadComplete calls into it in
     * download-only mode.
     */
    JSObject jsoDoc = null;
    boolean bUsingQueue = false;
    boolean bInProgress = false;
    boolean bDownloadOnly = false;
    boolean bDestFolderSet = false;
    String sDestFolder = "";
    /**
     * Status code returned by isComplete: 6 after a finished batch or install, 3 after a download
     * error, 50 after a cancel, and 0 before any of these.
     */
    int iCompletion = 0;

    public WebUIApplet()
    {
        mapMessages = new HashMap();
        mapProductProperties = new HashMap();
        setQueue = new Vector();
    }

    @Override
	public void start()
    {
    }

    /**
     * Builds a throwaway Message for the product and id, then asks the shared MessageEngine to run
     * the rule whose number is parsed from sRuleLocation. A non-numeric location, or any other
     * setup failure, is traced and yields false, as does an UpdateServiceException from the rule
     * itself.
     */
    public boolean Evaluate(String sProductCode, String sRuleLocation, int iMsgId)
    {
        boolean bRet = false;
        Tracer.trace(this, "WebUIApplet.Evaluate( " + sProductCode + ", " + sRuleLocation + ") called.");
        Integer iiMsgId = new Integer(iMsgId);

        try {
            UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), sProductCode);
            Message msg = new Message(props);

            msg.setProductBaseDir(Util.getHome());
            msg.setProductCode(sProductCode);
            msg.setMsgID(iiMsgId.toString());

            if (messageengine == null) {
                messageengine = new MessageEngine();
            }

            int iRuleId = new Integer(sRuleLocation).intValue();
            try {
                bRet = messageengine.runRule(sProductCode, msg, iRuleId);
            }
            catch(UpdateServiceException ex) {
                Tracer.traceException(ex);
                bRet = false;
            }
        }
        catch(Exception ex) {
            Tracer.traceException(ex);
        }

        Tracer.trace(this, "WebUIApplet.Evaluate returning " + (bRet ? "True" : "False"));
        return bRet;
    }

    /**
     * Returns true when the message is not on the exception list, the reverse of
     * Message.IsException. If building the Message fails, the flag stays false and the result is
     * true. A non-numeric sMsgId throws NumberFormatException out of the method, because it is
     * parsed before the try block.
     */
    public boolean EvaluateException(String sProductCode, String sMsgId)
    {
        boolean fIsException = false;
        Integer iiMsgId = new Integer(sMsgId);
        Tracer.trace(this, "WebUIApplet.EvaluateException( " + sProductCode + ", " + iiMsgId.toString() + ") called.");
        try {
            UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), sProductCode);
            Message msg = new Message(props);

            msg.setProductBaseDir(Util.getHome());
            msg.setProductCode(sProductCode);
            msg.setMsgID(iiMsgId.toString());
            fIsException = msg.IsException();
        }
        catch(Exception ex) {
            Tracer.traceException(ex);
        }
        Tracer.trace(this, "WebUIApplet.EvaluateException returning " + (!fIsException ? "True" : "False"));
        return !fIsException;
    }

    /**
     * Marks the message as an exception through AddToExceptionList(true). Returns false only if
     * setup or the update throws, and traces that failure.
     */
    public boolean AddMsgToExceptionList(String sProductCode, String sMsgId, String sDetails) {
        Tracer.trace(this, "WebUIApplet.AddMsgToExceptionList( " + sProductCode + ", " + sMsgId + ", " + sDetails + ") called.");
        try {
            UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), sProductCode);
            Message msg = new Message(props);

            msg.setProductBaseDir(Util.getHome());
            msg.setProductCode(sProductCode);
            msg.setMsgID(sMsgId);
            msg.AddToExceptionList(true);
        }
        catch(Exception ex) {
            Tracer.traceException(ex);
            return false;
        }
        return true;
    }

    /**
     * Mirror of AddMsgToExceptionList that passes false to take the message off the list.
     */
    public boolean RemoveMsgFromExceptionList(String sProductCode, String sMsgId) {
        Tracer.trace(this, "WebUIApplet.RemoveMsgFromExceptionList( " + sProductCode + ", " + sMsgId + ") called.");
        try {
            UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), sProductCode);
            Message msg = new Message(props);

            msg.setProductBaseDir(Util.getHome());
            msg.setProductCode(sProductCode);
            msg.setMsgID(sMsgId);
            msg.AddToExceptionList(false);
        }
        catch(Exception ex) {
            Tracer.traceException(ex);
            return false;
        }
        return true;
    }

    /**
     * All arguments are ignored. The call only binds the page window so that later completion
     * callbacks can reach it.
     */
    public void InitializeEx(String sProduct, String sLanguage, String sHome, String sUserName, long lGroupMsgId)
    {
        InitializeJSO();
    }

    /**
     * Fetches the window once and keeps it for every later call.
     */
    private void InitializeJSO() {
        if (jsoDoc == null) {
            jsoDoc = JSObject.getWindow(this);
        }
    }

    /**
     * Registers one message for later download, caching the properties under the upper-cased code,
     * so "abc" becomes "ABC". When a callout URL is given, its content is first fetched into a
     * temp file, and that local path, with the URL, is handed to the message before initCallout.
     * An empty path from a failed fetch is passed on unchanged. Adding the same id again replaces
     * the earlier message.
     */
    public void AddMessageInfo(int iMsgID, String sProductCode, String sDownloadURL, String sCalloutURL) {
        Integer iiMsgId = new Integer(iMsgID);
        Tracer.trace(this, "AddMessageInfo(" + iiMsgId.toString() + ", " + sProductCode + ", " + sDownloadURL + ", " + sCalloutURL + ") called");

        UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), sProductCode);
        mapProductProperties.put(sProductCode.toUpperCase(), props);
        Message msg = new Message(props);
        msg.setProductCode(sProductCode);
        msg.setDownloadURL(sDownloadURL);

        if (sCalloutURL.length() > 0) {
            String sCallout = DownloadToTemp(props, sCalloutURL);

            msg.setCalloutURL(sCalloutURL);
            msg.setCallout(sCallout);
            msg.initCallout();
        }
        msg.setMsgID(iiMsgId.toString());
        mapMessages.put(iiMsgId, msg);
    }

    /**
     * Sets one field of a registered message, chosen by a numeric property id. Ids 3 and 17 both
     * set the version id, and unknown ids or unregistered messages are ignored. Parse failures are
     * traced and leave the message unchanged.
     */
    public void SetMessageInfo(int iMsgID, int iProperty, String sNewValue) {
        try {
            Integer iiMsgId = new Integer(iMsgID);

            if (mapMessages.containsKey(iiMsgId)) {
                Message msg = (Message)(mapMessages.get(iiMsgId));
                if (msg != null) {
                    switch(iProperty) {
                    default:
                        break;
                    case 5:
                        msg.setProductName(sNewValue);
                        break;
                    case 3:
                    case 17:
                        msg.setVersionid(sNewValue);
                        break;
                    case 6:
                        // The size arrives as decimal text and is truncated, so "1536.7" stores
                        // 1536.
                        Float fSize = new Float(sNewValue);
                        msg.setDownloadSize(fSize.intValue());
                        break;
                    case 7:
                        msg.setCommandLine(sNewValue);
                        break;
                    case 29:
                        msg.setLocalSyncDir(sNewValue);
                        break;
                    case 8:
                        msg.setTargetDir(sNewValue);
                        break;
                    case 11:
                        msg.setCategory(sNewValue);
                        break;
                    case 13:
                        // Empty priority text is treated as 0 instead of failing the parse.
                        if (sNewValue.length() == 0) {
                            sNewValue = "0";
                        }
                        Integer iiPriority = new Integer(sNewValue);
                        msg.setBasketPriority(iiPriority);
                        break;
                    case 15:
                        Integer iiValue = new Integer(sNewValue);
                        msg.setMediaType(iiValue);
                        break;
                    case 18:
                        msg.setSecurityType(sNewValue);
                        break;
                    case 19:
                        msg.setSecuritySignature(sNewValue);
                        break;
                    case 20:
                        // The same empty-as-zero rule applies to the auth id. A non-zero id later
                        // makes Authenticate prompt the user.
                        if (sNewValue.length() == 0) {
                            sNewValue = "0";
                        }
                        iiValue = new Integer(sNewValue);
                        msg.setAuthID(iiValue.intValue());
                        break;
                    case 21:
                        msg.setAuthenticateMessage(sNewValue);
                        break;
                    case 22:
                        msg.setAuthenticationFailedMessage(sNewValue);
                        break;
                    case 9:
                        msg.setDetails(sNewValue);
                        break;
                    }
                }
            }
        }
        catch(Exception ex) {
            Tracer.traceException(ex);
        }
    }

    /**
     * Prints a few fields of a registered message to standard output. The id is narrowed to int,
     * and an unregistered id fails on the first getter.
     */
    public void ShowMessageInfo(long lMsgID) {
        Integer iiMsgId = new Integer((int)lMsgID);

        Message msg = (Message)(mapMessages.get(iiMsgId));
        System.out.println(msg.getProductCode());
        System.out.println(msg.getDownloadURL());
        System.out.println(msg.getCommandLine());
        Integer iiDownloadSize = new Integer(msg.getDownloadSize());
        System.out.println(iiDownloadSize.toString());
    }

    /**
     * Starts a download-only batch. It sorts the queue, resets the cursor and hands the first step
     * to a worker thread so the page is not blocked. An empty queue does nothing.
     */
    public void DownloadAll(boolean bDisplayProgress)
    {
        InitializeJSO();

        try {
            if (setQueue.size() > 0) {
                // Sorting relies on QueuedMessage being Comparable, and the resulting order is the
                // order in which files are fetched.
                java.util.Collections.sort(setQueue);
                queueIterator = setQueue.iterator();
                bUsingQueue = true;
                bDownloadOnly = true;
                if (queueIterator.hasNext()) {
                    Runnable r = new Runnable() {
                        public void run() {
                            DownloadNextInQueue();
                        }
                    };
                    new Thread(r).start();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads one registered message without installing it. Media type 10 downloads with a null
     * target path. Any other type asks the user for a folder and keeps the last name of sDestDir,
     * so sDestDir "/a/b/setup.exe" with folder "/home/x" gives "/home/x/setup.exe". Cancelling the
     * chooser leaves all state untouched.
     */
    public void Download(String sProductCode, String sDestDir, String sProductName, long lMsgID, String sMsgNbr, String sVersion)
    {
        InitializeJSO();
        Integer iiMsgId = new Integer((int)lMsgID);

        Message msg = (Message)(mapMessages.get(iiMsgId));
        if (msg.getMediaType() != 10) {
            JFileChooser fc = new javax.swing.JFileChooser();
            fc.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);

            int rc = fc.showSaveDialog(this.getParent());
            if (rc == javax.swing.JFileChooser.APPROVE_OPTION) {
                File fileSrc = new File(sDestDir);
                File fileDest = new File(fc.getSelectedFile(), fileSrc.getName());      
    
                // The flags are set before the download starts, so the callbacks treat it as a
                // single, non-queued, download-only job.
                msg.addUpdateListener(this);
                msgInProgress = msg;
                bInProgress = true;
                bDownloadOnly = true;
                bUsingQueue = false;
                // Failed authentication goes through CancelDownload, which reports status 50.
                if (Authenticate(msg))
                    msg.Download(fileDest.getAbsolutePath(), true);
                else {
                    CancelDownload();
                }
            }
        }
        else {
            msg.addUpdateListener(this);
            msgInProgress = msg;
            bInProgress = true;
            bDownloadOnly = true;
            bUsingQueue = false;
            if (Authenticate(msg))
                msg.Download(null, true);
            else {
                CancelDownload();
            }
        }                
    }

    /**
     * Downloads and installs one registered message; an unregistered id is silently ignored. When
     * the message is already ready to present, download type 1 is set first, as the queue path
     * does for such messages.
     */
    public void DownloadAndExecute(String sProductCode, String sProductName, long lMsgID, String sMsgNbr, String sVersion)
    {
        InitializeJSO();
        Integer iiMsgId = new Integer((int)lMsgID);
        if (mapMessages.containsKey(iiMsgId)) {
            Message msg = (Message)(mapMessages.get(iiMsgId));
            if (msg != null) {
                msg.addUpdateListener(this);
                msgInProgress = msg;
                bInProgress = true;
                bDownloadOnly = false;
                bUsingQueue = false;
                if (msg.IsReadyToPresent())
                    msg.setDownloadType(1);
                msg.DownloadAndInstall(true);
            }
        }
    }

    /**
     * Queues one message id with its priority for a later batch; the other arguments are not used.
     * The long id is narrowed to int, so 4294967297 becomes 1.
     */
    public void AddFileEx(String sFakeHome, String sFakeOEM, String sFakeFamily, long lMsgID, String sFakeMsgNbr, int iBMPriority, boolean bDelta)
    {
        try {
            QueuedMessage qm = new QueuedMessage();

            Integer iiMsgID = new Integer((int)lMsgID);
            Integer iiPriority = new Integer(iBMPriority);
            qm.iMessageID = iiMsgID;
            qm.iPriority = iiPriority;
            setQueue.add(qm);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues a file like AddFileEx but asks once for a destination folder. A selected path that
     * does not exist is replaced by its parent. A cancelled dialog leaves the folder unset, so the
     * next call asks again, and this call returns the current folder, which is empty at first.
     * Once the folder is set, DownloadNextInQueue writes queued files into it.
     */
    public String AddFileEx2(String sFakeHome, String sFakeOEM, String sFakeFamily, long lMsgID, String sFakeMsgNbr, int iBMPriority, boolean bDelta, String fileName, String filesize)
    {
        if (!bDestFolderSet) {
            JFileChooser fc = new javax.swing.JFileChooser();
            fc.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);

            int rc = fc.showSaveDialog(this.getParent());
            if (rc == javax.swing.JFileChooser.APPROVE_OPTION) {
                if (fc.getSelectedFile().exists())
                    sDestFolder = fc.getSelectedFile().toString();
                else
                    sDestFolder = fc.getSelectedFile().getParent().toString();
                bDestFolderSet = true;
            }
        }

        AddFileEx(sFakeHome, sFakeOEM, sFakeFamily, lMsgID, sFakeMsgNbr, iBMPriority, bDelta);
        return sDestFolder;
    }

    /**
     * Same as DownloadAll but with bDownloadOnly false. Once every file is fetched,
     * OnDownloadComplete starts the install pass over the same sorted queue.
     */
    public void DownloadAndInstall(boolean bDisplayProgress)
    {
        InitializeJSO();

        try {
            if (setQueue.size() > 0) {
                java.util.Collections.sort(setQueue);
                queueIterator = setQueue.iterator();
                bUsingQueue = true;
                bDownloadOnly = false;
                if (queueIterator.hasNext()) {
                    Runnable r = new Runnable() {
                        public void run() {
                            DownloadNextInQueue();
                        }
                    };
                    new Thread(r).start();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing unless a message has been started. Otherwise it cancels that message and
     * reports status 50.
     */
    public void CancelDownload()
    {
        if (msgInProgress != null) {
            msgInProgress.CancelDownload();
            iCompletion = 50;
            bInProgress = false;
        }
    }

    public int isComplete()
    {
        return iCompletion;
    }

    /**
     * Prepares a message for background fetching. Returns 1 when it is already ready to present;
     * otherwise it starts DownloadBeforePresent and returns 0. Failures are traced and return the
     * initial 1. This Message is not stored in mapMessages and gets no listener.
     */
    public long ScheduleDownload(String sProductCode, long lMsgID, String sUrl)
    {
        long lRet = 1;
        Integer iiMsgId = new Integer((int)lMsgID);

        try {
            UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), sProductCode);
            Message msg = new Message(props);

            msg.setProductBaseDir(Util.getHome());
            msg.setProductCode(sProductCode);
            msg.setMsgID(iiMsgId.toString());
            msg.setDownloadURL(sUrl);
            if (msg.IsReadyToPresent()){
                lRet = 1;
            } else {
                msg.DownloadBeforePresent();
                lRet = 0;
            }
            msg.setDownloadType(1);
        }
        catch(Exception ex) {
            Tracer.traceException(ex);
        }

        return lRet;
    }

    /**
     * One download step of a batch, run on a worker thread. In install mode, a message already
     * ready to present skips the fetch and goes straight to OnDownloadComplete, which advances the
     * batch. Otherwise the target is chosen in this order: the chosen destination folder with the
     * URL's last name, then the message's local file name, then a temp file. The download is
     * started with false as its second argument, where single downloads pass true.
     */
    private void DownloadNextInQueue()
    {
        try {
            if (queueIterator.hasNext()){
                bInProgress = true;
                QueuedMessage qm = (QueuedMessage)queueIterator.next();

                Message msg = (Message)mapMessages.get(qm.iMessageID);
                msgInProgress = msg;
                if (msg.IsReadyToPresent() && bDownloadOnly == false) {
                    msg.setDownloadType(1);
                    OnDownloadComplete();
                }
                else {
                    msg.addUpdateListener(this);
                    String sURL = msg.getDownloadURL();

                    File file = null;
                    if (bDestFolderSet) {
                        File fileURL = new File(sURL);
                        file = new File(sDestFolder, fileURL.getName());
                    } else {
                        try {
                            String sLocalFileName = msg.getLocalFileName();
                            file = new File(sLocalFileName);
                        }
                        catch(Exception ex) {
                            Tracer.traceException(ex);
                            file = null;
                        }
                    }

                    if (file == null) {
    
                        try {
                            // The temp file keeps the URL's extension after the generated name, so
                            // a URL ending ".msi" gives a name starting "tmp" and ending ".msi".
                            // Unrecognised URLs get ".tmp".
                            if (sURL.endsWith(".exe"))
                                file = File.createTempFile("tmp", ".exe");
                            else if (sURL.endsWith(".jar"))
                                file = File.createTempFile("tmp", ".jar");
                            else if (sURL.endsWith(".msi"))
                                file = File.createTempFile("tmp", ".msi");
                            else if (sURL.endsWith(".msp"))
                                file = File.createTempFile("tmp", ".msp");
                            else if (sURL.endsWith(".rpm"))
                                file = File.createTempFile("tmp", ".rpm");
                            else if (sURL.endsWith(".tar"))
                                file = File.createTempFile("tmp", ".tar");
                            else if (sURL.endsWith(".tgz"))
                                file = File.createTempFile("tmp", ".tgz");
                            else
                                file = File.createTempFile("tmp", ".tmp");
                        }
                        catch (java.io.IOException ioex) {
                            Tracer.traceException(ioex);
                        }
                    }
    
                    // If temp creation also failed, file is null here, and the step ends in the
                    // outer catch without any callback.
                    String sFileName = file.getAbsolutePath();
    
                    if (Authenticate(msg))
                        msg.Download(sFileName, false);
                    else {
                        CancelDownload();
                    }
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One install step installs the next queued message, and OnInstallEnd schedules the step after
     * it. When the cursor is exhausted, the batch is finished: the queue is emptied, the status
     * becomes 6 and the flags are cleared.
     */
    private void InstallNextInQueue()
    {
        if (queueIterator.hasNext()) {
            QueuedMessage qm = (QueuedMessage)queueIterator.next();

            Message msg = (Message)mapMessages.get(qm.iMessageID);
            msgInProgress = msg;
            msg.Install();
        }
        else
        {
            setQueue.clear();
            iCompletion = 6;
            bInProgress = false;
            bUsingQueue = false;
        }
    }

    /**
     * Advances a batch after each download. While files remain, the next download runs on a new
     * thread. After the last one, install mode restarts the cursor and begins installing, while
     * download-only mode empties the queue. In download-only mode the page's jsOnDownloadComplete
     * is called after every download, and the status becomes 6 when no further step was started.
     * For a single download-and-install nothing happens here.
     */
    public boolean OnDownloadComplete()
    {
        Runnable r = null;
        if (bUsingQueue) {
            if (queueIterator.hasNext())
                r = new Runnable() {
                    public void run() {
                        DownloadNextInQueue();
                    }
                };
            else {
                if (!bDownloadOnly) {
                    // A new iterator is needed because the download pass consumed the old one. The
                    // install pass walks the same sorted order.
                    queueIterator = setQueue.iterator();
                    r = new Runnable() {
                        public void run() {
                            InstallNextInQueue();
                        }
                    };
                }
                else
                    setQueue.clear();
            }
            if (r != null) {
                new Thread(r).start();
            }
        }

        if (bDownloadOnly) {
            if (r == null) {
                bInProgress = false;
                iCompletion = 6;
            }

            // jsoDoc was bound by InitializeJSO in each entry point that sets bDownloadOnly to
            // true.
            Object args[] = {};
            jsoDoc.call("jsOnDownloadComplete", args);
            return true;
        }

        return true;
    }

    /**
     * Ends progress with status 3. A queued batch does not continue after an error, because no
     * next step is started here.
     */
    public boolean OnDownloadError(String sMessage) {
        iCompletion = 3;
        bInProgress = false;
        return false;
    }

    /**
     * After each install in a batch, the next install step runs on a new thread. A single install
     * just reports status 6.
     */
    public boolean OnInstallEnd(int iRetVal) {
        if (bUsingQueue) {
            Runnable r = new Runnable() {
                public void run() {
                    InstallNextInQueue();
                }
            };
            new Thread(r).start();
        }
        else
            iCompletion = 6;
        return true;
    }

    public boolean OnDownloadBegin() {
        return true;
    }

    public boolean OnDownloadProgress(int iTotalBytes, int iCompletedBytes, int iCompletePct) {
        Object args[] = {new Integer(iCompletedBytes), new Integer(iTotalBytes), new Integer(iCompletePct).toString()};
        return true;
    }

    public boolean OnInstallStart() {
        return true;
    }

    /**
     * Prompts for credentials only when the message has a non-zero auth id; otherwise it returns
     * true at once. Missing authentication parameters show an error and return false.
     * Message.Authenticate returning 1 passes, and -1 shows an error with a Retry button, where
     * declining aborts with false. Any other failure, including leaving the credentials dialog
     * without Next, shows the message's failure text and repeats when Next is pressed. After -1
     * with Retry chosen, that failure text is still shown before the loop repeats.
     */
    private boolean Authenticate(Message msg)
    {
        boolean bAuthenticationPassed = true;
        boolean bAuthRetry = true;
        boolean bAuthAbort = false;
        StringBuffer sbErrDetails = new StringBuffer();

        if (msg.getAuthID() != 0) {
            bAuthenticationPassed = false;
            WizardDialog wdgAuth = new WizardDialog();
            while (bAuthRetry) {
                bAuthRetry = false;
                String[][] strAuthParams = msg.GetAuthenticationParameters();
                if (strAuthParams == null || strAuthParams.length == 0) {
                    wdgAuth.setHeader(Strings.getUIString("IDS_AUTH_HEADER_TITLE"));
                    wdgAuth.DisplayText(Strings.getUIString("IDS_AUTHENTICATION_ERROR"), false, false, true);
                    wdgAuth.setVisible(true);
                    return bAuthenticationPassed;
                }
                wdgAuth.DisplayAuthentication(msg);
                wdgAuth.setVisible(true);
                if (wdgAuth.m_iWizAction == WizardDialog.NEXT) {
                    strAuthParams = wdgAuth.getAuthenticationResults();
                    if (strAuthParams != null && strAuthParams.length > 0) {
                        long lRetVal = msg.Authenticate(strAuthParams, sbErrDetails);
                        bAuthenticationPassed = (lRetVal == 1) ? true : false;
                        if (lRetVal == -1) {
                            wdgAuth.setButtonText(WizardDialog.NEXT, Strings.getUIString("IDS_RETRY"));
                            wdgAuth.DisplayText(Strings.getUIString("IDS_AUTHENTICATION_ERROR"), false, true, true);
                            wdgAuth.setVisible(true);
                            bAuthRetry = (wdgAuth.m_iWizAction == WizardDialog.NEXT) ? true : false;
                            bAuthAbort = (bAuthRetry) ? false : true;
                        }
                    }
                    if (bAuthAbort) {
                        return bAuthenticationPassed;
                    }
                }
                if (!bAuthenticationPassed) {
                    // retry
                    wdgAuth.setButtonText(WizardDialog.NEXT, Strings.getUIString("IDS_RETRY"));
                    wdgAuth.DisplayText(msg.getAuthenticationFailedMessage(), false, true, true);
                    wdgAuth.setVisible(true);
                    if (wdgAuth.m_iWizAction == WizardDialog.NEXT)
                        bAuthRetry = true;
                }
            }
        }

        return bAuthenticationPassed;
    }

    /**
     * Fetches a URL into a new temp file whose suffix follows the URL (.class, .jar, else .tmp)
     * and returns its absolute path. On any I/O error it closes whatever was opened and returns an
     * empty string. The connection uses the product's proxy settings, a fixed User-Agent and no
     * default caching.
     */
    private String DownloadToTemp(UpdateServiceProperties props, String sUrl) {
        FileOutputStream fout = null;
        DataInputStream din = null;
        try {
            File tmpFile = null;
            if (sUrl.endsWith(".class"))
                tmpFile = File.createTempFile("tmp", ".class");
            else if (sUrl.endsWith(".jar"))
                tmpFile = File.createTempFile("tmp", ".jar");
            else
                tmpFile = File.createTempFile("tmp", ".tmp");
            fout = new FileOutputStream(tmpFile);
            URLConnection uc = null;
            URL url = new URL(sUrl);
            uc = url.openConnection();
            uc.setRequestProperty("User-Agent", "ISUA 6.00MP WebUI Downloader");
            if (uc == null) {
                return "";
            } else {
                ProxyInfo proxyinfo = new ProxyInfo(props);
                proxyinfo.InitProxy(uc);
                uc.setDefaultUseCaches(false);
            }

            din = new DataInputStream(uc.getInputStream());

            DataOutputStream dout = new DataOutputStream(fout);
            // Reads at most 10240 bytes per call into a slightly larger buffer and writes exactly
            // the count read, so a short read of 312 bytes writes 312.
            byte[] buffer = new byte[10250];
            int nCnt = 0;
            int nReadCount = 10240;
            while ((nCnt = din.read(buffer, 0, nReadCount)) !=  -1)
                dout.write(buffer, 0, nCnt);

            din.close();
            dout.close();
            return tmpFile.getAbsolutePath();
        }
        catch(java.io.IOException e) {
            Tracer.traceException(e);
            try {
                if (din != null)
                    din.close();
                if (fout != null)
                    fout.close();
            }
            catch(java.io.IOException ex) {
                Tracer.traceException(ex);
            }
            return "";
        }
    }

}
