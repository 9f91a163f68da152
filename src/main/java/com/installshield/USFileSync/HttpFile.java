package com.installshield.USFileSync;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class HttpFile {
  private PartialInputStream m_in = null;
  private URLConnection  m_connection = null;
  /**
   * Stays -1 until getContentLength runs after GetInputStream has set m_in.
   */
  private int       m_length = -1;
  private URL m_fileUrl = null;                          // file
  private String  m_url        = null;

  public HttpFile(String url) throws IOException
  {
    //
    // The URLConnection is created lazily so that a "Range"
    // request property can still be set before connecting.
    //

    m_url = url;
  }

  /**
   * Opens a separate connection with caching enabled, so it never shares state with the instance
   * connection.
   */
  public static int getContentsLength(String file) throws IOException
  {
      URL fileUrl = new URL(file);
    URLConnection connection = fileUrl.openConnection();
    connection.setRequestProperty("User-Agent", "ISUA 6.00MP Download Manager");
    connection.setUseCaches(true);
    int length = connection.getContentLength();
    connection.getInputStream().close();
    return length;
  }

  private void CreateConnection() throws IOException
  {
    m_fileUrl = new URL(m_url);
    m_connection = m_fileUrl.openConnection();    
    m_connection.setRequestProperty("User-Agent", "ISUA 6.00MP Download Manager");
    m_connection.setUseCaches(false);
    // A fresh connection has no stream yet, so getContentLength returns the cached m_length until
    // GetInputStream runs.
    m_in = null;
  }

  private boolean isConnected()
  {
    if (m_connection == null)
      return false;
    return true;
  }

  private void ensureOpen() throws IOException
  {
    if (!isConnected())
      CreateConnection();
  }

  public int getContentLength() throws IOException
  {
    ensureOpen();
    if (m_in == null)
      return m_length;
    // Only reached once a stream exists, so the length reflects the connection already used for
    // reading.
    m_length = m_connection.getContentLength();
    return m_length;
  }

  //
  // The InputStream is returned as a DataInputStream rather 
  // than a raw InputStream to add the functionality of 
  // readFully calls
  //
  public PartialInputStream GetInputStream() throws IOException
  {
    ensureOpen();
    DataInputStream is = new DataInputStream(m_connection.getInputStream());
    // The limit is the server-reported length, -1 when unknown, which leaves the position checks
    // with no usable end.
    m_in = new PartialInputStream(is, m_connection.getContentLength());
    return m_in;
  }

  public void AddRange(int startPos) throws IOException
  {
    // Range must be set before GetInputStream connects; setting it afterwards fails in
    // URLConnection.
    ensureOpen();    
    if(startPos >= 0)
    {
      m_connection.setRequestProperty("Range", "bytes=" + (new Integer(startPos)).toString() + "-");
    }
    else
    {
      //negative values count back from the end; with no known length the server counts them
      int length = getContentsLength(m_url);
      if (length < 0)
        m_connection.setRequestProperty("Range", "bytes=" + startPos);
      else
        m_connection.setRequestProperty("Range", "bytes=" + (new Integer(length + startPos)).toString() + "-");
    }
  }

  // Requests the byte range from startPos to endPos.
  public void AddRange(int startPos, int endPos) throws IOException
  {
    ensureOpen();    
    // Both ends are inclusive in HTTP, so (0, 99) asks for 100 bytes.
    m_connection.setRequestProperty("Range", "bytes=" + (new Integer(startPos)).toString() + "-" + (new Integer(endPos)).toString());
  }
}
