/*
 * Message view given to ICalloutEvents callbacks; unlike IMessage it offers a local sync directory
 * and command-line setter.
 */
package isus;

import java.util.Map;

public interface IMessageProperties
{
	public String getName();
	public String getTitle();
	public String getDescription();
	public String getCommandLine();
	public String getFilterKey();
	public String getMsgID();
	public int getDownloadSize();
	public String getCategory();
	public int getType();
	public String getDownloadURL();
	public String getLocalSyncDir();
	public String getProductName();	
	public String getLocalFileName();

	public void setDownloadURL(String url);
	public void setCommandLine(String cmdline);
	
	/**
	 * Takes a raw Map, so key and value types are not checked when compiling.
	 */
	public void setHeaders(Map headers);
}
