/*
 * Profile operations keyed by profile and group name; IAgent declares the same six methods, and
 * only synchProfiles declares UpdateServiceException.
 */
package isus;

public interface IProfileManager
{
	 public IProfileList profileEnum(String profileName);
	 public void profileSetValue(String profileName, String groupName, String itemName, String value);
	 public void profileClearValue(String profileName, String groupName, String itemName);
	 public void profileAdd(String profileName, String groupName, long retain);
	 public void profileDelete(String profileName, String groupName);
	 public void synchProfiles(String productcode) throws UpdateServiceException;
	
	 

}
