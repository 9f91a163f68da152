/*
 * Tests share one UpdateServer, started once per class on port 0 over a temporary directory whose
 * files folder is both the download source and the upload target; helpers write fixtures there and
 * build URLs through getBaseURL. An Events recorder implements both listener interfaces, folds
 * each run of progress calls into one entry and releases a latch on complete or error. Uploads and
 * file sync are waited on through that latch, while downloads, which return only when finished,
 * have their list read directly. Open-file checks read /proc/self/fd. Tests that switch the UI
 * language, proxy system properties, the default Authenticator or user.home put them back in
 * finally blocks.
 */
package isus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.installshield.USFileSync.PartialInputStream;
import com.installshield.USFileSync.USFileSync;
import com.sun.net.httpserver.HttpServer;

import isus.shared.CrypterHelper;
import isus.shared.EncryptedFileInputStream;
import isus.shared.EncryptedFileOutputStream;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import updateserver.UpdateServer;

/**
 * The library parts beside the agent: upload, processes, the download manager, file synchronization, UI strings,
 * encryption, and proxy discovery.
 */
public class LibraryJobsTest
{
	/**
	 * JUnit gives each test method a fresh folder and deletes it afterwards, so per-test fixtures
	 * never collide.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Directory the server exposes under /files/; uploads sent to files/... land here too, which
	 * is how the upload test reads back what arrived.
	 */
	private static File served;
	/**
	 * Shared by every test; tests build addresses only from its getBaseURL, since the port is
	 * chosen at start.
	 */
	private static UpdateServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// A plain temp directory rather than the rule's folder, because @Rule folders exist only
		// per test while the server lives for the whole class.
		File root = Files.createTempDirectory( "libjobs" ).toFile();
		// Catalog with an empty root element; no test here reads catalog content.
		File catalog = write( new File( root, "catalog.xml" ), "<catalog/>".getBytes() );
		served = new File( root, "files" );
		served.mkdirs();
		server = new UpdateServer( 0, catalog, served, new File( root, "data" ) );
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	/** Records the upload and download events, in order. */
	static class Events implements IUploadEvents, IDownloadEvents
	{
		/**
		 * Synchronized because events may be added from a thread other than the test's while the
		 * test thread reads the list.
		 */
		final List<String> seen = Collections.synchronizedList( new ArrayList<String>() );
		/**
		 * Count of one: the first complete or error releases await; later events are still
		 * recorded.
		 */
		final CountDownLatch done = new CountDownLatch( 1 );

		boolean add( String event )
		{
			// A progress call is dropped only when the last entry is already progress, so
			// progress, progress, progress records one entry and begin, progress, complete fits
			// any number of chunks.
			if( !event.equals( "progress" ) || seen.isEmpty() || !seen.get( seen.size() - 1 ).equals( "progress" ) )
				seen.add( event );
			// Error entries carry the message after "error ", hence the prefix match here and in
			// the tests.
			if( event.equals( "complete" ) || event.startsWith( "error" ) )
				done.countDown();
			return true;
		}

		/**
		 * Arguments are ignored and upload and download callbacks record the same names, so one
		 * expected list serves both directions.
		 */
		public boolean OnUploadBegin() { return add( "begin" ); }
		public boolean OnUploadProgress( int a, int b, long c ) { return add( "progress" ); }
		public boolean OnUploadComplete() { return add( "complete" ); }
		public boolean OnUploadError( String text ) { return add( "error " + text ); }
		public boolean OnDownloadBegin() { return add( "begin" ); }
		public boolean OnDownloadProgress( int a, int b, int c ) { return add( "progress" ); }
		public boolean OnDownloadComplete() { return add( "complete" ); }
		public boolean OnDownloadError( String text ) { return add( "error " + text ); }

		List<String> await() throws InterruptedException
		{
			// Bounded wait of 30 seconds; on timeout the message shows the events seen so far.
			assertTrue( "no end event: " + seen, done.await( 30, TimeUnit.SECONDS ) );
			return seen;
		}
	}

	/**
	 * A fixed seed makes the bytes repeatable; tests use different seeds so their payloads differ.
	 */
	static byte[] random( int n, long seed )
	{
		byte[] b = new byte[n];
		new Random( seed ).nextBytes( b );
		return b;
	}

	static File write( File f, byte[] data ) throws Exception
	{
		// Parent folders are created so nested names such as sub/b.txt can be written.
		f.getParentFile().mkdirs();
		Files.write( f.toPath(), data );
		return f;
	}

	static byte[] read( File f ) throws Exception
	{
		return Files.readAllBytes( f.toPath() );
	}

	@Test
	public void uploadByPutAndPostReachesTheServer() throws Exception
	{
		byte[] data = random( 25000, 1 );
		File local = write( tmp.newFile( "up.bin" ), data );
		for( String method : new String[] { "PUT", "POST" } )
		{
			Events ev = new Events();
			UploadManager mgr = new UploadManager();
			mgr.addUploadListener( ev );
			// The last argument is true only for PUT; each method uploads to a path ending in its
			// own name, so the two results land in separate files.
			mgr.UploadFile( local.getPath(), server.getBaseURL() + "files/up/" + method, false, null, method.equals( "PUT" ) );
			assertEquals( Arrays.asList( "begin", "progress", "complete" ), ev.await() );
			// The method name is the assertion message, so a failure shows which of the two went
			// wrong.
			assertArrayEquals( method, data, read( new File( served, "up/" + method ) ) );
		}

		Events ev = new Events();
		UploadManager mgr = new UploadManager();
		mgr.addUploadListener( ev );
		// A source file that does not exist must end in an error event and create nothing on the
		// server.
		mgr.UploadFile( new File( tmp.getRoot(), "missing.bin" ).getPath(), server.getBaseURL() + "files/up/missing", false, null, true );
		List<String> seen = ev.await();
		assertTrue( seen.toString(), seen.get( seen.size() - 1 ).startsWith( "error" ) );
		assertFalse( new File( served, "up/missing" ).exists() );
	}

	// An address that is no URL and a server that refuses end in the error event, the file closed
	@Test
	public void uploadErrorsReachTheListenerAndCloseTheFile() throws Exception
	{
		File local = write( tmp.newFile( "refused.bin" ), random( 5000, 6 ) );
		for( String url : new String[] { "no url", server.getBaseURL() + "refused.asp" } )
		{
			Events ev = new Events();
			UploadManager mgr = new UploadManager();
			mgr.addUploadListener( ev );
			mgr.UploadFile( local.getPath(), url, false, null, true );
			List<String> seen = ev.await();
			assertTrue( seen.toString(), seen.get( seen.size() - 1 ).startsWith( "error" ) );
		}
		// Compared by canonical path because the /proc links resolve to real paths, which may
		// differ from a temp path reached through a symbolic link.
		assertFalse( openFiles().contains( local.getCanonicalPath() ) );
	}

	/** The files this process holds open (Linux). */
	static List<String> openFiles()
	{
		List<String> open = new ArrayList<String>();
		// Each entry is a link named by descriptor number whose target is the path of the open
		// file.
		for( File fd : new File( "/proc/self/fd" ).listFiles() )
		{
			try
			{
				open.add( Files.readSymbolicLink( fd.toPath() ).toString() );
			}
			catch( IOException e )
			{
				// the listing's own descriptor, closed by now
			}
		}
		return open;
	}

	@Test
	public void processExitCodeAndStatus() throws Exception
	{
		// The script writes one line to each output stream and exits with 3, which getExitCode
		// must report once the status is FINISHED.
		ProcessExec pe = new ProcessExec( "/bin/sh", new String[] { "-c", "echo out; echo err >&2; exit 3" } );
		pe.setProcessExecDelay( 0 );
		pe.executeProcess();
		assertEquals( ProcessExec.FINISHED, pe.getStatus() );
		assertEquals( 3, pe.getExitCode() );

		// A path inside the fresh temp folder, so it cannot exist; executeProcess must throw and
		// leave the status at ERROR.
		ProcessExec bad = new ProcessExec( new File( tmp.getRoot(), "no-such-command" ).getPath() );
		try
		{
			bad.executeProcess();
			fail( "no exception" );
		}
		catch( ProcessExecException e )
		{
			assertEquals( ProcessExec.ERROR, bad.getStatus() );
		}
	}

	@Test
	public void launcherGetsJavaHomeClassPathAndLog() throws Exception
	{
		File dir = tmp.newFolder( "launcher" );
		File args = new File( dir, "args.txt" );
		File launcher = write( new File( dir, "isus.sh" ), ( "#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + args.getPath() + "'\nexit 7\n" ).getBytes() );
		launcher.setExecutable( true );
		// One byte is enough; only the jar's path is passed on.
		File jar = write( new File( dir, "update.jar" ), new byte[1] );

		CommandLineInterface cli = new CommandLineInterface( launcher.getPath(), jar.getPath(), "-silent" );
		cli.setLauncherLogging( true );
		assertEquals( 7, cli.runCommand() );
		List<String> got = Files.readAllLines( args.toPath() );
		// Expected order: the java.home value after -is:javahome, the jar's absolute path after
		// -cp:p, then -is:log followed by a log path.
		assertEquals( Arrays.asList( "-is:javahome", System.getProperty( "java.home" ), "-cp:p", jar.getAbsolutePath(), "-is:log" ),
			got.subList( 0, 5 ) );
		// \Q and \E quote the directory so characters in the temp path are matched literally; the
		// log must be isus, digits and .log inside the launcher's folder.
		assertTrue( got.get( 5 ), got.get( 5 ).matches( "\\Q" + dir.getAbsolutePath() + File.separator + "\\Eisus\\d+\\.log" ) );
		assertEquals( "-silent", got.get( 6 ) );
		// Exactly seven lines, so the extra argument comes last and nothing else is added.
		assertEquals( 7, got.size() );

		try
		{
			// A launcher path that does not exist must raise UpdateServiceException with "does not
			// exist" in its message.
			new CommandLineInterface( new File( dir, "missing.sh" ).getPath(), jar.getPath(), "" ).runCommand();
			fail( "no exception" );
		}
		catch( UpdateServiceException e )
		{
			assertTrue( e.getMessage(), e.getMessage().contains( "does not exist" ) );
		}
	}

	/** A file served under /files/ with a fixed, whole-second date (HTTP dates have no milliseconds). */
	static String serve( String name, byte[] data ) throws Exception
	{
		// Returns the address under files/ that serves the new file.
		write( new File( served, name ), data ).setLastModified( 1600000000000L );
		return server.getBaseURL() + "files/" + name;
	}

	// A silent download is throttled; a complete local file is left as it is
	@Test
	public void silentDownloadThenReady() throws Exception
	{
		byte[] data = random( 150000, 2 );
		String url = serve( "dl.bin", data );
		File local = new File( tmp.getRoot(), "dl/dl.bin" );
		DownloadManager dm = new DownloadManager();
		Events ev = new Events();
		dm.addDownloadListener( ev );
		// Nothing is on disk yet, so the file cannot be ready.
		assertFalse( dm.IsReadyToPresent( url, local.getPath() ) );
		dm.Download( "dl.bin", url, local.getPath(), true );
		// Download returns only when done, so the list is read without await.
		assertEquals( Arrays.asList( "begin", "progress", "complete" ), ev.seen );
		assertArrayEquals( data, read( local ) );
		assertTrue( dm.IsReadyToPresent( url, local.getPath() ) );

		ev.seen.clear();
		dm.Download( "dl.bin", url, local.getPath(), true );
		// A repeat download of the complete file reports only complete, with no begin or progress.
		assertEquals( Arrays.asList( "complete" ), ev.seen );
		assertArrayEquals( data, read( local ) );
	}

	// Asking whether a file is ready leaves the source closed
	@Test
	public void readyToPresentLeavesTheSourceClosed() throws Exception
	{
		File source = write( tmp.newFile( "source.bin" ), random( 1000, 7 ) );
		// A file: URI, so the download reads a local file through a URL connection rather than the
		// server.
		String url = source.toURI().toString();
		File local = new File( tmp.getRoot(), "ready.bin" );
		DownloadManager dm = new DownloadManager();
		dm.Download( "ready.bin", url, local.getPath(), true );
		assertTrue( dm.IsReadyToPresent( url, local.getPath() ) );
		assertFalse( openFiles().contains( source.getCanonicalPath() ) );
	}

	// With the progress window, the stored answer resumes the partial file
	@Test
	public void partialDownloadResumesOnStoredAnswer() throws Exception
	{
		// Util's home is pointed at a fresh folder before the stored answer to the resume prompt
		// is set there.
		Util.setHome( tmp.newFolder( "home" ).getPath() );
		Util.setGlobalProperty( "ResumePartialDownloadPrompt", "YES" );
		byte[] data = random( 30000, 3 );
		String url = serve( "partial.bin", data );
		// 12000 'x' bytes differ from the served data, so the result proves the head was kept and
		// only the rest fetched.
		byte[] head = new byte[12000];
		Arrays.fill( head, (byte) 'x' );
		File local = write( new File( tmp.getRoot(), "partial.bin" ), head );
		// Same modification time as the served file, so the partial file matches the server's
		// version.
		local.setLastModified( 1600000000000L );

		DownloadManager dm = new DownloadManager();
		Events ev = new Events();
		dm.addDownloadListener( ev );
		try
		{
			// false selects the progress window; the finally disposes every frame so no window
			// outlives the test.
			dm.Download( "partial.bin", url, local.getPath(), false );
		}
		finally
		{
			for( Frame f : Frame.getFrames() )
				f.dispose();
		}
		assertEquals( Arrays.asList( "begin", "progress", "complete" ), ev.seen );
		byte[] expected = data.clone();
		// Expected result: 12000 'x' bytes then data[12000..29999], 30000 bytes in all.
		System.arraycopy( head, 0, expected, 0, head.length );
		assertArrayEquals( expected, read( local ) );
	}

	// Silent resume: a server that ignores the range sends the whole file, which replaces the partial
	// one; through a proxy that wants its authorization, the range request carries it too
	@Test
	public void resumeOnAServerIgnoringRangesAndThroughAProxy() throws Exception
	{
		final byte[] data = random( 30000, 8 );
		// answers directly with the whole file, range or not; as the proxy (an absolute URI) it wants
		// "u:p" and keeps to the range
		HttpServer hs = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		hs.createContext( "/", ex -> {
			// A request with a host in its URI is one a client sends to a proxy; direct requests
			// carry only the path.
			boolean proxied = ex.getRequestURI().getHost() != null;
			String range = ex.getRequestHeaders().getFirst( "Range" );
			// For an open-ended header such as bytes=12000-, stripping non-digits gives 12000;
			// direct requests always start at 0 whatever they ask.
			int from = proxied && range != null ? Integer.parseInt( range.replaceAll( "\\D", "" ) ) : 0;
			// A proxied request without the expected authorization gets 407 with no body.
			if( proxied && !"Basic dTpw".equals( ex.getRequestHeaders().getFirst( "Proxy-Authorization" ) ) )
				ex.sendResponseHeaders( 407, -1 );
			else
			{
				if( from > 0 )
					ex.getResponseHeaders().set( "Content-Range", "bytes " + from + "-" + ( data.length - 1 ) + "/" + data.length );
				// The same instant as the local files' modification time, so the partial file is
				// treated as the current version.
				ex.getResponseHeaders().set( "Last-Modified", "Sun, 13 Sep 2020 12:26:40 GMT" );
				ex.sendResponseHeaders( from > 0 ? 206 : 200, data.length - from );
				ex.getResponseBody().write( data, from, data.length - from );
			}
			ex.close();
		} );
		hs.start();
		byte[] head = new byte[12000];
		Arrays.fill( head, (byte) 'x' );
		byte[] resumed = data.clone();
		System.arraycopy( head, 0, resumed, 0, head.length );
		// Proxy settings with authentication pointing at the handler's own port, used only in the
		// proxied pass.
		UpdateServiceProperties props = new UpdateServiceProperties( tmp.getRoot().getPath(), "PROXIED" );
		props.setProperty( "UseProxy", "1" );
		props.setProperty( "ProxyServer", "127.0.0.1" );
		props.setProperty( "ProxyPort", Integer.toString( hs.getAddress().getPort() ) );
		props.setProperty( "ProxyAuthentication", "1" );
		props.setProperty( "ProxyUserName", "u" );
		props.setProperty( "ProxyPassword", "p" );
		try
		{
			for( boolean proxied : new boolean[] { false, true } )
			{
				// Named false.bin or true.bin so the two passes use separate files.
				File local = write( new File( tmp.getRoot(), proxied + ".bin" ), head );
				local.setLastModified( 1600000000000L );
				DownloadManager dm = new DownloadManager();
				if( proxied )
					dm.setProxy( new ProxyInfo( props ) );
				Events ev = new Events();
				dm.addDownloadListener( ev );
				// files.example is reached only through the proxy settings; the handler answers
				// for it.
				dm.Download( "file", proxied ? "http://files.example/file" : "http://127.0.0.1:" + hs.getAddress().getPort() + "/file",
					local.getPath(), true );
				assertEquals( Arrays.asList( "begin", "progress", "complete" ), ev.seen );
				// Directly the server ignores the range and sends all 30000 bytes, replacing the
				// head; through the proxy it honours the range, so the head is kept.
				assertArrayEquals( proxied ? resumed : data, read( local ) );
			}
		}
		finally
		{
			hs.stop( 0 );
			// Proxy use sets these process-wide properties and the default Authenticator; clearing
			// them keeps later tests connecting directly.
			System.clearProperty( "proxySet" );
			System.clearProperty( "http.proxyHost" );
			System.clearProperty( "http.proxyPort" );
			Authenticator.setDefault( null );
		}
	}

	/**
	 * ZipOutputStream needs size and CRC before putNextEntry for a STORED entry; deflated entries
	 * get them computed.
	 */
	static void zip( ZipOutputStream zos, String name, byte[] data, boolean stored ) throws Exception
	{
		ZipEntry e = new ZipEntry( name );
		if( stored )
		{
			CRC32 crc = new CRC32();
			crc.update( data );
			e.setMethod( ZipEntry.STORED );
			e.setSize( data.length );
			e.setCrc( crc.getValue() );
		}
		zos.putNextEntry( e );
		zos.write( data );
		zos.closeEntry();
	}

	@Test
	public void fileSyncFetchesOnlyChangedEntries() throws Exception
	{
		// a matches the local copy, b differs from it and c has no local copy and is stored
		// uncompressed.
		byte[] a = "unchanged text\n".getBytes(), b = "new text of b\n".getBytes(), c = random( 3000, 4 );
		File zip = new File( served, "sync.zip" );
		try( ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( zip ) ) )
		{
			zip( zos, "a.txt", a, false );
			zip( zos, "sub/b.txt", b, false );
			zip( zos, "c.bin", c, true );
		}
		String url = server.getBaseURL() + "files/sync.zip";
		File dir = tmp.newFolder( "sync" );
		File fa = write( new File( dir, "a.txt" ), a );
		// An old, fixed time on a; it must survive the sync, showing the unchanged entry was not
		// rewritten.
		fa.setLastModified( 1000000000000L );
		write( new File( dir, "sub/b.txt" ), "old b\n".getBytes() );

		USFileSync fs = new USFileSync();
		// Required because b differs and c is missing locally.
		assertTrue( fs.IsFileSyncRequired( url, dir.getPath() ) );
		Events ev = new Events();
		fs.addDownloadListener( ev );
		fs.FileSync( url, dir.getPath(), true );
		assertEquals( Arrays.asList( "begin", "progress", "complete" ), ev.await() );
		assertArrayEquals( b, read( new File( dir, "sub/b.txt" ) ) );
		assertArrayEquals( c, read( new File( dir, "c.bin" ) ) );
		assertEquals( 1000000000000L, fa.lastModified() );
		// A fresh instance, so the answer comes from the files on disk after the sync.
		assertFalse( new USFileSync().IsFileSyncRequired( url, dir.getPath() ) );
	}

	// An empty entry empties a local file that differs and is made where there is none
	@Test
	public void fileSyncWritesEmptyEntries() throws Exception
	{
		try( ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( new File( served, "empty.zip" ) ) ) )
		{
			// Both empty, one deflated and one stored, so both compression methods are covered.
			zip( zos, "old.txt", new byte[0], false );
			zip( zos, "new.txt", new byte[0], true );
		}
		File dir = tmp.newFolder( "sync" );
		write( new File( dir, "old.txt" ), "old text\n".getBytes() );
		USFileSync fs = new USFileSync();
		Events ev = new Events();
		fs.addDownloadListener( ev );
		fs.FileSync( server.getBaseURL() + "files/empty.zip", dir.getPath(), true );
		assertEquals( Arrays.asList( "begin", "progress", "complete" ), ev.await() );
		assertEquals( 0, new File( dir, "old.txt" ).length() );
		assertTrue( new File( dir, "new.txt" ).isFile() );
	}

	// The capped stream of the byte ranges, with a known and an unknown length
	@Test
	public void partialStreamEndsAtItsLimit() throws Exception
	{
		byte[] data = random( 20, 5 ), buf = new byte[30];
		// A limit of 8 over 20 bytes: a read of up to 30 returns 8, the next returns -1.
		PartialInputStream capped = new PartialInputStream( new ByteArrayInputStream( data ), 8 );
		assertEquals( 8, capped.Read( buf, 0, 30 ) );
		assertEquals( -1, capped.Read( buf, 0, 30 ) );
		// -1 means no limit: after skipping 5, a read returns the remaining 15.
		PartialInputStream open = new PartialInputStream( new ByteArrayInputStream( data ), -1 );
		assertEquals( 5, open.SkipBytes( 5 ) );
		assertEquals( 15, open.Read( buf, 0, 30 ) );
	}

	@Test
	public void languageChoosesFontAndFallsBackToEnglish() throws Exception
	{
		Properties english = new Properties();
		// The English strings are loaded from the resource next to Strings, so the fallback checks
		// need no copied text.
		try( InputStream in = Strings.class.getResourceAsStream( "res/isusui.properties" ) )
		{
			english.load( in );
		}
		String key = "IDS_FINISHED_SINGLEFILE_TITLE";
		try
		{
			// For this ID the font is expected to be Monospaced and the string the English one.
			Strings.setLanguage( "1041" );
			assertEquals( "Monospaced", Strings.getFont() );
			assertEquals( english.getProperty( key ), Strings.getUIString( key ) );
			// For this ID the font is expected to be Arial, and the string still falls back to
			// English.
			Strings.setLanguage( "4660" );
			assertEquals( "Arial", Strings.getFont() );
			assertEquals( english.getProperty( key ), Strings.getUIString( key ) );
		}
		finally
		{
			// The language is static, so it is reset to 1033 to keep it from leaking into other
			// tests.
			Strings.setLanguage( "1033" );
		}
	}

	// Brazilian Portuguese (0x416) and Croatian (0x41A) find their own bundles (in the test resources)
	@Test
	public void brazilianAndCroatianGetTheirOwnStrings() throws Exception
	{
		String key = "IDS_FINISHED_SINGLEFILE_TITLE";
		try
		{
			// Each bundle's own text is expected, not the English fallback.
			Strings.setLanguage( "1046" );
			assertEquals( "Download concluido", Strings.getUIString( key ) );
			Strings.setLanguage( "1050" );
			assertEquals( "Preuzimanje dovrseno", Strings.getUIString( key ) );
		}
		finally
		{
			Strings.setLanguage( "1033" );
		}
	}

	// The blank default algorithm names are not used
	@Test
	public void encryptThenDecryptGivesTheInputBack() throws Exception
	{
		byte[] data = random( 1500, 5 );
		File in = write( tmp.newFile( "plain.bin" ), data );
		File enc = new File( tmp.getRoot(), "enc.bin" ), out = new File( tmp.getRoot(), "out.bin" );
		CrypterHelper ch = new CrypterHelper();
		// Encrypt and decrypt get the same password, digest, key algorithm and transformation.
		assertTrue( ch.Encrypt( in.getPath(), enc.getPath(), "secret", "SHA-1", "DES", "DES/ECB/NoPadding" ) );
		// A 1500-byte window starting after the first four output bytes must differ from the plain
		// data, so the input was not copied through unchanged.
		assertNotEquals( Arrays.toString( data ), Arrays.toString( Arrays.copyOfRange( read( enc ), 4, 1504 ) ) );
		assertTrue( ch.Decrypt( enc.getPath(), out.getPath(), "secret", "SHA-1", "DES", "DES/ECB/NoPadding" ) );
		assertArrayEquals( data, read( out ) );
	}

	// Input that arrives in pieces is padded at its end only
	@Test
	public void encryptTakesAStreamThatArrivesInPieces() throws Exception
	{
		byte[] data = random( 1500, 6 );
		// The first read of this stream yields at most 100 bytes, so a single read cannot fill the
		// buffer; the length passed is the 1500-byte total.
		InputStream in = new SequenceInputStream( new ByteArrayInputStream( data, 0, 100 ), new ByteArrayInputStream( data, 100, 1400 ) );
		ByteArrayOutputStream enc = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		CrypterHelper ch = new CrypterHelper();
		assertTrue( ch.Encrypt( in, data.length, enc, "secret", "SHA-1", "DES", "DES/ECB/NoPadding" ) );
		// Decrypt takes the encrypted byte count as its length.
		assertTrue( ch.Decrypt( new ByteArrayInputStream( enc.toByteArray() ), enc.size(), out, "secret", "SHA-1", "DES", "DES/ECB/NoPadding" ) );
		assertArrayEquals( data, out.toByteArray() );
	}

	// An empty file reads as empty, and the encrypted streams leave no file open
	@Test
	public void encryptedStreamsReadAnEmptyFileAndLeaveNoFileOpen() throws Exception
	{
		// A zero-length file must give -1 on the first read rather than fail.
		assertEquals( -1, new EncryptedFileInputStream( tmp.newFile( "empty.dat" ) ).read() );
		File f = new File( tmp.getRoot(), "settings.dat" );
		// The output stream is not closed here, so the check below requires the write itself to
		// leave no descriptor on the file.
		new EncryptedFileOutputStream( f ).write( "Key=value\n".getBytes() );
		new EncryptedFileInputStream( f ).close();
		assertFalse( openFiles().contains( f.getCanonicalPath() ) );
	}

	// With no stored proxy setting, the default Firefox profile's manual proxy is used
	@Test
	public void proxyDiscoveredFromFirefoxProfile() throws Exception
	{
		File home = tmp.newFolder( "user" );
		File firefox = new File( home, ".mozilla/firefox" );
		// Two profiles; only the first is marked default, and the other names a different proxy,
		// so the asserted host and port show which was chosen.
		write( new File( firefox, "profiles.ini" ), ( "[General]\nStartWithLastProfile=1\n\n"
			+ "[Profile0]\nName=default\nIsRelative=1\nPath=abc.default\nDefault=1\n\n"
			+ "[Profile1]\nName=other\nIsRelative=1\nPath=other.profile\n" ).getBytes() );
		write( new File( firefox, "abc.default/prefs.js" ), ( "// prefs\nuser_pref(\"network.proxy.http\", \"127.0.0.1\");\n"
			+ "user_pref(\"network.proxy.http_port\", 3128);\nuser_pref(\"network.proxy.type\", 1);\n" ).getBytes() );
		write( new File( firefox, "other.profile/prefs.js" ), ( "user_pref(\"network.proxy.http\", \"127.0.0.2\");\n"
			+ "user_pref(\"network.proxy.http_port\", 8080);\nuser_pref(\"network.proxy.type\", 1);\n" ).getBytes() );

		String userHome = System.getProperty( "user.home" );
		// user.home is redirected so the lookup reads the profile directory written above.
		System.setProperty( "user.home", home.getPath() );
		try
		{
			// Properties with no proxy setting force discovery; openConnection does not connect,
			// so nothing is sent to port 9.
			new ProxyInfo( new UpdateServiceProperties( tmp.getRoot().getPath(), "NOPROXY" ) )
				.InitProxy( new URL( "http://127.0.0.1:9/" ).openConnection() );
			// InitProxy reports the discovered proxy through these system properties.
			assertEquals( "true", System.getProperty( "proxySet" ) );
			assertEquals( "127.0.0.1", System.getProperty( "http.proxyHost" ) );
			assertEquals( "3128", System.getProperty( "http.proxyPort" ) );
		}
		finally
		{
			System.setProperty( "user.home", userHome );
			System.clearProperty( "proxySet" );
			System.clearProperty( "http.proxyHost" );
			System.clearProperty( "http.proxyPort" );
			Authenticator.setDefault( null );
		}
	}
}
