package isus;

/**
 * @see IProfileManager#profileEnum
 */
public interface IProfileList
{
	/**
	 * Get the number of IProfile items in this collection.
	 */
	public int getlength();
	/**
	 * Retrieve a specific IProfile object from this collection.
	 * @param i Item index to get.
	 */
	public IProfile item(int i);
}
