/*
 * Keeps a local directory in step with a ZIP archive on a web server by reading only parts of the
 * archive over ranged HTTP requests. FindCentralDirectory fetches the archive's tail and locates
 * the end record, Load then fetches and parses the central directory into the entries array, and
 * FileSyncImpl walks those entries, compares each with the local file by CRC-32 and fetches,
 * through GetInputStream, only the entries that differ. Load sets entries, baseUrl and
 * MaxFileOffset, which GetInputStream reads, so Load must run first. A sync runs on its own
 * thread, callers learn its outcome through IDownloadEvents listeners, and Cancel sets a volatile
 * flag that the loops poll.
 */
package com.installshield.USFileSync;

import isus.Agent;
import isus.ICancel;
import isus.IDownloadEvents;
import isus.IMessageProperties;
import isus.IUpdateEvents;
import isus.Message;
import isus.Strings;
import isus.shared.Tracer;
import isus.util.Progress;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * Serves as a content handler whose Download entry points resolve the target directory and start a
 * background sync, and as the ICancel handed to the progress dialog, so the dialog can stop a
 * running sync through Cancel.
 */
public class USFileSync implements IContentHandler,ICancel
{
	private EventHandler  evtHandler = null;
	/**
	 * Filled by Load, indexed by each entry's position in the central directory; null until the
	 * first Load.
	 */
	USZipEntry[] entries;
	String baseUrl;
	/**
	 * Offset of the central directory, which is where the entries' data ends; GetInputStream caps
	 * its ranges just below it.
	 */
	int MaxFileOffset;
	private String 	m_productname = "InstallShield Professional";
	private String 	m_subject = "Object Gallery";
	private Progress m_progress = null;
	/**
	 * Volatile because Cancel is called from another thread while the sync thread polls this flag.
	 */
	private volatile boolean m_bCancel = false;

	/**
	 * Returns at once; the sync runs on a new thread and, when szTemp is non-empty, writes changed
	 * files under szTemp instead of localdir.
	 */
	public void FileSyncEx(final String url, final String localdir,final boolean silent, final String szTemp)
	{
		Runnable r = new Runnable() {
		    public void run() {
		    	FileSyncImpl(url, localdir, silent, szTemp);
		    }
		};

		Thread mythread = new Thread(r);
		mythread.start();
	}

	/**
	 * Same as FileSyncEx with no temp directory, so changed files are written straight into
	 * localdir.
	 */
	public void FileSync(final String url, final String localdir, final boolean silent)
	{
		Runnable r = new Runnable() {
		    public void run() {
		    	FileSyncImpl(url, localdir, silent, null);
		    }
		};

		Thread mythread = new Thread(r);
		mythread.start();
	}
	
	/**
	 * Does the whole sync on the calling thread: loads the archive's directory, then for each file
	 * entry compares the CRC-32 of the file under localdir with the entry's CRC and writes a
	 * changed entry to localdir or, when szTemp is set, to the same relative path under szTemp.
	 * Any exception ends the sync with one error event.
	 */
	public void FileSyncImpl(String url, String localdir,boolean silent, String szTemp)
	{
		USZipEntry zipEntry;
		File f;
		double dpercent=0;
		double dstep=100;
		double downloadsize = 0.0;
		double totalSize =0.0;
		String szfullpath,dfullpath;
		String szOut = null;
		boolean dlResult = false;
        String szSyncFilePath;

         try
         {
			// Cleared at the start so a Cancel from an earlier run does not stop this one.
			m_bCancel = false;   
			
			szSyncFilePath = null;
			// A null and an empty szTemp both mean files go to localdir; Download passes the empty
			// string.
			if( szTemp != null )
			{
				if( szTemp.length() > 0 )
				{
					szSyncFilePath = szTemp;
				}
			}
						
        	if( !silent )
        	{
        		// The dialog gets this object as its ICancel, so its cancel action reaches Cancel.
        		m_progress = new Progress(m_subject, m_productname,this);
				m_progress.HideXfrRate();
				m_progress.show();
        	}
		
			evtHandler._fireDownloadBegin();         
			// Load returns false both when no end record is found and when it stops on a cancel;
			// the flag tells the two apart, and a cancel at this stage is reported as completion,
			// not as an error.
			dlResult = Load(url);			
			if( !dlResult )
			{
				if( m_bCancel  )
				{
					evtHandler._fireDownloadComplete();
					return;
				}
				
				if( !silent )
					m_progress.setFinish("File Not Found - "+url);
				evtHandler._fireDownloadError("File Not Found - "+url);
				return;
			}

			// dstep is each entry's share of 100 percent; with 4 entries it is 25. With no entries
			// the loop below does nothing.
			if(getSize() > 0)
				dstep = ((double)100/(double)getSize());
			
			for(int i=0; i<getSize(); i++)
			{
				zipEntry = getEntry(i);
                // We need to append the file separator character if the parent directory 
				//doesn't have the separator and the child doesn't have the separator.

				if(!zipEntry.isDirectory())
                {
					String szLocaldir = localdir;
					// CRCs are always taken from files under localdir; szSyncdir only decides
					// where a changed file is written.
					String szSyncdir = szSyncFilePath == null? localdir : szSyncFilePath;

					// A separator goes between directory and name only when neither supplies one:
					// c:\temp plus a/b.txt gives c:\temp\a/b.txt, which the replace below turns
					// into c:\temp\a\b.txt on Windows.
					if(szLocaldir.endsWith(File.separator) == false)
						if(zipEntry.getName().startsWith(File.separator) == false && zipEntry.getName().startsWith("/") == false)
							szLocaldir += File.separator;
					
					if(szSyncdir.endsWith(File.separator) == false)
						if(zipEntry.getName().startsWith(File.separator) == false && zipEntry.getName().startsWith("/") == false)
							szSyncdir += File.separator;
                    
                    szfullpath = szLocaldir + zipEntry.getName();
                    dfullpath = szSyncdir + zipEntry.getName();
                    
					//replace all forward slashes with the platform separator
					szfullpath = szfullpath.replace('/',File.separatorChar);
					dfullpath = dfullpath.replace('/',File.separatorChar);
                    
					f=new File(szfullpath);
					File df=new File(dfullpath);

					// Rejects entry names such as ../x that resolve outside the target directory;
					// the ZipException reaches the catch below and ends the whole sync with an
					// error event.
					if (!isWithinDirectory(new File(szLocaldir), f) || !isWithinDirectory(new File(szSyncdir), df))
						throw new ZipException("Invalid entry name " + zipEntry.getName());

					boolean bDownload = true;
				 	// getCRC gives -1 for a missing file, and Load masks entry CRCs to 0..2^32-1,
				 	// so a missing file never matches and is always fetched.
				 	long crcVal = getCRC(szfullpath);

					if( crcVal == zipEntry.getCrc() )
					 	bDownload = false; //skip download
					
					if(bDownload == true )
					{
						//make all the directories
						if( szSyncFilePath == null )
						{
							File parent = f.getParentFile();
							if( parent != null )
							{
								new File(parent.getAbsolutePath()).mkdirs();
							}
						}
						else
						{
							File parent = df.getParentFile();
							if( parent != null )
							{
								new File(parent.getAbsolutePath()).mkdirs();
							}
						}
							
						Tracer.trace(this, "Now downloading " + f.getAbsolutePath());
						
						if(!silent)
							m_progress.SetProgressMessage(zipEntry.getName());

						evtHandler._fireDownloadProgress((int)dpercent, 0, 0);
						                                             
						// The stream yields the entry's uncompressed bytes, so totalSize below is
						// compared against uncompressed counts.
						InputStream is = GetInputStream(zipEntry);
						f=new File(szSyncFilePath == null ? szfullpath : dfullpath);
						FileOutputStream fos=new FileOutputStream(f);
						DataOutputStream dos=new DataOutputStream(fos);
						totalSize = (double)zipEntry.getSize();
						downloadsize=0;

						int BufferSize = BUFSIZE; // read 10K at a time
						// Each read asks for at most the bytes still expected, capped at
						// BufferSize; for a 25000-byte entry the requests are 10240, 10240, then
						// 4520.
						double remaining = totalSize-downloadsize;
						if(remaining > BufferSize) remaining = BufferSize;
						int currentSize = (int) remaining; // size of whats read in buffer
						int destPos = 0; // position in the read buffer
						byte[] buffer = new byte[BufferSize+1];
						try {
							// A zero-size entry gets an empty stream and a request for 0 bytes, so
							// the loop ends at once and an empty file is written.
							while ((currentSize = is.read(buffer,destPos,currentSize)) > 0) {
						    
								dos.write(buffer,0,currentSize);
								downloadsize = downloadsize + currentSize;

								remaining = totalSize-downloadsize;
								if(remaining > BufferSize) remaining = BufferSize;
								currentSize = (int) remaining; // size of whats read in buffer
							
								// Overall percentage is the finished entries plus this entry's
								// fraction: with dstep 25, entry i=2 and half its bytes written,
								// 25*2 + 25*0.5 = 62.5, reported as 62.
								dpercent = dstep*i + (dstep * downloadsize)/totalSize;
							
								evtHandler._fireDownloadProgress((int)dpercent, 0, 0);

								// Checked after each chunk so a cancel stops mid-file.
								if( m_bCancel )
									break;
							
								if(!silent)
									m_progress.StepIt((int)dpercent);

								// Stops once the expected uncompressed size is written, without
								// waiting for the stream to report its end.
								if( downloadsize >= totalSize )
									break;
							}
						} finally {
							// Runs on cancel and on read or write errors alike, so both streams
							// are closed before an exception reaches the outer catch.
							dos.close();
							is.close();
						}
					}
					else
					{
						Tracer.trace(this, "Skipping " + f.getAbsolutePath());
						// A skipped entry counts as fully done and adds its whole dstep.
						dpercent =  dpercent + dstep;
						evtHandler._fireDownloadProgress((int)dpercent, 0, 0);

						if( m_bCancel ) 
							break;
							
						if(!silent)
							m_progress.StepIt((int)dpercent);			
					}
					if( m_bCancel )
						break;
               }
               else
               {
               	// Directory entries are not created here; they only advance the percentage by one
               	// step.
               	dpercent = dpercent + dstep;
				evtHandler._fireDownloadProgress((int)dpercent, 0, 0);
				if( m_bCancel ) 
					break;
               }
				
            }
         
		}
		catch(Exception e)
		{
			// The %d in the IDS_E_HTTP text is replaced by the exception text; replaceString
			// replaces only the first occurrence.
			szOut = replaceString(Strings.getUIString("IDS_E_HTTP"),"%d",e.toString());
			// After a cancel the dialog is left alone, but the error event still fires.
			if( !m_bCancel )
			{
				if(!silent)
		    		m_progress.setFinish(szOut);
			}
		    evtHandler._fireDownloadError(szOut);         
		    Tracer.trace(this,szOut);
	    	return;
		}

		// fire download complete event.
		if( !m_bCancel )		
			evtHandler._fireDownloadComplete();		
		else
		{
			evtHandler._fireDownloadError(Strings.getUIString("IDS_E_USER_CANCEL"));         
		}

		if( !m_bCancel )
		{
			if(!silent)
				m_progress.setFinish(Strings.getUIString("IDS_FINISHED_SINGLEFILE_TITLE"));
		}
		else
		{
			if(!silent)
				m_progress.setFinish(Strings.getUIString("IDS_E_USER_CANCEL"));
		}

    	Tracer.trace(this, Strings.getUIString("IDS_FINISHED_SINGLEFILE_TITLE"));         
	}
	
	
	/**
	 * Answers whether any file entry differs from its copy under localdir by CRC-32, writing
	 * nothing. It also answers true when the archive cannot be loaded or any exception occurs. It
	 * calls Load, so it replaces whatever entries an earlier Load set.
	 */
	public boolean IsFileSyncRequired( String url, String localdir)
	{
		boolean bResult = false;
		String szLocaldir = "";

		try
		{
			// The first <TARGETDIR> is replaced by the agent's database directory; if that is null
			// the text stays as it is.
			String TargetdirString = "<TARGETDIR>";
			if (localdir.indexOf(TargetdirString) >= 0)
			{
				//substitute local target directory
				Agent agent = new Agent();
				String databaseDir = agent.getDatabaseDir();

				if (databaseDir != null)
				{
					java.lang.String search = TargetdirString;
					java.lang.String replace = databaseDir;
					int index = localdir.indexOf(search);
					int searchLen = search.length();
					java.lang.String head = localdir.substring(0, index);
					java.lang.String tail = localdir.substring(index + searchLen);
					localdir = head + replace + tail;
				}
			} 
			else if (localdir.indexOf("<") >= 0 && localdir.indexOf(">") > 0)
			{
				//substitute a system property or, failing that, an environment variable.
				int idx1 = localdir.indexOf('<');
				int idx2 = localdir.indexOf('>');
				// Any other <name> is looked up first as a Java system property, then as an
				// environment variable, and only the first such placeholder is replaced:
				// <user.home>\sync becomes the home directory followed by \sync, while an unknown
				// name leaves the text unchanged.
				if (idx1 < idx2)
				{
					String searchstr = localdir.substring(idx1 + 1, idx2);
					java.lang.String replacestr = "";
					java.lang.String value = System.getProperty(searchstr);
					if (value != null)
					{
						replacestr = value;

						java.lang.String search = "<" + searchstr + ">";
						java.lang.String replace = replacestr;
						int index = localdir.indexOf(search);
						int searchLen = search.length();
						java.lang.String head = localdir.substring(0, index);
						java.lang.String tail = localdir.substring(index + searchLen);
						localdir = head + replace + tail;
					} 
					else
					{
						value = System.getenv(searchstr);
						if (value != null)
						{
							replacestr = value;

							java.lang.String search = "<" + searchstr + ">";
							java.lang.String replace = replacestr;
							int index = localdir.indexOf(search);
							int searchLen = search.length();
							java.lang.String head = localdir.substring(0, index);
							java.lang.String tail = localdir.substring(index + searchLen);
							localdir = head + replace + tail;
						}
					}
				}
			}
			
			boolean bLoadSuccess = Load(url);

			// Failing to read the archive's directory counts as needing a sync.
			if( !bLoadSuccess )
				return true;
			
			for(int i=0; i<getSize(); i++)
			{
				USZipEntry zipEntry = getEntry(i);
				if(!zipEntry.isDirectory())
				{
					szLocaldir = localdir;
					
					if(szLocaldir.endsWith(File.separator) == false)
						if(zipEntry.getName().startsWith(File.separator) == false && zipEntry.getName().startsWith("/") == false)
							szLocaldir += File.separator;

					String szfullpath = szLocaldir + zipEntry.getName();

					//replace all forward slashes with the platform separator
					szfullpath = szfullpath.replace('/',File.separatorChar);

					long crcVal = getCRC(szfullpath);

					// The first mismatch decides the answer, so later entries are not checked.
					if( crcVal != zipEntry.getCrc() )
					{
						bResult = true;
						break;
					}
				}
			}
				
		}
		catch ( Exception e ) 
		{
			bResult = true;
		}

		return bResult;
	}


	public void addDownloadListener(IDownloadEvents listener) 
	{
		evtHandler.addDownloadListener(listener);
	}

	public void removeDownloadListener(IDownloadEvents listener)
	{
		evtHandler.removeDownloadListener(listener);
	}

	public USFileSync()
	{
		evtHandler = new EventHandler();    
	}

	/**
	 * Demo entry point: checks the archive URL, taken from the argument when exactly one is given,
	 * against c:\temp\ and starts a sync with a progress dialog if needed.
	 */
	public static void main(String args[])
	{
		USFileSync bootstrap = new USFileSync();
      		
		String szurl = "http://downloads.example/eclipse-SDK-3.1-win32.zip";

		if( args.length == 1 )
			szurl = args[0];

		if( bootstrap.IsFileSyncRequired(szurl,"c:\\temp\\") == true )
		{
			System.out.println("File Sync is required.");
			bootstrap.FileSync(szurl, "c:\\temp\\", false);
		}
		else
		{
			System.out.println("File Sync is NOT required.");
		}
 	}

	
	/**
	 * Keeps the registered listeners and relays each event to them in registration order.
	 */
	class EventHandler{
		private  List _listeners = null;

		public EventHandler(){
			_listeners = new ArrayList();
		}
		
		public void addDownloadListener(IDownloadEvents listener){
			_listeners.add(listener);
		}
	
		public void removeDownloadListener(IDownloadEvents listener){
			_listeners.remove(listener);
		}
	
	
		/**
		 * Each fire method calls listeners in turn, stops at the first that returns false and
		 * returns that result; the sync code ignores the result.
		 */
		private synchronized boolean _fireDownloadBegin() 
		{
			boolean   bContinue = true;
			for (Iterator iter = _listeners.iterator(); iter.hasNext() && bContinue;){
				IDownloadEvents handler = (IDownloadEvents) iter.next();
				bContinue = handler.OnDownloadBegin();
			}
	
			return bContinue;
		}
	
		private synchronized boolean _fireDownloadComplete()
		{
			boolean  bContinue = true;
			for (Iterator iter = _listeners.iterator(); iter.hasNext() && bContinue;){
				IDownloadEvents handler = (IDownloadEvents) iter.next();
				bContinue = handler.OnDownloadComplete();
			}

			return bContinue;
		}
	
		private synchronized boolean _fireDownloadProgress(int percent, int bytes_total, int bytes_read)
		{
			boolean   bContinue = true;
			for (Iterator iter = _listeners.iterator(); iter.hasNext() && bContinue;){
				IDownloadEvents handler = (IDownloadEvents) iter.next();
				bContinue = handler.OnDownloadProgress(percent, bytes_total, bytes_read);
			}
	
			return bContinue;
		}

		private synchronized boolean _fireDownloadError(String errorString)
		{
			boolean   bContinue = true;
			for (Iterator iter = _listeners.iterator(); iter.hasNext() && bContinue;){
				IDownloadEvents handler = (IDownloadEvents) iter.next();
				bContinue = handler.OnDownloadError(errorString);
			}
	
			return bContinue;
		}

		/**
		 * Every listener is cast to IUpdateEvents here, so listeners registered when Execute runs
		 * must implement that interface too.
		 */
		private synchronized void _fireInstallStart() 
		{
			IUpdateEvents handler;

			for (Iterator iter = _listeners.iterator(); iter.hasNext();){
				handler= (IUpdateEvents) iter.next();
				handler.OnInstallStart();
			}

			return;
		}

		private synchronized void _fireInstallEnd(int success) 
		{
			IUpdateEvents handler;

			for (Iterator iter = _listeners.iterator(); iter.hasNext();){
				handler = (IUpdateEvents) iter.next();
				handler.OnInstallEnd(success);
			}
			return;
		}
	}
	/**
	 * Filled by FindCentralDirectory with the three end-record values Load needs; an offset of -1
	 * means none was found.
	 */
	class CentralDir
	{
	  private int CentralOffset;
	  private int CentralSize;
	  private int TotalEntries;

	  public void setCentralOffset(int value){CentralOffset = value;}
	  public int getCentralOffset(){return CentralOffset;}
	  public void setCentralSize(int value){CentralSize = value;}
	  public int getCentralSize(){return CentralSize;}
	  public void setTotalEntries(int value){TotalEntries = value;}
	  public int getTotalEntries(){return TotalEntries;}
	}

	/**
	 * ZIP compression method codes; GetInputStream handles only these two.
	 */
	private static final int STORED = 0;
	private static final int DEFLATED = 8;

	/**
	 * Magic value for <i>local file</i> headers in zip files
	 */
	private static final long LOCSIG = 0x4034b50;

	/**
	 * Magic value for <i>Central Directory</i> entries in zip files
	 */
	private static final long CENSIG = 0x2014b50;
	private static final int BUFSIZE=1024*10;


	/**
	 * Compares canonical paths, which resolves .. segments; the added trailing separator keeps a
	 * sibling such as c:\temp2 from passing as inside c:\temp.
	 */
	private static boolean isWithinDirectory(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Computes the CRC-32 of a local file in 40 KiB chunks, the same checksum a ZIP stores per
	 * entry, so the value compares directly with USZipEntry.getCrc().
	 */
	private static long getCRC(String szZipFile) throws IOException
	{
		File file = new File(szZipFile);

		long lCRC = -1; // no local file: unlike 0, the CRC of an empty file, it matches no entry
		if (file.isFile())
		{
			int byteCount;
	        int BufferSize = 1024*40; // read 40K at a time
	        byte[] buffer=new byte[BufferSize+1];
			
			java.util.zip.CRC32 crc32Checksum = new java.util.zip.CRC32();
			crc32Checksum.reset();

			java.io.InputStream fis;
	
			try
			{
				fis =  new FileInputStream(file);
			}
			catch(java.io.FileNotFoundException e)
			{
				return 0;
			}
			
			DataInputStream dis=new DataInputStream(fis);

			while ((byteCount = dis.read(buffer,0,BufferSize)) > 0)
			{
		       	crc32Checksum.update(buffer,0,byteCount);
			}
			
			dis.close();
			lCRC = crc32Checksum.getValue();
		}

		return lCRC;
	}
		
	/**
	 * Reads the central directory with one ranged request and builds one USZipEntry per record.
	 * Returns false when no end record is found or a cancel is seen, and throws ZipException on a
	 * record with the wrong signature.
	 */
	public boolean Load(String baseUrl) throws IOException {
		int centralSize = 0;
		int entryCount = 0;
		CentralDir cd = new CentralDir();

		//find central dir ...
		if (!FindCentralDirectory(baseUrl,cd))
		{
			return false;
		}
		
		int centralOffset = cd.getCentralOffset();
		centralSize = cd.getCentralSize();			// Central Directory
		entryCount = cd.getTotalEntries();				// number of entries
		// Entry data lies before the central directory, so its offset bounds every later range.
		MaxFileOffset = centralOffset;
		this.baseUrl = baseUrl;

		//build entries
		entries = new USZipEntry[entryCount];
		
		HttpFile httpFile = new HttpFile(baseUrl);
		httpFile.AddRange(centralOffset, centralOffset+centralSize);
		PartialInputStream is = httpFile.GetInputStream();
		
        try {
			for(int i=0; i<entryCount; i++) {

				// Stop if the download was cancelled
				if (m_bCancel)
				{
					is.close();
					return false;					
				}

				if (ReadLeInt(is) != CENSIG)
					throw new ZipException("Wrong Central Directory signature");
				
				    // The reads follow the fixed central directory record layout, each value
				    // little-endian.
				    ReadLeInt(is);		  // skipping version made by + version needed
					ReadLeShort(is);      // skipping flags
					int method = ReadLeShort(is);
					// The DOS time and date fields are read together as one 32-bit value.
					int dostime = (int)ReadLeInt(is);
					int crc = ReadLeInt(is);
					int csize = ReadLeInt(is);
					int size = ReadLeInt(is);
					int nameLen = ReadLeShort(is);
					int extraLen = ReadLeShort(is);
					int commentLen = ReadLeShort(is);
					int thisdisk = ReadLeShort(is);
					int internalAttributes = ReadLeShort(is); // skipping into Atributes
					long externalAttributes = ReadLeInt(is);
					long offset = ReadLeInt(is);
					// One buffer, sized for the longer of name and comment, serves both.
					byte[] buffer = new byte[nameLen > commentLen ? nameLen : commentLen];

					ReadAll(buffer, 0, nameLen, is);
					// Decoded with the platform's default charset.
					String name = new String(buffer, 0, nameLen);
					USZipEntry entry = new USZipEntry(name);
					entry.setMethod(method);
					// Masking gives the unsigned 32-bit value, so a CRC or size at or above 2^31
					// stays positive.
					entry.setCrc(crc &0xffffffffL);
					entry.setSize(size & 0xffffffffL);
					entry.setCompressedSize(csize & 0xffffffffL);
					entry.setTime(dostime);

					if (extraLen > 0) {
					    byte[] extra = new byte[extraLen];
					    ReadAll(extra, 0, extraLen, is);
					    entry.setExtra(extra);
					}

					if (commentLen > 0) {
					    ReadAll(buffer, 0, commentLen, is);
					    String comment = new String(buffer, 0, commentLen);
					    entry.setComment(comment);
					}
					// The index lets GetInputStream check that an entry belongs to the current
					// entries array.
					entry.setIndex(i);
					entry.setOffset((int)offset);
					entries[i]=entry;
				
			}
			return true;
		} finally {
			is.close();
		}
	
	   }	

	/**
	 * Moves past a local file header: after the signature come 22 bytes of fixed fields, then the
	 * file name and extra field, whose two lengths are read and skipped together.
	 */
	synchronized void SkipLocalHeader(InputStream is, ZipEntry entry) throws IOException
	{
		if (ReadLeInt(is) != LOCSIG)		
			throw new ZipException("Wrong Local header signature");
		Skip(is,22);
		Skip(is,ReadLeShort(is)+ReadLeShort(is));
	}
	
	/**
	 * Searches the archive's tail for the end of central directory record, whose signature is P,
	 * K, 5, 6. It starts with 0x100 + 22 bytes and, if the record is not there, retries with 0x400
	 * and then 0x10000, since a trailing archive comment can push the record further from the end.
	 * On success it copies size, offset and entry count into cd.
	 */
	public boolean FindCentralDirectory(String baseUrl, CentralDir cd) throws IOException
	{
		byte[] buffer = null;
		cd.setTotalEntries(0);
		cd.setCentralSize(0);
		cd.setCentralOffset(-1);

		int size = 0x100;
		int len = -1;
		while(true)
		{
			HttpFile httpFile = new HttpFile(baseUrl); 
			// The range is given as a negative count of size+22 bytes, and the record is sought in
			// whatever comes back; 22 is the smallest end-record length.
			httpFile.AddRange(-(size+22));
			PartialInputStream is = httpFile.GetInputStream();

			// Stop if the download was cancelled
			if (m_bCancel)
			{
				is.close();
				return false;
			}

            len = httpFile.getContentLength();
			// The buffer takes the length the response reports; len then becomes what was actually
			// read.
			buffer = new byte[len];
			len=ReadAll(buffer, 0, buffer.length, is);
			is.close();

			// The scan runs backwards from the last position where a full 22-byte record fits, so
			// a match nearer the end wins.
			len-=22; // the end record is at least 22 bytes long
			while(len >= 0) {
				if (buffer[len]!='P') { // quick check
					len--;
					continue;
				}
				if (buffer[len + 1] == 'K' && buffer[len + 2] == 5 && buffer[len + 3] == 6) {
					break;
				}
				len -= 4;
			}
			if (len >= 0) break;

			if (size == 0x10000) break;
			if (size == 0x400) size = 0x10000;
			else if (size == 0x100) size = 0x400;
			else break;
		}
		if (len < 0)
		{
			// central directory not found
			return false;
		}
		// End record fields: entry total at byte 10, directory size at 12, directory offset at 16.
		cd.setCentralSize(MakeInt(buffer, len + 12));
		cd.setCentralOffset(MakeInt(buffer, len + 16));
		cd.setTotalEntries(MakeShort(buffer, len + 10));
		return true;
	}


	/**
	 * Opens one entry through a ranged request and returns a stream of its uncompressed bytes: raw
	 * for STORED, through an Inflater for DEFLATED. A zero-size entry gets an empty stream without
	 * any request.
	 */
	public InputStream GetInputStream(USZipEntry entry) throws IOException
	{
		if (entry.getSize() == 0)
			return new ByteArrayInputStream(new byte[0]); // zero size sub-stream..
		if (entries == null)
			throw new ZipException("ZipFile has closed");
		
		int i = entry.getIndex();
		if (0 <= i && i <entries.length && entries[i].getName() == entry.getName()) {
			HttpFile httpFile = new HttpFile(baseUrl);
			// The range starts at the local header and runs past the compressed data with 128 KiB
			// added, so it also covers the header in front, capped just below the central
			// directory. Offset 1000, compressed size 5000 and a directory at 50000 give 137088,
			// cut to 49999.
			int len = (int) (entry.getOffset()+ entry.getCompressedSize()+16);
			// read ahead more
			len += (128*1024);
			if(len>=MaxFileOffset) len=MaxFileOffset-1;
			httpFile.AddRange(entry.getOffset(), len);
			
			PartialInputStream is = httpFile.GetInputStream();

			SkipLocalHeader(is, entries[i]);
			int m = entries[i].getMethod();

			is = new PartialInputStream(is, entries[i].getCompressedSize());
			switch (m) 
			{
				case STORED:
					return is;
			
				case DEFLATED:
					// nowrap is true because ZIP entries hold raw deflate data with no zlib header
					// or trailer.
					return new InflaterInputStream(is, new Inflater(true));
			
				default: throw new ZipException("Unknown compression method " + m);
			}
		}
		else throw new IndexOutOfBoundsException();
	}

	
    /**
     * Reads two bytes low byte first: 0x34 then 0x12 gives 0x1234.
     */
    int ReadLeShort(InputStream is) throws IOException
	{
		int b = is.read();
		return ((is.read() << 8) | b);
	}
	
	/**
	 * read a 32-bit value stored in little endian format from the
	 * supplied stream
	 * 
	 * @return the value read
	 * @throws java.io.IOException
	 */
	int ReadLeInt(InputStream is) throws IOException
	{
		// The low half comes first; a result at or above 2^31 is negative as an int, which is why
		// Load masks sizes and CRCs.
		int shortval = ReadLeShort(is);
		return ReadLeShort(is) << 16 | shortval;
	}

	/**
	* skip the indicated number of bytes
	* 
	* @param is        the data source to skip
	* @param skipCount the number of bytes to skip
	* @exception java.io.IOException
	*/
	static void Skip(InputStream is, int skipCount) throws IOException 
	{
		is.skip(skipCount);
	}

	/**
	 * read a data area of the indicated length from the supplied stream
	 * 
	 * @return the number of bytes read
	 * @param b       the buffer to fill
	 * @param offset  the position in the buffer to start at
	 * @param length  the length to read
	 * @param is      the stream to read from
	 * @throws java.io.IOException
	 */	
	static int ReadAll(byte[] b, int offset, int length, InputStream is) throws IOException
	{
		// Loops because a stream may return fewer bytes than asked; a short count means the stream
		// ended first.
		int count=0;
		while(count<length)
		{
			int ret = is.read(b,offset,length-count);
			if (ret<=0)
				return count;
			count+=ret;
			offset+=ret;
		}
		return count;
	}

	/**
	 * Each byte is masked with 0xff before shifting so a byte at or above 0x80 does not
	 * sign-extend; bytes 0x10, 0x27, 0, 0 give 10000.
	 */
	public static int MakeInt(byte[] b, int offset) {
		return    (b[offset + 0] & 0xff)
				| (b[offset + 1] & 0xff) << 8
				| (b[offset + 2] & 0xff) << 16
				| (b[offset + 3] & 0xff) << 24;
	}

	public static int MakeShort(byte[] b, int offset) {
		return     (b[offset + 0] & 0xff)
				| (b[offset + 1] & 0xff) << 8;
	}

    /**
     * Zero until a Load has built the entries.
     */
    public int getSize()
    {
		return (entries == null ? 0 : entries.length);
    }

    public USZipEntry getEntry(int index)
    {

        return entries[index];
	}

    public void CloseEntry ()
    {
	    
	}
     
	public int read() throws IOException
	{
	    System.out.println("This should not be called");
	    return 0;
	}   

	public long GetHandlerAttributes()
	{
		return 7L;
	}

	/**
	 * Like Download, but changed files are written under szTmpFile rather than the sync directory.
	 */
	public boolean DownloadEx(IMessageProperties msgprops, String szTmpFile, int nTimeout, boolean silent) 
	{
		return DownloadImpl( msgprops, nTimeout, silent, szTmpFile);
	}

	public boolean Download(IMessageProperties msgprops, int nTimeout, boolean silent)
	{
		return DownloadImpl( msgprops, nTimeout, silent, "");
	}
	
	/**
	 * Takes the sync directory, title and product name from the message, resolves directory
	 * placeholders the same way IsFileSyncRequired does and starts a background sync. It returns
	 * true once the thread starts, so the real outcome reaches callers only through the download
	 * events.
	 */
	public boolean DownloadImpl(IMessageProperties msgprops, int nTimeout, boolean silent, String szTmpFile)
	{
		String	url = null;
		String localdir = ".";

		localdir = msgprops.getLocalSyncDir(); 
		// A null directory falls back to the working directory.
		if (localdir == null)
                localdir = ".";

		m_subject = msgprops.getTitle();
		if (m_subject == null)
			m_subject = "File Synchronization";

		m_productname = msgprops.getProductName();

		Message msg = (Message)msgprops;
			
		url = msgprops.getDownloadURL();
		
		String TargetdirString = "<TARGETDIR>";
		if (localdir.indexOf(TargetdirString) >= 0)
		{
			//substitute local target directory
			Agent agent = new Agent();
			String databaseDir = agent.getDatabaseDir();

			if (databaseDir != null)
			{
				java.lang.String search = TargetdirString;
				java.lang.String replace = databaseDir;
				int index = localdir.indexOf(search);
				int searchLen = search.length();
				java.lang.String head = localdir.substring(0, index);
				java.lang.String tail = localdir.substring(index + searchLen);
				localdir = head + replace + tail;
			}
		} 
		else if (localdir.indexOf("<") >= 0 && localdir.indexOf(">") > 0)
		{
			//substitute a system property or, failing that, an environment variable.
			int idx1 = localdir.indexOf('<');
			int idx2 = localdir.indexOf('>');
			if (idx1 < idx2)
			{
				String searchstr = localdir.substring(idx1 + 1, idx2);
				java.lang.String replacestr = "";
				java.lang.String value = System.getProperty(searchstr);
				if (value != null)
				{
					replacestr = value;

					java.lang.String search = "<" + searchstr + ">";
					java.lang.String replace = replacestr;
					int index = localdir.indexOf(search);
					int searchLen = search.length();
					java.lang.String head = localdir.substring(0, index);
					java.lang.String tail = localdir.substring(index + searchLen);
					localdir = head + replace + tail;
				} 
				else
				{
					value = System.getenv(searchstr);
					if (value != null)
					{
						replacestr = value;

						java.lang.String search = "<" + searchstr + ">";
						java.lang.String replace = replacestr;
						int index = localdir.indexOf(search);
						int searchLen = search.length();
						java.lang.String head = localdir.substring(0, index);
						java.lang.String tail = localdir.substring(index + searchLen);
						localdir = head + replace + tail;
					}
				}
			}
		}

		FileSyncEx(url, localdir,silent,szTmpFile);

		return true;
	}

	/**
	 * Only relays an install start and an install end with 0 to the listeners.
	 */
	public boolean Execute (IMessageProperties msgprops, int param1, boolean param2)
	{
	        	evtHandler._fireInstallStart();  // fire NotifyInstallStart
	       	evtHandler._fireInstallEnd(0);  // fire NotifyInstallEnd


		return true;
	};

 	/**
 	 * Sets the flag only; the running sync stops at its next check, between chunks or entries.
 	 */
 	public synchronized void Cancel()
	{
		m_bCancel = true;
	}

	private String replaceString(String szStr, String szSearch, String szRplc)
	{
		String szOut = null;
		int pos2 = szStr.indexOf(szSearch);
		int pos1 = pos2;
		pos2 = pos2+szSearch.length();

		String head = szStr.substring(0,pos1);
		String tail = szStr.substring(pos2);

		szOut = head + szRplc + tail;

		return szOut;
	}

}
