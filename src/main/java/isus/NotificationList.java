package isus;

import java.util.Collection;
import java.util.Vector;

/**
 * A raw Vector, so it is synchronized per call and can also hold objects added through the
 * inherited add methods without copying.
 */
public class NotificationList extends Vector 
{

  /**
   * Initializes a new instance of the NotificationList class.
   * @param initialCapacity Initial vector element capacity.
   */
  public NotificationList(int initialCapacity, int capacityIncrement) 
  {
    super(initialCapacity, capacityIncrement);
  }

  public NotificationList(int initialCapacity) 
  {
    super(initialCapacity);
  }

  public NotificationList() 
  {
    super();
  }

  public NotificationList(Collection c) 
  {
    super(c);
  }
  
  /**
   * Adds new notification to the collection.
   * @param messageTmp The notification that we wish to add to the collection.
   */
  public void addNotification(Notification messageTmp)
  {
    // store a copy so the list holds its own Message
    Notification tmpNotification = new Notification(messageTmp.getUpdateServiceProperties());
    tmpNotification.copyNotification(messageTmp);
    // The copy has its own Message, so later changes to the source do not reach the list, and
    // listeners on the source are not carried over.
    super.add(tmpNotification);
  }

  /**
   * Adds new notification to the collection.
   * @param messageTmp The notification that we wish to add to the collection.
   */
  public void addNotification(Message messageTmp)
  {
    // store a copy so the list holds its own Message
    Notification tmpNotification = new Notification(messageTmp.getUpdateServiceProperties());
    tmpNotification.copyNotification(messageTmp);
    super.add(tmpNotification);
  }
}
