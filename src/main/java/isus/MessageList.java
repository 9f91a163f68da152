/*
 * Keeps messages in a growable Vector. The four constructors pass their sizing or seed collection
 * straight to Vector, and addMessage stores a fresh Message built field by field from the one
 * given, not the object itself.
 */
package isus;

import java.util.Collection;
import java.util.Vector;

public class MessageList extends Vector {
  public MessageList(int initialCapacity, int capacityIncrement) {
    super(initialCapacity, capacityIncrement);
  }

  public MessageList(int initialCapacity) {
    super(initialCapacity);
  }

  public MessageList() {
  }

  public MessageList(Collection c) {
    super(c);
  }

  /**
   * The stored entry is a new Message made from the source's properties, so the caller's object is
   * never the one held in the list; any Message field not copied below is left unset on the stored
   * entry.
   */
  public void addMessage(Message m) {
    // copy the message before adding it
    Message mPrime = new Message(m.getUpdateServiceProperties());
    mPrime.setDescription(m.getDescription());
    mPrime.setTitle(m.getTitle());
    mPrime.setType(m.getType());
    mPrime.setDownloadSize(m.getDownloadSizeEx());
    mPrime.setName(m.getName());
    mPrime.setDownloadURL(m.getDownloadURL());
    mPrime.setCategory(m.getCategory());
    mPrime.setMsgID(m.getMsgID());
    mPrime.setProductCode(m.getProductCode());
    mPrime.setVersionid(m.getVersionid());
    mPrime.setCommandLine(m.getCommandLine());
    // The callout name is set on the copy before initCallout runs, so initCallout works from the
    // copied name.
    mPrime.setCallout(m.getCallout());
    mPrime.initCallout();
    mPrime.setFilterKey(m.getFilterKey());
    mPrime.setMediaType(m.getMediaType());
    mPrime.setDisplayVersion(m.getDisplayVersion());
    mPrime.setDetailsURL(m.getDetailsURL());
    mPrime.setDetails(m.getDetails());
    mPrime.setTargetDir(m.getTargetDir());
    mPrime.setBasketable(m.getBasketable());
    mPrime.setBasketPriority(m.getBasketPriority());
    mPrime.setLocalFileName(m.getLocalFileName());
    mPrime.setProductName(m.getProductName());
    mPrime.setStartDate(m.getStartDate());
    mPrime.setExpireDate(m.getExpireDate());
    mPrime.setLocalSyncDir(m.getLocalSyncDir());
    mPrime.setReleaseName(m.getReleaseName());
    mPrime.setUIType(m.getUIType());
    mPrime.setVersion(m.getVersion());
    mPrime.setAuthID(m.getAuthID());
    mPrime.setDownloadType(m.getDownloadType());
    mPrime.setAuthenticateMessage(m.getAuthenticateMessage());
    mPrime.setAuthenticationFailedMessage(m.
                                          getAuthenticationFailedMessage());
    add(mPrime);
  }

}
