package isus.shared;

/**
 * Trace output of the agent; silent unless the system property "is.debug.isus" is set, as for isus.LOG.
 */
public class Tracer
{
	/**
	 * Read once when the class loads, so setting the property later does not turn tracing on.
	 */
	private static boolean enabled = System.getProperty( "is.debug.isus" ) != null;

	public static void trace( Object who, String text )
	{
		if( enabled )
			System.out.println( "TRACE> " + ( who == null ? "" : who.getClass().getName() + ": " ) + text );
	}

	public static void traceException( Throwable t )
	{
		if( enabled )
			t.printStackTrace( System.err );
	}
}
