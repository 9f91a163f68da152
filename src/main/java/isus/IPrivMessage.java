/*
 * Setter side of a message's fields, plus proxy, product base directory and filter key, kept apart
 * from the getters on IMessage.
 */
package isus;

/* Internal use only */
public interface IPrivMessage 
{
	
	 public void setTitle(String title);
     public void setDescription(String description);
	 public void setDownloadSize(int downloadsize);
	 public void setType(int type); // newupdate, critical, etc 
	 public void setCommandLine(String commandline);
		
	  public void SetProxy(String proxy, int port);
	 
	  public void setProductBaseDir(String productBaseDir);
	  public void setFilterKey(String key) ;
}
