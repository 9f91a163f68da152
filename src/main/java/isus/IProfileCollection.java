package isus;

/**
 * Interface for Profile Collection Object
 */
public interface IProfileCollection
{
	
	/**
	 * Return total number of profile items.
	 */
	public int getCount();

	/**
	 * Returns an IProfile object at the specified index.
	 * 
	 * @param idx  The item's index.
	 * @return  An IProfile object at the specified index of the collection.     
	 */
	public IProfile item(int idx);

}
