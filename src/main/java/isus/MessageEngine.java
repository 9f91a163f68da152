package isus;

import isus.rpc.RPCGetMessages;
import isus.rpc.RPCGetRules;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.w3c.dom.Element;

/**
 * Fetches messages from the server, runs each message's rule set through downloaded rule classes,
 * and keeps the messages that pass the rules and the caller's filter. m_proxy stays null until
 * runRule first runs.
 */
public class MessageEngine {
  private IMessageFilter m_filter;
  private String[] m_msgfilterCategories;
  private String m_currentinstance = "";
  private int m_msgfilterType;
  private Map m_header_map = null;
  private ProxyInfo m_proxy = null;

  public MessageEngine() {
  }
  
  public void setActiveInstance(String instanceId)
  {
      m_currentinstance = instanceId;
  }
  
  /**
   * Builds notifications for the active instance. Profiles are synced before the request. An
   * IOException from the request is only traced, so the method goes on with whatever GetResult
   * holds.
   */
  public NotificationCollection RetrieveNotifications(UpdateServiceProperties props, boolean cache, isus.IMessageFilter messageFilter) throws UpdateServiceException {
    NotificationCollection msgs = new NotificationCollection();

    // sync the profiles if necessary
    ProfileManager pm = new ProfileManager(props.getProductCode());
    if (pm.isUploadRequired()) {
      pm.synchProfiles();
    }
    // set the filter object to the user defined object
    m_filter = messageFilter;
    // run the rpc.
    RPCGetMessages rpc = new RPCGetMessages(props, false, "");
    rpc.setActiveInstance(m_currentinstance);
    try {
      rpc.Run(true);
    }
    catch (UpdateServiceException ue) {
      throw ue;
    }
    catch (IOException ex) {
      Tracer.traceException(ex);
    }
    String xml = rpc.GetResult();
    // Process the returned xml
    XMLGetMessages messagesxml = new XMLGetMessages(xml);
    // iterate over the messages, retrieving individual message data
    for (int k = 0; k < messagesxml.getCount(); k++) {
      // Defaults to true
      boolean includeMessage = true;
      // Each message starts from a fresh Message. Any field whose attribute is missing keeps that
      // Message's default.
      Message msg = new Message(props);
      // Get the download url for this message.
      msg.setDownloadURL(messagesxml.GetAttributeValue(k, "DownloadURL"));
      // Internally referred to as TITLE
      msg.setTitle(messagesxml.GetAttributeValue(k, "Title"));
      // the full description also called BODY
      msg.setDescription(messagesxml.GetAttributeValue(k, "Description"));
      // name of message category
      msg.setCategory(messagesxml.GetAttributeValue(k, "cattitle"));
      // command line to execute
      msg.setCommandLine(messagesxml.GetAttributeValue(k, "CommandLine"));
      // The messageID for this message
      msg.setMsgID(messagesxml.GetAttributeValue(k, "ID"));
      // set version id from xml
      msg.setVersionid(messagesxml.GetAttributeValue(k, "versionid"));
      // store product code from xml
      msg.setProductCode(messagesxml.GetAttributeValue(k, "productid"));
      // FILTER (for custom filtering)
      msg.setFilterKey(messagesxml.GetAttributeValue(k, "Filter"));
      // set the release name as display version
      msg.setDisplayVersion(messagesxml.GetAttributeValue(k, "rlsname"));
      // details URL
      msg.setDetailsURL(messagesxml.GetAttributeValue(k, "DetailsURL"));
      // details text
      msg.setDetails(messagesxml.GetAttributeValue(k, "Details"));
      // target directory
      msg.setTargetDir(messagesxml.GetAttributeValue(k, "TargetDir"));
      // set product name
      msg.setProductName(messagesxml.GetAttributeValue(k, "prname"));
      // set local file path
      msg.setLocalFileName(messagesxml.GetAttributeValue(k, "FilePath"));
      // security type
      msg.setSecurityType(messagesxml.GetAttributeValue(k, "SecurityType"));
      // security signature
      msg.setSecuritySignature(messagesxml.GetAttributeValue(k, "SecuritySignature"));
      // set start date
      msg.setStartDate(messagesxml.GetAttributeValue(k, "StartDate"));
      // set expire date
      msg.setExpireDate(messagesxml.GetAttributeValue(k, "ExpireDate"));
      // set base source URL
      msg.setLocalSyncDir(messagesxml.GetAttributeValue(k, "SDURL"));
      // set release name
      msg.setReleaseName(messagesxml.GetAttributeValue(k, "rlsname"));
      // set the version
      msg.setVersion(messagesxml.GetAttributeValue(k, "currlsid"));
      //set AUth info.
      msg.setAuthID(messagesxml.GetAttributeValue(k, "AuthID"));
      msg.setAuthenticateMessage(messagesxml.GetAttributeValue(k, "AuthMsgDisplay"));
      msg.setAuthenticationFailedMessage(messagesxml.GetAttributeValue(k, "AuthMsgFailed"));
      msg.setProductDisplayName(messagesxml.GetAttributeValue(k, "RlsDisplayName"));
      // set the ui for this message
      try {
        // Numeric attributes that are empty or not integers throw NumberFormatException. That is
        // swallowed, so the setter is skipped and the default stays.
        msg.setUIType(new Integer(messagesxml.GetAttributeValue(k, "UIType")));
      }
      catch (NumberFormatException n) {}
      // set basketable
      try {
        // Any non-zero value, not just 1, makes the message basketable. BasketPriority shares this
        // try: if Basketable fails to parse, the priority is not set either.
        int basketable = new Integer(messagesxml.GetAttributeValue(k, "Basketable")).intValue();
        if (basketable == 0) {
          msg.setBasketable(false);
        }
        else {
          msg.setBasketable(true);
        }
        // set basket priority
        msg.setBasketPriority(new Integer(messagesxml.GetAttributeValue(k, "BasketPriority")));
      }
      catch (NumberFormatException n) {}
      // type (bitmask)
      try {
        msg.setType(new Integer(messagesxml.GetAttributeValue(k, "Type")));
      }
      catch (NumberFormatException n) {}
      // download size (int)
      try {
        // Integer is tried first and decimal second. For example, "2048" is stored as an int and
        // "12.5" falls through to the double setter. If neither parses, the size is left unset.
        msg.setDownloadSize(new Integer(messagesxml.GetAttributeValue(k, "downloadsize")).intValue());
      }
      catch (NumberFormatException n) {
        try {
          msg.setDownloadSize( (new Double(messagesxml.GetAttributeValue(k, "downloadsize"))).doubleValue());
        }
        catch (NumberFormatException n2) {}
      }
      // set media type
      try {
        msg.setMediaType(new Integer(messagesxml.GetAttributeValue(k, "MediaType")));
      }
      catch (NumberFormatException n) {}
      // set download type
      try {
        msg.setDownloadType(new Integer(messagesxml.GetAttributeValue(k, "DownloadType")));
      }
      catch (NumberFormatException n) {}
      // set ruleset id
      int nRuleSetID = 0;
      try {
        // A missing or non-numeric RuleSetID leaves 0, which means no rule set.
        nRuleSetID = new Integer(messagesxml.GetAttributeValue(k, "RuleSetID"));
      }
      catch (NumberFormatException n) {}
      // MSGDELIVERED is reported only when a rule set exists and passes. Messages without a rule
      // set are included but not reported.
      if (nRuleSetID != 0) {
        includeMessage = runRule(props, msg, nRuleSetID);
        if (includeMessage) {
          msg.Report("MSGDELIVERED");
        }
      }
      else {
        includeMessage = true;
      }
      // now, execute any callback routines if they are defined.
      if (includeMessage) {
        // begin any message level callbacks
        if (messageFilter != null && msg.getFilterKey().length() != 0) {
          // The caller's filter is consulted only for messages with a non-empty Filter key.
          // Messages without one bypass it.
          includeMessage = messageFilter.IsMessageIncluded(msg);
        }
      } // end message level callbacks
      if (includeMessage) {
        // Callouts are downloaded only for messages that survived the rules and the filter.
        String xCalloutURL = messagesxml.GetAttributeValue(k, "CalloutURL");
        if (xCalloutURL.length() > 0) {
          // DownloadToTemp returns "" on a download failure, and that empty name is stored as the
          // callout.
          String xFname = DownloadToTemp(xCalloutURL);
          msg.setCalloutURL(xCalloutURL);
          // set the message callout class name
          msg.setCallout(xFname);
        }
        msgs.addNotification(msg);
      }
   } // end of the loop over the returned messages from server
    return msgs;
  }

  /**
   * Same flow as RetrieveNotifications, with two additions: the category and type filters run
   * before any rule, and each message is tagged with the active instance.
   */
  public Messages Retrieve(UpdateServiceProperties props, boolean cache, isus.IMessageFilter messageFilter) throws UpdateServiceException {
    Messages msgs = new Messages();

    // sync the profiles if necessary
    ProfileManager pm = new ProfileManager(props.getProductCode());
    if (pm.isUploadRequired()) {
      pm.synchProfiles();
    }
    // set the filter object to the user defined object
    m_filter = messageFilter;
    // run the rpc.
    RPCGetMessages rpc = new RPCGetMessages(props, false, "");
    rpc.setActiveInstance(m_currentinstance);
    try {
      rpc.Run(true);
    }
    catch (UpdateServiceException ue) {
      throw ue;
    }
    catch (IOException ex) {
      Tracer.traceException(ex);
    }
    String xml = rpc.GetResult();
    // Process the returned xml
    XMLGetMessages messagesxml = new XMLGetMessages(xml);
    // iterate over the messages, retrieving individual message data
    for (int k = 0; k < messagesxml.getCount(); k++) {
      // Defaults to true
      boolean includeMessage = true;
      Message msg = new Message(props);
      // Get the download url for this message.
      msg.setDownloadURL(messagesxml.GetAttributeValue(k, "DownloadURL"));
      // Internally referred to as TITLE
      msg.setTitle(messagesxml.GetAttributeValue(k, "Title"));
      // the full description also called BODY
      msg.setDescription(messagesxml.GetAttributeValue(k, "Description"));
      // name of message category
      msg.setCategory(messagesxml.GetAttributeValue(k, "cattitle"));
      // command line to execute
      msg.setCommandLine(messagesxml.GetAttributeValue(k, "CommandLine"));
      // The messageID for this message
      msg.setMsgID(messagesxml.GetAttributeValue(k, "ID"));
      // set version id from xml
      msg.setVersionid(messagesxml.GetAttributeValue(k, "versionid"));
      // store product code from xml
      msg.setProductCode(messagesxml.GetAttributeValue(k, "productid"));
      // FILTER (for custom filtering)
      msg.setFilterKey(messagesxml.GetAttributeValue(k, "Filter"));
      // set the release name as display version
      msg.setDisplayVersion(messagesxml.GetAttributeValue(k, "rlsname"));
      // details URL
      msg.setDetailsURL(messagesxml.GetAttributeValue(k, "DetailsURL"));
      // details text
      msg.setDetails(messagesxml.GetAttributeValue(k, "Details"));
      // target directory
      msg.setTargetDir(messagesxml.GetAttributeValue(k, "TargetDir"));
      // set product name
      msg.setProductName(messagesxml.GetAttributeValue(k, "prname"));
      // set local file path
      msg.setLocalFileName(messagesxml.GetAttributeValue(k, "FilePath"));
      // security type
      msg.setSecurityType(messagesxml.GetAttributeValue(k, "SecurityType"));
      // security signature
      msg.setSecuritySignature(messagesxml.GetAttributeValue(k, "SecuritySignature"));
      // set start date
      msg.setStartDate(messagesxml.GetAttributeValue(k, "StartDate"));
      // set expire date
      msg.setExpireDate(messagesxml.GetAttributeValue(k, "ExpireDate"));
      // set base source URL
      msg.setLocalSyncDir(messagesxml.GetAttributeValue(k, "SDURL"));
      // set release name
      msg.setReleaseName(messagesxml.GetAttributeValue(k, "rlsname"));
      // set the version
      msg.setVersion(messagesxml.GetAttributeValue(k, "currlsid"));
      //set AUth info.
      msg.setAuthID(messagesxml.GetAttributeValue(k, "AuthID"));
      msg.setAuthenticateMessage(messagesxml.GetAttributeValue(k, "AuthMsgDisplay"));
      msg.setAuthenticationFailedMessage(messagesxml.GetAttributeValue(k, "AuthMsgFailed"));
      // set the ui for this message
      try {
        msg.setUIType(new Integer(messagesxml.GetAttributeValue(k, "UIType")));
      }
      catch (NumberFormatException n) {}
      // set the instance id that this message targets
      msg.setInstance(m_currentinstance);
      
      // set basketable
      try {
        int basketable = new Integer(messagesxml.GetAttributeValue(k, "Basketable")).intValue();
        if (basketable == 0) {
          msg.setBasketable(false);
        }
        else {
          msg.setBasketable(true);
        }
        // set basket priority
        msg.setBasketPriority(new Integer(messagesxml.GetAttributeValue(k, "BasketPriority")));
      }
      catch (NumberFormatException n) {}
      // type (bitmask)
      try {
        msg.setType(new Integer(messagesxml.GetAttributeValue(k, "Type")));
      }
      catch (NumberFormatException n) {}
      // download size (int)
      try {
        msg.setDownloadSize(new Integer(messagesxml.GetAttributeValue(k, "downloadsize"))
                           .intValue());
      }
      catch (NumberFormatException n) {
        try {
          msg.setDownloadSize( (new Double(messagesxml.GetAttributeValue(k, "downloadsize"))).doubleValue());
        }
        catch (NumberFormatException n2) {}
      }
	  // set media type
      try {
        msg.setMediaType(new Integer(messagesxml.GetAttributeValue(k, "MediaType")));
      }
      catch (NumberFormatException n) {}
      // set download type
      try {
        msg.setDownloadType(new Integer(messagesxml.GetAttributeValue(k, "DownloadType")));
      }
      catch (NumberFormatException n) {}
      // set ruleset id
      int nRuleSetID = 0;
      try {
        nRuleSetID = new Integer(messagesxml.GetAttributeValue(k, "RuleSetID"));
      }
      catch (NumberFormatException n) {}
      // Check if the message matches any of the filter categories/filter types
      // if not supplied values default to 0
	  includeMessage = true;
      // With categories set, a message is kept only if one matches its category, ignoring case and
      // surrounding spaces. A null array keeps everything. An empty array never enters the loop,
      // so it also keeps everything.
      if (m_msgfilterCategories != null) {
      	for (int k1 = 0; k1 < m_msgfilterCategories.length; k1++) {
      		includeMessage = false;
      		if (m_msgfilterCategories[k1].trim().equalsIgnoreCase(msg.getCategory().trim())) {
      			includeMessage = true;
      			break;
      		}
      	}
      }
      if (includeMessage) {
      	// A type filter of 0 accepts all types; otherwise any shared bit matches. For example,
      	// filter 6 accepts type 2 or 4 but not type 1.
      	if (m_msgfilterType == 0 || ((m_msgfilterType & msg.getType()) != 0)) {
	        // Rules run only after the local filters pass. That way no rule class is downloaded
	        // and no MSGDELIVERED is reported for messages dropped locally.
	        if (nRuleSetID != 0) {
	            includeMessage = runRule(props, msg, nRuleSetID);
	            if (includeMessage) {
	              msg.Report("MSGDELIVERED");
	            }
	        }
	        else {
	            includeMessage = true;
	        }
	        if (includeMessage) {
	        	// now, execute any callback routines if they are defined.
	            // begin any message level callbacks
	            if (messageFilter != null && msg.getFilterKey().length() != 0) {
	              includeMessage = messageFilter.IsMessageIncluded(msg);
	            }
	            if (includeMessage) {
	              String xCalloutURL = messagesxml.GetAttributeValue(k, "CalloutURL");
	              if (xCalloutURL.length() > 0) {
	                String xFname = DownloadToTemp(xCalloutURL);
	                // set the message callout class name
	                msg.setCallout(xFname);
	              }
	              msgs.addMessage(msg);
	            }
	    	}
       	}
      }
   } // end of the loop over the returned messages from server
    return msgs;
  }

  /**
   * Sets the category filter for a msg.
   * @param val The new categories array
   */
  public void SetMsgCategoryFilter(String [] val){
  	m_msgfilterCategories = val;
  }
  
  /**
   * Sets the message type filter
   * @param val The new msg type filter
   */
  public void SetMsgTypeFilter(int val){
  	m_msgfilterType = val;
  }

  /**
   * Builds properties for the given product under Util.getHome() and evaluates the rule set
   * against the message.
   */
  public boolean runRule(String sProdID, Message msg, int nRuleSetID) throws
      UpdateServiceException {
    UpdateServiceProperties pp = new UpdateServiceProperties(Util.getHome(),
        sProdID);
    return runRule(pp, msg, nRuleSetID);
  }

  /**
   * Groups are alternatives and the rules inside a group must all pass. The first passing group
   * ends the search. This method also sets m_proxy, which DownloadToTemp then uses.
   */
  private boolean runRule(UpdateServiceProperties props, Message msg, int nRuleSetID) throws
      UpdateServiceException {
    // initialize the proxy object
    m_proxy = new ProxyInfo(props);
    // get the rules from the server, and execute them
    RPCGetRules rpc = new RPCGetRules(props, nRuleSetID);
    try {
      rpc.Run(true);
    }
    catch (UpdateServiceException ue) {
      throw ue;
    }
    catch (IOException ex) {
      Tracer.traceException(ex);
    }
    String xml = rpc.GetResult();
    boolean b = false;

    XMLWrapper rulesxml = new XMLWrapper(xml, "group");
    Element elem;
    long lGroups = rulesxml.getDocument().getElementsByTagName("group").getLength();
    // A rule set with no groups counts as passed.
    if (lGroups == 0) {
      return true;
    }
    for (int i = 0; i < lGroups; i++) {
      if (b) {
        break;
      }
      // A group with no rules leaves b true, so it passes.
      b = true;
      elem = rulesxml.getNthElementByTagName(rulesxml.getRootElement(), i, "group");
      int nRules = elem.getElementsByTagName("rule").getLength();
      for (int j = 0; j < nRules; j++) {
        if (!b) {
          break;
        }
        // b is cleared before each rule runs. A rule that throws any of the caught reflection
        // exceptions therefore fails its group.
        b = false;
        Element ruleElem = rulesxml.getNthElementByTagName(elem, j, "rule");
        String xfile = ruleElem.getAttribute("class");
        // A rule whose class is "type-error" fails its whole group at once.
        if (xfile.equalsIgnoreCase("type-error")) {
          b = false;
          break;
        }
        // instantiate a ruleclassloader object
        File f2 = new File(xfile);
        String xFileName = f2.getName();
        // The class name is the file name without its extension: "rules/CheckOS.class" gives
        // "CheckOS". A file name with no dot makes substring(0, -1) throw.
        String xClassName = xFileName.substring(0, xFileName.lastIndexOf('.'));
        File f = new File(DownloadToTemp(xfile));
        // A new loader per rule lets two rules define the same class name. A second defineClass of
        // one name in a single loader would throw LinkageError.
        RuleClassLoader rcl = new RuleClassLoader(this);
        try {
          Class c = rcl.loadClass(f, xClassName);
          // A rule class needs a public no-argument constructor and a public
          // ExecuteCondition(IMessage2, String) that returns a Boolean.
          Constructor constr = c.getConstructor(new Class[] {});
          Method executeCondition = c.getMethod("ExecuteCondition",
              new Class[] {IMessage2.class, String.class});
          Object rule = constr.newInstance(new Object[] {});
          String xCmd = ruleElem.getAttribute("command");
          Object parms[] = {msg, xCmd};
          b = ( (Boolean) executeCondition.invoke(rule, parms)).booleanValue();
        }
        catch (IllegalAccessException e) {
          Tracer.traceException( e);
        }
        catch (ClassNotFoundException e) {
          Tracer.traceException( e);
        }
        catch (InstantiationException e) {
          Tracer.traceException( e);
        }
        catch (NoSuchMethodException e) {
          Tracer.traceException( e);
        }
        catch (InvocationTargetException e) {
          Tracer.traceException( e);
        }
      } // end of j loop
    } // end of i loop
    return b;
  }

  /**
   * Downloads a URL into a new temp file and returns its absolute path, or "" on any IOException.
   */
  private String DownloadToTemp(String xURL) {
    try {
      String xFileName;
      File tempFile = null;
      // The temp suffix follows the URL's extension because RuleClassLoader.loadClass picks jar or
      // raw class handling by the ".jar" suffix.
      if (xURL.endsWith(".class")) {
        tempFile = File.createTempFile("tmp", ".class");
      } else if (xURL.endsWith(".jar")) {
        tempFile = File.createTempFile("tmp", ".jar");
      } else {
        tempFile = File.createTempFile("tmp", ".tmp");
      }

      // Get downloaded file name
      xFileName = tempFile.getAbsolutePath();
      FileOutputStream fos = new FileOutputStream(tempFile);
      int nRead;

      URL getURL = null;
      URLConnection conn = null;

      getURL = new URL(xURL);
      conn = getURL.openConnection();
      conn.setRequestProperty( "User-Agent", "ISUA 6.00MP Downloader" );
      if (conn == null) {
        return "";
      } else {
        // A proxy is applied only if runRule has already set m_proxy.
        if (m_proxy != null) {
          m_proxy.InitProxy(conn);
        }
        conn.setDefaultUseCaches(false);
        DataInputStream dis = new DataInputStream(conn.getInputStream());
        DataOutputStream out = new DataOutputStream(fos);
        byte[] buffer = new byte[10250];
        int nSize = 10240;
        // Copies in chunks of at most 10240 bytes until end of stream.
        while ( (nRead = dis.read(buffer, 0, nSize)) != -1) {
          out.write(buffer, 0, nRead);
        }
        dis.close();
        out.close();
        return xFileName;
      }
    }
    catch (IOException ex) {
      Tracer.traceException( ex);
      return "";
    }
  }

  public void setHeaders(Map props) {
    m_header_map = props;
  }

  /**
   * Loads one rule class, either from a raw .class file or from a jar. Its parent is the system
   * class loader, so rule classes can resolve IMessage2 and other application classes.
   */
  private static class RuleClassLoader extends ClassLoader {
    private final MessageEngine engine;

    private RuleClassLoader(MessageEngine engine) {
      this.engine = engine;
    }

    /**
     * Reads the whole file in a single read and throws if fewer bytes than the file length arrive.
     */
    private byte[] getBytes(String filename) throws IOException {
      File file = new File(filename);
      long len = file.length();
      byte[] raw = new byte[(int) len];
      FileInputStream fin = new FileInputStream(file);
      int r = fin.read(raw);
      fin.close();
      if (r != len) {
        throw new IOException("Can't read");
      }
      return raw;
    }

    /**
     * The bytes of a raw class file must declare exactly className, or defineClass rejects them.
     * Read failures surface as ClassNotFoundException with the IOException as cause.
     */
    public Class loadClass(File NewJar, String className) throws ClassNotFoundException {
      Class c;
      try {
        if (NewJar.toString().endsWith(".jar")) {
          // findClass takes only a class name, so the jar has to be recorded before the call.
          // Later lookups from the rule's own references also search this jar.
          m_fJarFile = NewJar;
          c = findClass(className);
        } else {
          byte[] raw = getBytes(NewJar.getAbsolutePath());
          // Create c from our array & convert to a class
          c = defineClass(className, raw, 0, raw.length);
        }

        // Resolve it (force loading of superclasses)
        resolveClass(c);
        return c;
      } catch (IOException ioe) {
        Tracer.traceException(ioe);
        throw new ClassNotFoundException(className, ioe);
      }
    }

    private File m_fJarFile;

    /**
     * Looks the class up inside m_fJarFile. Without a jar, or when the entry is absent, it throws
     * ClassNotFoundException.
     */
    public Class findClass(String sClass) throws ClassNotFoundException {
      boolean bExtracted = false;
      byte Bytes[] = null;

      if (m_fJarFile != null && m_fJarFile.isFile()) {
        //Open up the Jar.
        try {
          JarFile jFile = new JarFile(m_fJarFile);
          // Maps the dotted name to its jar entry path: "a.b.Rule" becomes "a/b/Rule.class".
          String sCF = sClass.replace('.', '/') + ".class";

          // find our file and stuff it into an input stream
          InputStream inStream = null;
          Enumeration iter = jFile.entries();
          while (iter.hasMoreElements()) {
            ZipEntry zE = (ZipEntry) iter.nextElement();
            if (sCF.equals(zE.getName())) {
              //Grab it right here.
              inStream = jFile.getInputStream(zE);

              // allocate enough space for reading
              int iSize = (int) zE.getSize();
              Bytes = new byte[iSize];

              // Read in data
              int iPos, iCount;
              // A single read may return fewer bytes, so this loops until the entry size is
              // reached or the stream ends.
              for (iPos = 0; iPos < iSize; iPos += iCount) {
                iCount = inStream.read(Bytes, iPos, iSize - iPos);
                // stop at end of stream
                if (iCount < 0) {
                  break;
                }
              }
              bExtracted = true;
              break;
            }
          }
          jFile.close();
        } catch (IOException e) {
          Tracer.traceException(e);
          bExtracted = false;
        }
      }

      //Ok, we got a collection of bytes, or maybe not...
      if (bExtracted) {
        return defineClass(sClass, Bytes, 0, Bytes.length);
      } else {
        throw new ClassNotFoundException();
      }
    }
  }
}
