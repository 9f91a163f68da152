/*
 * Stores the version, language, launcher name and server name as string properties in an
 * UpdateServiceProperties built from a home path and product code. The SERVER key is the same
 * Server property that the RPC classes read to find their host.
 */
package isus.shared;

public class ConfigurationManager
{
	private ConfigurationManager manager;
	private UpdateServiceProperties properties;

	public static String VERSION = "Version";
	public static String LANGUAGE = "Language";
	public static String LAUNCHER = "Launcher";
	public static String SERVER = "Server";

	private ConfigurationManager( String home, String productCode )
	{
		properties = new UpdateServiceProperties( home, productCode );
	}

	private void register( String application, String version, String language )
	{
		properties.setProperty( VERSION, version );
		properties.setProperty( LANGUAGE, language );
	}
	
	private void setLauncherName( String launcherName )
	{
		properties.setProperty( LAUNCHER, launcherName );
	}
	
	private void setServer( String serverName )
	{
		properties.setProperty( SERVER, serverName );
	}
}
