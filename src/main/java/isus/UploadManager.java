package isus;

import isus.shared.Tracer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements uploading to Server via HTTP and fires events to its listeners
 */
public class UploadManager
{

	/**
	 * Handles the Upload process events
	 */
	private UploadEventHandler m_evthandler	= new UploadEventHandler();

	/**
	 * Set when a listener cancels the upload during progress notification.
	 */
	private boolean m_bcancel = false;

	/**
	 * Uploads a sample file.
	 * @param args
	 */
	public static void main(String[] args)
	{
		UploadManager mgr = new UploadManager();

		mgr.UploadFile(
			"c:\\t.txt",
			"http://uploadhost.example:80/USMips/junk101.txt",
			false,
			null,
			true);
	}

	/**
	 * Starts a new thread and uploads a file to server via http.
	 * @param localfile	
	 * The absolute path of the file on local drive.	
	 * @param remotefile	
	 * The URL of the file on server.
	 * @param bCompress
	 * Should compress before upload (not used)
	 * @param headers
	 * http headers (not used)
	 * @param bUseput
	 * Use PUT method. 
	 * @return always 0
	 */
	public int UploadFile(
		final String localfile,
		final String remotefile,
		final boolean bCompress,
		final String headers,
		final boolean bUseput)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				UploadFileImpl(
					localfile,
					remotefile,
					bCompress,
					headers,
					bUseput);
			}
		};

		// The upload runs on a new thread, so the return value says nothing about success. Results
		// arrive only through listener events.
		new Thread(r).start();
		
		return 0;
	}

	/**
	 * Uploads a file to server via http. Fires Upload events to listeners. 
	 * @param localfile	
	 * The absolute path of the file on local drive.	
	 * @param remotefile	
	 * The URL of the file on server.
	 * @param bCompress
	 * Should compress before upload (not used)
	 * @param headers
	 * http headers (not used)
	 * @param bUseput
	 * Use PUT method. 
	 * @return always 0
	 */
	public int UploadFileImpl(
		String localfile,
		String remotefile,
		boolean bCompress,
		String headers,
		boolean bUseput)
	{
		URL myURL = null;

		// Reset on each call, since the same manager may be reused.
		m_bcancel = false;

		try
		{
			myURL = new URL(remotefile);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			// fire Upload Error event to listeners
			m_evthandler._fireUploadError(e.getLocalizedMessage());
			return 0;
		}


		// Listeners are asked before any connection is opened. The first one returning false stops
		// the upload.
		if (!m_evthandler._fireUploadBegin()) {
			// A listener declined the upload.
			return 0;
		}

		
		// Create and set up the connection
		HttpURLConnection con = null;
		
		try
		{
			con = (HttpURLConnection) myURL.openConnection();
			// Output must be enabled before getOutputStream is called.
			con.setDoOutput(true);
		}
		catch (IOException e2)
		{ 
			// fire Upload Error event to listeners
			m_evthandler._fireUploadError(e2.getLocalizedMessage());
			return 0;
		}


		try
		{
			// A failed method setting is reported, but the upload still goes on.
			con.setRequestMethod((bUseput ? "PUT" : "POST"));
		}
		catch (ProtocolException e3)
		{ 
			// fire Upload Error event to listeners
			m_evthandler._fireUploadError(e3.getLocalizedMessage());
		}
		
		
		con.setRequestProperty(
			"User-Agent",
			"ISUA 6.00MP UploadManager");
		con.setRequestProperty(
			"Content-Type",
			"application/octet-stream");

		OutputStream out = null;
		
		try
		{
			out = con.getOutputStream();
		}
		catch (IOException e1)
		{
			// fire Upload Error event to listeners
			m_evthandler._fireUploadError(e1.getLocalizedMessage());
			return 0;
		}

		
		//Open the file from which data is to be uploaded
		File f = new File(localfile);
		FileInputStream file = null;
		
		try
		{
			file = new FileInputStream(f.getAbsoluteFile());
		}
		catch (FileNotFoundException e5)
		{
			try { out.close(); } catch (IOException e6) {}
			// fire Upload Error event to listeners
			m_evthandler._fireUploadError(e5.getLocalizedMessage());
			return 0;
		}
		
		
		DataInputStream data = new DataInputStream(file);

		
		// Upload the file to the server
		int totalread = 0;
		int nread = 0;
		// Data is sent in 10 KB chunks, and each chunk produces one progress event.
		int bytesinbuff = 10 * 1024;
		byte[] bdata = new byte[bytesinbuff];
		long totalbytes = f.length();
		
		Tracer.trace(this, "Total=" + (new Long(totalbytes)).toString());
		try
		{
			while ((nread = data.read(bdata, 0, bytesinbuff)) > 0)
			{
				// Progress is the percentage of the file size sent so far. For example, 20480
				// bytes read of 51200 gives 40. An empty file never enters the loop.
				totalread = totalread + nread;

				// Calculate the progress
				double dprogress = (totalread * 1.0 / totalbytes * 1.0) * 100.0;
				
				//Write the Bytes to output stream
				out.write(bdata, 0, nread);

				// Fire events for Upload Progress.
				// If a listener returns a false, cancel the upload.
				
				if (!m_evthandler._fireUploadProgress(
					nread,
					(int) dprogress,
					totalbytes))
				{
					// A cancel skips reading the response and the complete event, but both streams
					// are still closed.
					m_bcancel = true;
					break;
				}

				//Debug
				Tracer.trace(this, "TotalRead=" + (new Long(totalread)).toString());

			}
		}
		catch (IOException e3)
		{
			try { data.close(); out.close(); } catch (IOException e6) {}
			// fire Upload Error event to listeners
			m_evthandler._fireUploadError(e3.toString());
			return 0;
		}

		
		// Call the connection to actually perform the work
		if (!m_bcancel) {
			try {
				// The request is completed and the response read here. An HTTP error status
				// surfaces as an IOException.
				con.getInputStream();
			}
			catch (IOException e3) {
				Tracer.trace(this, e3.toString());
				try { data.close(); out.close(); } catch (IOException e6) {}

				// fire Upload Error event to listeners
				m_evthandler._fireUploadError(e3.toString());
				
				return 0;
			}
		}

		// cleanup
		try {
			data.close();
		}
		catch (IOException e4) {
			Tracer.trace(this, e4.toString());

			// fire Upload Error event to listeners
			m_evthandler._fireUploadError(e4.toString());

			return 0;
		}

		try {
			out.close();
		}
		catch (IOException e5) {
			Tracer.trace(this, e5.toString());

			// fire Upload Error event to listeners
			m_evthandler._fireUploadError(e5.toString());
			
			return 0;
		}

		// The complete event fires only when no listener cancelled.
		if (!m_bcancel) {
			///fire the upload complete event to listeners
			m_evthandler._fireUploadComplete();
		}
		
		Tracer.trace(this, "Upload Complete");
		return 0;
	}

	/**
	 * Registers a listener for upload events.
	 * @param usl the listener to add
	 */
	public void addUploadListener(IUploadEvents usl)
	{
		m_evthandler.addUploadListener(usl);
	}

	/**
	 * Unregisters a listener for upload events.
	 * @param usl the listener to remove
	 */
	public void removeUploadListener(IUploadEvents usl)
	{
		m_evthandler.removeUploadListener(usl);
	}

	// ======================================================================
	/**
	 * This inner class handles the file upload events
	 * 			
	 */
	class UploadEventHandler {
	
		/**
		 * The registered listeners
		 */
		private Vector	_listeners = new Vector();
	
		/**
		 * @param listener the listener to add
		 */
		public synchronized void addUploadListener(IUploadEvents listener)
		{
			_listeners.add(listener);
		}
	
		/**
		 * 
		 * @param listener the listener to remove
		 */
		public synchronized void removeUploadListener(IUploadEvents listener)
		{
			_listeners.remove(listener);
		}
	
		/**
		 * Fire the Upload Begin event to all listeners
		 * @return false if a listener asked to stop
		 */
		private synchronized boolean _fireUploadBegin()
		{
			boolean bproceed = true;
	
			Iterator iter = _listeners.iterator();
			// Stops at the first listener returning false; later listeners get no event.
			while (iter.hasNext() && bproceed)
			{
				IUploadEvents l = (IUploadEvents) (iter.next());
				bproceed = l.OnUploadBegin();
			}
	
			return bproceed;
		}
	
		/**
		 * Fire the Upload Complete event to all listeners
		 * @return false if a listener asked to stop
		 */
		private synchronized boolean _fireUploadComplete()
		{
			boolean bproceed = true;
	
			Iterator iter = _listeners.iterator();
			while (iter.hasNext() && bproceed)
			{
				IUploadEvents l = (IUploadEvents) (iter.next());
				bproceed = l.OnUploadComplete();
			}
	
			return bproceed;
	
		}
	
	
		/**
		 * Fire the Upload Progress event to all listeners
		 * @param nbytesread: Bytes sent in this step
		 * @param nprogress: Percentage completion
		 * @param totalbytes: The file size
		 * @return false if a listener asked to cancel
		 */
		private synchronized boolean _fireUploadProgress(
			int nbytesread,
			int nprogress,
			long totalbytes)
		{
			boolean bproceed = true;
	
			Iterator iter = _listeners.iterator();
			while (iter.hasNext() && bproceed)
			{
				IUploadEvents l = (IUploadEvents) (iter.next());
				bproceed = l.OnUploadProgress(nbytesread, nprogress, totalbytes);
			}
	
			return bproceed;
		}
	
		/**
		 * Fire the Upload Error event to all listeners
		 * @param szMessage: The error message
		 * @return false if a listener asked to stop
		 */
		private synchronized boolean _fireUploadError(String szMessage)
		{
			boolean bproceed = true;
	
			Iterator iter = _listeners.iterator();
			while (iter.hasNext() && bproceed)
			{
				IUploadEvents l = (IUploadEvents) (iter.next());
				bproceed = l.OnUploadError(szMessage);
			}
	
			return bproceed;
	
		}
		
	}
}
