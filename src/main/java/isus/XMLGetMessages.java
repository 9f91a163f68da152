package isus;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The messages document the server returns: one "message" element a message, its fields as attributes.
 */
public class XMLGetMessages
{
	private NodeList m_messages;

	public XMLGetMessages( String xml )
	{
		XMLWrapper wrapper = new XMLWrapper( xml, "messages" );
		// Matches message elements at any depth. A bad answer gives an empty "messages" root, so
		// the count is 0.
		m_messages = wrapper.getRootElement().getElementsByTagName( "message" );
	}

	public int getCount()
	{
		return m_messages.getLength();
	}

	/**
	 * The named attribute of the k-th message, "" when it has none.
	 */
	public String GetAttributeValue( int k, String name )
	{
		// k must be from 0 to getCount()-1. Outside that range, item returns null and the call
		// fails.
		return ( (Element) m_messages.item( k ) ).getAttribute( name );
	}
}
