/*
 * Mutates a message collection, taking the concrete Message class, not IMessage.
 */
package isus;

/* Internal use only */
public interface IPrivMessages
{
	public void addMessage(Message msg);
	public void removeMessage(Message msg);
	public void clearMessages();
}
