package isus;

/**
 * Holds Notification objects in insertion order through a NotificationList, which stores copies
 * rather than the caller's objects.
 */
public class NotificationCollection implements INotificationCollection
{
  private NotificationList m_list = null; 
  /**
   * Initializes a new instance of the NotificationCollection class.
   */
  public NotificationCollection() 
  {
    m_list = new NotificationList();
    m_list.clear();
  }

  /**
   * Returns number of notifications in collection
   */
  public int getCount()
  {
    return m_list.size();
  } 

  /**
   * Returns the notification indexed by zero-based index.
   * @param index Index of returned notification.
   */
  public INotification item(int index)
  {
    // An index outside 0..getCount()-1 throws ArrayIndexOutOfBoundsException from Vector.
    return (INotification) m_list.elementAt(index);
  } 

  /**
   * Adds new notification to the collection.
   * @param messageTmp The notification that we wish to add to the collection.
   */
  public void addNotification(Notification messageTmp)
  {
    m_list.addNotification(messageTmp);
  }

  /**
   * Adds new notification to the collection.
   * @param messageTmp The notification that we wish to add to the collection.
   */
  public void addNotification(Message messageTmp)
  {
    m_list.addNotification(messageTmp);
  }

  /**
   * Removes a notification from the collection.
   * @param notificationTmp The notification to be removed from the collection.
   */
  public void removeNotification(Notification notificationTmp)
  {
    // Removes by equals, which Notification does not override, so only the stored copy matches.
    // The instance passed to addNotification is never found here.
    m_list.remove(notificationTmp);
  }

  /**
   * Removes all the notifications from the collection.
   */
  public void clearMessages()
  {
    m_list.clear();
  }
}
