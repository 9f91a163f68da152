package isus;

import isus.rpc.RPCObject;
import isus.rpc.RPCReport;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import com.installshield.USFileSync.USFileSync;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NodeList;

/**
 * One message of the update server: its fields, and the jobs that work on it (download, install,
 * reports, authentication, exception list, file synchronization, callouts).
 */
public class Message implements IMessage5, IPrivMessage, IMessageProperties
{
	private UpdateServiceProperties m_props;

	private String m_sName = "";
	private String m_sTitle = "";
	private String m_sDescription = "";
	private String m_sCommandLine = "";
	private String m_sFilterKey = "";
	private String m_sMsgID = "";
	/**
	 * Kept as a double; getDownloadSize truncates it, so 1.9 reads as 1.
	 */
	private double m_dDownloadSize = 0;
	private String m_sCategory = "";
	private int m_iType = 0;
	private String m_sDownloadURL = "";
	private String m_sProductCode = "";
	private String m_sDisplayVersion = "";
	private String m_sDetailsURL = "";
	private String m_sDetails = "";
	private String m_sTargetDir = "";
	private boolean m_bBasketable = false;
	private int m_iBasketPriority = 0;
	/**
	 * The file of the message on this machine; null until the server names one or a download
	 * chooses one.
	 */
	private String m_sLocalFileName = null;
	private String m_sProductName = "";
	private String m_sStartDate = "";
	private String m_sExpireDate = "";
	private int m_iUIType = 0;
	private String m_sVersion = "";
	private int m_iAuthID = 0;
	private int m_iMediaType = 0;
	private int m_iDownloadType = DOWNLOADTYPE_DEFAULT;
	private String m_sAuthenticateMessage = "";
	private String m_sAuthenticationFailedMessage = "";
	private String m_sVersionid = "";
	private String m_sSecurityType = "";
	private String m_sSecuritySignature = "";
	private String m_sLocalSyncDir = "";
	private String m_sReleaseName = "";
	private String m_sProductDisplayName = "";
	private String m_sCallout = "";
	private String m_sCalloutURL = "";
	private String m_sInstance = "";
	private String m_sProductBaseDir = "";
	private Map m_headers = null;

	private List m_listeners = new ArrayList();
	private CalloutHolder m_callout = null;
	private DownloadManager m_dm = null;
	private USFileSync m_fileSync = null;
	private boolean m_bDownloaded = false;
	/**
	 * Stays -1 until Install runs, and after a file that could not be run.
	 */
	private int m_iInstallResult = -1;
	private DownloadEvents m_events = new DownloadEvents();

	public Message(UpdateServiceProperties props)
	{
		m_props = props;
	}

	public UpdateServiceProperties getUpdateServiceProperties()
	{
		return m_props;
	}

	// fields

	public void setName(String name)
	{
		m_sName = name;
	}

	public String getName()
	{
		return m_sName;
	}

	public void setTitle(String title)
	{
		m_sTitle = title;
	}

	public String getTitle()
	{
		return m_sTitle;
	}

	public void setDescription(String description)
	{
		m_sDescription = description;
	}

	public String getDescription()
	{
		return m_sDescription;
	}

	public void setCommandLine(String commandline)
	{
		m_sCommandLine = commandline;
	}

	public String getCommandLine()
	{
		return m_sCommandLine;
	}

	public void setFilterKey(String key)
	{
		m_sFilterKey = key;
	}

	public String getFilterKey()
	{
		return m_sFilterKey;
	}

	public void setMsgID(String id)
	{
		m_sMsgID = id;
	}

	public String getMsgID()
	{
		return m_sMsgID;
	}

	public void setDownloadSize(int downloadsize)
	{
		m_dDownloadSize = downloadsize;
	}

	public void setDownloadSize(double downloadsize)
	{
		m_dDownloadSize = downloadsize;
	}

	public int getDownloadSize()
	{
		return (int) m_dDownloadSize;
	}

	public double getDownloadSizeEx()
	{
		return m_dDownloadSize;
	}

	public void setCategory(String category)
	{
		m_sCategory = category;
	}

	public String getCategory()
	{
		return m_sCategory;
	}

	public void setType(int type)
	{
		m_iType = type;
	}

	public int getType()
	{
		return m_iType;
	}

	public void setDownloadURL(String url)
	{
		m_sDownloadURL = url;
	}

	public String getDownloadURL()
	{
		return m_sDownloadURL;
	}

	public void setProductCode(String code)
	{
		m_sProductCode = code;
	}

	public String getProductCode()
	{
		return m_sProductCode;
	}

	public void setDisplayVersion(String version)
	{
		m_sDisplayVersion = version;
	}

	public String getDisplayVersion()
	{
		return m_sDisplayVersion;
	}

	public void setDetailsURL(String url)
	{
		m_sDetailsURL = url;
	}

	public String getDetailsURL()
	{
		return m_sDetailsURL;
	}

	public void setDetails(String details)
	{
		m_sDetails = details;
	}

	public String getDetails()
	{
		return m_sDetails;
	}

	public void setTargetDir(String dir)
	{
		m_sTargetDir = dir;
	}

	public String getTargetDir()
	{
		return m_sTargetDir;
	}

	public void setBasketable(boolean basketable)
	{
		m_bBasketable = basketable;
	}

	public boolean getBasketable()
	{
		return m_bBasketable;
	}

	public void setBasketPriority(int priority)
	{
		m_iBasketPriority = priority;
	}

	public int getBasketPriority()
	{
		return m_iBasketPriority;
	}

	public void setLocalFileName(String name)
	{
		m_sLocalFileName = name;
	}

	public String getLocalFileName()
	{
		return m_sLocalFileName;
	}

	public void setProductName(String name)
	{
		m_sProductName = name;
	}

	public String getProductName()
	{
		return m_sProductName;
	}

	public void setStartDate(String date)
	{
		m_sStartDate = date;
	}

	public String getStartDate()
	{
		return m_sStartDate;
	}

	public void setExpireDate(String date)
	{
		m_sExpireDate = date;
	}

	public String getExpireDate()
	{
		return m_sExpireDate;
	}

	public void setUIType(int uitype)
	{
		m_iUIType = uitype;
	}

	public int getUIType()
	{
		return m_iUIType;
	}

	public void setVersion(String version)
	{
		m_sVersion = version;
	}

	public String getVersion()
	{
		return m_sVersion;
	}

	public void setAuthID(int id)
	{
		m_iAuthID = id;
	}

	public int getAuthID()
	{
		return m_iAuthID;
	}

	public void setMediaType(int type)
	{
		m_iMediaType = type;
	}

	public int getMediaType()
	{
		return m_iMediaType;
	}

	public void setDownloadType(int type)
	{
		m_iDownloadType = type;
	}

	public int getDownloadType()
	{
		return m_iDownloadType;
	}

	public void setAuthenticateMessage(String authWarning)
	{
		m_sAuthenticateMessage = authWarning;
	}

	public String getAuthenticateMessage()
	{
		return m_sAuthenticateMessage;
	}

	public void setAuthenticationFailedMessage(String authErrMessage)
	{
		m_sAuthenticationFailedMessage = authErrMessage;
	}

	public String getAuthenticationFailedMessage()
	{
		return m_sAuthenticationFailedMessage;
	}

	public void setVersionid(String id)
	{
		m_sVersionid = id;
	}

	public String getVersionid()
	{
		return m_sVersionid;
	}

	public void setSecurityType(String type)
	{
		m_sSecurityType = type;
	}

	public String getSecurityType()
	{
		return m_sSecurityType;
	}

	public void setSecuritySignature(String signature)
	{
		m_sSecuritySignature = signature;
	}

	public String getSecuritySignature()
	{
		return m_sSecuritySignature;
	}

	public void setLocalSyncDir(String dir)
	{
		m_sLocalSyncDir = dir;
	}

	public String getLocalSyncDir()
	{
		return m_sLocalSyncDir;
	}

	public void setReleaseName(String name)
	{
		m_sReleaseName = name;
	}

	public String getReleaseName()
	{
		return m_sReleaseName;
	}

	public void setProductDisplayName(String name)
	{
		m_sProductDisplayName = name;
	}

	public String getProductDisplayName()
	{
		return m_sProductDisplayName;
	}

	/**
	 * SDURL and LocalSyncDir share one field; setting either replaces the other.
	 */
	public void setSDURL(String url)
	{
		m_sLocalSyncDir = url;
	}

	public String getSDURL()
	{
		return m_sLocalSyncDir;
	}

	public void setCallout(String path)
	{
		m_sCallout = path;
	}

	public String getCallout()
	{
		return m_sCallout;
	}

	public void setCalloutURL(String url)
	{
		m_sCalloutURL = url;
	}

	public String getCalloutURL()
	{
		return m_sCalloutURL;
	}

	public void setInstance(String instance)
	{
		m_sInstance = instance;
	}

	public void setProductBaseDir(String productBaseDir)
	{
		m_sProductBaseDir = productBaseDir;
	}

	public void setHeaders(Map headers)
	{
		m_headers = headers;
	}

	/**
	 * The AuthID as the server sends it; an empty or unreadable value means none.
	 */
	public void setAuthID(String id)
	{
		try
		{
			// Surrounding blanks are allowed: " 12 " gives 12.
			m_iAuthID = Integer.parseInt(id.trim());
		}
		catch (NumberFormatException e)
		{
			m_iAuthID = 0;
		}
	}

	/**
	 * The proxy goes into the product's settings, where ProxyInfo reads it for every connection.
	 */
	public void SetProxy(String proxy, int port)
	{
		m_props.setProperty("UseProxy", "1");
		m_props.setProperty("ProxyServer", proxy);
		m_props.setProperty("ProxyPort", Integer.toString(port));
	}

	// listeners

	/**
	 * A listener that is already there is not added again, so it hears each event once.
	 */
	public synchronized void addUpdateListener(IUpdateEvents listener)
	{
		if (!m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	public synchronized void removeUpdateListener(IUpdateEvents listener)
	{
		m_listeners.remove(listener);
	}

	private synchronized List getListeners()
	{
		// The copy is taken under the lock, so events run without holding it and a listener may
		// add or remove listeners meanwhile. The callout hears each event last.
		List list = new ArrayList(m_listeners);
		if (m_callout != null)
			list.add(m_callout);
		return list;
	}

	/**
	 * Passes the events of DownloadManager and USFileSync on to the listeners and the callout.
	 */
	private class DownloadEvents implements IDownloadEvents
	{
		public boolean OnDownloadBegin()
		{
			boolean bRet = true;
			// &= does not short-circuit, so every listener hears the event even after one returned
			// false. The result is false if any of them did.
			for (Iterator it = getListeners().iterator(); it.hasNext();)
				bRet &= ((IUpdateEvents) it.next()).OnDownloadBegin();
			return bRet;
		}

		public boolean OnDownloadProgress(int Total, int current, int percent)
		{
			boolean bRet = true;
			for (Iterator it = getListeners().iterator(); it.hasNext();)
				bRet &= ((IUpdateEvents) it.next()).OnDownloadProgress(Total, current, percent);
			return bRet;
		}

		public boolean OnDownloadComplete()
		{
			// Set first, so download() returns true once this event has arrived.
			m_bDownloaded = true;
			report("DOWNLOADED", 0);
			boolean bRet = true;
			for (Iterator it = getListeners().iterator(); it.hasNext();)
				bRet &= ((IUpdateEvents) it.next()).OnDownloadComplete();
			return bRet;
		}

		public boolean OnDownloadError(String msg)
		{
			m_bDownloaded = false;
			// A failed download reports code 1, and a finished one reports 0.
			report("DOWNLOADFAILED", 1);
			boolean bRet = true;
			for (Iterator it = getListeners().iterator(); it.hasNext();)
				bRet &= ((IUpdateEvents) it.next()).OnDownloadError(msg);
			return bRet;
		}
	}

	// download

	/**
	 * The last part of the download URL, without a query.
	 */
	private String getURLFileName()
	{
		String sName = m_sDownloadURL;
		if (sName.indexOf('?') >= 0)
			sName = sName.substring(0, sName.indexOf('?'));
		sName = sName.substring(sName.lastIndexOf('/') + 1);
		if (sName.length() == 0)
			sName = "download.tmp";
		return sName;
	}

	/**
	 * The message's own file: its local file name when there is one, else a file named after the
	 * URL in the product's folder, or else in the agent's home (download before present, so that it
	 * is found again) or the temp folder.
	 */
	private File getLocalFile(boolean bDTP)
	{
		// A local file name, once set, wins over every other place.
		if (m_sLocalFileName != null && m_sLocalFileName.length() > 0)
			return new File(m_sLocalFileName);
		String sDir = m_sProductBaseDir;
		if (sDir.length() == 0)
			sDir = bDTP ? Util.getHome() : System.getProperty("java.io.tmpdir");
		return new File(sDir, getURLFileName());
	}

	private DownloadManager createDownloadManager()
	{
		DownloadManager dm = new DownloadManager();
		// A new manager for each call reads the proxy from the current settings.
		dm.setProxy(new ProxyInfo(m_props));
		dm.setHeaders(m_headers);
		return dm;
	}

	private boolean download(File local, boolean silent)
	{
		// Recorded before the download starts, so Install and later calls use this file even when
		// the download fails.
		m_sLocalFileName = local.getAbsolutePath();
		// Cleared so that only an OnDownloadComplete during this download can make it true.
		m_bDownloaded = false;
		DownloadManager dm = createDownloadManager();
		dm.addDownloadListener(m_events);
		// Kept so CancelDownload can reach the running download; it is cleared once the download
		// ends.
		m_dm = dm;
		try
		{
			String sItem = m_sTitle.length() > 0 ? m_sTitle : local.getName();
			dm.Download(sItem, m_sDownloadURL, local.getAbsolutePath(), silent);
		}
		catch (IOException e)
		{
			// The IOException is only traced; the result then depends on the events that arrived.
			Tracer.traceException(e);
		}
		m_dm = null;
		return m_bDownloaded;
	}

	/**
	 * Downloads into the file or folder given, or into the message's own file when none is given.
	 * With overwriteLocalFile an existing file is replaced; without it a partial file is resumed.
	 */
	public boolean Download(String targetDir, boolean overwriteLocalFile)
	{
		File local;
		if (targetDir == null || targetDir.length() == 0)
			local = getLocalFile(m_iDownloadType == DOWNLOADTYPE_DTP);
		else
		{
			local = new File(targetDir);
			// A folder gets the URL's file name; any other path is taken as the file itself.
			if (local.isDirectory())
				local = new File(local, getURLFileName());
		}
		if (overwriteLocalFile && local.exists())
			local.delete();
		// Always silent here, whatever the caller's UI.
		return download(local, true);
	}

	public boolean DownloadAndInstall(boolean isSilent)
	{
		// A file: URL is installed where it lies, and a DTP message whose file is already current
		// is not fetched again.
		if (!isFileURL() && !(m_iDownloadType == DOWNLOADTYPE_DTP && IsReadyToPresent()))
		{
			if (!download(getLocalFile(m_iDownloadType == DOWNLOADTYPE_DTP), isSilent))
				return false;
		}
		Install();
		// True only for exit code 0.
		return m_iInstallResult == 0;
	}

	public void CancelDownload()
	{
		// Copied first because a download thread may clear the field between the check and the
		// call.
		DownloadManager dm = m_dm;
		if (dm != null)
			dm.CancelDownload();
		USFileSync fs = m_fileSync;
		if (fs != null)
			fs.Cancel();
	}

	/**
	 * True when the message's own file is the one at the download URL.
	 */
	public boolean IsReadyToPresent()
	{
		if (m_sDownloadURL.length() == 0)
			return false;
		// Always checks the DTP location, the one DownloadBeforePresent fills.
		return createDownloadManager().IsReadyToPresent(m_sDownloadURL, getLocalFile(true).getAbsolutePath());
	}

	/**
	 * Starts the silent download of the message's own file in the background; the listeners hear
	 * how it ends.
	 */
	public void DownloadBeforePresent()
	{
		// Set before getLocalFile, so the file chosen is the DTP one that IsReadyToPresent and
		// DownloadAndInstall look for.
		m_iDownloadType = DOWNLOADTYPE_DTP;
		final File local = getLocalFile(true);
		new Thread(new Runnable()
		{
			public void run()
			{
				download(local, true);
			}
		}).start();
	}

	// install

	private boolean isFileURL()
	{
		return m_sDownloadURL.toLowerCase().startsWith("file:");
	}

	private File getInstallFile()
	{
		if (isFileURL())
		{
			try
			{
				return new File(new URI(Util.replaceAll(m_sDownloadURL, " ", "%20")));
			}
			catch (Exception e)
			{
				return new File(m_sDownloadURL.substring(m_sDownloadURL.startsWith("file://") ? 7 : 5));
			}
		}
		return getLocalFile(m_iDownloadType == DOWNLOADTYPE_DTP);
	}

	/**
	 * Splits the command line at blanks; text in double quotes stays one argument.
	 */
	private static String[] splitCommandLine(String sCommandLine)
	{
		List args = new ArrayList();
		StringBuffer sb = new StringBuffer();
		boolean bQuoted = false;
		boolean bArg = false;
		for (int i = 0; i < sCommandLine.length(); i++)
		{
			char c = sCommandLine.charAt(i);
			// Quotes switch blank splitting off and on and are dropped. For example, a "b c" d
			// gives a, b c and d. A pair of quotes with nothing between gives one empty argument,
			// and an unclosed quote runs to the end.
			if (c == '"')
			{
				bQuoted = !bQuoted;
				bArg = true;
			}
			else if (Character.isWhitespace(c) && !bQuoted)
			{
				if (bArg)
					args.add(sb.toString());
				sb.setLength(0);
				bArg = false;
			}
			else
			{
				sb.append(c);
				bArg = true;
			}
		}
		if (bArg)
			args.add(sb.toString());
		return (String[]) args.toArray(new String[args.size()]);
	}

	/**
	 * Runs the message's file with its command line; OnInstallStart before, OnInstallEnd with the
	 * exit code after (-1 when the file could not be run).
	 */
	public void Install()
	{
		File file = getInstallFile();
		for (Iterator it = getListeners().iterator(); it.hasNext();)
			((IUpdateEvents) it.next()).OnInstallStart();

		m_iInstallResult = -1;
		try
		{
			// On systems with '/' as the separator a downloaded file may lack the execute bit, so
			// it is set before running.
			if (File.separatorChar == '/')
				file.setExecutable(true);
			ProcessExec pe = new ProcessExec(file.getAbsolutePath(), splitCommandLine(m_sCommandLine));
			pe.executeProcess();
			m_iInstallResult = pe.getExitCode();
		}
		catch (ProcessExecException e)
		{
			Tracer.traceException(e);
		}
		// The exit code is sent as the error code; it is -1 when the process never ran.
		report(m_iInstallResult == 0 ? "INSTALLED" : "INSTALLFAILED", m_iInstallResult);

		for (Iterator it = getListeners().iterator(); it.hasNext();)
			((IUpdateEvents) it.next()).OnInstallEnd(m_iInstallResult);
	}

	// report

	/**
	 * Sends the message's status (verb) to the server.
	 */
	public void Report(String verb)
	{
		report(verb, 0);
	}

	private void report(String verb, long errcode)
	{
		String sVersion = m_props.getProperty("Version");
		// The product's registered version wins over the message's own.
		if (sVersion.length() == 0)
			sVersion = m_sVersion;
		String sProduct = m_sProductCode.length() > 0 ? m_sProductCode : m_props.getProductCode();
		// The server gets "product,version,msgid".
		String sTriplet = sProduct + "," + sVersion + "," + m_sMsgID;
		try
		{
			new RPCReport(m_props, sTriplet, verb, errcode, "0", "").Run(false);
		}
		catch (Exception e)
		{
			// Report failures are only traced, so download and install go on.
			Tracer.traceException(e);
		}
	}

	// authentication

	private static String encode(String s)
	{
		try
		{
			// UTF-8 is always available; the unencoded text is only a fallback.
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (IOException e)
		{
			return s;
		}
	}

	/**
	 * The names of the parameters the server asks for the message's AuthID, each with an empty
	 * value; an empty array when the server gives none.
	 */
	public String[][] GetAuthenticationParameters()
	{
		RPCObject rpc = new RPCObject();
		try
		{
			rpc.Execute(m_props, Strings.getString("Message.GetAuthParams.asp"), "a=" + m_iAuthID, "");
		}
		catch (UpdateServiceException e)
		{
			Tracer.traceException(e);
			// A failed call looks the same as a server asking for nothing.
			return new String[0][];
		}
		XMLWrapper xml = new XMLWrapper(rpc.GetResult(), "auth");
		NodeList params = xml.getDocument().getElementsByTagName("param");
		String[][] result = new String[params.getLength()][];
		// Each pair is {name, value}, with the value left empty for the caller to fill.
		for (int i = 0; i < params.getLength(); i++)
			result[i] = new String[] { ((org.w3c.dom.Element) params.item(i)).getAttribute("name"), "" };
		return result;
	}

	/**
	 * @return 1 accepted, 0 refused (the name of the failing parameter is appended to FailedParam),
	 *         -1 when the server gives no answer.
	 */
	public long Authenticate(String[][] authParameters, StringBuffer FailedParam)
	{
		StringBuffer query = new StringBuffer("a=" + m_iAuthID);
		for (int i = 0; i < authParameters.length; i++)
		{
			// Pairs are numbered from 0: "a=7&name0=user&value0=x".
			query.append("&name" + i + "=" + encode(authParameters[i][0]));
			query.append("&value" + i + "=" + encode(authParameters[i][1]));
		}
		RPCObject rpc = new RPCObject();
		try
		{
			rpc.Execute(m_props, Strings.getString("Message.Authenticate.asp"), query.toString(), "");
		}
		catch (UpdateServiceException e)
		{
			Tracer.traceException(e);
			return -1;
		}
		String sResult = rpc.GetResult().trim();
		// "1" accepts, and "0;user" refuses and appends "user". A bare "0" refuses without naming
		// a parameter, and anything else gives -1.
		if (sResult.equals("1"))
			return 1;
		if (sResult.startsWith("0"))
		{
			if (sResult.indexOf(';') >= 0 && FailedParam != null)
				FailedParam.append(sResult.substring(sResult.indexOf(';') + 1));
			return 0;
		}
		return -1;
	}

	// exception list

	/**
	 * The ids of the messages the user set aside, kept in the product's setting ExceptionList,
	 * separated by commas.
	 */
	public boolean IsException()
	{
		// Commas on both sides keep id 12 from matching inside 112.
		String sList = "," + m_props.getProperty("ExceptionList") + ",";
		return sList.indexOf("," + m_sMsgID + ",") >= 0;
	}

	public void AddToExceptionList(boolean add)
	{
		// Nothing changes when the id is already in the requested state, so it never appears
		// twice.
		if (add == IsException())
			return;
		String sList = m_props.getProperty("ExceptionList");
		if (add)
			sList = sList.length() == 0 ? m_sMsgID : sList + "," + m_sMsgID;
		else
		{
			// Removing 12 from "3,12,5": ",3,12,5," becomes ",3,5," and then "3,5". A lone ",12,"
			// becomes "," and then "".
			sList = Util.replaceAll("," + sList + ",", "," + m_sMsgID + ",", ",");
			sList = sList.length() > 1 ? sList.substring(1, sList.length() - 1) : "";
		}
		m_props.setProperty("ExceptionList", sList);
	}

	// file synchronization

	/**
	 * Syncs the zip at the download URL into the folder given (or the message's local sync folder):
	 * only the entries that differ are fetched, in the background; the listeners hear how it goes.
	 *
	 * @return 1 when the synchronization started, 0 when it could not.
	 */
	public int FileSynchronization(String repPath, boolean isSilent)
	{
		// An empty path keeps the sync folder already set.
		if (repPath != null && repPath.length() > 0)
			m_sLocalSyncDir = repPath;
		USFileSync fs = new USFileSync();
		fs.addDownloadListener(m_events);
		// Kept so CancelDownload can stop the synchronization.
		m_fileSync = fs;
		return fs.Download(this, 0, isSilent) ? 1 : 0;
	}

	// callouts

	/**
	 * Loads the callout jar (getCallout) and tells it the message is pending; from then on it hears
	 * the download and install events.
	 */
	public void initCallout()
	{
		// The old callout is dropped first, so a failed load leaves none.
		m_callout = null;
		if (m_sCallout == null || m_sCallout.length() == 0)
			return;
		CalloutHolder holder = new CalloutHolder();
		if (!holder.loadCalloutClass(m_sCallout))
			return;
		// The message is set before OnMessagePending, so the callout can read it then.
		holder.setMessage(this);
		// From here on, getListeners adds the callout to every event.
		m_callout = holder;
		holder.OnMessagePending();
	}
}
