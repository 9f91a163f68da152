/*
 * Declares how a server request runs: Execute sends a query to a page on the product's host,
 * GetResult gives the answer, and host and proxy can be set.
 */
package isus.rpc;

import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;

/**
 * A request to the update server and its answer.
 */
public interface IRPCObject
{
	public void Execute( UpdateServiceProperties serviceInfo, String hostfile, String query, String unused )
			throws UpdateServiceException;

	public String GetResult();

	public String GetHost( UpdateServiceProperties info );

	public void setHost( String host );

	public String getHost();

	public void setProxy( String proxy, int port );
}
