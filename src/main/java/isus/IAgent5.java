package isus;

public interface IAgent5 extends IAgent4
{
	

	/**
	 * AutoUpdate overload that sends progress callbacks to events.
	 */
	public boolean AutoUpdate(String productCode, boolean skip_wancheck, int uiFlags, IUpdateEvents events) 
		throws UpdateServiceException;

	/**
	* Set base directory of central csc installation.
	*
	* @param home  Full path to client's central installer home directory.
	*/
	public void setCentralHome(String home);

	/**
	 * Constant used to specify that the resource is available at application start.
	 */
	int AppStart        = 0x01;
	/**
	 * This is to be used if the resource is available at the <b>end of an installation</b>.
	 */
	int EndOfInstall    = 0x04;

	/**
	 * This is to be used if the resource is available under <b>application menu</b>.
	 */
	int AppMenu         = 0x08;

	/**
	 * Constant used to specify that the resource is available at the <b>begin of an installation</b>.
	 */
	int BeginInstall    = 0x10;

}
