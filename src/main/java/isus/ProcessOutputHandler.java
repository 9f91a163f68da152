package isus;

import java.io.InputStream;

/**
* This interface should specify, if the output of the process should be laid to a file or to stand by
* to set the implementation of the interface the class ProcessExec has a method setProcessOutputHandler
* if this is not set, a standard handler is set.
*/

public interface ProcessOutputHandler {

    /**
     * Each method is called on its own thread and should read the stream to its end, or the
     * process may block and executeProcess will not return.
     */
    public void processOutputData(InputStream inputstream);
    public void processErrorData(InputStream inputstream);

}
