package isus;

/**
 * The methods on this interface are callbacks, and notify
 * the receiver of download events.
 *
 */
public interface IDownloadEvents
{
	/**
	 * In these callbacks the boolean result is returned to the downloader.
	 */
	public boolean OnDownloadBegin();
	/**
	 * percent is the share of Total already received, e.g. current 50 of Total 200 gives 25.
	 */
	public boolean OnDownloadProgress(int Total, int current, int percent);
	/**
	 * Called once the download has finished.
	 */
	public boolean OnDownloadComplete();
	/**
	 * msg holds the error text.
	 */
	public boolean OnDownloadError(String msg);
}
