package isus.shared;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * One product's settings, kept in the home folder in a file named after the product code in its
 * 32 digit form, so the braced GUID and the 32 digit id reach the same settings. Every read sees the
 * file as it is, and every change is written through at once.
 */
public class UpdateServiceProperties
{
	private String m_productCode;
	private File m_file;
	private Properties m_props = new Properties();

	public UpdateServiceProperties( String home, String productCode )
	{
		m_productCode = productCode;
		m_file = new File( home, Util.convert2UID( productCode ) + ".properties" );
	}

	/**
	 * Reads the file again, so that settings written through another instance are seen.
	 */
	private void load()
	{
		// Cleared first, so a key removed from the file does not survive from the last read.
		m_props.clear();
		if( m_file.exists() )
		{
			try
			{
				InputStream in = new FileInputStream( m_file );
				m_props.load( in );
				in.close();
			}
			catch( IOException e )
			{
				// An unreadable file reads as if it had no settings.
				Tracer.traceException( e );
			}
		}
	}

	public String getProductCode()
	{
		return m_productCode;
	}

	/**
	 * Returns "" for a key that is not set.
	 */
	public String getProperty( String key )
	{
		load();
		return m_props.getProperty( key, "" );
	}

	public void setProperty( String key, String value )
	{
		// Reloads before writing, so keys written through another instance since the last read are
		// kept.
		load();
		m_props.setProperty( key, value );
		try
		{
			m_file.getParentFile().mkdirs();
			// The whole file is rewritten with the merged settings; only this key changes.
			OutputStream out = new FileOutputStream( m_file );
			m_props.store( out, null );
			out.close();
		}
		catch( IOException e )
		{
			Tracer.traceException( e );
		}
	}
}
