package isus.rpc;

import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Asks the server for the messages of a product, for its registered version and language and the
 * active instance. The answer is the messages XML; -1 and -2 come back as UpdateServiceException.
 */
public class RPCGetMessages extends RPCObject
{

	private UpdateServiceProperties m_info;
	private String m_instance = "";

	/**
	 * @param info	the product's settings
	 * @param bCache	not used: every Run asks the server
	 * @param unused	not used (the callers pass "")
	 */
	public RPCGetMessages( UpdateServiceProperties info, boolean bCache, String unused )
	{
		super();

		m_info = info;
	}

	public void setActiveInstance( String instance )
	{
		// null becomes "", so buildQuery always sends an i= parameter.
		m_instance = ( instance == null ? "" : instance );
	}

	private static String encode( String s )
	{
		try
		{
			return URLEncoder.encode( s, "UTF-8" );
		}
		catch( IOException e )
		{
			// Every Java platform supports UTF-8; the raw text is only a fallback.
			return s;
		}
	}

	private String buildQuery()
	{
		String query = "p=" + encode( m_info.getProductCode() );
		// getProperty gives "" for unset keys, so an unregistered version or language is sent
		// empty, e.g. "p=…&ver=&lang=&i=".
		query += "&ver=" + encode( m_info.getProperty( "Version" ) );
		query += "&lang=" + encode( m_info.getProperty( "Language" ) );
		query += "&i=" + encode( m_instance );
		return query;
	}

	public void Run( boolean bThrow ) throws UpdateServiceException, IOException
	{
		Execute( m_info, Strings.getString( "RPCGetMessages.GetMessages.asp" ), buildQuery(), "" );
	}

	/**
	 * The URL of the server's web page listing the same messages.
	 */
	public String getWebUIURL()
	{
		// The same parameters as the Run query; u= is added only when a user id is set.
		String url = GetHost( m_info ) + Strings.getString( "RPCGetMessages.WebUI.asp" ) + "?" + buildQuery();
		String userID = getUserID();
		if( userID != null )
			url += "&u=" + encode( userID );
		return url;
	}
}
