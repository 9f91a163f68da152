/*
 * Each callback receives the IMessageProperties of one message, and OnInstallEnd also receives the
 * install step's integer return value.
 */
package isus;

/**
 * Callbacks notified of message download and install events.
 */


public interface ICalloutEvents
{
	public void OnMessagePending(IMessageProperties msgProperties);
	public void OnDownloadBegin(IMessageProperties msgProperties);
	public void OnDownloadComplete(IMessageProperties msgProperties);
	public void OnInstallStart(IMessageProperties msgProperties);
	public void OnInstallEnd(IMessageProperties msgProperties, int installReturnValue);
}
