/*
 * Checks that a Notification copied from a Message exposes each message field through the
 * NotificationProperty it maps to, and that its file synchronization writes the served sync.zip
 * into the message's local sync folder. The server serves the sample catalog and files from
 * stubs/sample by relative path, so the test needs the project root as its working directory.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import updateserver.UpdateServer;

public class NotificationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void collectionKeepsEachPropertyInPlace() throws Exception
	{
		Util.setHome( tmp.getRoot().getPath() );
		UpdateServiceProperties props = new UpdateServiceProperties( Util.getHome(), "F21F6C08A5A34233A2C01E561018D160" );
		Message msg = new Message( props );
		msg.setDescription( "the description" );
		msg.setDetails( "the details" );
		msg.setSecurityType( "the type" );
		msg.setSecuritySignature( "the signature" );
		File sync = new File( tmp.getRoot(), "sync" );
		msg.setLocalSyncDir( sync.getPath() );    // as MessageEngine hands on the server's SDURL
		UpdateServer server = new UpdateServer( 0, new File( "stubs/sample/catalog.xml" ), new File( "stubs/sample/files" ), tmp.newFolder( "data" ) );
		server.start();
		msg.setDownloadURL( server.getBaseURL() + "files/sync.zip" );
		Notification notification = new Notification( props );
		// copyNotification moves the fields across; the asserts show that description lands in
		// NP_INSTALL_INSTRUCTIONS and details in NP_DESCRIPTION, while the sync folder comes back
		// as NP_SECONDARY_URL.
		notification.copyNotification( msg );

		NotificationCollection collection = new NotificationCollection();
		collection.addNotification( notification );
		INotification item = collection.item( 0 );
		assertEquals( "the description", item.getProperty( NotificationProperty.NP_INSTALL_INSTRUCTIONS ) );
		assertEquals( "the details", item.getProperty( NotificationProperty.NP_DESCRIPTION ) );
		assertEquals( "the type", item.getProperty( NotificationProperty.NP_SECURITY_TYPE ) );
		assertEquals( "the signature", item.getProperty( NotificationProperty.NP_SECURITY_SIGNATURE ) );
		assertEquals( sync.getPath(), item.getProperty( NotificationProperty.NP_SECONDARY_URL ) );

		// the sync goes into the SDURL folder
		assertEquals( 1, item.fileSynchronization( null, true ) );
		// The sync runs in the background, so the loop polls up to 100 times at 100 ms, ten
		// seconds in all, for readme.txt to appear.
		File readme = new File( sync, "readme.txt" );
		for( int i = 0; i < 100 && !readme.exists(); i++ )
			Thread.sleep( 100 );
		// Stopped before the final assertion, so a missing readme still leaves the server shut
		// down.
		server.stop();
		assertTrue( readme.exists() );
	}
}
