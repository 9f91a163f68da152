/*
 * Sends a report to a report page through RPCObject.Execute. The form data is either given as-is
 * or assembled from a verb, error comment, error code, transfer rate and product list.
 */
package isus.rpc;

import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.IOException;

public class RPCReport extends RPCObject
{

	private UpdateServiceProperties m_info;
	private boolean m_log;
	private String m_data;

	public RPCReport( UpdateServiceProperties info, String data )
	{
		super();

		m_info = info;
		m_data = data;
	}

	public RPCReport( UpdateServiceProperties info, String prods, String reqverb, 
		long reqcode, String reqrate, String err )
	{
		m_info = info;
		m_data = "verb=" + reqverb;
		m_data += "&comments=";
		if( err.length() > 0 )
		{
			m_data += err;
		}
		else
		{
			m_data += " ";
		}
		m_data += ( "&errcode=" + Long.toString( reqcode ) );
		m_data += ( "&xfrrate=" + reqrate );
		m_data += "&triplets=";
		m_data += prods;
		// Spaces become %20, so verb check, no error, code 0, rate 10 and products a b give
		// verb=check&comments=%20&errcode=0&xfrrate=10&triplets=a%20b.
		m_data = Util.replaceAll( m_data, " ", "%20" );
	}
	

	public void Run( boolean bThrow ) throws UpdateServiceException, IOException
	{
		Execute( m_info, Strings.getString( "RPCReport.RPCReport.asp" ), m_data, "" );
	}

}
