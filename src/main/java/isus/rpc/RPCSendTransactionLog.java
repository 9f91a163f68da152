/*
 * Uploads transaction log data from a TransactionLogManager to the server named by the Server
 * property when an upload is required, then marks the upload done on success.
 */
package isus.rpc;

import isus.Strings;
import isus.TransactionLogManager;
import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;

public class RPCSendTransactionLog extends RPCObject
{

	private UpdateServiceProperties m_info;
	private TransactionLogManager m_tlm;

	public RPCSendTransactionLog(UpdateServiceProperties info, 
                                TransactionLogManager tlm)
	{
		super();

		m_info = info;
		m_tlm = tlm;
	}

	public void Run( boolean bUsePost ) throws UpdateServiceException, IOException
	{
                if(m_tlm == null)
                  return;
		if( m_tlm.isUploadRequired() )
		{
			setHost( m_info.getProperty( "Server" ) );
			String data = m_tlm.buildRequestData();
			if( !data.equalsIgnoreCase("") )
			{
				// The flag only takes effect when there is data to send: true sends it as a POST
				// body and false as URL parameters, and only a FINE reply, in any case, writes the
				// upload marker.
				m_bUsePost = bUsePost;
				Execute( m_info, Strings.getString( "RPCSendTransactionLog.Instrumentation.asp" ), data, "" );
				if( GetResult().equalsIgnoreCase( "FINE" ) )
					m_tlm.putUploadMarker();
			}
		}
	}

}
