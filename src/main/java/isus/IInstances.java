package isus;

/**
 * Indexed collection of instances.
 */
public interface IInstances
{
	/**
	 * Get the number of IInstance items in this collection.
	 */
	public int getlength();
	/**
	 * Retreive a specific IInstance object from this collection.
	 * @param i Item index to get.
	 */
	public IInstance item(int i);
}
