package isus;

/**
 * Methods for accessing the profile manager.
 */
public interface IProfileMgr
{
	    /**
	     * Get the complete list profile data under this collection. 
	     * @param   collectionName          Name of the profile data object to be retrieved.
     * @return  An IProfileCollection object which contains profile data under the specified collection name.
     */
    public IProfileCollection getCollection(String collectionName);


    /**
     * Stores a custom value property.
     * @param collection    Collection name of the profile data. This is required to be the same as defined in the server.
     * @param group         Group name in the profile data. This is required to be the same as defined in the server.
     * @param name          Key or name of the profile data item.
     * @param value         Value associated with the key or name of the profile data item.
     */
    public void setValue(String collection, String group, String name, String value);
    
    /**
     * Clears the value of a custom value from a set of value properties
     * @param collection    Collection name of the profile data. This is required to be the same as defined in the server.
     * @param group         Group name in the profile data. This is required to be the same as defined in the server.
     * @param name          Key or name of the profile data item.
     */
	public void clearValue(String collection, String group, String name);

     /**
     * Used to add a custom profile group
     * @param collection    Collection name of the profile data. This is required to be the same as defined in the server.
     * @param group         Group name in the profile data. This is required to be the same as defined in the server.
     */
	public void addGroup(String collection, String group);

     /**
     * Used to delete a custom profile group
     * @param collection    Collection name of the profile data. This is required to be the same as defined in the server.
     * @param group         Group name in the profile data. This is required to be the same as defined in the server.
     */
	public void deleteGroup(String collection, String group);

     /**
     * Used to upload Profiling Information to the server
     * @param productCode    The Application customer id (Productcode) as defined in the server     
     */
	public void uploadCollection(String productCode) throws UpdateServiceException;

	/**
	 * Allows for recollecting the default profile data either from a new sampling
	 * or from the profiling cache.
	 *
	 * @param profileName Collection name for which data needs to be collected.
	 * @param bSampling True if the data is to be re-collected.
	 */
	public void collectDefaultData(String profileName, boolean bSampling);
}
