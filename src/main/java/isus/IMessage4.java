package isus;

/**
 * These constants repeat the IMessage values; both sets must keep the same numbers or the flag
 * checks will disagree.
 */
public interface IMessage4 extends IMessage3 {
	
	/**
	 * These UI bits have the same values as in IMessage.
	 */
	public static final int UICritical   = 0x01;
	public static final int UISchedule   = 0x02;
	public static final int UIInstallEnd = 0x04;
	public static final int UIManual     = 0x08;
	
	/**
	 * These download types have the same values as in IMessage.
	 */
	public final int DOWNLOADTYPE_DEFAULT = 0;
	public final int DOWNLOADTYPE_DTP = 1;
	
	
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
	 * Same contract as IMessage.getAuthID.
	 */
	public int getAuthID();

	/**
	 * Same contract as IMessage.getMediaType.
	 */
	public int getMediaType();

	/**
	 * Same contract as IMessage.getDownloadType.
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

}
