/*
 * Exposes only an instance's name; the Instance class adds a setter.
 */
package isus;

public interface IInstance
{
	public String getName();
}
