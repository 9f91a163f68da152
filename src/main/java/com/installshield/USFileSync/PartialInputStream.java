package com.installshield.USFileSync;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Caps reads at end bytes and counts them in filepos.
 */
public class PartialInputStream extends DataInputStream
{
  InputStream baseStream;
  long    filepos;
  long    end;
  
  public PartialInputStream(InputStream in, long end)
  {
    //
    // We keep the "base stream" so that we have access to it
    // later on when we bring in the data ourselves rather than
    // translate through this object.
    //
    super(in);
    baseStream = in;
    filepos = 0;
    this.end = end;
  }

  public synchronized int ReadByte() throws IOException
  {    
    // Needs an exact match; once filepos passes end, for example with end -1, this never stops.
    if (filepos == end)
    {
      return -1;
    }
    else
    {
      filepos++;
      // filepos advances even when read returns -1 at end of stream.
      return baseStream.read();
    }
  }
  
  public synchronized int Read(byte[] b, int off, int len) throws IOException
  {    
    //
    // Deal with maximum requests        
    //
    if (end >= 0 && len > (end - filepos))
    {
      len = (int)(end - filepos);
      if (len == 0)
      {
        // The limit is reached: the end of this stream.
        return -1;
      }
    }

    int readlen = baseStream.read(b, off, len);
    if (readlen > 0)
    {
      filepos += readlen;
    }
    return readlen;
  }

  public long SkipBytes(long n) throws IOException
  {
    if (n < 0L)
    {
      throw new ArrayIndexOutOfBoundsException();
    }    
    else if (end >= 0 && n > (end - filepos))
    {
      // Clamped to the bytes left before end.
      n = (end - filepos);
    }
    //
    // This method is NOT a wrapper for the corresponding DataInputStream
    // method because it does NOT call it.  Using this object through
    // DataInputStream's own methods bypasses the position tracking.
    //
    filepos += n;
    // Reads one byte at a time so filepos and the base stream stay in step.
    for (int i = 0; i < n; i++)
    {
      if (baseStream.read() < 0)
      {
        filepos -= n - i;
        return i;
      }
    }
    return n;
  }

  public void Close() throws IOException
  {
    baseStream.close();
  }
}
