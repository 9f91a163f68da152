package isus.shared;

import java.io.File;
import java.io.IOException;

/**
 * The agent's data folder, the settings shared by all products, the user id and small string helpers.
 */
public class Util
{
	private static String m_home = null;

	/**
	 * The agent's data folder: the central home once it is set, else ".isus" in the user's home.
	 * It is created when missing.
	 */
	public static String getHome()
	{
		String home = m_home;
		if( home == null )
			home = System.getProperty( "user.home" ) + File.separator + ".isus";
		// Also created for a central home set with setHome, on every call.
		new File( home ).mkdirs();
		return home;
	}

	public static void setHome( String home )
	{
		// Not checked or created here; the next getHome creates it. null goes back to the default
		// folder.
		m_home = home;
	}

	/**
	 * Turns a braced GUID such as {F21F6C08-A5A3-4233-A2C0-1E561018D160} or a 32 digit id into the
	 * 32 digit upper case form used for file names.
	 */
	public static String convert2UID( String productCode )
	{
		// Trims and upper-cases both forms. Braces and dashes are stripped only for the braced
		// form, e.g. "{f21f6c08-a5a3-4233-a2c0-1e561018d160}" gives
		// "F21F6C08A5A34233A2C01E561018D160".
		String sRet = productCode.trim().toUpperCase();
		if( sRet.startsWith( "{" ) && sRet.endsWith( "}" ) )
			sRet = replaceAll( sRet.substring( 1, sRet.length() - 1 ), "-", "" );
		return sRet;
	}

	private static UpdateServiceProperties getGlobalProperties()
	{
		return new UpdateServiceProperties( getHome(), "global" );
	}

	/**
	 * A setting shared by all products; null when it is not set.
	 */
	public static String getGlobalProperty( String name ) throws IOException
	{
		String value = getGlobalProperties().getProperty( name );
		// The "" of an unset key becomes null, so a value stored empty also reads as unset.
		return value.length() == 0 ? null : value;
	}

	public static void setGlobalProperty( String name, String value ) throws IOException
	{
		getGlobalProperties().setProperty( name, value );
	}

	/**
	 * The user id sent with every server request; null when none is set.
	 */
	public static String getUserID() throws IOException
	{
		return getGlobalProperty( "UID" );
	}

	public static void setUserID( String userID ) throws IOException
	{
		setGlobalProperty( "UID", userID );
	}

	public static String replaceAll( String text, String what, String with )
	{
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i;
		// An empty search string would match at every index, so it leaves the text unchanged
		// instead.
		while( what.length() > 0 && (i = text.indexOf( what, start )) != -1 )
		{
			sb.append( text.substring( start, i ) ).append( with );
			// The search resumes after the match, so replaced text is never scanned again:
			// replaceAll("aaa", "aa", "a") gives "aa".
			start = i + what.length();
		}
		sb.append( text.substring( start ) );
		return sb.toString();
	}
}
