/*
 * Defines the fixed set of property keys that Notification.getProperty and setProperty accept.
 * Because the constructor is private, the only instances are the static constants, so callers
 * compare keys by reference and never build new ones. Each key carries an int code that intValue
 * returns, but equality never uses that code.
 */
package isus;

public class NotificationProperty
{
  /**
   * Codes run without gaps from 0 here through 33 at NP_ELEVATION_REQUIRED; only NP_CALLOUT_TEMP
   * stands outside that range.
   */
  public static final NotificationProperty NP_TITLE                                 = new NotificationProperty(0);
  public static final NotificationProperty NP_DOWNLOAD_URL                          = new NotificationProperty(1);
  public static final NotificationProperty NP_PRODUCT_CODE                          = new NotificationProperty(2);
  public static final NotificationProperty NP_PRODUCT_VERSION                       = new NotificationProperty(3);
  public static final NotificationProperty NP_ID                                    = new NotificationProperty(4);
  public static final NotificationProperty NP_PRODUCT_NAME                          = new NotificationProperty(5);
  public static final NotificationProperty NP_DOWNLOAD_SIZE                         = new NotificationProperty(6);
  public static final NotificationProperty NP_COMMAND_LINE                          = new NotificationProperty(7);
  public static final NotificationProperty NP_TARGETDIR                             = new NotificationProperty(8);
  public static final NotificationProperty NP_ADDITIONAL_INFO_URL                   = new NotificationProperty(9);
  public static final NotificationProperty NP_DESCRIPTION                           = new NotificationProperty(10);
  public static final NotificationProperty NP_CATEGORY                              = new NotificationProperty(11);
  public static final NotificationProperty NP_LOCAL_FILENAME                        = new NotificationProperty(12);
  public static final NotificationProperty NP_BASKET_PRIORITY                       = new NotificationProperty(13);
  public static final NotificationProperty NP_BASKETABLE                            = new NotificationProperty(14);

  /**
   * The authentication keys here are read through Notification.getProperty, and the question and
   * not-entitled message can also be written through setProperty.
   */
  public static final NotificationProperty NP_INSTALL_PACKAGE_TYPE                  = new NotificationProperty(15);
  public static final NotificationProperty NP_AUTHENTICATION_REQUIRED               = new NotificationProperty(16);
  public static final NotificationProperty NP_INSTALL_INSTRUCTIONS                  = new NotificationProperty(17);
  public static final NotificationProperty NP_TYPE                                  = new NotificationProperty(18);
  public static final NotificationProperty NP_AUTHENTICATION_QUESTION               = new NotificationProperty(19);
  public static final NotificationProperty NP_AUTHENTICATION_NOT_ENTITLED_MSG       = new NotificationProperty(20);
  /**
   * Notification.getProperty always returns "" for this key and never asks the Message.
   */
  public static final NotificationProperty NP_AUTHENTICATION_INFO_URL               = new NotificationProperty(21);

  public static final NotificationProperty NP_CALLOUT_URL                           = new NotificationProperty(22);
  public static final NotificationProperty NP_SECURITY_TYPE                         = new NotificationProperty(23);
  public static final NotificationProperty NP_SECURITY_SIGNATURE                    = new NotificationProperty(24);
  public static final NotificationProperty NP_START_DATE                            = new NotificationProperty(25);
  public static final NotificationProperty NP_EXPIRE_DATE                           = new NotificationProperty(26);
  /**
   * getProperty also returns "" for NP_NEW and NP_HIDDEN without reading the Message.
   */
  public static final NotificationProperty NP_NEW                                   = new NotificationProperty(27);
  public static final NotificationProperty NP_HIDDEN                                = new NotificationProperty(28);
  public static final NotificationProperty NP_SECONDARY_URL                         = new NotificationProperty(29);
  public static final NotificationProperty NP_DOWNLOAD_TYPE                         = new NotificationProperty(30);
  public static final NotificationProperty NP_DBVERSION_ID                          = new NotificationProperty(31);
  public static final NotificationProperty NP_PRODUCT_DISPLAY_NAME                  = new NotificationProperty(32);

  /**
   * Notification.getProperty has no branch for this key, so it falls to the final else and returns
   * "".
   */
  public static final NotificationProperty NP_ELEVATION_REQUIRED                    = new NotificationProperty(33);
  
  /**
   * Code 55 leaves a gap after 33. Nothing here looks codes up by number, so the gap does not
   * affect key matching.
   */
  public static final NotificationProperty NP_CALLOUT_TEMP                          = new NotificationProperty(55);

  
  /**
   * Returns the code given at construction, for callers that need a number instead of the key
   * object.
   */
  public int intValue() {
      return _prop;
  }

  /**
   * Being private, only the constants above can call this, which keeps reference comparison of
   * keys reliable.
   */
  private NotificationProperty(int prop)   {  
    _prop = prop;
  }
    
  /**
   * Final, so a key's code is fixed once the constant is created.
   */
  private final int _prop;

}
