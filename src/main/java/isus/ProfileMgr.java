/*
 * Implements the profile interface as a stateless facade: every method builds a fresh
 * ProfileManager for the given product code and forwards one call. Each operation therefore
 * rereads the profile file from disk, and nothing is cached between calls. Default data collection
 * is delegated to Agent instead.
 */
package isus;

public class ProfileMgr implements IProfileMgr{

	/* (non-Javadoc)
	 * @see isus.IProfileMgr#getCollection(java.lang.String)
	 */
	public IProfileCollection getCollection(String productCode){
		ProfileManager pfMgr = new ProfileManager(productCode);
		return pfMgr.getCollection();
	}
	
	/* (non-Javadoc)
	 * @see isus.IProfileMgr#setValue(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void setValue(String productCode, String group, String key, String value){
		ProfileManager pfMgr = new ProfileManager(productCode);
		pfMgr.profileSetValue(group, key, value);
	}
	
	/* (non-Javadoc)
	 * @see isus.IProfileMgr#clearValue(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void clearValue(String productCode, String group, String key){
		ProfileManager pfMgr = new ProfileManager(productCode);
		// An empty value makes profileSetValue remove the key rather than store a blank.
		pfMgr.profileSetValue(group, key, ""); //value==""
	}

	/* (non-Javadoc)
	 * @see isus.IProfileMgr#addGroup(java.lang.String, java.lang.String)
	 */
	public void addGroup(String productCode, String groupName){
		ProfileManager pfMgr = new ProfileManager(productCode);
		pfMgr.profileAdd(groupName);
	}
	
	/* (non-Javadoc)
	 * @see isus.IProfileMgr#deleteGroup(java.lang.String, java.lang.String)
	 */
	public void deleteGroup(String productCode, String groupName){
		ProfileManager pfMgr = new ProfileManager(productCode);
		pfMgr.profileDelete(groupName);
	}
  
	/* (non-Javadoc)
	 * @see isus.IProfileMgr#uploadCollection(java.lang.String)
	 */
	public void uploadCollection(String productCode) throws UpdateServiceException{
		ProfileManager pfMgr = new ProfileManager(productCode);
		// Returns quietly when no profile file exists yet; UpdateServiceException from the send is
		// passed on.
		pfMgr.synchProfiles();
	}
	
	/* (non-Javadoc)
	 * @see isus.IProfileMgr#collectDefaultData(java.lang.String, boolean)
	 */
	public void collectDefaultData(String productCode, boolean platformSpecific){
		Agent agt = new Agent();
		agt.collectDefaultProfileData(productCode, platformSpecific);
	}
}
