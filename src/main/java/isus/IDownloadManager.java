package isus;

import java.io.IOException;

/**
 * Fetches a file and reports progress to its listeners.
 */
public interface IDownloadManager 
 {
 	/**
 	 * Copies source to dest; isSilent suppresses the UI and IOException signals a failure.
 	 */
 	public  void Download(String source, String dest, String flags, boolean isSilent) throws IOException;
 	/**
	 * @param listener Adds a download listener to this downloader
	 */
 	public void  addDownloadListener(IDownloadEvents listener);
	/**
	 * @param listener Removes a download listener from this download.
	 */
 	public void  removeDownloadListener(IDownloadEvents listener);
	/**
	 * Stops the download that is running.
	 */
	public void  CancelDownload();
 	
 	
 }
