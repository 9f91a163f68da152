/*
 * Mutable IInstance holding a name that starts as an empty string, not null.
 */
package isus;

public class Instance implements IInstance {
	private String m_name = "";

	 public String getName()
        { return this.m_name; }

	 public void setName(String name)
        {
                this.m_name = name;
        }

}
