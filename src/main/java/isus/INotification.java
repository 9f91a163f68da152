package isus;

/**
 * Interface implemented by a notification object parsed from a server response.
 */
public interface INotification {
   /**
    * These UI bits match the IMessage values; only the naming differs.
    */
   final static int UI_CRITICAL = 0x01;
   final static int UI_SCHEDULE = 0x02;
   final static int UI_INSTALL_END = 0x04;
   final static int UI_MANUAL = 0x08;

   /**
    * These download types match the IMessage values.
    */
   final static int DOWNLOADTYPE_DEFAULT = 0;
   final static int DOWNLOADTYPE_DTP = 1;
   
   
   /**
    * Retrieve one of the Property enumeration types from a notification object
    * 
    * @param property The Property enumeration type requested
    * @return The value of the enumeration type requested
    */
	public String getProperty(NotificationProperty property);
	
	/**
	 * Set a notification property's value
	 * 
	 * @param property The Property enumeration type to set the value
	 * @param value The value of the enumeration type requested
	 */
	public void setProperty(NotificationProperty property, String value);

	/**
	 * Downloads and installs or executes the file.     
	 * 
	 * @param isSilent Determines the UI to show on download
	 */
	public boolean downloadAndExecute(boolean isSilent);

	/**
	 * Downloads the file associated with this message.
	 *
	 * @param targetDir Directory to download the file into
	 * @param overwriteLocalFile Overwrites the local version of the file.
	 */
	public boolean download(String targetDir, boolean overwriteLocalFile);

	/**
	 * Executes the file associated with this message.
	 */
	public void execute();

	/**
	 * Cancels the download.
	 */
	public void cancelDownload();

	/**
	 * Adds a download listener to this message
	 * @param listener Listener to add
	 */
	public void  addUpdateListener(IUpdateEvents listener);

	/**
	 * Removes a download listener
	 * @param listener Listener to remove
	 */
	public void removeUpdateListener(IUpdateEvents listener);
	
	/**
	 * Authenticates with the given parameters.
	 *
	 * @param authParameters  An array of string array containing name value pairs.
	 * @param FailedParam     Receives the name of the auth parameter which failed authentication.
	 * @return  The authentication result.
	 */
	public long authenticate(String [][] authParameters, StringBuffer FailedParam);
	
	/**
	 * Get the authentication parameters as an array of name value pairs.
	 *
	 * @see Message
	 */	 
	public String[][] getAuthenticationParameters();
	
	/**
	 * Handle file synchronization request.
	 *
	 * @param repPath Root path to the location of the repository on the webserver.
	 * @param isSilent To indicate if silent downloading should happen.
	 * @return The synchronization result.
	 */
	public int fileSynchronization(String repPath, boolean isSilent);
		
	/**
	 * Used to check if this notification is an Updated notification
	 * 
	 * @return true is this notification object represents a product update, false otherwise
	 */
	public boolean isUpdate();

	/**
	 * Used to check if this notification is an Notification of an Updated notification
	 * 
	 * @return true is this notification object represents a notification of a product update, 
	 * false otherwise
	 */
	public boolean isMessage();

	/**
	 * Used to check if thie notification is a "NextUse" notification
	 * @return true if this notification objec represents a NextUse Action, false otherwise
	 */
	public boolean isNextUse();
	
 	
}
