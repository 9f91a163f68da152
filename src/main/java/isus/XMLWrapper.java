package isus;

import isus.shared.Tracer;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A DOM document read from a string or a file; when there is nothing to read, an empty document with
 * the given root tag stands in its place.
 */
public class XMLWrapper
{
	private Document m_doc;

	public XMLWrapper( String xml, String rootTag )
	{
		try
		{
			m_doc = getBuilder().parse( new InputSource( new StringReader( xml ) ) );
		}
		catch( Exception e )
		{
			Tracer.traceException( e );
			// Malformed or empty text gives an empty document with rootTag as its root instead of
			// an exception.
			createDocument( rootTag );
		}
	}

	public XMLWrapper( File file, String rootTag, boolean create )
	{
		try
		{
			// With create false, a missing file is still parsed. The failure lands in the catch
			// and also ends as the empty document.
			if( file.exists() || !create )
				m_doc = getBuilder().parse( file );
			else
				createDocument( rootTag );
		}
		catch( Exception e )
		{
			Tracer.traceException( e );
			createDocument( rootTag );
		}
	}

	private static DocumentBuilder getBuilder() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	private void createDocument( String rootTag )
	{
		try
		{
			m_doc = getBuilder().newDocument();
			m_doc.appendChild( m_doc.createElement( rootTag ) );
		}
		catch( Exception e )
		{
			Tracer.traceException( e );
		}
	}

	public Document getDocument()
	{
		return m_doc;
	}

	public Element getRootElement()
	{
		return m_doc.getDocumentElement();
	}

	/**
	 * The n-th element named tag below parent, counting from 0; null when there are fewer.
	 */
	public Element getNthElementByTagName( Element parent, int n, String tag )
	{
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		return (Element) parent.getElementsByTagName( tag ).item( n );
	}

	public void Save( File file )
	{
		try
		{
			TransformerFactory.newInstance().newTransformer().transform( new DOMSource( m_doc ), new StreamResult( file ) );
		}
		catch( Exception e )
		{
			// A failed save is only traced; the caller is not told.
			Tracer.traceException( e );
		}
	}
}
