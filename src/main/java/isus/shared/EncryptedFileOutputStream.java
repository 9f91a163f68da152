/*
 * Collects everything written as ISO-8859-1 text and, after each array write, encrypts the whole
 * accumulated content into the file with CrypterHelper's default settings under a fixed password,
 * then appends a three-byte version suffix. The file is rewritten on every call, so it always
 * holds the latest full content.
 */
package isus.shared;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EncryptedFileOutputStream extends FileOutputStream
{
	private File m_propfile;
	private String contents = "";
	
	public EncryptedFileOutputStream(File file) throws FileNotFoundException, IOException
	{
		super(file);
		// The superclass stream is closed at once; save opens a fresh one each time.
		super.close();
		m_propfile = file;
	}
	
	/**
	 * Single-byte writes always throw, so callers must use the array forms.
	 */
	public void write(int b) throws IOException
	{
		// no implementation
		throw new IOException();		
	}
	
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);		
	}
	
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (b == null)
		{
			throw new NullPointerException();
		} else if ((off < 0) || (len < 0) || ((off + len) > b.length))
		{
			throw new IndexOutOfBoundsException();
		}

		// ISO-8859-1 maps each byte to one char and back, so any bytes survive the String round
		// trip.
		contents = contents + new String(b, off, len, "ISO-8859-1");	
		
		save();
	}
	
	private void save() throws IOException 
	{
	    byte[] bContents = contents.getBytes("ISO-8859-1");
	    ByteArrayInputStream bInputStream = new ByteArrayInputStream(bContents);
		
	    FileOutputStream oFOStream = new FileOutputStream(m_propfile);		
		
	    // ------------------- encrypt ------------------
		CrypterHelper cs = new CrypterHelper();
		cs.Encrypt(bInputStream, bContents.length, oFOStream, "HKEY_CURRENT_USER");
		
		// ------------------ append a version string to the file ---------------------
		
		oFOStream.write('v');
		oFOStream.write('0');
		oFOStream.write('1');
		oFOStream.close();

		bInputStream = null;
		oFOStream = null;
	}
}
