/*
 * Adds go through MessageList.addMessage, which stores a copy, so the object later passed to
 * removeMessage is never the stored instance and removal depends on Message equality.
 */
package isus;

public class Messages implements isus.IMessages, isus.IPrivMessages {
  private MessageList m_list = new MessageList();

  public Messages() {
    // initialize the collection
    m_list.clear();
  }

  public int getlength() {
    return m_list.size();
  }

  public IMessage item(int index) {
    return (isus.IMessage) m_list.elementAt(index);
  }

  public void addMessage(isus.Message m) {
    m_list.addMessage(m);
  }

  public void removeMessage(isus.Message m) {
    m_list.remove(m);
  }

  public void clearMessages() {
    m_list.clear();
  }

}
