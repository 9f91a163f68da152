package isus;

import javax.swing.LookAndFeel;

/**
 * Used to connect a client to the update server.
 */
public interface IAgent
{
	/**
	 * Get the version number of the agent.
	 */
	public String getVersion();	
	/**
	 * Return all messages associated with <code>productCode</code>.
	 *
	 * @param productCode	Name of the application to return messages for.
	 * @return				An <code>IMessages</code> instance
	 * @see					IMessages
	 * 
	 */
 	public IMessages GetMessages(String productCode) throws UpdateServiceException;
	/**
	 * Check for all type of messages. If any new messages are found, display those messages
	 * for the specified product. If no messages are found, display nothing. 
	 * 
	 * @param productCode	Application code used to identify user in server.
	 * @return 				true if there were scheduled messages, false if there were none.
	 */
	public boolean DisplayScheduledMessages(String productCode) throws UpdateServiceException; 
	/**
	 * Display any messages that are pending on the server. If no messages
	 * are found, nothing is displayed.
	 * 
	 * @param productCode	Application code used to identify user in server.
	 * @return 				true if there were messages, false if there were none.
	 */
	public boolean DisplayMessages (String productCode) throws UpdateServiceException;
	/**
	 * Runs the update check for productCode; skip_wancheck and uiFlags are passed through as
	 * given, with uiFlags holding the same UI flags as AppUpdate.
	 */
	public boolean AutoUpdate (String productCode, boolean skip_wancheck, int uiFlags) throws UpdateServiceException;
	/**
	 * Check for messages that originate from within the app,
	 * without prompting the user.
	 * 
	 * @param productCode	Application code used to identify user in server.
	 * @param uiFlags		Specifies the UI flags that are applicable to displaying
	 * 					the current message.
	 * @return 				true on success or false on failure.
	 */
	public boolean AppUpdate (String productCode, int uiFlags) throws UpdateServiceException;
	/**
	 * Is ISEngine currently connected to the server for <code>productCode</code>.
	 * 
	 * @param productCode	Application code on which the connection status is requested.
	 * @return 				true if ISEngine is connected to the server, false otherwise.
	 * 
	 */
	public boolean IsConnected(String productCode);
	/**
	 * Set base directory for clients product installation directory.
	 * 
	 * @param basedir	Full path of client's product directory.
	 */
	public void setProductBaseDir(String basedir);
	/**
	 * <p>Registers an application with the update server.
	 * @param productCode	Name of the application being registered
	 * @param  version 		Version of the application being registered.
	 * @param language	Language id of the application being registered (e.g. "1033").
	 */
	public void Register(String productCode, String version, String language);
	/**
	 * Points productCode at a different update server after it has been registered.
	 */
	public void SetHost(String productCode, String server) ;
	/**
	 * Loads the stored user preferences for productCode, using look for any UI shown.
	 */
	public void getUserPreferences(String productCode, LookAndFeel look) ;
	/**
	 * Reports whether the check interval for productCode has passed, so callers can skip server
	 * traffic until it does.
	 */
	public boolean HasIntervalElapsed(String productCode) ;	
	/** 
	 * Sets the filter to apply to products. 
	 *
	 * @param filter Enables or disables packages passed to this filter.
	 */
	public void SetMessageFilter(IMessageFilter filter);
	 /**
	 * <p>Set the look and feel for notifications and messages shown through this object.</p>
	 *
	 * @param look  The look and feel to use.
	 */
	public void setLookAndFeel(LookAndFeel look);

	
	/**
	 * Limits the messages handled to the given category names.
	 */
	public void setMsgCategoryFilter(String[] msgcategory);
	/**
	 * Limits the messages handled to the given type flags.
	 */
	public void setMsgTypeFilter(int msgtypes);
	
	/**
	 * Returns the <b>transactionLog</b> learning database directory.
	 * 
	 * @return Returns learning database directory as a String.
	 */
	public  String getDatabaseDir();
	/**
	 * Reads the file as properties into the settings of productCode.
	 */
	public void setConfigProperties(String productCode, String file);

	/**
	 * Collects all Profile data for the given collection name
	 * and put in the Transaction log.
	 * 
	 * @param collection Collection name for which data needs to be collected.
	 */

	public void collectDefaultProfileData(String collection);
	
	
	/**
	 * Allows for recollecting the default profile data either from a new sampling
	 * or from the profiling cache.
	 *
	 * @param collection Collection name for which data needs to be collected.
	 * @param bSampling True if the data is to be re-collected.
	 */
	public void collectDefaultProfileData(String collection, boolean bSampling);
	
	
	/**
	 * Logs a transaction for the given product.
	 * @param prodCode  name of the product.
	 * @param tranxNum  transaction number.
	 * @param desc      description on transaction.
	 * @param quantity  quantity of the transaction.
	 * @param description additional supporting information.
	 */
	public void logTransaction(String prodCode, String tranxNum, String desc, Integer quantity, Integer description);
	/**
	 * Sends the logged transactions for prodCode to the server and throws UpdateServiceException
	 * when the upload fails.
	 */
	public void uploadTransactionLog(String prodCode) throws UpdateServiceException;

	/**
	 * Logs a transaction for the given product.
	 * @param prodCode  name of the product.
	 * @param tranxNum  transaction number.
	 * @param desc      description on transaction.
	 * @param quantity  quantity of the transaction.
	 * @param description additional supporting information.
	 */
	public void logTransaction(String prodCode, String tranxNum, String desc, Integer quantity, String description);

	/**
	 * Stores value under name within the key section; getProperty reads it back with the same key
	 * and name pair.
	 */
	public void setProperty( String key,  String name, String value);

	/**
	 * Returns the value that setProperty stored for this key and name.
	 */
	public String getProperty( String key, String name);

	/**
	 * Sets the user ID that is recorded with transactions; the int result is a status code.
	 */
	public int setUserID(String userid);

	public String getUserID();

	/**
	 * Works like Register, but tags the registration with instancename so that one product can
	 * have several instances.
	 */
	public void RegisterEx(String productCode, String version, String language, String instancename);

	/**
	 * Chooses which registered instance of productCode later calls act on.
	 */
	public void setActiveInstance(String productCode, String instancename);

	/**
	 * Lists the registered instances of productCode.
	 */
	public IInstances EnumInstances(String productCode);

	/**
	 * Removes only the named instance of productCode.
	 */
	public void UnRegister(String productCode, String instancename) ;

	/**
	 * Works like AutoUpdate but also reports download and install progress to events.
	 */
	public boolean AutoUpdate(String productCode, boolean skip_wancheck, int uiFlags, IUpdateEvents events) 
		throws UpdateServiceException;

	/**
	 * Sets the central install home directory.
	 */
	public void setCentralHome(String home);

	/**
	 * The profile methods below mirror IProfileManager one for one.
	 */
	public IProfileList profileEnum(String profileName);
	public void profileSetValue(String profileName, String groupName, String itemName, String value);
	public void profileClearValue(String profileName, String groupName, String itemName);
	public void profileAdd(String profileName, String groupName, long retain);
	public void profileDelete(String profileName, String groupName);
	public void synchProfiles(String productcode) throws UpdateServiceException;
	
}
