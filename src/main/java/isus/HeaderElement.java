package isus;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * One name=value part of an HTTP header value such as "UID=abc; path=/".
 */
public class HeaderElement
{
	private String m_name;
	private String m_value;

	private HeaderElement( String name, String value )
	{
		m_name = name;
		m_value = value;
	}

	/**
	 * Splits a header value at ';' and ','; a part without '=' gives its text as the name and an
	 * empty value.
	 */
	public static HeaderElement[] parse( String header ) throws IOException
	{
		// The tokenizer drops empty parts, so "a=1;;b" gives two elements. A ';' or ',' inside a
		// value also splits it.
		StringTokenizer st = new StringTokenizer( header, ";," );
		HeaderElement[] elements = new HeaderElement[st.countTokens()];
		for( int i = 0; i < elements.length; i++ )
		{
			String part = st.nextToken().trim();
			// Only the first '=' splits, so "a=b=c" gives the name "a" and the value "b=c".
			int eq = part.indexOf( '=' );
			if( eq < 0 )
				elements[i] = new HeaderElement( part, "" );
			else
				elements[i] = new HeaderElement( part.substring( 0, eq ).trim(), part.substring( eq + 1 ).trim() );
		}
		return elements;
	}

	public String getName()
	{
		return m_name;
	}

	public String getValue()
	{
		return m_value;
	}
}
