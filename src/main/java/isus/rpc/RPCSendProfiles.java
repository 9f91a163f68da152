/*
 * Uploads profile data from a ProfileManager to the server named by the Server property, but only
 * when the manager reports that an upload is required.
 */
package isus.rpc;

import isus.ProfileManager;
import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;

public class RPCSendProfiles extends RPCObject
{

	private UpdateServiceProperties m_info;
	private ProfileManager m_pm;

	public RPCSendProfiles(UpdateServiceProperties info, ProfileManager pm)
	{
		super();

		m_info = info;
		m_pm = pm;
	}

	public void Run( boolean bThrow ) throws UpdateServiceException, IOException
	{
                if(m_pm == null)
                  return;
		if( m_pm.isUploadRequired() )
		{
			setHost( m_info.getProperty( "Server" ) );
			String data = m_pm.buildRequestData();
			// An empty payload sends nothing, and only a reply of FINE, in any letter case, makes
			// the manager reset its profile date.
			if( !data.equalsIgnoreCase("") )
			{
				Execute( m_info, Strings.getString( "RPCSendProfiles.Profile.asp" ), data, "" );
				if( GetResult().equalsIgnoreCase( "FINE" ) )
					m_pm.resetProfileDate( 2 );
			}
		}
	}
}
