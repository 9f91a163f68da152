/*
 * Extends the download callbacks with install start and end; OnInstallEnd receives the return
 * value.
 */
package isus;

public interface IUpdateEvents extends IDownloadEvents
{
	public boolean OnInstallStart() ;
	public boolean OnInstallEnd(int RetVal);
}
