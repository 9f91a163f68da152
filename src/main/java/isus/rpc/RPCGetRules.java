package isus.rpc;

import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;

/**
 * Asks the server for a rule set: groups of rules, each rule naming a class to run and its command.
 */
public class RPCGetRules extends RPCObject
{

	private UpdateServiceProperties m_info;
	private int m_ruleSetID;

	public RPCGetRules( UpdateServiceProperties info, int ruleSetID )
	{
		super();

		m_info = info;
		m_ruleSetID = ruleSetID;
	}

	public void Run( boolean bThrow ) throws UpdateServiceException, IOException
	{
		// An int needs no URL encoding, e.g. "id=5".
		Execute( m_info, Strings.getString( "RPCGetRules.GetRules.asp" ), "id=" + m_ruleSetID, "" );
	}
}
