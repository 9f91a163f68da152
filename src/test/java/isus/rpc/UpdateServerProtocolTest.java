/*
 * Drives the RPC classes, MessageEngine, ProfileManager and InstrumentationMgr against one
 * UpdateServer that all tests in the class share, started on a free loopback port. startServer
 * writes a catalog with five messages for version 1.0 in language 1033 and two rule sets that load
 * a KeepRule class compiled into the served files folder. It then stores the version and language
 * for the product under a temporary home. The tests retrieve messages, check refusals, and read
 * back what the server wrote under data/<product>/ to confirm uploads of profiles, transactions
 * and reports. The one test that changes the stored version puts it back afterwards.
 */
package isus.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import isus.IMessage2;
import isus.InstrumentationMgr;
import isus.Message;
import isus.MessageEngine;
import isus.Messages;
import isus.ProfileManager;
import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import updateserver.UpdateServer;

/**
 * The RPC classes against the update-server stand-in, started here on a free loopback port.
 */
public class UpdateServerProtocolTest
{
	private static final String PRODUCT = "F21F6C08A5A34233A2C01E561018D160";
	/**
	 * Root of the temporary tree holding the catalog, the served files, the server's data folder
	 * and the client home.
	 */
	private static File s_dir;
	private static UpdateServer s_server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		s_dir = Files.createTempDirectory( "isus-rpc" ).toFile();
		// Message 1 carries download attributes, 2 a description with an encoded newline, 3 an
		// instance restriction, and 4 and 5 the two rule sets.
		File files = new File( s_dir, "files" );
		files.mkdirs();
		// the catalog names the product in its braced form, the agent asks with the 32 digit form
		write( new File( s_dir, "catalog.xml" ), "<catalog>"
			+ "<product id=\"{F21F6C08-A5A3-4233-A2C0-1E561018D160}\" name=\"Test Product\"><version id=\"1.0\" languages=\"1033\">"
			+ "<message ID=\"1\" Title=\"Patch\" Type=\"1\" UIType=\"8\" cattitle=\"Updates\" DownloadURL=\"${base}files/p.sh\" downloadsize=\"12\"/>"
			+ "<message ID=\"2\" Title=\"Notice\" Type=\"2\" UIType=\"1\" Description=\"Two&#10;lines\"/>"
			+ "<message ID=\"3\" instance=\"server\" Title=\"Server only\" Type=\"2\" UIType=\"8\"/>"
			+ "<message ID=\"4\" Title=\"Kept\" Type=\"2\" UIType=\"8\" RuleSetID=\"5\"/>"
			+ "<message ID=\"5\" Title=\"Dropped\" Type=\"2\" UIType=\"8\" RuleSetID=\"6\"/>"
			+ "</version></product>"
			+ "<ruleset id=\"5\"><group><rule class=\"${base}files/KeepRule.class\" command=\"keep\"/></group></ruleset>"
			+ "<ruleset id=\"6\"><group><rule class=\"${base}files/KeepRule.class\" command=\"drop\"/></group></ruleset>"
			+ "</catalog>" );
		// The rule passes only for the command keep and ignores the message, so rule set 5 keeps
		// message 4 and rule set 6 drops message 5.
		File src = new File( s_dir, "KeepRule.java" );
		write( src, "public class KeepRule { public boolean ExecuteCondition(isus.IMessage2 m, String command) "
			+ "{ return command.equals(\"keep\"); } }" );
		// Compiled against the location that holds IMessage2, into the served files folder; exit
		// status 0 means the compiler succeeded.
		assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null,
			"-cp", new File( IMessage2.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath(), "-d", files.getPath(), src.getPath() ) );

		s_server = new UpdateServer( 0, new File( s_dir, "catalog.xml" ), files, new File( s_dir, "data" ) );
		s_server.start();
		// The home is set after the server starts because props() reads the server's base URL;
		// Version and Language are set only here, and later tests build fresh properties without
		// them, relying on these values being kept under the home.
		Util.setHome( new File( s_dir, "home" ).getPath() );
		UpdateServiceProperties props = props( PRODUCT );
		props.setProperty( "Version", "1.0" );
		props.setProperty( "Language", "1033" );
	}

	@AfterClass
	public static void stopServer()
	{
		s_server.stop();
	}

	private static void write( File f, String text ) throws Exception
	{
		Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
	}

	private static String read( String name ) throws Exception
	{
		File f = new File( s_dir, "data/" + PRODUCT + "/" + name );
		// A missing file reads as an empty string, so a test can assert that nothing was uploaded.
		return f.exists() ? new String( Files.readAllBytes( f.toPath() ), StandardCharsets.UTF_8 ) : "";
	}

	/**
	 * Each call builds a new properties object for the id under the current home and points its
	 * Server at the shared server.
	 */
	private static UpdateServiceProperties props( String product )
	{
		UpdateServiceProperties props = new UpdateServiceProperties( Util.getHome(), product );
		props.setProperty( "Server", s_server.getBaseURL() );
		return props;
	}

	private static List<String> ids( Messages msgs )
	{
		List<String> ids = new ArrayList<String>();
		for( int i = 0; i < msgs.getlength(); i++ )
			ids.add( msgs.item( i ).getMsgID() );
		return ids;
	}

	@Test
	public void messagesOfTheRegisteredVersionArriveWithTheirAttributes() throws Exception
	{
		MessageEngine engine = new MessageEngine();
		// Message 3 is limited to the instance server, so it stays absent until setActiveInstance
		// selects that instance.
		assertFalse( ids( engine.Retrieve( props( PRODUCT ), false, null ) ).contains( "3" ) );

		engine.setActiveInstance( "server" );
		Messages msgs = engine.Retrieve( props( PRODUCT ), false, null );
		assertTrue( ids( msgs ).containsAll( List.of( "1", "2", "3" ) ) );
		// Item 0 is expected to be message 1, whose DownloadURL has ${base} replaced by the
		// server's base URL; item 1's description has the &#10; entity turned into a newline.
		Message patch = (Message) msgs.item( 0 );
		assertEquals( "Patch", patch.getTitle() );
		assertEquals( s_server.getBaseURL() + "files/p.sh", patch.getDownloadURL() );
		assertEquals( "Updates", patch.getCategory() );
		assertEquals( 1, patch.getType() );
		assertEquals( 8, patch.getUIType() );
		assertEquals( 12, patch.getDownloadSize() );
		assertEquals( "Test Product", patch.getProductName() );
		assertEquals( "1.0", patch.getVersionid() );
		assertEquals( "Two\nlines", ( (Message) msgs.item( 1 ) ).getDescription() );
	}

	@Test
	public void ruleSetKeepsOneMessageAndDropsAnother() throws Exception
	{
		List<String> ids = ids( new MessageEngine().Retrieve( props( PRODUCT ), false, null ) );
		assertTrue( ids.contains( "4" ) );
		assertFalse( ids.contains( "5" ) );
	}

	@Test
	public void unknownProductAndUnregisteredVersionAreRefused() throws Exception
	{
		try
		{
			// An id absent from the catalog is refused with the not-registered message from
			// Strings.
			new RPCGetMessages( props( "{00000000-0000-0000-0000-000000000001}" ), false, "" ).Run( true );
			fail( "unknown product accepted" );
		}
		catch( UpdateServiceException e )
		{
			assertEquals( Strings.getUIString( "IDS_E_PRODUCT_NOT_REGISTERED_SERVER" ), e.getMessage() );
		}
		// The same product in braced form with an unregistered version; the finally block puts 1.0
		// back because the stored version is shared with the other tests.
		UpdateServiceProperties other = props( "{F21F6C08-A5A3-4233-A2C0-1E561018D160}" );
		other.setProperty( "Version", "9.9" );
		try
		{
			new RPCGetMessages( other, false, "" ).Run( true );
			fail( "unregistered version accepted" );
		}
		catch( UpdateServiceException e )
		{
			assertEquals( Strings.getUIString( "IDS_E_VERSION_NOT_REGISTERED" ), e.getMessage() );
		}
		finally
		{
			other.setProperty( "Version", "1.0" );
		}
	}

	@Test
	public void profilesAreUploadedOnceUntilChanged() throws Exception
	{
		ProfileManager pm = new ProfileManager( PRODUCT );
		pm.profileSetValue( "Machine", "OS", "Linux" );
		pm.synchProfiles();
		// The server writes each value as group___name=value.
		assertTrue( read( "profiles.txt" ).contains( "Machine___OS=Linux" ) );

		new File( s_dir, "data/" + PRODUCT + "/profiles.txt" ).delete();
		// A new manager with unchanged profiles uploads nothing, so the deleted file stays
		// missing.
		new ProfileManager( PRODUCT ).synchProfiles();
		assertEquals( "", read( "profiles.txt" ) );

		// A short pause separates the change from the earlier upload in time before the changed
		// value is sent again.
		Thread.sleep( 5 );
		pm.profileSetValue( "Machine", "OS", "Other" );
		pm.synchProfiles();
		assertTrue( read( "profiles.txt" ).contains( "Machine___OS=Other" ) );
	}

	@Test
	public void transactionLogIsUploadedOnceUntilChanged() throws Exception
	{
		InstrumentationMgr im = new InstrumentationMgr();
		im.logTransaction( PRODUCT, "T1", "bought", Integer.valueOf( 2 ), "first" );
		im.logTransaction( PRODUCT, "T2", "sold", Integer.valueOf( 1 ), "second" );
		im.uploadTransactions( PRODUCT );
		// The second upload sends nothing new, so two logged transactions give two lines rather
		// than four, each ending with the tab-separated values passed to logTransaction.
		im.uploadTransactions( PRODUCT );
		String log = read( "transactions.txt" );
		assertEquals( 2, log.split( "\n" ).length );
		assertTrue( log.contains( "\tT1\tbought\t2\tfirst" ) );

		im.logTransaction( PRODUCT, "T3", "again", Integer.valueOf( 3 ), "" );
		// Only T3 is added, bringing the file to three lines.
		im.uploadTransactions( PRODUCT );
		log = read( "transactions.txt" );
		assertEquals( 3, log.split( "\n" ).length );
		assertTrue( log.contains( "\tT3\tagain\t3\t" ) );

		// the same upload by GET: the query goes in the request line
		im.logTransaction( PRODUCT, "T4", "by get", Integer.valueOf( 4 ), "" );
		// Builds the RPC directly from a TransactionLogManager over the same home.
		new RPCSendTransactionLog( props( PRODUCT ), new isus.TransactionLogManager( PRODUCT, Util.getHome() ) ).Run( false );
		assertTrue( read( "transactions.txt" ).contains( "\tT4\tby get\t4\t" ) );
	}

	@Test
	public void reportIsStored() throws Exception
	{
		// The stored report line carries verb, errcode, xfrrate and the triplets string passed in,
		// separated by tabs.
		new RPCReport( props( PRODUCT ), PRODUCT + ",1.0,1", "INSTALLED", 0, "0", "" ).Run( false );
		assertTrue( read( "reports.txt" ).contains( "verb=INSTALLED\terrcode=0\txfrrate=0\ttriplets=" + PRODUCT + ",1.0,1" ) );
	}
}
