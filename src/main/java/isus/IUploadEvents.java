/*
 * Upload counterpart of IDownloadEvents; progress reports processed bytes, total bytes and a time
 * in seconds.
 */
package isus;

public interface IUploadEvents
	{
		public boolean OnUploadBegin();
		public boolean OnUploadProgress(int bytesProcessed,
									int totalBytes,
									long timeInSec);
		public boolean OnUploadComplete();
		public boolean OnUploadError(String description);
	}
