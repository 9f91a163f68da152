package isus.shared;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads values from the Windows registry with "reg query"; only called on Windows.
 */
public class WindowsHelper
{
	// hive numbers as the callers pass them; 2 is the current user's hive, which holds the Internet Settings
	private static final String[] HIVES = { "HKLM", "HKCR", "HKCU", "HKU" };

	private String query( int hive, String key, String name ) throws IOException
	{
		// hive indexes HIVES, so it must be 0 to 3. The array form passes a key containing spaces
		// as one argument.
		Process p = Runtime.getRuntime().exec( new String[] { "reg", "query", HIVES[hive] + "\\" + key, "/v", name } );
		BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
		String line;
		try
		{
			while( (line = in.readLine()) != null )
			{
				// a value line reads: <name> <type> <data>
				String[] parts = line.trim().split( "\\s+", 3 );
				// The name is matched without case, and the second word must be a REG_ type. This
				// skips the key heading and other lines. A value with no data gives "".
				if( parts.length >= 2 && parts[0].equalsIgnoreCase( name ) && parts[1].startsWith( "REG_" ) )
					return parts.length == 3 ? parts[2] : "";
			}
		}
		finally
		{
			in.close();
		}
		// Also reached when reg fails or the value is absent, because its output then has no
		// matching line.
		throw new IOException( "registry value not found: " + key + "\\" + name );
	}

	public long getRegistryValueLong( int hive, String key, String name ) throws IOException
	{
		String value = query( hive, key, name );
		try
		{
			// reg shows DWORD data in hex with 0x, e.g. "0x1" gives 1; other text is parsed as
			// decimal.
			return value.startsWith( "0x" ) ? Long.parseLong( value.substring( 2 ), 16 ) : Long.parseLong( value );
		}
		catch( NumberFormatException e )
		{
			// Bad numbers come out as IOException, the error the callers already handle.
			throw new IOException( e.getMessage() );
		}
	}

	public String getRegistryValueString( int hive, String key, String name ) throws IOException
	{
		return query( hive, key, name );
	}
}
