package isus;

/**
 * This interface provides the methods that allow you to check for new
 * Notifications available for your product, access the ISEngine data, transaction, and profiling
 * logs, and manage the ISEngine environement.
 **/
public interface IUSAgent
{
   
	/**
	* Returns the NotificationCollection
	*/
	public INotificationCollection getNotificationCollection(String productCode) throws UpdateServiceException;
   
	/**
	* Checks for Notifications of all types. If any notifications are
	* found, displays them for the specified product.
	* If no notifications are found, nothing is displayed.
	* 
	* @param productCode Application code used to identify user on the server
	* @param flags       Specifies the UI flags that are applicable to displaying notifiactions available to the granularity requested in the call
	*/
	public boolean showNotifications(String productCode, int flags) throws UpdateServiceException;
   
	/**
	* Determines if ISEngine is currently connected to the notification
	* server for the specified product.
	*
	* @param productCode Product code for which the status is requested.
	* @return            True if connected, false otherwise.
	*/
	public boolean isConnectedToNotificationServer(String productCode);


	/**
	* Sets the base directory of the product
	*
	* @param basedir  Full path to client's product directory
	*/
	public void setProductBaseDir(String basedir);


	
	/**
	* Registers the application with the notification server. 
	* @param productCode Name of the application being registered
	* @param version     Version of the application being registered
	* @param basedir     Base directory of the application
	* @param instancename Name of the instance being registered
	* @param productname Name of the product
	*/
	public void register(String productCode, String version, String basedir, String instancename, String productname);
   
	/**
	* Specifies where the notification server is located.
	*
	* @param productCode   Name of the application from which to fetch messages
	* @param notifServerURL URL to connect the product code to in order to fetch messages.
	*/
	public void setNotificationServerURL(String productCode, String notifServerURL);
	
	/** 
	* Returns the host name of the currently configured server used for the specified product code
	*
	* @param productcode  Name of the product registered.
	* @return Host name of the notification server associated with the product code
	*/
	public String getNotificationServerURL(String productcode) ;
	
	/**
	* Verifies if the check-for-notification interval has expired or not.
	*
	* @param productCode Name of the application for which the interval elapses.
	* @return    True if the interval has elapsed, false otherwise.
	*/
	public boolean hasIntervalElapsed(String productCode) ;
	
	/**
	* Returns the path to the database file
	* @return The database path value.
	*/
	public  String getDatabaseDir();
		
	/**
	* Sets various ISEngine parameters.
	*
	* @param productCode Name of the application.
	* @param name		Name of the parameter that correspond to a known ISEngine parameter.
	* @param value      Value to assign to the parameter.
	*/
	public void setValue(String productCode, String name, String value);
	
	/**
	* Gets the various ISEngine parameter value.
	*
	* @param productCode Name of the application.
	* @param name Name of the parameter to fetch.
	* @return     Value of the parameter.
	*/
	public String getValue(String productCode, String name);
	
	/**
	* Sets a user identifier for the purposes of logging transactions in the server. 
	* This property is useful to identify the user that submits 
	* transactions to the server.
	*
	* @param userid User identifier
	*/
	public int setUserID(String userid);
	
	/**
	* @return Get the current User identifier
	*/
	public String getUserID();	
	
	/**
	* Unregisters the specified application with the server.
	*
	* @param productCode  Name of the application being registered
	* @param instancename Instance name which is to be unregistered.
	*/
	public void unRegister(String productCode, String instancename);

	/**
	* Set base directory of central csc installation.
	*
	* @param home  Full path to client's central installer home directory.
	*/
	public void setCentralHome(String home);
	
	/**
	* Set the minimum time interval in which an application checks for new messages from Server. 
	* interval should be specified in seconds.
	* @param productCode The product to set the interval for.
	* @param interval    the interval to set, in seconds.
	*/
	public void setIntervalElapse(String productCode, long interval);
	
	
	/**
	* Get current specified interval time. Return value is in seconds. 
	* @param productCode The product to get the interval for.
	*/
	public long getIntervalElapse(String productCode);
	
	/**
	* sets the active instance for the specified product.
	*
	* @param productCode Name of the application
	* @param instancename Name of the instance which is to be set active.
	*/
	public void setActiveInstance(String productCode, String instancename);
	
	
	/**
	* Constant used to specify that the resource is available at application start.
	*/
	int AppStart       = 0x01;
	
	/**
	*  This is to be used if the resource is available at the <b>end of an installation</b>.
	*/
	
	int EndOfInstall   = 0x04;

	/**
	* This is to be used if the resource is available under <b>application menu</b>.
	*/
	
	int AppMenu        = 0x08;
	
	/**
	*  Constant used to specify that the resource is available at the <b>begin of an installation</b>.
	*/
	
	int BeginInstall   = 0x10;
	
}
