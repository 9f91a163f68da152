package isus;

/**
 * The UI constants are single bits, so one int can hold several of them with OR.
 */
public interface IMessage

{
	
	/**
	 * Each UI flag below is one bit: 0x01, 0x02, 0x04, 0x08.
	 */
	public static final int UICritical   = 0x01;
	public static final int UISchedule   = 0x02;
	public static final int UIInstallEnd = 0x04;
	public static final int UIManual     = 0x08;
	
	/**
	 * Values returned by getDownloadType.
	 */
	public final int DOWNLOADTYPE_DEFAULT = 0;
	public final int DOWNLOADTYPE_DTP = 1;
	
	/**
	 * @param url Sets the download url for this message.
	 */
	public void setDownloadURL(String url);
	
	/**
	 * @return The download url for this message.
	 */
	public String getDownloadURL();
	
	/**
	* @return The name assocaited with this message.
	*/
	public String getName();
	
	/**
	 * @return The title of this message
	 */
	public String getTitle() ;
	
	/**
	 * @return The description associated with this message.
	 */
	public String getDescription() ;
	
	/**
	 * @return The command line associated with this message
	 */
	public String getCommandLine() ;
	
	/**
	 * @return The filter key associatedd with this message
	 */
	
	public String getFilterKey() ;
	
	/**
	 * @return The message id asscoaited with this message.
	 */
	public String getMsgID() ;
	
	/**
	 * @return The download size required to get this message off the network.
	 */
	public int getDownloadSize() ;
	
	/**
	 * Returns the message category that setMsgCategoryFilter matches against.
	 */
	public String getCategory() ;
	
	/**
	 * @return The type of message.
	 */
	public int getType() ;

	/**
	 * Returns the product code that the message belongs to.
	 */
	public String getProductCode();
	 /**
	 * @return The display version of the product associated to this message.
	 */
	public String getDisplayVersion();
	
	 /**
	 * @return The Details URL associated to this message.
	 */
	public String getDetailsURL();
	
	/**
	 * @return The Details associated to this message.
	 */
	public String getDetails();
	
	/**
	 * @return The Target directory associated to this message.
	 */
	public String getTargetDir();
	/**
	 * Reports whether the message can be added to a basket.
	 */
	public boolean getBasketable();
	/**
	 * Gives the priority of this message within a basket.
	 */
	public int getBasketPriority();
	/**
	 * Gives the file name used for the local download.
	 */
	public String getLocalFileName();
	/**
	 * Gives the display name of the product.
	 */
	public String getProductName();
	/**
	 * Gives the download size as a double, unlike getDownloadSize, which returns an int.
	 */
	public double getDownloadSizeEx();
	
	/**
	 * Gives the start date as a string.
	 */
	public String getStartDate() ;
	/**
	 * Gives the expire date as a string.
	 */
	public String getExpireDate() ;
	
	/**
	 * Authenticates with the given parameters.
	 *
	 * @param authParameters  An array of string array containing name value pairs.
	 * @param FailedParam     Receives the name of the auth parameter which failed authentication.
	 * @return  The authentication result.
	 */
	public long Authenticate(String [][] authParameters, StringBuffer FailedParam);
	
	/**
	 * Get the authentication parameters as an array of name value pairs.
	 *
	 * @see Message
	 */
	 
	public String[][] GetAuthenticationParameters();
	
	/**
	 * Get the UIType of the message:
	 *  UICritical   = 0x01;
     *  UISchedule   = 0x02;
     *  UIInstallEnd = 0x04;
     *  UIManual     = 0x08;	 
	 *      
	 */
	public int getUIType();
	
	/**
	 * Get the version associated the message.
	 */
	public String getVersion();
	
	/**
	 * Returns the authentication ID of the message.
	 */
	public int getAuthID();

	/**
	 * Returns the media type of the message.
	 */
	public int getMediaType();

	/**
	 * Returns one of the DOWNLOADTYPE values.
	 */
	public int getDownloadType();
	
	/**
	 * <p>Set the values for authentication warning message. 
	 * </p>
	 * @param authWarning 
	 */
	public void setAuthenticateMessage(String authWarning);	
	/**
	 * @return return the authentication warning message that was set using the setAuthenticateMessage method.. 
	 */
	public String getAuthenticateMessage();

	/**
	 * <p>Set the values for authentication error message thay may happen when downloading files. 
	 * </p>
	 * @param authErrMessage 
	 */
	public void setAuthenticationFailedMessage(String authErrMessage);	
	/**
	 * @return return the authentication error message that was set using the setAuthenticationFailedMessage method.. 
	 */
	public String getAuthenticationFailedMessage();

	/**
	 * Handle file synchronization request.
	 *
	 * @param repPath Root path to the location of the repository on the webserver.
	 * @param isSilent To indicate if silent downloading should happen.
	 * @return The synchronization result.
	 */
	public int FileSynchronization(String repPath, boolean isSilent);	
	
	/**
	 * Downloads and installs or executes the file.
	 * isSilent    Determines the UI to show on download
	 */
	public boolean DownloadAndInstall(boolean isSilent);

	/**
	 * Downloads the file associated with this message.
	 *
	 * @param targetDir Directory to download the file into
	 * @param overwriteLocalFile Overwrites the local version of the file.
	 */
	public boolean Download(String targetDir, boolean overwriteLocalFile);

	/**
	 * Installs the file associated with this message.
	 */
	public void Install();

	/**
	 * Cancels the download.
	 */
	public void CancelDownload();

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
	
}
