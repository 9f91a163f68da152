/*
 * Checks that stored settings keyed by the plain and braced forms of one product id are the same
 * data. ProfileMgr values and groups written under one form are read and removed under the other,
 * with group and value names matched regardless of case. Proxy settings written under the braced
 * form are applied by a ProxyInfo opened under the plain form. connectThrough applies them to a
 * connection that never opens, then clears the JVM-wide proxy properties and authenticator.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest
{
	static final String UID = "F21F6C08A5A34233A2C01E561018D160";
	static final String GUID = "{F21F6C08-A5A3-4233-A2C0-1E561018D160}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Flattens a collection into group/name=value; entries in index order, so an empty collection
	 * gives an empty string.
	 */
	private static String profiles( IProfileCollection c )
	{
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < c.getCount(); i++ )
			sb.append( c.item( i ).getGroupName() + "/" + c.item( i ).getName() + "=" + c.item( i ).getValue() + ";" );
		return sb.toString();
	}

	@Test
	public void profilesOfBothIdFormsShareOneFile() throws Exception
	{
		Util.setHome( tmp.getRoot().getPath() );
		IProfileMgr mgr = new ProfileMgr();
		mgr.setValue( UID, "Net", "Speed", "fast" );
		// Lowercase net joins the existing Net group, which keeps its first spelling, and the
		// empty Disk group lists no entries.
		mgr.setValue( GUID, "net", "Proxy", "none" );
		mgr.addGroup( GUID, "Disk" );
		assertEquals( "Net/Speed=fast;Net/Proxy=none;", profiles( mgr.getCollection( UID ) ) );

		// NET and speed still find Net/Speed, so names match regardless of case.
		mgr.clearValue( UID, "NET", "speed" );
		mgr.deleteGroup( GUID, "Disk" );
		assertEquals( "Net/Proxy=none;", profiles( mgr.getCollection( GUID ) ) );
		mgr.deleteGroup( UID, "Net" );
		assertEquals( "", profiles( mgr.getCollection( GUID ) ) );
	}

	/**
	 * Prepares a connection with the stored proxy settings, and takes the JVM-wide proxy back after.
	 */
	private static URLConnection connectThrough( UpdateServiceProperties props ) throws Exception
	{
		// a plain connection: the HTTP one hides its proxy authorization from getRequestProperty
		URLConnection con = new URLConnection( new URL( "http://127.0.0.1:9/" ) )
		{
			// Does nothing, so no socket is ever opened to port 9.
			public void connect()
			{
			}
		};
		try
		{
			new ProxyInfo( props ).InitProxy( con );
			assertEquals( "proxy.test", System.getProperty( "http.proxyHost" ) );
			assertEquals( "3128", System.getProperty( "http.proxyPort" ) );
		}
		finally
		{
			// Cleared even when an assertion fails, so later tests do not run behind the proxy or
			// its authenticator.
			System.clearProperty( "proxySet" );
			System.clearProperty( "http.proxyHost" );
			System.clearProperty( "http.proxyPort" );
			Authenticator.setDefault( null );
		}
		return con;
	}

	@Test
	public void storedProxySettingsAddBasicProxyAuthorization() throws Exception
	{
		Util.setHome( tmp.getRoot().getPath() );
		UpdateServiceProperties props = new UpdateServiceProperties( Util.getHome(), GUID );
		props.setProperty( "UseProxy", "1" );
		props.setProperty( "ProxyServer", "http://Proxy.Test" );
		props.setProperty( "ProxyPort", "3128" );
		props.setProperty( "ProxyAuthentication", "1" );
		props.setProperty( "ProxyUserName", "jane" );
		props.setProperty( "ProxyPassword", "s3cret" );
		// Read back through the plain id, so the header shows the braced-form settings were stored
		// and shared; its value is Basic followed by the base64 of user:password.
		URLConnection con = connectThrough( new UpdateServiceProperties( Util.getHome(), UID ) );
		assertEquals( "Basic " + Base64.getEncoder().encodeToString( "jane:s3cret".getBytes() ),
				con.getRequestProperty( "Proxy-Authorization" ) );

		// With authentication turned off, no header is added.
		props.setProperty( "ProxyAuthentication", "0" );
		assertNull( connectThrough( props ).getRequestProperty( "Proxy-Authorization" ) );
	}
}
