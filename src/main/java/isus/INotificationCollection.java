package isus;

/**
 * Interface implemented by a notification collection object.
 */
public interface INotificationCollection {
	/**
	 * Gets number of items in the collection
	 * 
	 * @return number of item in the collection
	 */
	public int getCount();
	
	/**
	 * Valid indexes run from 0 to getCount minus 1.
	 */
	public INotification item(int idx);
}
