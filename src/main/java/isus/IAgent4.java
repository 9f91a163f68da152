package isus;

/**
 * Adds user IDs and named instances to the agent.
 */
public interface IAgent4 extends IAgent3
{

	/**
	 * Returns a status code.
	 */
	public int setUserID(String userid);

	/**
	 * Returns the ID that setUserID set.
	 */
	public String getUserID();

	/**
	 * @see IAgent#Register
	 */
	public void RegisterEx(String productCode, String version, String language, String instancename);

	/**
	 * Sets the active instance for the specified product.
	 * @param productCode	Name of the application
	 * @param instancename	Name of the instance which is to be set active.
	 */
	public void setActiveInstance(String productCode, String instancename);
	
	/**
	 * Returns all the registered instances of a specified product.
	 * @return	A list of Instance names belonging to the specified product.
	 */
	public IInstances EnumInstances(String productCode);

	/**
	 * Removes only the named instance.
	 */
	public void UnRegister(String productCode, String instancename) ;
	
}
