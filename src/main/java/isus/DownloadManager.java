/*
 * Downloads one URL to a local file with optional resume, a progress dialog and adaptive read
 * sizes, and reports begin, progress, completion and errors to the registered IDownloadEvents
 * listeners. Download opens a connection with the proxy and extra headers when they are set, and
 * decides whether an existing local file may be resumed. It may reopen the connection with an HTTP
 * Range request, then copies the stream in a loop that updates the dialog, fires progress events
 * and polls the cancel flag. At the end the local file is stamped with the server's last-modified
 * time. IsReadyToPresent and the resume check both compare against that stamp, which is how a
 * finished or partial earlier download is recognised.
 */
package isus;

import isus.shared.Tracer;
import isus.shared.Util;
import isus.util.Progress;
import isus.util.ResumeDownloadDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadManager implements IDownloadManager, ICancel
{
    /**
     * Created only for non-silent downloads; each use is guarded by !m_silent or a null check.
     */
    private Progress    m_progress = null;
    private boolean     m_silent = true;
    /**
     * Both this flag and m_silent are set from the silent argument at the start of each Download,
     * so throttling applies only to silent downloads.
     */
    private boolean     m_throttling = false;
    /**
     * Extra request headers copied onto every connection this class opens; null means none.
     */
    private Map m_headers_map         = null;
    /**
     * When set, applied to each connection through InitProxy before its stream is opened.
     */
    private ProxyInfo   m_proxy = null;

    public void setProxy(ProxyInfo p) {
        m_proxy = p;
    }
    public void setHeaders(Map headers) {
        m_headers_map = headers;
    }
    // Download Throttling Constants
    private static final int MAX_DOWNLOAD_SIZE = 40960;
    /**
     * Throttled reads start at START_DOWNLOAD_SIZE and are kept between MIN_DOWNLOAD_SIZE and
     * MAX_DOWNLOAD_SIZE after every adjustment.
     */
    private static final int START_DOWNLOAD_SIZE = 4096;
    private static final int MIN_DOWNLOAD_SIZE = 512;


    /**
     * When a packet arrives in under a second, the read size grows by this percentage of the gap
     * to the size that would take one second.
     */
    private static final int THROTTLE_UP_PCT = 20;  //  0..100%
    /**
     * After more than this many gradual increases in a row, the next fast packet jumps straight to
     * the one-second size.
     */
    private static final int THROTTLE_UP_DELAY = 3; // # of delay packets


    /**
     * Returns true only when the local file exists, its modification time equals the server's
     * Last-Modified value and its length equals the reported content length. Any exception,
     * including a failed connection, yields false. The stream is opened only to make the request
     * and is closed without reading the body.
     */
    public boolean IsReadyToPresent(String p_sUrl, String p_sLocal)
    {
        File local = new File(p_sLocal);
        long localLastModified = 0;

        Tracer.trace(this, "IsReadyToPresent(" + p_sUrl + ", " + p_sLocal + ") called");

        try
        {
            // stream read from the URL
            DataInputStream         _hInputStream = null;

            // Create the URL and an open connection to it
            StringBuffer buf=new StringBuffer();
            // Replaces each space character with %20 so that URLs containing blanks can be parsed;
            // no other character is encoded. For example, a b.jar becomes a%20b.jar.
            for(int _i=0;_i<p_sUrl.length();_i++){
                char _ch=p_sUrl.charAt(_i);
                if(Character.isSpaceChar(_ch))
                    buf.append("%20");
                else
                    buf.append(_ch);
            }
            URL _hUrl = new URL(buf.toString());

            URLConnection _hUrlConnect = _hUrl.openConnection();
            _hUrlConnect.setRequestProperty("User-Agent", "ISUA 6.00MP Download Manager");
            if (m_proxy != null) {
                m_proxy.InitProxy(_hUrlConnect);
            }
            setHeaders(m_headers_map, _hUrlConnect);

            _hUrlConnect.setDefaultUseCaches(false);

            // open streams
            _hInputStream = new DataInputStream(_hUrlConnect.getInputStream());

            // get the last modified date of the connection
            long urlLastModified = _hUrlConnect.getLastModified();
            _hInputStream.close();

            if(!local.exists())
                return false;

            localLastModified = local.lastModified();

            if( urlLastModified != localLastModified)
                return false;

            if (_hUrlConnect.getContentLength() != local.length()) {
                // if we don't have the same size of local file, we are not ready to present.
                return false;
            }

            // success (local file is identical to the one of URL)
            return true;
        }
        catch(Exception e)
        {
            Tracer.traceException(e);
            return false;
        }

    }

    /**
     * Copies p_sUrl into p_sLocal. When the local file already carries the server's modification
     * time, it is treated as a partial download that may be resumed by appending; otherwise it is
     * overwritten. I/O errors go to listeners and to the dialog instead of being thrown, although
     * the closes on the error path can still throw.
     */
    public void Download(String item, String p_sUrl, String p_sLocal, boolean silent) throws java.io.IOException
    {

        m_silent = silent;
        m_throttling = silent;

        File local = new File(p_sLocal);
        long urlLastModified = 0;

        if (silent) {
            Tracer.trace(this, "Download(" + item + ", " + p_sUrl + ", " + p_sLocal + ", true) called");
        } else {
            Tracer.trace(this, "Download(" + item + ", " + p_sUrl + ", " + p_sLocal + ", false) called");
        }

        // containers for read and written to file data
        DataInputStream         _hInputStream = null;
        DataOutputStream        out = null;

        try
        {
            // Set up progress bar to monitor download
            if (!silent) {
                m_progress = new Progress(item, item,this);
                m_progress.show();
            }

            // Cleared before any connection is made, so a cancel left over from an earlier call
            // does not stop this one.
            m_bCancel      = false;

            // Create the URL and an open connection to it
            StringBuffer buf=new StringBuffer();
            for(int _i=0;_i<p_sUrl.length();_i++){
                char _ch=p_sUrl.charAt(_i);
                if(Character.isSpaceChar(_ch))
                    buf.append("%20");
                else
                    buf.append(_ch);
            }
            URL _hUrl = new URL(buf.toString());

            URLConnection _hUrlConnect = _hUrl.openConnection();
            _hUrlConnect.setRequestProperty("User-Agent", "ISUA 6.00MP Download Manager");
            setHeaders(m_headers_map, _hUrlConnect);

            if (_hUrlConnect == null) {
                _fireDownloadError("File Not Found " + p_sUrl);
                if (!m_silent) {
                    m_progress.setFinish("File Not Found - " + p_sUrl);
                }
                return;
            }
            if (m_proxy != null) {
                m_proxy.InitProxy(_hUrlConnect);
            }
            _hUrlConnect.setDefaultUseCaches(false);

            // Read src from URL in, write it to dest opt using large buffer
            byte[] _arrBuffer = null;
            int    _nBytesRead = 0;

            // open streams
            _hInputStream = new DataInputStream(_hUrlConnect.getInputStream());

            // get the last modified date of the connection
            urlLastModified = _hUrlConnect.getLastModified();

            // Counts bytes already in the file plus bytes read in this call; it starts at the
            // local length only when resuming.
            int _nBytesLoaded = 0;
            boolean resumeRequired = false;

            // A matching timestamp means an earlier call of this method wrote the file. That call
            // stamps the file even after an error or a cancel in the loop, so the file may be
            // incomplete.
            if(local.exists()){

                long localLastModified = local.lastModified();

                if( urlLastModified == localLastModified)
                {
                    if (!silent) {
                        // A stored preference skips the dialog: YES resumes and any other value
                        // restarts. If reading the preference throws, the download restarts
                        // without asking.
                        boolean knowWhatToDo = false;

                        try {
                            String userPref = Util.getGlobalProperty("ResumePartialDownloadPrompt");
                            if (userPref != null) {
                                resumeRequired = userPref.trim().equalsIgnoreCase("YES");
                                knowWhatToDo = true;
                            }
                        } catch (Exception e) {
                            Tracer.traceException(e);
                            knowWhatToDo = true;
                        }

                        if (!knowWhatToDo) {
                            // A result of 3 cancels, 1 resumes, and any other result restarts from
                            // zero.
                            ResumeDownloadDialog dialog = new ResumeDownloadDialog();
                            dialog.setVisible(true);

                            // 3 = cancel, 1 = resume
                            if (dialog.result == 3) {
                                // Cancelling here returns before the output file is opened, so the
                                // existing partial file is left as it is and is not restamped.
                                _hInputStream.close();
                                Cancel();
                                if (m_progress != null) {
                                    m_progress.actionPerformed(null);
                                }
                                return;
                            }

                            resumeRequired = (dialog.result == 1);
                            // With the checkbox ticked the choice is stored, so later downloads
                            // apply it without showing the dialog.
                            if (dialog.hideCheck.isSelected()) {
                                String userPref = resumeRequired ? "YES" : "NO";
                                try {
                                    Util.setGlobalProperty("ResumePartialDownloadPrompt", userPref);
                                } catch (Exception e) {
                                    Tracer.traceException(e);
                                }
                            }
                        }
                    } else {
                        // Silent mode and date stamps are equal, force resume operation
                        resumeRequired = true;
                    }

                    // Resuming counts from the bytes already on disk. For example, a 3000-byte
                    // partial file makes the Range request below ask for bytes=3000-.
                    if(resumeRequired)
                        _nBytesLoaded = (int)local.length();
                }
            }

            // Confirm or create the destination directory to hold downloaded files.
            File localDir = new File(local.getParent());
            // Creates missing parent directories so that the FileOutputStream below can open the
            // file.
            if (!localDir.exists())
                localDir.mkdirs();

            // Opens in append mode when resuming and truncates the file otherwise.
            FileOutputStream localFile = new FileOutputStream(local.toString(), resumeRequired);
            out = new DataOutputStream(localFile);

            // get buffer size for read fromm URL
            int bufferSize = 10240;

            // Throttled reads start small and are tuned after each packet; unthrottled reads
            // always ask for up to 10240 bytes.
            if (m_throttling) {
                bufferSize = START_DOWNLOAD_SIZE;
            }
            // Sized for the largest read the throttle allows, so bufferSize never exceeds the
            // array when it is passed to read.
            _arrBuffer = new byte[MAX_DOWNLOAD_SIZE+10];

            int totalSize = _hUrlConnect.getContentLength();


            // Equal sizes mean nothing is left to fetch: either a resumed file that is already
            // complete, or a zero-length resource with no local data. Listeners then get a
            // complete event without a begin event.
            if ( totalSize == _nBytesLoaded )
            {
              _hInputStream.close();
              out.close();

                if (!m_silent) {
                    m_progress.setTitle(Strings.getUIString("IDS_FINISHED_SINGLEFILE_TITLE"));
                    m_progress.StepIt(100);
                }
                if (!m_bCancel ) {
                    _fireDownloadComplete();
                }
                Tracer.trace(this, "Download Complete");
                return;
            }

            else
            {
                // The first connection served only to read headers; a second request asks for the
                // remaining bytes, starting at the resume offset.
                if ( resumeRequired ) // we have a partial update to resume
                {
                    _hInputStream.close();
                    URLConnection connectRange = _hUrl.openConnection();
                    connectRange.setRequestProperty("User-Agent", "ISUA 6.00MP Download Manager");
                    setHeaders(m_headers_map, connectRange);
                    if (m_proxy != null) {
                        m_proxy.InitProxy(connectRange);
                    }

                    connectRange.setRequestProperty
                    ( "Range", "bytes=" +
                    _nBytesLoaded + "-"  );
                    connectRange.setDefaultUseCaches(false);
                    _hInputStream = new DataInputStream(connectRange.getInputStream());
                    // A response without Content-Range is taken to carry the whole resource, so
                    // the appending output is replaced by a truncating one and the count restarts
                    // at zero.
                    if (connectRange.getHeaderField("Content-Range") == null) {
                        // the server ignored the range and sends the whole file: start it over
                        out.close();
                        out = new DataOutputStream(new FileOutputStream(local.toString()));
                        _nBytesLoaded = 0;
                    }
                }

            }

            _fireDownloadBegin();

            // numFailStrikes counts gradual throttle increases in a row. packCounter counts
            // packets with a measurable time, and only the first such packet gets the direct
            // one-second scaling.
            int numFailStrikes = 0;

            int packCounter = 0;
            long timeDelta, packetEndTime;
            long totalChunkSize = 0;
            // The rate is measured in whole seconds from here and counts only bytes read in this
            // session, not any resumed part.
            long downloadStartSeconds = System.currentTimeMillis() / 1000;
            long packetStartTime = System.currentTimeMillis();

            // Each pass reads at most bufferSize bytes, and the end of the stream (-1) leaves the
            // loop.
            while( (_nBytesRead = _hInputStream.read(_arrBuffer, 0,bufferSize)) != 0 )
            {
                packetEndTime = System.currentTimeMillis();
                long currentSeconds = packetEndTime / 1000;

                if ( _nBytesRead == -1 )
                    break;

                out.write( _arrBuffer, 0, _nBytesRead);


                // up the count of loaded bytes
                _nBytesLoaded += _nBytesRead;
                totalChunkSize += _nBytesRead;
                // Percentage of the whole resource, resumed bytes included. For example, 5120 of
                // 20480 bytes gives 25.
                int nBytesLoadedPercentage = (int)( _nBytesLoaded * 100.0 / totalSize );


                long totalBPS = 0;
                long totalSecondsRemaining  = -1;
                // This stays zero during the first second, so no rate is reported and the
                // remaining time stays -1. For example, 81920 bytes over 4 seconds gives 20480
                // bytes per second.
                if (currentSeconds - downloadStartSeconds > 0) {
                    totalBPS = (long)((double)totalChunkSize / ((double)currentSeconds - downloadStartSeconds));
                }
                _fireDownloadProgress(nBytesLoadedPercentage, totalSize, (int) totalBPS);

                // With 204800 of 409600 bytes loaded at 20480 bytes per second, the remaining time
                // is 204800 / 20480 = 10 seconds.
                if (totalBPS != 0) {
                    totalSecondsRemaining = (long)(((double)totalSize - _nBytesLoaded) / totalBPS);
                }
                if (!m_silent) {
                    m_progress.StepIt(_nBytesLoaded, totalSize, totalBPS, totalSecondsRemaining);
                }
                // A cancel is noticed only after the current packet has been written and reported,
                // so a blocked read delays it.
                if (m_bCancel) {
                    out.close();
                    _fireDownloadError( "Download Cancelled" );
                    Tracer.trace(this, "Download cancelled");
                    break;
                }

                if (m_throttling) {
                    // Moderate the size of the packet read from the input stream
                    timeDelta = packetEndTime - packetStartTime;
                    // The delta covers only this pass's read, because packetStartTime is reset at
                    // the end of each throttled pass. A zero delta leaves both the size and
                    // packCounter unchanged.
                    if (timeDelta > 0) {
                        if (packCounter == 0) {
                            // first packet - scale up to a one-second read if it was fast
                            if (timeDelta < 1000) {
                                // The compound assignment truncates to int: 4096 bytes read in 250
                                // ms become 4096 * 4 = 16384.
                                bufferSize *= 1000.0F / (float) timeDelta;
                            }
                        } else {    // second or further packet
                            // Growth stops once bufferSize reaches MAX_DOWNLOAD_SIZE, and packets
                            // taking from 1000 to 1100 ms leave the size unchanged.
                            if (timeDelta < 1000 && bufferSize < MAX_DOWNLOAD_SIZE) {
                                // Four gradual steps in a row are allowed; the fifth fast packet
                                // scales fully and resets the count.
                                if (numFailStrikes > THROTTLE_UP_DELAY) {
                                    // too many gradual steps - ramp up really quickly
                                    bufferSize *= 1000.0F / (float) timeDelta;
                                    numFailStrikes = 0;
                                } else {
                                    // Moves 20% of the way to the one-second size. For example,
                                    // 8192 bytes in 500 ms target 16384, so the size becomes 8192
                                    // + 8192 * 20 / 100 = 9830.
                                    bufferSize += ((int) (bufferSize * (1000.0F / (float) timeDelta)) - bufferSize) * THROTTLE_UP_PCT / 100;
                                    numFailStrikes++;
                                }
                            } else if (timeDelta > 1100) {
                                // packet too slow - scale down
                                numFailStrikes = 0;
                                // Shrinks in proportion to the time: 8192 bytes in 2000 ms become
                                // 4096. Resetting the strikes makes later growth start gradually
                                // again.
                                bufferSize *= 1000.0F / (float) timeDelta;
                            }
                        }
                        packCounter++;

                    }


                    // Keep the buffer size between MIN_DOWNLOAD_SIZE and MAX_DOWNLOAD_SIZE
                    if (bufferSize > MAX_DOWNLOAD_SIZE) {
                        bufferSize = MAX_DOWNLOAD_SIZE;
                    } else if (bufferSize < MIN_DOWNLOAD_SIZE) {
                        bufferSize = MIN_DOWNLOAD_SIZE;
                    }
                    // Restarted after the adjustment so that the next delta times the next read
                    // and not the write and progress work.
                    packetStartTime = System.currentTimeMillis();
                }

            } // end while

            // Free resources on the input stream
            if (!m_silent) {
                m_progress.setTitle(Strings.getUIString("IDS_FINISHED_SINGLEFILE_TITLE"));
            }

            // On cancel the output was already closed inside the loop, and no completion event is
            // fired.
            if (!m_bCancel)
            {
              out.close();
              _hInputStream.close();
              _fireDownloadComplete();
            }

            Tracer.trace(this, "Download Complete");
        }

        catch(IOException e)
        {
            Tracer.traceException(e);
            if (!m_silent) {
                // The %s in the UI string is replaced by the exception message and %i by nothing.
                String _sErrorMsg = Strings.getUIString("IDS_WININET_ERROR_TEXT");
                _sErrorMsg = Util.replaceAll(_sErrorMsg, "%s", e.getMessage());
                _sErrorMsg = Util.replaceAll(_sErrorMsg, "%i", "");
                m_progress.setFinish(_sErrorMsg);
            }
            if (out != null)
                out.close();
            if (_hInputStream != null)
                _hInputStream.close();
            _fireDownloadError( "Download Error - " + e.getMessage() );
        }

        if ( m_bCancel )
        {
            _hInputStream.close();
            out.close();
        }
        // Runs after success, after a cancel in the loop and after an I/O error alike. Stamping
        // the file with the server's time lets the next call recognise it for resume or for
        // IsReadyToPresent. If the error happened before the timestamp was read, urlLastModified
        // is still 0.
        if ( local.exists() )
            local.setLastModified( urlLastModified);
    }

    /**
     * Copies every map entry onto the connection as a request property; keys and values must be
     * Strings, or the cast throws ClassCastException.
     */
    private void setHeaders(Map map, URLConnection urlConnect) {
        if (map == null) {
            return;
        }

        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            urlConnect.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
        }
    }

    private void _fireDownloadError()
    {
    }

    // DownloadListener management
    private List _listeners = new ArrayList();
    /**
     * Listeners are notified in the order they were added. Adding one twice makes it notified
     * twice, and remove drops only the first occurrence.
     */
    public void addDownloadListener(IDownloadEvents p_hListener)
    {
        _listeners.add(p_hListener);
    }
    public void removeDownloadListener(IDownloadEvents p_hListener)
    {
        _listeners.remove(p_hListener);
    }
    /**
     * Each fire method stops at the first listener that returns false and returns whether every
     * notified listener returned true; with no listeners it returns true.
     */
    private synchronized boolean _fireDownloadBegin()
    {
        boolean bContinue = true;
        Iterator it = _listeners.iterator();
        while(it.hasNext() && bContinue) {
            IDownloadEvents hListener = (IDownloadEvents) it.next();
            bContinue = hListener.OnDownloadBegin();
        }
        return bContinue;
    }
    private synchronized boolean _fireDownloadComplete()
    {
        boolean bContinue = true;
        Iterator it = _listeners.iterator();
        while(it.hasNext() && bContinue) {
            IDownloadEvents hListener = (IDownloadEvents) it.next();
            bContinue = hListener.OnDownloadComplete();
        }
        return bContinue;
    }
    private synchronized boolean _fireDownloadProgress(int p_nIndex, int p_nTotal, int p_nBytesPerSec) {
        boolean bContinue = true;
        Iterator it = _listeners.iterator();
        while(it.hasNext() && bContinue) {
            IDownloadEvents hListener = (IDownloadEvents) it.next();
            bContinue = hListener.OnDownloadProgress(p_nIndex, p_nTotal, p_nBytesPerSec);
        }
        return bContinue;
    }
    private synchronized boolean _fireDownloadError(String p_sDetailedErrorMessage) {
        boolean bContinue = true;
        Iterator it = _listeners.iterator();
        while(it.hasNext() && bContinue) {
            IDownloadEvents hListener = (IDownloadEvents) it.next();
            bContinue = hListener.OnDownloadError(p_sDetailedErrorMessage);
        }
        return bContinue;
    }
    /**
     * Volatile so that a flag set from another thread is seen by the read loop without locking.
     */
    private volatile boolean m_bCancel = false;
    /**
     * Both cancel entry points only set the flag, and the read loop checks it after each packet.
     */
    public void CancelDownload()
    {
        m_bCancel = true;
    }
    //ICancel
    public void Cancel() {
        m_bCancel = true;
    }

}
