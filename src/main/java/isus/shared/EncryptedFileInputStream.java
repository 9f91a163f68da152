package isus.shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EncryptedFileInputStream extends FileInputStream
{
	private byte[] contents = null;
	private int count;
	private int pointer;
	
	public EncryptedFileInputStream(File file) throws FileNotFoundException
	{
		super(file);
		try
		{

			super.close();			

			int i = Math.max(0, new Long(file.length()).intValue()-3); // to account for the version suffix

			byte[] bFile = new byte[i];
			
			FileInputStream fIStream = new FileInputStream(file);
			fIStream.read(bFile, 0, i);
			fIStream.close();
			
			ByteArrayInputStream bInputStream = new ByteArrayInputStream(bFile);			
			
			
			CrypterHelper cs = new CrypterHelper();
			// ------------------- decrypt ------------------
			ByteArrayOutputStream dataOutputArray = new ByteArrayOutputStream();
			cs.Decrypt(bInputStream, bFile.length, dataOutputArray, "HKEY_CURRENT_USER");
					
			count = dataOutputArray.size();
			contents = dataOutputArray.toByteArray();
			pointer = 0;
		}
		catch (IOException e)
		{
		}
	
	}
	

	
	public int read() throws IOException
	{
		if (pointer >= count) {
		    return -1;
		}
		byte b = contents[pointer];
		pointer++;
		return b & 0xff;
	}
	
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}
	
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (b == null) {
		    throw new NullPointerException();
		} else if ((off < 0) || (len < 0) || ((off + len) > b.length)) {
		    throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}

		if (pointer >= count) {
		    return -1;
		}

		int len_read = 0;
		int cbuf_offset = 0;
		int bytes_transferred = 0;

		len_read = len;

		cbuf_offset = off;

		while ((len_read > 0) && (pointer < count))
		{
			b[cbuf_offset] = contents[pointer];
			cbuf_offset++;
			pointer++;
			len_read--;
			bytes_transferred++;

		}
		
		if (cbuf_offset < off + len) {

		    b[cbuf_offset] = '\0';
		}
		
		return bytes_transferred;	
	}
	
	public long skip(long n) throws IOException
	{
		if (n < 0)
			return 0;

		long pcount = 0;
		if ((pointer + n) > count) {
		    pcount = count - pointer;
		    pointer = count;
		} else {
			pointer = (int) (pointer + n);
			pcount = n;		
		}
		
		return pcount;
	}
	
	 /**
	     * Returns the number of bytes that can be read from this file input
	     * stream without blocking. 
	     *
	     * @return     the number of bytes that can be read from the file
	     *             input stream, or <code>0</code> if the end of the
	     *             file has been reached.
	     * @exception  IOException  if an I/O error occurs.
	     */
	public int available() throws IOException
	{
		return (count - pointer);		
	}

}
