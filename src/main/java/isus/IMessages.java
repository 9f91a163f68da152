/*
 * Indexed IMessage collection returned by IAgent.GetMessages; getlength gives its size.
 */
package isus;

public interface IMessages
{
	public int getlength();
	public IMessage item(int i);
}
