/*
 * Redeclares setDownloadURL and getProductCode from IMessage, adding no new members.
 */
package isus;

public interface IMessage2  extends IMessage
{
	public void setDownloadURL(String url);

	public String getProductCode();
}
