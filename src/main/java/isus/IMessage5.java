package isus;

/**
 * Adds FileSynchronization, whose contract matches IMessage.
 */
public interface IMessage5 extends IMessage4
{
	/**
	 * Handle file synchronization request.
	 *
	 * @param repPath Root path to the location of the repository on the webserver.
	 * @param isSilent To indicate if silent downloading should happen.
	 * @return The synchronization result.
	 */
	public int FileSynchronization(String repPath, boolean isSilent);
}
