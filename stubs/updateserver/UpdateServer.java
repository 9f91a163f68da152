/*
 * Stand-in for the update server the agent talks to (the original cannot be had here).
 * A small HTTP server on 127.0.0.1 only, answering the agent's pages from a catalog file:
 * GetMessages.asp, WebUI.asp, GetRules.asp, GetAuthParams.asp, Authenticate.asp, RPCReport.asp,
 * Profile.asp, Instrumentation.asp, "/" and the files folder under /files/; a file PUT or POSTed to
 * any other path but the .asp pages is kept in the files folder by that path.
 * Run: java updateserver.UpdateServer <port> <catalog.xml> <filesdir> [datadir]
 */
package updateserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateServer
{
	private final File m_catalog;
	private final File m_filesDir;
	private final File m_dataDir;
	private final HttpServer m_server;
	private ExecutorService m_executor;

	public UpdateServer( int port, File catalog, File filesDir, File dataDir ) throws IOException
	{
		m_catalog = catalog;
		m_filesDir = filesDir;
		m_dataDir = dataDir;
		m_server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		m_server.createContext( "/", this::handle );
	}

	public static void main( String[] args ) throws IOException
	{
		if( args.length < 3 )
		{
			System.out.println( "usage: java updateserver.UpdateServer <port> <catalog.xml> <filesdir> [datadir]" );
			return;
		}
		File data = new File( args.length > 3 ? args[3] : "server-data" );
		UpdateServer server = new UpdateServer( Integer.parseInt( args[0] ), new File( args[1] ), new File( args[2] ), data );
		server.start();
		System.out.println( "Update server stand-in at " + server.getBaseURL() + ", data in " + data.getAbsolutePath() );
	}

	public void start()
	{
		m_executor = Executors.newCachedThreadPool();
		m_server.setExecutor( m_executor );
		m_server.start();
	}

	public void stop()
	{
		m_server.stop( 0 );
		if( m_executor != null )
			m_executor.shutdownNow();
	}

	public int getPort()
	{
		return m_server.getAddress().getPort();
	}

	public String getBaseURL()
	{
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** The same rule as the agent's Util.convert2UID: braced GUID or 32 digits -> 32 upper case digits. */
	static String toUID( String id )
	{
		String s = id.trim().toUpperCase();
		if( s.startsWith( "{" ) && s.endsWith( "}" ) )
			s = s.substring( 1, s.length() - 1 ).replace( "-", "" );
		return s;
	}

	private void handle( HttpExchange ex ) throws IOException
	{
		String info;
		try
		{
			info = dispatch( ex );
		}
		catch( Exception e )
		{
			info = answer( ex, 500, "text/plain", "error: " + e );
		}
		System.out.println( ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + info );
		ex.close();
	}

	private String dispatch( HttpExchange ex ) throws Exception
	{
		String path = ex.getRequestURI().getPath();
		boolean isFile = path.startsWith( "/files/" );
		boolean isUpload = !isFile && !path.toLowerCase().endsWith( ".asp" ) && ex.getRequestMethod().matches( "PUT|POST" );
		Map<String, String> f = isFile || isUpload ? new LinkedHashMap<String, String>() : form( ex );
		if( f.get( "u" ) == null && !hasCookie( ex ) )
			ex.getResponseHeaders().add( "Set-Cookie", "UID=" + UUID.randomUUID().toString().replace( "-", "" ).toUpperCase() );
		if( isFile || isUpload )
			return files( ex, path.substring( isFile ? 7 : 1 ) );
		String page = path.substring( 1 ).toLowerCase();
		if( page.equals( "" ) )
			return answer( ex, 200, "text/plain", "Update server stand-in" );
		Element cat = loadCatalog();
		switch( page )
		{
			case "getmessages.asp":
			{
				Object r = messages( cat, f );
				return answer( ex, 200, "text/xml", r instanceof String ? (String) r : toXML( "messages", (Element[]) r ) );
			}
			case "webui.asp":
				return answer( ex, 200, "text/html", webPage( messages( cat, f ) ) );
			case "getrules.asp":
			{
				Element set = find( cat, "ruleset", f.get( "id" ) );
				StringBuilder sb = new StringBuilder( "<rules>" );
				NodeList groups = set == null ? null : set.getElementsByTagName( "group" );
				for( int i = 0; groups != null && i < groups.getLength(); i++ )
					sb.append( "<group>" ).append( toXML( null, children( (Element) groups.item( i ), "rule" ) ) ).append( "</group>" );
				return answer( ex, 200, "text/xml", sb.append( "</rules>" ).toString() );
			}
			case "getauthparams.asp":
			{
				Element auth = find( cat, "auth", f.get( "a" ) );
				StringBuilder sb = new StringBuilder( "<auth>" );
				for( Element p : children( auth, "param" ) )
					sb.append( "<param name=\"" ).append( esc( p.getAttribute( "name" ) ) ).append( "\"/>" );
				return answer( ex, 200, "text/xml", sb.append( "</auth>" ).toString() );
			}
			case "authenticate.asp":
				return answer( ex, 200, "text/plain", authenticate( find( cat, "auth", f.get( "a" ) ), f ) );
			case "rpcreport.asp":
			{
				String triplets = f.getOrDefault( "triplets", "" );
				String product = triplets.indexOf( ',' ) >= 0 ? triplets.substring( 0, triplets.indexOf( ',' ) ) : triplets;
				store( product, "reports.txt", true, new Date() + "\tverb=" + f.get( "verb" ) + "\terrcode=" + f.get( "errcode" )
					+ "\txfrrate=" + f.get( "xfrrate" ) + "\ttriplets=" + triplets + "\tcomments=" + f.get( "comments" ) + "\n" );
				return answer( ex, 200, "text/plain", "FINE" );
			}
			case "profile.asp":
			{
				StringBuilder sb = new StringBuilder();
				for( Map.Entry<String, String> e : f.entrySet() )
					if( e.getKey().contains( "___" ) )
						sb.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( '\n' );
				store( f.getOrDefault( "p", "" ), "profiles.txt", false, sb.toString() );
				return answer( ex, 200, "text/plain", "FINE" );
			}
			case "instrumentation.asp":
				store( f.getOrDefault( "p", "" ), "transactions.txt", true, f.getOrDefault( "log", "" ) );
				return answer( ex, 200, "text/plain", "FINE" );
			default:
				return answer( ex, 404, "text/plain", "not found" );
		}
	}

	/** The messages of the asked product version as elements, or "-1" / "-2". */
	private Object messages( Element cat, Map<String, String> f )
	{
		Element product = find( cat, "product", f.getOrDefault( "p", "" ) );
		if( product == null )
			return "-1";
		String lang = f.getOrDefault( "lang", "" ).trim();
		for( Element v : children( product, "version" ) )
		{
			String langs = "," + v.getAttribute( "languages" ).replace( " ", "" ) + ",";
			if( !v.getAttribute( "id" ).equals( f.getOrDefault( "ver", "" ).trim() )
				|| ( lang.length() > 0 && langs.length() > 2 && !langs.contains( "," + lang + "," ) ) )
				continue;
			String inst = f.getOrDefault( "i", "" ).trim();
			java.util.List<Element> list = new java.util.ArrayList<Element>();
			for( Element m : children( v, "message" ) )
			{
				if( m.hasAttribute( "instance" ) && !m.getAttribute( "instance" ).trim().equalsIgnoreCase( inst ) )
					continue;
				Element c = (Element) m.cloneNode( false );
				c.removeAttribute( "instance" );
				if( !c.hasAttribute( "productid" ) )
					c.setAttribute( "productid", product.getAttribute( "id" ) );
				if( !c.hasAttribute( "prname" ) )
					c.setAttribute( "prname", product.getAttribute( "name" ) );
				if( !c.hasAttribute( "versionid" ) )
					c.setAttribute( "versionid", v.getAttribute( "id" ) );
				list.add( c );
			}
			return list.toArray( new Element[0] );
		}
		return "-2";
	}

	private String webPage( Object msgs )
	{
		StringBuilder sb = new StringBuilder( "<html><head><title>Updates</title></head><body><h2>Updates</h2>" );
		if( msgs instanceof String )
			return sb.append( "<p>" ).append( msgs.equals( "-1" ) ? "Product not registered." : "Version not registered." )
				.append( "</p></body></html>" ).toString();
		Element[] list = (Element[]) msgs;
		if( list.length == 0 )
			sb.append( "<p>No messages.</p>" );
		sb.append( "<ul>" );
		for( Element m : list )
		{
			sb.append( "<li><b>" ).append( esc( m.getAttribute( "Title" ) ) ).append( "</b> (" ).append( esc( m.getAttribute( "cattitle" ) ) )
				.append( ") " ).append( esc( m.getAttribute( "Description" ) ) );
			if( m.getAttribute( "DownloadURL" ).length() > 0 )
				sb.append( " <a href=\"" ).append( esc( m.getAttribute( "DownloadURL" ) ) ).append( "\">Download</a>" );
			sb.append( "</li>" );
		}
		return sb.append( "</ul></body></html>" ).toString();
	}

	/** "1" when every parameter of the AuthID has an accepted value (any non-empty one when the catalog lists no values), else "0;<first wrong name>". */
	private static String authenticate( Element auth, Map<String, String> f )
	{
		if( auth == null )
			return "0;";
		for( Element p : children( auth, "param" ) )
		{
			String name = p.getAttribute( "name" );
			String value = null;
			for( int i = 0; f.containsKey( "name" + i ); i++ )
				if( f.get( "name" + i ).equalsIgnoreCase( name ) )
					value = f.getOrDefault( "value" + i, "" ).trim();
			String values = "," + p.getAttribute( "values" ).replace( " ", "" ) + ",";
			if( value == null || value.length() == 0 || ( values.length() > 2 && !values.contains( "," + value + "," ) ) )
				return "0;" + name;
		}
		return "1";
	}

	private String files( HttpExchange ex, String name ) throws IOException
	{
		name = URLDecoder.decode( name, "UTF-8" );
		if( name.length() == 0 || name.contains( ".." ) )
			return answer( ex, 403, "text/plain", "forbidden" );
		File file = new File( m_filesDir, name );
		String method = ex.getRequestMethod();
		if( method.equals( "PUT" ) || method.equals( "POST" ) )
		{
			file.getAbsoluteFile().getParentFile().mkdirs();
			try( InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream( file ) )
			{
				in.transferTo( out );
			}
			return answer( ex, 200, "text/plain", "stored " + file.length() + " bytes" );
		}
		if( !file.isFile() )
			return answer( ex, 404, "text/plain", "not found" );
		long len = file.length();
		long from = 0, to = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst( "Range" );
		Headers h = ex.getResponseHeaders();
		if( range != null && range.matches( "bytes=(\\d+-\\d*|-\\d+)" ) )
		{
			String[] r = range.substring( 6 ).split( "-", -1 );
			if( r[0].length() == 0 )
				from = Math.max( 0, len - Long.parseLong( r[1] ) );
			else
			{
				from = Long.parseLong( r[0] );
				if( r[1].length() > 0 )
					to = Math.min( to, Long.parseLong( r[1] ) );
			}
			if( from >= len || from > to )
			{
				h.set( "Content-Range", "bytes */" + len );
				return answer( ex, 416, "text/plain", "range not satisfiable" );
			}
			code = 206;
			h.set( "Content-Range", "bytes " + from + "-" + to + "/" + len );
		}
		h.set( "Content-Type", "application/octet-stream" );
		h.set( "Accept-Ranges", "bytes" );
		h.set( "Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
			Instant.ofEpochMilli( file.lastModified() ).atZone( ZoneOffset.UTC ) ) );
		long count = to - from + 1;
		if( method.equals( "HEAD" ) )
		{
			h.set( "Content-Length", Long.toString( count ) );
			ex.sendResponseHeaders( code, -1 );
			return code + " (head, " + count + " bytes)";
		}
		ex.sendResponseHeaders( code, count );
		try( RandomAccessFile raf = new RandomAccessFile( file, "r" ); OutputStream out = ex.getResponseBody() )
		{
			raf.seek( from );
			byte[] buf = new byte[8192];
			for( long left = count; left > 0; )
			{
				int n = raf.read( buf, 0, (int) Math.min( buf.length, left ) );
				if( n < 0 )
					break;
				out.write( buf, 0, n );
				left -= n;
			}
		}
		catch( IOException e )
		{
			return code + " (client stopped reading)";
		}
		return code + " (" + count + " bytes" + ( code == 206 ? ", " + range : "" ) + ")";
	}

	private void store( String product, String name, boolean append, String text ) throws IOException
	{
		File dir = new File( m_dataDir, product.trim().length() == 0 ? "UNKNOWN" : toUID( product ) );
		dir.mkdirs();
		try( Writer w = new OutputStreamWriter( new FileOutputStream( new File( dir, name ), append ), StandardCharsets.UTF_8 ) )
		{
			w.write( text );
		}
	}

	private static String answer( HttpExchange ex, int code, String type, String body ) throws IOException
	{
		byte[] b = body.getBytes( StandardCharsets.UTF_8 );
		ex.getResponseHeaders().set( "Content-Type", type + "; charset=UTF-8" );
		ex.sendResponseHeaders( code, ex.getRequestMethod().equals( "HEAD" ) ? -1 : b.length );
		if( !ex.getRequestMethod().equals( "HEAD" ) )
			ex.getResponseBody().write( b );
		return code + " " + ( body.length() > 60 ? body.substring( 0, 60 ) + "..." : body );
	}

	/** The query and (for a form post) the body fields, each URL-decoded. */
	private static Map<String, String> form( HttpExchange ex ) throws IOException
	{
		String data = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo( body );
		if( body.size() > 0 )
			data += "&" + body.toString( "ISO-8859-1" );
		Map<String, String> f = new LinkedHashMap<String, String>();
		for( String pair : data.split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			if( pair.length() > 0 )
				f.put( decode( eq < 0 ? pair : pair.substring( 0, eq ) ), eq < 0 ? "" : decode( pair.substring( eq + 1 ) ) );
		}
		return f;
	}

	private static String decode( String s )
	{
		try
		{
			return URLDecoder.decode( s, "UTF-8" );
		}
		catch( Exception e )
		{
			return s;
		}
	}

	private static boolean hasCookie( HttpExchange ex )
	{
		for( String c : ex.getRequestHeaders().getOrDefault( "Cookie", java.util.Collections.<String>emptyList() ) )
			if( c.matches( "(.*;)?\\s*UID=.*" ) )
				return true;
		return false;
	}

	private Element loadCatalog() throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( m_catalog );
		replaceBase( doc.getDocumentElement() );
		return doc.getDocumentElement();
	}

	private void replaceBase( Element e )
	{
		NamedNodeMap attrs = e.getAttributes();
		for( int i = 0; i < attrs.getLength(); i++ )
			attrs.item( i ).setNodeValue( attrs.item( i ).getNodeValue().replace( "${base}", getBaseURL() ) );
		for( Element c : children( e, null ) )
			replaceBase( c );
	}

	/** The child of the catalog with that tag and id; product ids are compared in their 32 digit form. */
	private static Element find( Element cat, String tag, String id )
	{
		for( Element e : children( cat, tag ) )
			if( id != null && ( tag.equals( "product" ) ? toUID( e.getAttribute( "id" ) ).equals( toUID( id ) )
				: e.getAttribute( "id" ).trim().equals( id.trim() ) ) )
				return e;
		return null;
	}

	private static Element[] children( Element parent, String tag )
	{
		java.util.List<Element> list = new java.util.ArrayList<Element>();
		for( Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling() )
			if( n instanceof Element && ( tag == null || n.getNodeName().equals( tag ) ) )
				list.add( (Element) n );
		return list.toArray( new Element[0] );
	}

	/** Elements written on one line, every attribute kept; wrapped in <tag> when tag is given. */
	private static String toXML( String tag, Element[] elems )
	{
		StringBuilder sb = new StringBuilder( tag == null ? "" : "<" + tag + ">" );
		for( Element e : elems )
		{
			sb.append( '<' ).append( e.getNodeName() );
			NamedNodeMap attrs = e.getAttributes();
			for( int i = 0; i < attrs.getLength(); i++ )
				sb.append( ' ' ).append( attrs.item( i ).getNodeName() ).append( "=\"" ).append( esc( attrs.item( i ).getNodeValue() ) ).append( '"' );
			sb.append( "/>" );
		}
		return sb.append( tag == null ? "" : "</" + tag + ">" ).toString();
	}

	private static String esc( String s )
	{
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" )
			.replace( "\n", "&#10;" ).replace( "\r", "&#13;" ).replace( "\t", "&#9;" );
	}
}
