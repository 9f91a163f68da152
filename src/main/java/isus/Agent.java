/*
 * Wraps one AgentEx and forwards the IAgent, IAgent5 and IProfileManager calls to it. A static
 * initializer probes for classes to record the newest Java level from 1.0 to 1.4. DisplayMessages,
 * DisplayScheduledMessages, Register and getUserPreferences reach the delegate only when that
 * level is 1.2 or later. Several forwards also trace their arguments or results. main turns
 * command-line flags into a product id, an action and its arguments. It then builds an Agent and
 * registers, stores config properties, displays messages, or fetches messages and installs the
 * first one that qualifies.
 */
package isus;

import isus.shared.Tracer;
import isus.util.MessageBox;

import java.util.Arrays;
import java.util.Stack;

import javax.swing.LookAndFeel;

// Delegates to AgentEx, checking the Java version before the UI features
public class Agent implements IAgent, IAgent5, IProfileManager
{
    /**
     * Delegate created once per Agent; every interface method forwards here, so a new Agent always
     * starts with a fresh AgentEx.
     */
    private AgentEx m_agent = new AgentEx(); 
    /**
     * Written only by the static initializer, which leaves it at the highest JAVA_ constant whose
     * probe class loaded; CheckVersion and getJavaVersion read it.
     */
    private static String m_javaVersion;
    
    /**
     * Version labels are compared with equals in CheckVersion, where only the 1.2, 1.3 and 1.4
     * values pass.
     */
    static final String JAVA_1_0 = "1.0";
    static final String JAVA_1_1 = "1.1";
    static final String JAVA_1_2 = "1.2";
    static final String JAVA_1_3 = "1.3";
    static final String JAVA_1_4 = "1.4";
	
	
	/**
	 * Name of a system property; main sets it to "true" on the -appmenu path, and Browser's window
	 * listener exits the JVM on close only when it is present.
	 */
	static final String SHUT_DOWN = "SHUT_DOWN"; // used from the Browser
    
    static
    {
        // Each Class.forName throws when the class is absent, jumping to the empty catch, so the
        // field keeps the last level whose class loaded; e.g. a runtime with ThreadLocal but
        // without StrictMath stops at "1.2".
        try 
        {
            // Set before the first probe so the field is never null, even when the very first
            // lookup fails.
            m_javaVersion = JAVA_1_0;
            // Java 1.1 introduced the Void class
            Class.forName("java.lang.Void");
            m_javaVersion = JAVA_1_1;
            // Java 1.2 introduced the ThreadLocal class
             Class.forName("java.lang.ThreadLocal");
            m_javaVersion = JAVA_1_2;
            // Java 1.3 introduced the StrictMath class 
            Class.forName("java.lang.StrictMath");
            m_javaVersion = JAVA_1_3;
            // Java 1.4 introduced the CharSequence interface
            Class.forName("java.lang.CharSequence"); 
            m_javaVersion = JAVA_1_4;
        }
        catch (Throwable t)
        {
        }
    }
    
    /**
     * Uppercases the id, then splits exactly 32 characters as 8-4-4-4-12; e.g.
     * "f21f6c08a5a34233a2c01e561018d160" becomes "{F21F6C08-A5A3-4233-A2C0-1E561018D160}". A null
     * argument throws NullPointerException at toUpperCase.
     */
    static String convert2GUID(String sGUID)
    {
    	// turns a 32 digit id like F21F6C08A5A34233A2C01E561018D160
    	// into the braced GUID form
    	String sRet = sGUID.toUpperCase();
    	// The brace test looks at the argument, but the uppercased copy is what is returned, so
    	// "{abc}" comes back as "{ABC}".
    	if (sGUID.startsWith("{"))
    		return sRet;
    	
        // Any other length, including an empty string, is returned uppercased with no braces or
        // dashes, e.g. "abc" gives "ABC".
        if (sGUID.length() != 32)
        	return sRet;
        
    	sRet = "{" + sRet.substring(0,8)
    		+ "-" + sRet.substring(8,12)
    		+ "-" + sRet.substring(12,16)
    		+ "-" + sRet.substring(16,20)
    		+ "-" + sRet.substring(20) + "}";
    	
		return sRet;
    }    
    
    static String getJavaVersion()
    {
        return m_javaVersion;
    }
    
    /**
     * Starts from true and turns false only when the detected level is not 1.2, 1.3 or 1.4; the
     * dialog appears only for interactive callers.
     */
    boolean CheckVersion(boolean bInteractive)
    {
        boolean bRet = true;
        
                
        if ((m_javaVersion.equals(Agent.JAVA_1_2) == false)  &&
            (m_javaVersion.equals(Agent.JAVA_1_3) == false) &&
			(m_javaVersion.equals(Agent.JAVA_1_4) == false))
        {
            // Non-interactive callers (DisplayScheduledMessages, Register) fail silently;
            // interactive ones (DisplayMessages, getUserPreferences) show the dialog before
            // getting false.
            if (bInteractive)
            {
                MessageBox mb = new MessageBox("InstallShield Update Service", 1);
                mb.setText("Currently this feature is available only when the product is run using \nJava 1.4 and above.");
                mb.show();
            }
            bRet = false;
        }
        return bRet;
    }
    
    //
    // IAgent
    //
    public IMessages GetMessages(String sProductUID) throws UpdateServiceException
    {
        // Forwarded with no version check, unlike the display methods below.
        return m_agent.GetMessages(sProductUID);
    }

    public boolean DisplayScheduledMessages(String sProductUID) throws UpdateServiceException
    {
        boolean bRet = false;
        // The version check runs non-interactively here, so an old runtime yields false with no
        // dialog.
        if (CheckVersion(false) == true)
            bRet = m_agent.DisplayScheduledMessages(sProductUID);
        
        return bRet;        
    }

    public boolean DisplayMessages(String sProductUID) throws UpdateServiceException
    {
        boolean bRet = false;
        // Interactive check: on an old runtime the user sees the dialog and the method returns
        // false without reaching the delegate.
        if (CheckVersion(true) == true)
            bRet = m_agent.DisplayMessages(sProductUID);
        
        return bRet;
    }

    public boolean AutoUpdate(String sProductUID, boolean bInteractive, int iUIFlags)
        throws UpdateServiceException
    {
        return m_agent.AutoUpdate(sProductUID, bInteractive, iUIFlags);
    }

    public boolean AppUpdate(String sProductUID, int iAppUpdateType) throws UpdateServiceException
    {
        return m_agent.AppUpdate(sProductUID, iAppUpdateType);
    }

    /**
     * The delegate's result is returned unchanged; the trace line spells it as "true" or "false".
     */
    public boolean IsConnected(String sProductUID)
    {
        boolean bRet = m_agent.IsConnected(sProductUID);
        String s = "false";
        if (bRet) s = "true";
        Tracer.trace(this, "IsConnected(" + sProductUID + ") returned " + s);
        return bRet;
    }

    public void setProductBaseDir(String sProductUID)
    {
        Tracer.trace(this, "setProductBaseDir(" + sProductUID + ") called");
        m_agent.setProductBaseDir(sProductUID);
    }

    public void Register(String sGUID, String sProductVersion, String sProductLanguage)
    {
        Tracer.trace(this, "Register(" + sGUID + ", " + sProductVersion + ", " + sProductLanguage + ") called");
        // The call is traced before the check, so the log shows Register even when an old runtime
        // makes it return early.
        if (CheckVersion(false) == false)
            return;
        m_agent.Register(sGUID, sProductVersion, sProductLanguage);
    }

    public void SetHost(String sProductUID, String sServer)
    {
        Tracer.trace(this, "SetHost(" + sProductUID + ", " + sServer + ") called");
        m_agent.SetHost(sProductUID, sServer);
    }

    public void getUserPreferences(String sProductUID, LookAndFeel laf)
    {
        // Interactive check, so an old runtime shows the dialog and no preferences are fetched.
        if (CheckVersion(true) == false)
            return;
        m_agent.getUserPreferences(sProductUID, laf);
    }

    public boolean HasIntervalElapsed(String sProductUID)
    {
        boolean bRet = m_agent.HasIntervalElapsed(sProductUID);
        String s = "false";
        if (bRet) s = "true";
        Tracer.trace(this, "HasIntervalElapsed(" + sProductUID + ") returned " + s);
        return bRet;
    }

    public void SetMessageFilter(IMessageFilter filter)
    {
        m_agent.SetMessageFilter(filter);
    }

    public void setLookAndFeel(LookAndFeel laf)
    {
        m_agent.setLookAndFeel(laf);
    }
    
    /**
     * Prints usage to standard output; main calls it and returns at once whenever an argument is
     * malformed.
     */
    private static void syntax()
    {
        System.out.println("Syntax Error - Acceptable syntax below:");
        System.out.println("agent -p <PRODUCTUID> -[appmenu|appstart]");
        System.out.println("agent -r<PRODUCTUID>,<VERSION>");
    }

    public IProfileList profileEnum(String sSection)
    {
       return m_agent.profileEnum(sSection);
    }
    
    public void profileSetValue(String sSection, String sKey, String sName, String sValue)
    {
        m_agent.profileSetValue(sSection, sKey, sName, sValue);
    }

    public void profileClearValue(String sSection, String sKey, String sName)
    {
        m_agent.profileClearValue(sSection, sKey, sName);
    }

    public void profileAdd(String sSection, String sKey, long newValue)
    {
        m_agent.profileAdd(sSection, sKey, newValue);
    }

    public void profileDelete(String sSection, String sKey)
    {
        m_agent.profileDelete(sSection, sKey);
    }
    
    public void synchProfiles(String sProductCode) throws UpdateServiceException
    {
        m_agent.synchProfiles(sProductCode);
    }

    public void setMsgCategoryFilter(String[] filter)
    {
        m_agent.setMsgCategoryFilter(filter);
    }

    public void setMsgTypeFilter(int msgType)
    {
        m_agent.setMsgTypeFilter(msgType);
    }

    public String getDatabaseDir()
    {
        return  m_agent.getDatabaseDir(); 
    }

    public void setConfigProperties(String sProductUID, String sFile) 
    {        
        m_agent.setConfigProperties(sProductUID, sFile);
    }
    
    /**
     * Parses flags left to right. The action defaults to "-autoupdate" and arguments matching no
     * flag are ignored. The result drives a single Agent call sequence.
     */
    public static void main(String[] args)
    {
        Tracer.trace(null, "Agent run from command line.  Args: " + Arrays.asList(args));
        String productUID = ""; 
        String action = "-autoupdate";
        String fileName = "";           // only used with -cfg
        String sVersion = "";           // only used with -r
        String sLanguage = "1033";      // only used with -r
        String configurationArgs = "";
        
        // Arguments are pushed last to first so that pop returns them in command-line order and
        // peek serves as a one-argument look-ahead.
        Stack argStack = new Stack();
        // push args on the stack backwards, so they are in the same order you popd them.
        for (int i = args.length - 1; i >= 0; i--)
        {
            argStack.push(args[i]);
        }
        
        // pop everything off the stack
        while(!argStack.isEmpty())
        {
            String sLeft;

            sLeft =(String) argStack.pop();
            // -p needs a following value that does not start with '-'; the value is passed through
            // convert2GUID, so "-p abc" gives "ABC".
            if (sLeft.equals("-p"))
            {
                // On an empty stack the sentinel "-done" is used, so startsWith("-") treats a
                // missing value the same as a following flag and reports a syntax error.
                sLeft = argStack.empty() ? "-done" : (String) argStack.peek();
                if (sLeft.startsWith("-"))
                {
                   syntax();
                   return;
                }
                productUID = convert2GUID((String) argStack.pop());  
                continue;
            }
            else if (sLeft.equals("-appmenu"))
            {
              action = sLeft;
              continue;  
            }
            else if (sLeft.equals("-cfg"))
            {
              action = sLeft;
              if (argStack.empty())
              {
                  syntax();
                  return;
              }
              sLeft =(String) argStack.pop();
              fileName = sLeft;
              continue;  
            }
            else if (sLeft.equals("-i"))
            {
                // the args following -i, up to the next arg starting with '-',
                // are joined and passed on as the instance configuration
                sLeft = argStack.empty() ? "-done" : (String) argStack.peek();
                if (sLeft.startsWith("-"))
                {
                   syntax();
                   return;
                }
                
                // Example: "-i a b -p X" yields configurationArgs "a b"; the look-ahead stops at
                // "-p" without popping it, so the outer loop handles it next.
                StringBuffer sb = new StringBuffer(100);
                
                sb.append((String) argStack.pop());

                if (!argStack.empty()) {
                	sLeft = (String) argStack.peek();
                } else {
                	sLeft = "-done";
                }
                                	
                // look-ahead for args, stop when arg starts with '-'
                while(!sLeft.startsWith("-"))
                {
                    sb.append(" " + (String) argStack.pop());
                    if (!argStack.empty()) {
                    	sLeft = (String) argStack.peek();
                    } else {
                    	sLeft = "-done";
                    }
                }
            
                configurationArgs = sb.toString();
                continue;
            }
            // accept -r<PRODUCTUID>,<VERSION>[,<LANGUAGE>] for manual registration
            else if (sLeft.startsWith("-r"))
            {
                // A missing comma gives -1 and a syntax error; the id taken here is not passed
                // through convert2GUID. Example: "-rABC,2.0,1031" gives id "ABC", version "2.0"
                // and language "1031", while "-rABC,2.0" keeps language "1033".
                int i = sLeft.indexOf(",");
                if (i <= 0)
                {
                    syntax();
                    return;
                }
                action = "-r";
                productUID = sLeft.substring(2, i);
                sVersion  = sLeft.substring(i+1);
                i = sVersion.indexOf(",");
                if (i > 0)
                {
                    sLanguage = sVersion.substring(i+1);
                    sVersion = sVersion.substring(0, i);
                }
                
            }
        }
        
        // Parsing can only leave the action at -autoupdate, -appmenu, -cfg or -r, so in practice
        // an empty product id is what rejects a run, e.g. "-appmenu" alone prints the syntax.
        if ( (productUID.length() == 0) ||
             ( (action.equalsIgnoreCase("-appmenu") == false) &&
               (action.equalsIgnoreCase("-appstart") == false) &&
               (action.equalsIgnoreCase("-ns") == false) &&
               (action.equalsIgnoreCase("-cfg") == false) &&
               (action.equalsIgnoreCase("-r") == false)) &&
               (action.equalsIgnoreCase("-autoupdate") == false)
            )
        {
            syntax();
            return;
        }
        IAgent agent = new Agent();
        
        // The -i configuration is set as the active instance before registering; Register may
        // still return early on an old runtime.
        if ( action.equalsIgnoreCase("-r") )
        {
            agent.setActiveInstance(productUID, configurationArgs);
            agent.Register(productUID, sVersion, sLanguage);
        }
        else if ( action.equalsIgnoreCase("-cfg") )
        {
            agent.setConfigProperties(productUID, fileName);
        }
        else if ( action.equalsIgnoreCase("-appmenu") )
        {
            try
            {
                // Setting the property first means the message window opened by DisplayMessages
                // ends the process when closed.
                System.getProperties().put(Agent.SHUT_DOWN, "true");
                agent.setActiveInstance(productUID, configurationArgs);
                agent.DisplayMessages(productUID);
            }
            catch (UpdateServiceException e)
            {
                logException(e);
            }
        }
        else if (agent.IsConnected(productUID) == false)
        {
        }
        else
        {
            // Reached only for -autoupdate when IsConnected returned true; when it is false main
            // ends with no output.
            IMessages messages = null;
            try
            {
                agent.setActiveInstance(productUID, configurationArgs);     
                messages = agent.GetMessages(productUID);
            }
            catch ( UpdateServiceException use)
            {
                // A failed fetch is shown to the user, and the process exits with status 1.
                MessageBox mb = new MessageBox("InstallShield Update Service", 1);
                mb.setText("No Messages - reason : " + use.getMessage());
                mb.show();
                System.exit(1);
            }
            if (messages != null)
            {
            	// Only the first message whose type is exactly 1 or has bit 0x10 set is acted on,
            	// then the loop breaks; e.g. type 48 (0x30) qualifies but type 33 (0x21) does not.
            	for (int i=0; i<messages.getlength(); i++) 
            	{
            		IMessage msg = messages.item(i);
            		// install the first message of type 1 or carrying the 0x10 type flag
            		if (msg.getType() == 1 || (msg.getType() & 0x10) > 0)
            		{
            			if ( msg.getDownloadURL().startsWith("file://") )
            			    msg.Install();
            			else
            			    msg.DownloadAndInstall(false);
            			
            			break;
            		}
            	}
            }
            else
                System.out.println("Agent returned null messages");
        }
    }
    
    
    public void collectDefaultProfileData(String productUID) 
    {
        m_agent.collectDefaultProfileData(productUID);
    }
    
    public void logTransaction(String productUID, String msgID, String functionID, Integer result, Integer operationResult)
    {
        // A null Integer becomes an empty string; otherwise its decimal text is passed, matching
        // what the String overload forwards.
        m_agent.logTransaction(productUID, msgID, functionID, result, operationResult == null ? "" : operationResult.toString());
    }
    
    public void logTransaction(String productUID, String msgID, String functionID, Integer result, String operationResult)
    {
        m_agent.logTransaction(productUID, msgID, functionID, result, operationResult);
    }
    
    public void uploadTransactionLog(String productUID) throws UpdateServiceException
    {
        m_agent.uploadTransactionLog(productUID);
    }
    
    public void collectDefaultProfileData(String productUID, boolean bForceUpdate)
    {
        m_agent.collectDefaultProfileData(productUID, bForceUpdate);
    }

    private static void logException(Exception e)
    {
        // Wrapped so main's catch blocks trace the exception instead of letting it reach the
        // command line.
        Tracer.traceException(e);
    }
    public void setProperty(String productUID, String propertyName, String propertyValue)
    {
        m_agent.setProperty(productUID, propertyName, propertyValue);
    }
    public String getProperty(String productUID, String propertyName)
    {
        return m_agent.getProperty(productUID, propertyName);
    }

    public int setUserID(String userID)
    {
    	return m_agent.setUserID(userID);
    }
    
    public String getUserID()
    {
    	return m_agent.getUserID();
    }
    
    public void setActiveInstance(String productUID, String instanceID)
    {
	    m_agent.setActiveInstance(productUID, instanceID);
    }
    
    public IInstances EnumInstances(String productUID)
    {	
    	return m_agent.EnumInstances(productUID);
    }

    public void RegisterEx(String sProductUID, String sProductVersion, String sProductLanguage,
            String sInstanceID)
    {
    	m_agent.RegisterEx(sProductUID, sProductVersion, sProductLanguage, sInstanceID);
    }
	public void UnRegister(String sProductUID, String sInstanceID)
	{
		m_agent.UnRegister(sProductUID, sInstanceID);
	}	

	public boolean AutoUpdate(String sProductUID, boolean UIEnabled,
			int iUIFlags, IUpdateEvents updateEventListener)
			throws UpdateServiceException
	{
		return m_agent.AutoUpdate(sProductUID, UIEnabled, iUIFlags, updateEventListener);
	}

	public void setCentralHome(String cHome) 
	{
		m_agent.setCentralHome(cHome);
	}

    public String getVersion()
    {
        return m_agent.getVersion();
    }
}
