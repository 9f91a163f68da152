/*
 * Static console logging, enabled at class load when the is.debug.isus system property is present
 * with any value; every method does nothing otherwise.
 */
package isus;

/**
 * Simple logging utility.
 */
public class LOG
{
	static boolean enabled = false;
	static String INFO = "LOG.INFO> ";
	static String WIRE = "LOG.WIRE> ";
	static String ERROR = "LOG.ERROR> ";

	static
	{
		if (System.getProperty("is.debug.isus") != null)
			{
				LOG.enabled = true;
			}
	}

	public static void log(String info)
	{
		if (LOG.enabled)
			{
			System.out.println(info);
			}
	}

	public static void dumpStack(Throwable t)
	{
		if (LOG.enabled)
			{
				t.printStackTrace(System.err);
			}
	}

	public static void error(String err)
	{
		if (LOG.enabled)
			{
			System.err.println(err);
			}
	}

	/**
	 * Prints the int as one char with no newline, so successive calls build up raw wire text.
	 */
	public static void wire(int data)
	{
		if (LOG.enabled)
			{
			System.out.print((char) data);
			}
	}
}
