/*
 * Adds to IAgent4 one call that hands the agent a header map.
 */
package isus;

import java.util.Map;

public interface IAgentEx extends IAgent4
{
	public void SetHeaders(Map headers);

}
