/*
 * Vector-backed IInstances filled through add; item casts each element and throws on an
 * out-of-range index.
 */
package isus;

import java.util.Vector;

public class Instances implements IInstances {
	private Vector list = new Vector();

	public int getlength()
	{
		return this.list.size();
	}

	public IInstance item(int i)
	{
		return (IInstance) this.list.elementAt(i);
	}

	 public void add(Instance instance)
	{
		this.list.add(instance);
	}
}
