/*
 * AgentEx answers every agent call for a product by building a fresh UpdateServiceProperties from
 * Util.getHome() and the product id, so no settings are cached here and each read or write goes
 * through that object. Messages come from one shared MessageEngine, which is first given the
 * product's active instance; each retrieved message then receives the agent's base dir and
 * headers, and is shown in WebUIBrowser or the Swing Browser. Installs keep only update messages
 * whose UI type matches the flags, then download and install each one. Instance ids live as one
 * separated string in the Instances setting. Profile calls each open a new ProfileManager, and
 * transactions go to an InstrumentationMgr whose folder follows setProductBaseDir and
 * setCentralHome.
 */
package isus;

import isus.rpc.RPCObject;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;
import isus.util.MessageBox;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The agent behind isus.Agent: joins a product's settings, the MessageEngine, the messages window,
 * the preferences dialog, the profiles and the transaction log.
 */
public class AgentEx implements IAgentEx, IAgent5, IProfileManager, IUSAgent
{
	static final String VERSION = "6.0.54453";		// as isus.VersionInfo prints it

	static final String INSTANCES = "Instances";	// registered instances, separated by INSTANCE_SEPARATOR
	static final String LAST_CHECK = "LastCheck";	// time of the last scheduled check, in ms
	static final String PRODUCT_NAME = "ProductName";
	/**
	 * getInstances splits on this single character, so an instance id that contains it would come
	 * back as two ids.
	 */
	static final char INSTANCE_SEPARATOR = '\u00a6';	// the separator ProfileManager sends as '|'
	static final String DEFAULT_LANGUAGE = "1033";
	static final String DEFAULT_PROFILE_GROUP = "Default";
	/**
	 * DAY / 1000 is 86400, the seconds per day used to convert ScheduleInterval between days and
	 * seconds.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * One engine serves every product, so the active instance is set on it right before each
	 * retrieval rather than once.
	 */
	private MessageEngine m_engine = new MessageEngine();
	private InstrumentationMgr m_instrumentation = new InstrumentationMgr();
	/**
	 * Null until SetMessageFilter is called; whatever is stored here is passed to every retrieval.
	 */
	private IMessageFilter m_filter = null;
	private LookAndFeel m_laf = null;
	private Map m_headers = null;
	/**
	 * While this is null, getDatabaseDir falls back to the agent's home, and setCentralHome points
	 * the instrumentation at the new home.
	 */
	private String m_basedir = null;
	/**
	 * Both put and get run the id through Util.convert2UID, so they agree on the key; stored
	 * values are never null, because null becomes "".
	 */
	private Hashtable m_activeInstances = new Hashtable();	// 32 digit product id -> instance

	public AgentEx()
	{
	}

	private UpdateServiceProperties getProps(String sProductUID)
	{
		// A new settings object on each call, so a value written through one call is read back
		// through another object.
		return new UpdateServiceProperties(Util.getHome(), sProductUID);
	}

	//
	// messages
	//
	public IMessages GetMessages(String sProductUID) throws UpdateServiceException
	{
		Tracer.trace(this, "GetMessages(" + sProductUID + ") called");
		UpdateServiceProperties props = getProps(sProductUID);
		// A product with no active instance set gives "" here.
		m_engine.setActiveInstance(getActiveInstance(sProductUID));
		IMessages messages = m_engine.Retrieve(props, false, m_filter);
		for (int i = 0; i < messages.getlength(); i++)
			prepareMessage(messages.item(i));
		return messages;
	}

	/**
	 * Hands the agent's base dir and headers to a retrieved message.
	 */
	private void prepareMessage(IMessage msg)
	{
		// Messages from the engine must be both IPrivMessage and Message, or these casts throw
		// ClassCastException.
		if (m_basedir != null)
			((IPrivMessage) msg).setProductBaseDir(m_basedir);
		if (m_headers != null)
			((Message) msg).setHeaders(m_headers);
	}

	public boolean DisplayMessages(String sProductUID) throws UpdateServiceException
	{
		return showMessages(getProps(sProductUID), retrieveForDisplay(sProductUID));
	}

	public boolean DisplayScheduledMessages(String sProductUID) throws UpdateServiceException
	{
		// When the interval has not passed, nothing is retrieved and LastCheck is left alone.
		if (HasIntervalElapsed(sProductUID) == false)
			return false;

		IMessages messages = retrieveForDisplay(sProductUID);
		UpdateServiceProperties props = getProps(sProductUID);
		// LastCheck is written only after retrieval succeeded, so a refused retrieval is tried
		// again on the next scheduled call.
		props.setProperty(LAST_CHECK, Long.toString(new Date().getTime()));
		return showMessages(props, messages);
	}

	/**
	 * Gets the messages to show; a server refusal is shown to the user before it is passed on.
	 */
	private IMessages retrieveForDisplay(String sProductUID) throws UpdateServiceException
	{
		try
		{
			return GetMessages(sProductUID);
		}
		catch (UpdateServiceException e)
		{
			// The user sees the server's error text, and the same exception then reaches the
			// caller.
			MessageBox mb = new MessageBox(Strings.getUIString("IDS_MSG_TITLE_DIALOG"), 1);
			mb.setText(e.getMessage());
			mb.show();
			throw e;
		}
	}

	/**
	 * Shows messages in the embedded browser when it is there, else in the Swing window.
	 * @return whether there were any messages
	 */
	private boolean showMessages(UpdateServiceProperties props, IMessages messages)
	{
		// An empty list opens no window and reports false.
		if (messages.getlength() == 0)
			return false;

		if (m_laf != null)
		{
			try
			{
				// The look and feel is set globally through UIManager, so it applies to whichever
				// window opens next.
				UIManager.setLookAndFeel(m_laf);
			}
			catch (UnsupportedLookAndFeelException e)
			{
				Tracer.traceException(e);
			}
		}

		// WebUIBrowser itself cannot be loaded when the browser's classes are missing
		boolean bICE;
		try
		{
			// Referring to WebUIBrowser can fail at link time, which is why NoClassDefFoundError
			// is caught as "no browser".
			bICE = WebUIBrowser.CheckForICE();
		}
		catch (NoClassDefFoundError e)
		{
			bICE = false;
		}
		if (bICE)
		{
			try
			{
				// This path gets only the settings, not the messages just retrieved, and its
				// failures are traced while the method still returns true.
				new WebUIBrowser().DisplayMessages(props);
			}
			catch (UpdateServiceException e)
			{
				Tracer.traceException(e);
			}
			catch (IOException e)
			{
				Tracer.traceException(e);
			}
		}
		else
		{
			new Browser(props).show(messages);
		}
		return true;
	}

	public boolean AutoUpdate(String sProductUID, boolean bInteractive, int iUIFlags)
		throws UpdateServiceException
	{
		return AutoUpdate(sProductUID, bInteractive, iUIFlags, null);
	}

	public boolean AutoUpdate(String sProductUID, boolean bInteractive, int iUIFlags,
			IUpdateEvents updateEventListener) throws UpdateServiceException
	{
		// Interactive maps to not silent.
		return installUpdates(sProductUID, iUIFlags, !bInteractive, updateEventListener);
	}

	public boolean AppUpdate(String sProductUID, int iAppUpdateType) throws UpdateServiceException
	{
		// The app update type acts as the UI-type flags, and the install is always silent.
		return installUpdates(sProductUID, iAppUpdateType, true, null);
	}

	/**
	 * Installs the update messages whose UI type has one of the flags.
	 * @return whether anything was installed
	 */
	private boolean installUpdates(String sProductUID, int iFlags, boolean bSilent, IUpdateEvents listener)
		throws UpdateServiceException
	{
		boolean bRet = false;
		IMessages messages = GetMessages(sProductUID);
		for (int i = 0; i < messages.getlength(); i++)
		{
			IMessage msg = messages.item(i);
			// A message is skipped unless its UI type shares a bit with the flags and it is an
			// update; for example flags 0x3 with UI type 0x4 give 0, so it is skipped.
			if ((msg.getUIType() & iFlags) == 0 || isUpdate(msg) == false)
				continue;
			if (listener != null)
				msg.addUpdateListener(listener);
			// The result becomes true if any single message installed, even when others failed.
			if (msg.DownloadAndInstall(bSilent))
				bRet = true;
			if (listener != null)
				msg.removeUpdateListener(listener);
		}
		return bRet;
	}

	/**
	 * An update, as Notification.isUpdate tells it: type 0x10 alone or with the 0x01 bit.
	 */
	private static boolean isUpdate(IMessage msg)
	{
		// For example type 0x10 and type 0x11 pass, while 0x12 fails, since it is neither 0x10 nor
		// has the 0x01 bit.
		return msg.getType() == 0x10 || (msg.getType() & 0x01) != 0;
	}

	public boolean IsConnected(String sProductUID)
	{
		UpdateServiceProperties props = getProps(sProductUID);
		String host = new RPCObject().GetHost(props);
		try
		{
			// A non-HTTP host makes the cast throw ClassCastException and a malformed one throws
			// MalformedURLException, an IOException; both end in false.
			HttpURLConnection con = (HttpURLConnection) new URL(host).openConnection();
			con.setRequestProperty("User-Agent", "ISUA 6.00MP");
			// The proxy has to be configured before getResponseCode opens the connection.
			new ProxyInfo(props).InitProxy(con);
			con.setUseCaches(false);
			int code = con.getResponseCode();
			con.disconnect();
			// Only status 200 counts as connected.
			return code == HttpURLConnection.HTTP_OK;
		}
		catch (IOException e)
		{
			Tracer.traceException(e);
		}
		catch (ClassCastException e)
		{
			Tracer.traceException(e);
		}
		return false;
	}

	public void SetMessageFilter(IMessageFilter filter)
	{
		m_filter = filter;
	}

	public void setMsgCategoryFilter(String[] filter)
	{
		m_engine.SetMsgCategoryFilter(filter);
	}

	public void setMsgTypeFilter(int msgType)
	{
		m_engine.SetMsgTypeFilter(msgType);
	}

	public void SetHeaders(Map headers)
	{
		m_headers = headers;
		// The headers are kept for the messages this agent prepares and are also given to the
		// engine.
		m_engine.setHeaders(headers);
	}

	public void setLookAndFeel(LookAndFeel laf)
	{
		m_laf = laf;
	}

	public void getUserPreferences(String sProductUID, LookAndFeel laf)
	{
		// A look and feel passed in wins over the one stored with setLookAndFeel.
		new USPreferencesDialog().AskUserPreferences(laf != null ? laf : m_laf, getProps(sProductUID));
	}

	/**
	 * True when ScheduleInterval days have passed since the last scheduled check, or there was none.
	 */
	public boolean HasIntervalElapsed(String sProductUID)
	{
		UpdateServiceProperties props = getProps(sProductUID);
		// An unset LastCheck is taken as an empty string here, and that counts as elapsed.
		String sLast = props.getProperty(LAST_CHECK).trim();
		if (sLast.length() == 0)
			return true;
		try
		{
			long lLast = Long.parseLong(sLast);
			// For example a one-day interval is 86400 s, or 86400000 ms, so a check made 23 hours
			// ago gives false; an unset interval is 0, so any non-negative gap gives true.
			return new Date().getTime() - lLast >= getIntervalElapse(sProductUID) * 1000;
		}
		catch (NumberFormatException e)
		{
			return true;
		}
	}

	//
	// registration
	//
	public void Register(String sProductUID, String sProductVersion, String sProductLanguage)
	{
		RegisterEx(sProductUID, sProductVersion, sProductLanguage, getActiveInstance(sProductUID));
	}

	public void RegisterEx(String sProductUID, String sProductVersion, String sProductLanguage,
			String sInstanceID)
	{
		Tracer.trace(this, "RegisterEx(" + sProductUID + ", " + sProductVersion + ", " + sProductLanguage
				+ ", " + sInstanceID + ") called");
		UpdateServiceProperties props = getProps(sProductUID);
		props.setProperty("Version", sProductVersion);
		if (sProductLanguage == null || sProductLanguage.length() == 0)
			sProductLanguage = DEFAULT_LANGUAGE;
		props.setProperty("Language", sProductLanguage);
		// Version and Language are already written before this point, so a missing or duplicate
		// instance id still updates them.
		if (sInstanceID != null && sInstanceID.length() > 0)
		{
			String[] instances = getInstances(props);
			for (int i = 0; i < instances.length; i++)
			{
				if (instances[i].equals(sInstanceID))
					return;
			}
			String sList = props.getProperty(INSTANCES);
			// A separator is added only after an existing entry: "" becomes "A", and "A" becomes
			// "A", the separator, then "B".
			if (sList.length() > 0)
				sList += INSTANCE_SEPARATOR;
			props.setProperty(INSTANCES, sList + sInstanceID);
		}
	}

	public void UnRegister(String sProductUID, String sInstanceID)
	{
		UpdateServiceProperties props = getProps(sProductUID);
		String[] instances = getInstances(props);
		String sList = "";
		// Every copy of the id is dropped, and the list is rewritten even when the id was not in
		// it.
		for (int i = 0; i < instances.length; i++)
		{
			if (instances[i].equals(sInstanceID))
				continue;
			if (sList.length() > 0)
				sList += INSTANCE_SEPARATOR;
			sList += instances[i];
		}
		props.setProperty(INSTANCES, sList);
	}

	public IInstances EnumInstances(String sProductUID)
	{
		Instances ret = new Instances();
		String[] instances = getInstances(getProps(sProductUID));
		for (int i = 0; i < instances.length; i++)
		{
			Instance inst = new Instance();
			inst.setName(instances[i]);
			ret.add(inst);
		}
		return ret;
	}

	private static String[] getInstances(UpdateServiceProperties props)
	{
		// StringTokenizer drops empty tokens, so an empty setting yields a zero-length array.
		StringTokenizer st = new StringTokenizer(props.getProperty(INSTANCES), String.valueOf(INSTANCE_SEPARATOR));
		String[] ret = new String[st.countTokens()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = st.nextToken();
		return ret;
	}

	public void setActiveInstance(String sProductUID, String sInstanceID)
	{
		m_activeInstances.put(Util.convert2UID(sProductUID), sInstanceID == null ? "" : sInstanceID);
	}

	private String getActiveInstance(String sProductUID)
	{
		String sInstance = (String) m_activeInstances.get(Util.convert2UID(sProductUID));
		return sInstance == null ? "" : sInstance;
	}

	public void SetHost(String sProductUID, String sServer)
	{
		getProps(sProductUID).setProperty("Server", sServer);
	}

	//
	// settings and identity
	//
	public void setProperty(String sProductUID, String sName, String sValue)
	{
		getProps(sProductUID).setProperty(sName, sValue);
	}

	public String getProperty(String sProductUID, String sName)
	{
		return getProps(sProductUID).getProperty(sName);
	}

	/**
	 * Reads the file as properties into the product's settings.
	 */
	public void setConfigProperties(String sProductUID, String sFile)
	{
		Properties p = new Properties();
		try
		{
			InputStream in = new FileInputStream(sFile);
			// If the file cannot be read, the method returns before any setting is touched.
			p.load(in);
			in.close();
		}
		catch (IOException e)
		{
			Tracer.traceException(e);
			return;
		}
		UpdateServiceProperties props = getProps(sProductUID);
		for (Enumeration en = p.propertyNames(); en.hasMoreElements();)
		{
			String sKey = (String) en.nextElement();
			// Every key in the file overwrites the product setting of the same name, with its
			// value trimmed; other settings stay as they are.
			props.setProperty(sKey, p.getProperty(sKey).trim());
		}
	}

	public int setUserID(String sUserID)
	{
		try
		{
			// Returns 0 on success and -1 when Util reports an IOException.
			Util.setUserID(sUserID);
			return 0;
		}
		catch (IOException e)
		{
			Tracer.traceException(e);
			return -1;
		}
	}

	public String getUserID()
	{
		try
		{
			return Util.getUserID();
		}
		catch (IOException e)
		{
			Tracer.traceException(e);
			return null;
		}
	}

	public void setCentralHome(String sHome)
	{
		Util.setHome(sHome);
		if (m_basedir == null)
			m_instrumentation.setProductBaseDir(null);	// the log follows the new home
	}

	public void setProductBaseDir(String sBaseDir)
	{
		m_basedir = sBaseDir;
		m_instrumentation.setProductBaseDir(sBaseDir);
	}

	public String getVersion()
	{
		return VERSION;
	}

	//
	// profiles
	//
	public IProfileList profileEnum(String sProfile)
	{
		return new ProfileManager(sProfile).enumProfile();
	}

	public void profileSetValue(String sProfile, String sGroup, String sName, String sValue)
	{
		new ProfileManager(sProfile).profileSetValue(sGroup, sName, sValue);
	}

	public void profileClearValue(String sProfile, String sGroup, String sName)
	{
		// Clearing is the same as setting the value to an empty string.
		new ProfileManager(sProfile).profileSetValue(sGroup, sName, "");
	}

	public void profileAdd(String sProfile, String sGroup, long retain)
	{
		// The retain argument is not passed on.
		new ProfileManager(sProfile).profileAdd(sGroup);
	}

	public void profileDelete(String sProfile, String sGroup)
	{
		new ProfileManager(sProfile).profileDelete(sGroup);
	}

	public void synchProfiles(String sProductCode) throws UpdateServiceException
	{
		ProfileManager pm = new ProfileManager(sProductCode);
		// Nothing is sent unless the manager reports an upload is required.
		if (pm.isUploadRequired())
			pm.synchProfiles();
	}

	public void collectDefaultProfileData(String sProductUID)
	{
		collectDefaultProfileData(sProductUID, false);
	}

	/**
	 * Writes the facts of this machine and product into the product's profile; without bForce
	 * a profile that already holds them is left as it is.
	 */
	public void collectDefaultProfileData(String sProductUID, boolean bForce)
	{
		IProfileList list = profileEnum(sProductUID);
		Hashtable current = new Hashtable();
		for (int i = 0; i < list.getlength(); i++)
		{
			IProfile p = list.item(i);
			// Only the Default group, matched ignoring case, counts; a stored OS_NAME marks the
			// data as already collected.
			if (p.getGroupName().equalsIgnoreCase(DEFAULT_PROFILE_GROUP))
				current.put(p.getName(), p.getValue());
		}
		if (!bForce && current.containsKey("OS_NAME"))
			return;

		UpdateServiceProperties props = getProps(sProductUID);
		String[][] facts = {
			{"OS_NAME", System.getProperty("os.name")},
			{"OS_VERSION", System.getProperty("os.version")},
			{"OS_ARCH", System.getProperty("os.arch")},
			{"JAVA_VERSION", System.getProperty("java.version")},
			{"JAVA_VENDOR", System.getProperty("java.vendor")},
			{"USER_LANGUAGE", System.getProperty("user.language")},
			{"PRODUCT_VERSION", props.getProperty("Version")},
			{"PRODUCT_INSTANCES", props.getProperty(INSTANCES)}};
		ProfileManager pm = new ProfileManager(sProductUID);
		for (int i = 0; i < facts.length; i++)
		{
			// A missing system property or setting is stored as "".
			String sValue = facts[i][1] == null ? "" : facts[i][1];
			// Only values that differ are written, and a fact with no entry yet gives null from
			// current, so it is always written.
			if (!sValue.equals(current.get(facts[i][0])))
				pm.profileSetValue(DEFAULT_PROFILE_GROUP, facts[i][0], sValue);
		}
	}

	//
	// transactions
	//
	public void logTransaction(String sProductUID, String sNumber, String sDescription, Integer qty,
			Integer info)
	{
		// A null info is logged as an empty string.
		logTransaction(sProductUID, sNumber, sDescription, qty, info == null ? "" : info.toString());
	}

	public void logTransaction(String sProductUID, String sNumber, String sDescription, Integer qty,
			String info)
	{
		m_instrumentation.logTransaction(sProductUID, sNumber, sDescription, qty, info);
	}

	public void uploadTransactionLog(String sProductUID) throws UpdateServiceException
	{
		m_instrumentation.uploadTransactions(sProductUID);
	}

	/**
	 * The folder the transaction logs are kept in: the product base dir, else the agent's home.
	 */
	public String getDatabaseDir()
	{
		return m_basedir != null ? m_basedir : Util.getHome();
	}

	//
	// IUSAgent
	//
	public INotificationCollection getNotificationCollection(String sProductUID) throws UpdateServiceException
	{
		m_engine.setActiveInstance(getActiveInstance(sProductUID));
		// The same retrieval as GetMessages, without passing the base dir or headers to the
		// results.
		return m_engine.RetrieveNotifications(getProps(sProductUID), false, m_filter);
	}

	/**
	 * Shows the messages whose UI type has one of the flags (all of them for 0).
	 */
	public boolean showNotifications(String sProductUID, int iFlags) throws UpdateServiceException
	{
		IMessages all = retrieveForDisplay(sProductUID);
		Messages messages = new Messages();
		for (int i = 0; i < all.getlength(); i++)
		{
			// Flags of 0 keep every message; otherwise a message needs at least one shared bit.
			if (iFlags == 0 || (all.item(i).getUIType() & iFlags) != 0)
				messages.addMessage((Message) all.item(i));
		}
		return showMessages(getProps(sProductUID), messages);
	}

	public boolean isConnectedToNotificationServer(String sProductUID)
	{
		return IsConnected(sProductUID);
	}

	public void register(String sProductUID, String sVersion, String sBaseDir, String sInstance,
			String sProductName)
	{
		// The stored language is reused, and RegisterEx turns an empty one into 1033.
		String sLanguage = getProps(sProductUID).getProperty("Language");
		RegisterEx(sProductUID, sVersion, sLanguage, sInstance);
		// These steps run even when RegisterEx returned early for an instance that was already
		// registered.
		if (sProductName != null)
			getProps(sProductUID).setProperty(PRODUCT_NAME, sProductName);
		if (sBaseDir != null && sBaseDir.length() > 0)
			setProductBaseDir(sBaseDir);
	}

	public void unRegister(String sProductUID, String sInstance)
	{
		UnRegister(sProductUID, sInstance);
	}

	public void setNotificationServerURL(String sProductUID, String sURL)
	{
		SetHost(sProductUID, sURL);
	}

	public String getNotificationServerURL(String sProductUID)
	{
		return getProps(sProductUID).getProperty("Server");
	}

	public boolean hasIntervalElapsed(String sProductUID)
	{
		return HasIntervalElapsed(sProductUID);
	}

	public void setValue(String sProductUID, String sName, String sValue)
	{
		setProperty(sProductUID, sName, sValue);
	}

	public String getValue(String sProductUID, String sName)
	{
		return getProperty(sProductUID, sName);
	}

	/**
	 * Stores the interval, given in seconds, as ScheduleInterval days (a fraction when needed).
	 */
	public void setIntervalElapse(String sProductUID, long lSeconds)
	{
		String sDays;
		// For example 86400 s is stored as "1" and 43200 s as "0.5", because only whole days are
		// written as integers.
		if (lSeconds % (DAY / 1000) == 0)
			sDays = Long.toString(lSeconds / (DAY / 1000));
		else
			sDays = Double.toString((double) lSeconds / (DAY / 1000));
		getProps(sProductUID).setProperty("ScheduleInterval", sDays);
	}

	/**
	 * The ScheduleInterval days in seconds; 0 when unset.
	 */
	public long getIntervalElapse(String sProductUID)
	{
		try
		{
			// For example "0.5" gives 0.5 × 86400 = 43200 s; an empty or unreadable value throws
			// NumberFormatException and yields 0.
			return Math.round(Double.parseDouble(getProps(sProductUID).getProperty("ScheduleInterval").trim())
					* (DAY / 1000));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
