/*
 * Wraps one Message, built from the given update service properties, and exposes its fields
 * through string-valued property keys. getProperty turns numbers and booleans into text, and the
 * copyNotification overload that takes a Notification parses that text back, so a change to one
 * side must be matched on the other. Download, install, cancel, listener and authentication calls
 * go straight to the same Message. The type checks read bit flags from the Message type, and both
 * copy methods call initCallout only after every field has been set.
 */
package isus;

import isus.shared.UpdateServiceProperties;

public class Notification implements INotification
{

    /**
     * The only state; it is assigned once in the constructor and never replaced, so every call
     * here reads or changes the same Message.
     */
    private Message MSG;

  /**
   * Initializes a new instance of the Notification class.
   */
  public Notification(UpdateServiceProperties updServiceProps) 
  {
    // The properties are handed to the Message, and getUpdateServiceProperties later returns them
    // from it; NotificationList relies on this to build a copy with the same properties.
    MSG = new Message(updServiceProps);
  }

  /**
   * Returns a requested Notification property
   */
  public String getProperty(NotificationProperty propName)
  {

    // Keys are compared with ==, which works because NotificationProperty has a private
    // constructor and its only instances are its static constants. A null key matches nothing and
    // gets "". Unmatched keys also get "", including NP_ELEVATION_REQUIRED. Numeric fields are
    // formatted with toString: a download size of 1024 comes back as "1024.0" because it goes
    // through Double, while a type of 17 comes back as "17".
    if(propName == NotificationProperty.NP_TITLE)
      return MSG.getTitle();
    else if(propName == NotificationProperty.NP_DOWNLOAD_URL)
      return MSG.getDownloadURL();
    else if(propName == NotificationProperty.NP_PRODUCT_CODE)
      return MSG.getProductCode();
    else if(propName == NotificationProperty.NP_PRODUCT_VERSION)
      return MSG.getDisplayVersion();
    else if(propName == NotificationProperty.NP_ID)
      return MSG.getMsgID();
    else if(propName == NotificationProperty.NP_PRODUCT_NAME)
      return MSG.getProductName();
    else if(propName == NotificationProperty.NP_DOWNLOAD_SIZE)
      return new Double(MSG.getDownloadSizeEx()).toString();
    else if(propName == NotificationProperty.NP_COMMAND_LINE)
      return MSG.getCommandLine();
    else if(propName == NotificationProperty.NP_TARGETDIR)
      return MSG.getTargetDir();
    else if(propName == NotificationProperty.NP_ADDITIONAL_INFO_URL)
      return MSG.getDetailsURL();
    else if(propName == NotificationProperty.NP_DESCRIPTION)
      return MSG.getDetails();
    else if(propName == NotificationProperty.NP_CATEGORY)
      return MSG.getCategory();
    else if(propName == NotificationProperty.NP_LOCAL_FILENAME)
      return MSG.getLocalFileName();
    else if(propName == NotificationProperty.NP_BASKET_PRIORITY)
      return new Integer(MSG.getBasketPriority()).toString();
    else if(propName == NotificationProperty.NP_BASKETABLE)
      return new Boolean(MSG.getBasketable()).toString();
    else if(propName == NotificationProperty.NP_INSTALL_PACKAGE_TYPE)
      return new Integer(MSG.getMediaType()).toString();
    else if(propName == NotificationProperty.NP_AUTHENTICATION_REQUIRED)
      return new Integer(MSG.getAuthID()).toString();
    else if(propName == NotificationProperty.NP_INSTALL_INSTRUCTIONS)
      return MSG.getDescription();
    else if(propName == NotificationProperty.NP_TYPE)
      return new Integer(MSG.getType()).toString();
    else if(propName == NotificationProperty.NP_AUTHENTICATION_QUESTION)
      return MSG.getAuthenticateMessage();
    else if(propName == NotificationProperty.NP_AUTHENTICATION_NOT_ENTITLED_MSG)
      return MSG.getAuthenticationFailedMessage();
    else if(propName == NotificationProperty.NP_AUTHENTICATION_INFO_URL)
      return "";
    else if(propName == NotificationProperty.NP_CALLOUT_URL)
      return MSG.getCalloutURL();
    else if(propName == NotificationProperty.NP_CALLOUT_TEMP)
      return MSG.getCallout();
    else if(propName == NotificationProperty.NP_SECURITY_TYPE)
      return MSG.getSecurityType();
    else if(propName == NotificationProperty.NP_SECURITY_SIGNATURE)
      return MSG.getSecuritySignature();
    else if(propName == NotificationProperty.NP_START_DATE)
      return MSG.getStartDate();
    else if(propName == NotificationProperty.NP_EXPIRE_DATE)
      return MSG.getExpireDate();
    else if(propName == NotificationProperty.NP_NEW)
      return "";
    else if(propName == NotificationProperty.NP_HIDDEN)
      return "";
    else if(propName == NotificationProperty.NP_SECONDARY_URL)
      return MSG.getSDURL();
    else if(propName == NotificationProperty.NP_DOWNLOAD_TYPE)
      return new Integer(MSG.getDownloadType()).toString();
    else if(propName == NotificationProperty.NP_DBVERSION_ID)
      return MSG.getVersionid();
    else if(propName == NotificationProperty.NP_PRODUCT_DISPLAY_NAME)
      return MSG.getProductDisplayName();
    else
      return "";
  }

  /**
   * Allows to set Notification property
   */
  public void setProperty(NotificationProperty propName,String propValue)
  {
    // Only these three keys are written; any other key, null included, is ignored without an
    // error.
    if(propName == NotificationProperty.NP_DOWNLOAD_URL)
      MSG.setDownloadURL(propValue);
    else if (propName == NotificationProperty.NP_AUTHENTICATION_QUESTION)
      MSG.setAuthenticateMessage(propValue);
    else if (propName == NotificationProperty.NP_AUTHENTICATION_NOT_ENTITLED_MSG)
      MSG.setAuthenticationFailedMessage(propValue);
  }

  /**
   * Downloads the file and installs the notification.
   */
  public boolean downloadAndExecute(boolean asService)
  {
    // Returns whatever the Message reports for the combined download and install.
    return MSG.DownloadAndInstall(asService);
  }


  /**
   * Downloads file associated with notification to the target directory.
   */
  public boolean download(String targetDirectory, boolean newFileName)
  {
    return MSG.Download(targetDirectory,newFileName);
  }

  /**
   * Executes notification.
   */
  public void execute() 
  {
    MSG.Install();
  }

  /**
   * Cancels file download started by Download or DownloadAndExecute
   * methods.
   */
  public void cancelDownload()
  {
    MSG.CancelDownload();
  }

  /**
   * Adds listener for update events.
   */
  public void addUpdateListener(IUpdateEvents listener)
  {
    MSG.addUpdateListener(listener);
  }
  
  /**
   * Removes listener for update events.
   */
  public void removeUpdateListener(IUpdateEvents listener)
  {
    MSG.removeUpdateListener(listener);
  }

  /**
   * Authenticates the selected notification on the Update Server.
   */
  public long authenticate(String[][] authParams,StringBuffer authMessage)
  {
      // The parameter table and message buffer are passed to the Message unchanged, and its long
      // result is returned as is.
      return this.MSG.Authenticate(authParams, authMessage);

  }
  
  /**
   * Returns array of parameters that needs to be set
   * before authentication on the Update Server.
   */
  public String[][] getAuthenticationParameters()
  {
    return this.MSG.GetAuthenticationParameters();
  }

  /**
   * Has the same target-directory and new-file-name arguments as download and returns the
   * Message's int result unchanged.
   */
  public int fileSynchronization(String targetDir, boolean bCreateNewFileName)
  {
    return MSG.FileSynchronization(targetDir,bCreateNewFileName);
  }

  /**
   * Returns true if notification is informing about future use
   * of some software otherwise returns false.
   */
  public boolean isNextUse()
  {
    // Tests only bit 0x10, so other bits do not matter: types 0x10 and 0x13 both return true.
    if((MSG.getType() & 0x10) != 0)
      return true;
    else
      return false;
  }

  /**
   * Returns true if notification is informing about new
   * version of some softwere otherwise returns false.
   */
  public boolean isUpdate()
  {
    int type = MSG.getType(); 
    // Type exactly 0x10 is an update even though bit 0x1 is clear. Otherwise bit 0x1 decides: 0x11
    // gives true through the bit test, while 0x12 gives false here even though isNextUse returns
    // true for it.
    if(type == 0x10)
      return true;
    else
    {
      if((type & 0x1) != 0)
        return true;
      else
        return false;
    }
  }

  /**
   * Returns true if notification is informing about 
   * something else than update otherwise returns false.
   */
  public boolean isMessage()
  {
    // Tests only bit 0x2, so the flags are not exclusive: type 0x3 makes both isUpdate and
    // isMessage true.
    if((MSG.getType() & 0x2) != 0)
      return true;
    else
      return false;
  }

  /**
   * Returns notification update service properties.
   */
  public UpdateServiceProperties getUpdateServiceProperties()
  {
    return MSG.getUpdateServiceProperties();
  }

  /**
   * Copies other notification
   */
  public void copyNotification(Notification sourceNotification)
  {
    // Every value is read as text through getProperty, so numeric and boolean fields must survive
    // a round trip through their string form.
    MSG.setTitle( sourceNotification.getProperty(NotificationProperty.NP_TITLE) );
    MSG.setDownloadURL( sourceNotification.getProperty(NotificationProperty.NP_DOWNLOAD_URL) );
    MSG.setProductCode( sourceNotification.getProperty(NotificationProperty.NP_PRODUCT_CODE) );
    MSG.setDisplayVersion( sourceNotification.getProperty(NotificationProperty.NP_PRODUCT_VERSION) );
    MSG.setMsgID( sourceNotification.getProperty(NotificationProperty.NP_ID) );
    // The Double parse below then drops any fraction through intValue: "1536.7" becomes 1536.
    MSG.setProductName( sourceNotification.getProperty(NotificationProperty.NP_PRODUCT_NAME) );
    // the download size property is formatted as a double
    MSG.setDownloadSize( new Double(sourceNotification.getProperty(NotificationProperty.NP_DOWNLOAD_SIZE)).intValue() );
    // Command line, target directory and details URL are copied as plain text with no conversion.
    MSG.setCommandLine( sourceNotification.getProperty(NotificationProperty.NP_COMMAND_LINE) );
    MSG.setTargetDir( sourceNotification.getProperty(NotificationProperty.NP_TARGETDIR) );
    MSG.setDetailsURL( sourceNotification.getProperty(NotificationProperty.NP_ADDITIONAL_INFO_URL) );
    MSG.setDescription( sourceNotification.getProperty(NotificationProperty.NP_INSTALL_INSTRUCTIONS) );
    MSG.setCategory( sourceNotification.getProperty(NotificationProperty.NP_CATEGORY) );
    MSG.setLocalFileName( sourceNotification.getProperty(NotificationProperty.NP_LOCAL_FILENAME) );
    // new Integer(String) throws NumberFormatException if the source text is not a whole number.
    // Basket priority, package type, type and download type are all parsed this way.
    MSG.setBasketPriority( new Integer(sourceNotification.getProperty(NotificationProperty.NP_BASKET_PRIORITY)) );
    // new Boolean(String) gives true only for "true" in any letter case; any other text, empty
    // included, gives false.
    MSG.setBasketable( new Boolean(sourceNotification.getProperty(NotificationProperty.NP_BASKETABLE)) );
    MSG.setMediaType( new Integer(sourceNotification.getProperty(NotificationProperty.NP_INSTALL_PACKAGE_TYPE)) );
    // The authentication id is passed on as the decimal text that getProperty produced, not parsed
    // back to an int.
    MSG.setAuthID( sourceNotification.getProperty(NotificationProperty.NP_AUTHENTICATION_REQUIRED) );
    // NP_INSTALL_INSTRUCTIONS reads getDescription and NP_DESCRIPTION reads getDetails, so each
    // field is restored in place from the property that reads it.
    MSG.setDetails( sourceNotification.getProperty(NotificationProperty.NP_DESCRIPTION) );
    MSG.setType( new Integer(sourceNotification.getProperty(NotificationProperty.NP_TYPE)) );

    MSG.setAuthenticateMessage(sourceNotification.getProperty(NotificationProperty.NP_AUTHENTICATION_QUESTION));
    MSG.setAuthenticationFailedMessage(sourceNotification.getProperty(NotificationProperty.NP_AUTHENTICATION_NOT_ENTITLED_MSG));

    // The callout content uses its own key, NP_CALLOUT_TEMP (code 55), apart from the callout URL
    // key.
    MSG.setCallout( sourceNotification.getProperty(NotificationProperty.NP_CALLOUT_TEMP));
    MSG.setCalloutURL( sourceNotification.getProperty(NotificationProperty.NP_CALLOUT_URL) );
    MSG.setSecurityType( sourceNotification.getProperty(NotificationProperty.NP_SECURITY_TYPE) );
    MSG.setSecuritySignature( sourceNotification.getProperty(NotificationProperty.NP_SECURITY_SIGNATURE) );
    MSG.setStartDate( sourceNotification.getProperty(NotificationProperty.NP_START_DATE) );
    MSG.setExpireDate( sourceNotification.getProperty(NotificationProperty.NP_EXPIRE_DATE) );
    MSG.setSDURL( sourceNotification.getProperty(NotificationProperty.NP_SECONDARY_URL) );
    MSG.setDownloadType( new Integer(sourceNotification.getProperty(NotificationProperty.NP_DOWNLOAD_TYPE)));
    MSG.setVersionid( sourceNotification.getProperty(NotificationProperty.NP_DBVERSION_ID) );
    MSG.setProductDisplayName( sourceNotification.getProperty(NotificationProperty.NP_PRODUCT_DISPLAY_NAME) );

    // Runs last, after callout, callout URL and every other field have been copied, so it works on
    // the copied values.
    MSG.initCallout();
  }

  /**
   * Copies other notification
   */
  public void copyNotification(Message sourceNotification)
  {
    // Reads the source Message's getters directly, so no field goes through the string round trip
    // used by the other overload.
    MSG.setTitle( sourceNotification.getTitle() );
    MSG.setDownloadURL( sourceNotification.getDownloadURL() );
    MSG.setProductCode( sourceNotification.getProductCode() );
    MSG.setDisplayVersion( sourceNotification.getDisplayVersion() );
    MSG.setMsgID( sourceNotification.getMsgID() );
    MSG.setProductName( sourceNotification.getProductName() );
    // The download size goes straight from getDownloadSizeEx to setDownloadSize, with no Double
    // parsing or truncation.
    MSG.setDownloadSize( sourceNotification.getDownloadSizeEx() );
    MSG.setCommandLine( sourceNotification.getCommandLine() );
    MSG.setTargetDir( sourceNotification.getTargetDir() );
    MSG.setDetailsURL( sourceNotification.getDetailsURL() );
    // Description and details are copied by their matching getters here, with no key mapping in
    // between.
    MSG.setDescription( sourceNotification.getDescription() );
    MSG.setCategory( sourceNotification.getCategory() );
    MSG.setLocalFileName( sourceNotification.getLocalFileName() );
    MSG.setBasketPriority( sourceNotification.getBasketPriority() );
    MSG.setBasketable( sourceNotification.getBasketable() );
    MSG.setMediaType( sourceNotification.getMediaType() );
    MSG.setAuthID( sourceNotification.getAuthID() );
    MSG.setDetails( sourceNotification.getDetails() );
    MSG.setType( sourceNotification.getType() );
    
	MSG.setAuthenticateMessage(sourceNotification.getAuthenticateMessage());
	MSG.setAuthenticationFailedMessage(sourceNotification.getAuthenticationFailedMessage());

    MSG.setCallout( sourceNotification.getCallout());
    MSG.setCalloutURL( sourceNotification.getCalloutURL() );
    MSG.setSecurityType( sourceNotification.getSecurityType() );
    MSG.setSecuritySignature( sourceNotification.getSecuritySignature() );
    MSG.setStartDate( sourceNotification.getStartDate() );
    MSG.setExpireDate( sourceNotification.getExpireDate() );
    MSG.setSDURL( sourceNotification.getSDURL() );
    MSG.setDownloadType( sourceNotification.getDownloadType() );
    MSG.setVersionid( sourceNotification.getVersionid() );
    MSG.setProductDisplayName( sourceNotification.getProductDisplayName() );

    // As in the other overload, this is called only after all fields are copied.
    MSG.initCallout();
  }
}
