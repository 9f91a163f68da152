package isus;

import static org.junit.Assert.assertEquals;

import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
		Notification notification = new Notification( props );
		notification.copyNotification( msg );

		NotificationCollection collection = new NotificationCollection();
		collection.addNotification( notification );
		INotification item = collection.item( 0 );
		assertEquals( "the description", item.getProperty( NotificationProperty.NP_INSTALL_INSTRUCTIONS ) );
		assertEquals( "the details", item.getProperty( NotificationProperty.NP_DESCRIPTION ) );
		assertEquals( "the type", item.getProperty( NotificationProperty.NP_SECURITY_TYPE ) );
		assertEquals( "the signature", item.getProperty( NotificationProperty.NP_SECURITY_SIGNATURE ) );
	}
}
