/*
 * Sends a request to an update server over HTTP and keeps the response text. Execute picks POST,
 * with the query as the request body, or GET, with the query in the URL. Both build the URL from
 * the configured server plus a file name, add a version tag and any user ID, append every response
 * line to m_result, and turn the replies -1 and -2 into UpdateServiceException.
 */
package isus.rpc;

import isus.HeaderElement;
import isus.ProxyInfo;
import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class RPCObject implements IRPCObject
{
	protected String m_proxy;
	protected int m_proxyport;
	private String m_host;
	private String m_hostfile;
	/**
	 * Holds the response text with its line breaks dropped, because each read line is appended
	 * directly.
	 */
	private String m_result;
	/**
	 * Selects POST when true and GET when false inside Execute; subclasses may change it before
	 * calling Execute.
	 */
	protected boolean m_bUsePost = true;

	/**
	 * Returns null when Util.getUserID fails, and callers then leave out both the u= parameter and
	 * the UID cookie.
	 */
	protected String getUserID()
	{
		String userID = null;
		try
		{
			userID = Util.getUserID();
		}
		catch( IOException excp )
		{
			Tracer.traceException( excp );
		}
		return( userID );
	}

	public RPCObject()
	{
		if( (System.getProperty("isushost") == null ))
		{
			setHost( Strings.getString( "RPCObject.http//updates.installshield.com/" ) );
		}
		else
			setHost( System.getProperty( "isushost" ) );
		m_result = "";
	}

	public String GetResult()
	{
		return m_result;
	}

	public String GetFileName()
	{
		return m_hostfile;
	}

	/**
	 * Uses the Server property, or the isushost system property and then a resource string when it
	 * is empty. The result always ends with a slash, so srv becomes srv/.
	 */
	public String GetHost( UpdateServiceProperties info )
	{
		String host = info.getProperty( "Server" );
		if( host.length() == 0 )
		{
			if( (System.getProperty("isushost") == null ))
			{
				host = Strings.getString( "RPCObject.http//updates.installshield.com/" );
			}
			else
				host = System.getProperty( "isushost" );
		}
		if( !host.endsWith( "/" ) )
			host += "/";
		Tracer.trace( this, "GetHost return: " + host );
		return host;
	}

	public void Execute( UpdateServiceProperties serviceInfo, String hostfile, String query, String unused )
			throws UpdateServiceException
	{

		if( m_bUsePost )
			ExecuteWithPost( serviceInfo, hostfile, query, unused );
		else
		{
			BufferedReader bReader = null;
			String urlString = hostfile;

			if( hostfile.indexOf( "http://" ) == -1 )
			{
				urlString = GetHost( serviceInfo );
				if( !urlString.endsWith( "/" ) )
					urlString += "/";
				urlString += hostfile;
			}

			// For example, query x=1 and user ID 7 give ...?v=ISUA%206.00MP&x=1&u=7, and an empty
			// query adds no extra ampersand.
			urlString += "?v=ISUA%206.00MP";

			if( query.length() > 0 )
				urlString += ( "&" + query );
			String userID = getUserID();
			if( userID != null )
			{
				urlString += "&u=" + userID;
			}

			ProxyInfo proxy = new ProxyInfo( serviceInfo );
			URLConnection con = null;
			Tracer.trace( this, "Execute - URL:" + urlString );

			try
			{
				URL url = new URL( urlString );
				con = url.openConnection();

				con.setRequestProperty( "User-Agent", "ISUA 6.00MP" );
				if( userID != null )
				{
					con.setRequestProperty( "Cookie", "UID=" + userID );
				}
				proxy.InitProxy( con );
			}
			catch( IOException e )
			{
				Tracer.traceException( e );
				throw new UpdateServiceException( e.getMessage() );
			}

			if( con == null )
				return;
			con.setDefaultUseCaches( false );

			// pick up a UID value sent back in the response headers
			String cookie = null;
			HeaderElement headers[] = null;
			String setcookie = null;
			// Walks header values by index until null. A value that fails to parse ends the scan,
			// and a UID in a later header replaces an earlier one, since the inner break only
			// leaves the inner loop.
			for( int i = 0; (setcookie = con.getHeaderField( i )) != null; i++ )
			{
				try
				{
					headers = HeaderElement.parse( setcookie );
				}
				catch( IOException e )
				{
					break;
				}

				for( int j = 0; j < headers.length; j++ )
				{
					if( headers[j].getName().equals( "UID" ) )
					{
						cookie = headers[j].getValue();
						break;
					}
				}
			}

			if( cookie != null && serviceInfo != null )
				serviceInfo.setProperty( "UID", cookie );

			try
			{
				bReader = new BufferedReader( new InputStreamReader( con.getInputStream() ) );

				String line = null;

				while( (line = bReader.readLine()) != null )
				{
					m_result += line;
				}
				bReader.close();
			}
			catch( IOException e )
			{
				Tracer.traceException( e );
				throw new UpdateServiceException( "Not Connected or Update Service is not available" );
			}
			finally
			{
				// close accepts a null reader or one already closed above, so this also covers the
				// path where reading throws.
				close( bReader );
			}

			Tracer.trace( this, "Execute result: " + m_result );
			// The server answers -1 for an unregistered product and -2 for an unregistered
			// version; any other text stays in m_result for the caller.
			if( m_result.equals( "-1" ) )
			{
				throw new UpdateServiceException( Strings.getUIString( "IDS_E_PRODUCT_NOT_REGISTERED_SERVER" ) );
			}
			else if( m_result.equals( "-2" ) )
			{
				throw new UpdateServiceException( Strings.getUIString( "IDS_E_VERSION_NOT_REGISTERED" ) );
			}
		}
	}

	public void setHost( String host )
	{
		m_host = host;
		if( !m_host.endsWith( "/" ) )
		{
			m_host += "/";
		}
	}

	public String getHost()
	{
		return m_host;
	}

	public void setProxy( String proxy, int port )
	{
		Tracer.trace( this, "setProxy(" + proxy + ", " + port + ") called" );
		m_proxy = proxy;
		m_proxyport = port;
	}

	private void ExecuteWithPost( UpdateServiceProperties serviceInfo, String hostfile,
								  String query, String unused )
			throws UpdateServiceException
	{
		URLConnection con = null;
		BufferedReader bReader = null;
		DataOutputStream ostmp = null;

		String urlString = hostfile;

		if( hostfile.indexOf( "http://" ) == -1 )
		{
			urlString = GetHost( serviceInfo );
			if( !urlString.endsWith( "/" ) )
				urlString += "/";
			urlString += hostfile;
		}
		// The version tag and user ID go into the body, so x=1 becomes x=1&v=ISUA 6.00MP&u=7;
		// writeBytes sends the low byte of each character.
		query += "&v=ISUA 6.00MP";
		String userID = getUserID();
		if( userID != null )
		{
			query +=  "&u=" + userID;
		}

		ProxyInfo proxy = new ProxyInfo( serviceInfo );

		Tracer.trace( this, "ExecuteWithPost URL: " + urlString );

		try
		{
			URL url = new URL( urlString );
			con = url.openConnection();
			con.setRequestProperty( "User-Agent", "ISUA 6.00MP" );
			con.setDoInput( true );
			con.setDoOutput( true );
			con.setAllowUserInteraction( false );
			proxy.InitProxy( con );
			ostmp = new DataOutputStream( con.getOutputStream() );
			ostmp.writeBytes( query );
			ostmp.close();
		}
		catch( IOException e )
		{
			Tracer.traceException( e );
			throw new UpdateServiceException( e.getMessage() );
		}
		finally
		{
			// Runs even when writing fails, so the output stream is closed before the exception
			// leaves.
			close( ostmp );
		}

		if( con == null )
			return;

		con.setDefaultUseCaches( false );

		try
		{
			bReader = new BufferedReader( new InputStreamReader( con.getInputStream() ) );

			String line = null;

			while( (line = bReader.readLine()) != null )
			{
				m_result += line;
			}
			bReader.close();
		}
		catch( IOException e )
		{
			Tracer.traceException( e );
			throw new UpdateServiceException( "Not Connected or Update Service is not available" );
		}
		finally
		{
			close( bReader );
		}

		Tracer.trace( this, "ExecuteWithPost result: " + m_result );
		if( m_result.equals( "-1" ) )
		{
			throw new UpdateServiceException( Strings.getUIString( "IDS_E_PRODUCT_NOT_REGISTERED_SERVER" ) );
		}
		else if( m_result.equals( "-2" ) )
		{
			throw new UpdateServiceException( Strings.getUIString( "IDS_E_VERSION_NOT_REGISTERED" ) );
		}

	}

	/**
	 * Ignores null and traces IOException instead of throwing it, so cleanup in a finally block
	 * cannot replace the exception already in flight.
	 */
	private static void close( java.io.Closeable c )
	{
		try
		{
			if( c != null )
				c.close();
		}
		catch( IOException e )
		{
			Tracer.traceException( e );
		}
	}

}
