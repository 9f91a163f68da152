/*
 * Per-message inclusion test, passed to the agent through IAgent.SetMessageFilter.
 */
package isus;

public interface IMessageFilter
{
	public boolean IsMessageIncluded(IMessage msg);
}
