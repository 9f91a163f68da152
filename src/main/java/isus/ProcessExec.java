package isus;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class executes processes
 */

public class ProcessExec implements ProcessOutputHandler {

    //the possible process status
    public static final int NOT_STARTED = 0;
    public static final int STARTED = 1;
    public static final int FINISHED = 2;
    public static final int ERROR = 3;

    /**
     * When ProcessExec is built with an empty command, the first argument becomes the command and
     * the rest become its arguments.
     */
    private String command = ""; //the process shall execute this command
    private String[] arguments = new String[0]; //the command shall be called with theses arguments
    private String outputDestination; //where redirecting the output
    private String errDestination; //wher redirecting the err stream
    private ProcessOutputHandler outputHandler;

    private String [] createdDirsAndFiles;
    private Process process; //the process, which shall be executed

    //thread-safe flag telling whether the process has been started
    private ProcessStatus processStatus;
        
    //process output types
    private final int CAPTURE_OUTPUT=0;
    private final int CAPTURE_ERROR=1;

    private int status; //the status of the process
    private int exitCode; //this exit code of the process
    /**
     * Default wait after exec before getProcessStarted turns true, in milliseconds; negative
     * values passed to setProcessExecDelay are ignored.
     */
    private long processExecDelay = 500L; //to delay the processExecuted flag
    
    // pause between two reads of a process stream, in ms
    private int SLEEP_TIME = 5;
    
    //buffersize for process input/output.
    public int PROCESSIO_BUFFERSIZE =  512;
    

    /**
     * this is the constructor so the command which is executed is called.
     * It has to be an absolute path to the command
     * @param command - absolute path of the command, which has to be executed
     */
    public ProcessExec(String command) {
        this(command, null);
    }
    
    /**
     * this is the constructor so the command which is executed is called.
     * Also the arguments for the command are handed over
     * @param command - absolute path of the command, which has to be executed
     * @param arguments - theses arguments are handed over to the command 
     */
    public ProcessExec(String command, String [] arguments) {
        this(command, arguments, null, null);
    }
    
    /**
     * this is the constructor so the command which is executed is called.
     * Also the arguments for the command are handed over
     * @param command - absolute path of the command, which has to be executed
     * @param arguments - theses arguments are handed over to the command
     * @param outDestination - shall the output be redirected to a file 
     * @param errDestination - shall the error stream be redirected to a file 
     */
    public ProcessExec(String command, String [] arguments, String outDestination, 
                           String errDestination) {

        int length = arguments != null ? arguments.length : 0;
        int offset=0;
        
        processStatus = new ProcessStatus();
        
        // an empty command means the first argument is the command
        if (command.length() == 0)
    	{
    	// shift all remaining arguments left by one
       	   length=arguments.length-1;
       	   offset=1;
       	   this.command = arguments[0];
    	}
        else
        	this.command = command;
        
        if (arguments != null) {
            this.arguments = new String[length];
            System.arraycopy(arguments, offset, this.arguments, 0, length);
        }

        this.outputDestination = outDestination;
        this.errDestination = errDestination;
        this.outputHandler = null;
        
        createdDirsAndFiles = new String [0];
        
        this.status = this.NOT_STARTED;
    }

    /**
     * set the command or change it
     * @param command - the absolute path to the command, which has to be executed   
     */
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * set the arguments or change them
     * @param arguments - theses argument change the standard argument
     */
    public void setArguments(String [] arguments) {
        // The array is stored without a copy, and a null here makes executeProcess fail, which
        // marks the status as ERROR.
        this.arguments = arguments;
    }

    /**
     * the delay, which is necessary for the 
     * pocess to start and call a thread,
     * which listens for messages from the process
     * @param ms - delay node in miliseconds
     */
    public void setProcessExecDelay(long ms) {

        if (ms < 0) return;
        processExecDelay = ms;
    }

    /**
     * get all created directories from installation id's
     * @return String [] - all created directories and files
     */
    public String [] getCreatedDirectories() {
        return createdDirsAndFiles;
    }
    
    /**
     * In order to redirect the output of the process to a special implementation read the class description of ProcessOuputHandler      
     * @param outputHandler - a special implementation of the interface 
     */
    public void setProcessOutputHandler(ProcessOutputHandler outputHandler) {
        this.outputHandler = outputHandler;
    }

    /**
     * execute the process, it starts instantly
     * The Thread which executes this, returns only if the process is terminated.
     * @throws ProcessExecException is thrown, when the process cannot be started  
     */
     public void executeProcess() throws ProcessExecException {
                
        try {

            // The command comes first, followed by the arguments; exec gets an array, so no shell
            // splitting or quoting is applied.
            String [] cmdarray = new String[arguments.length + 1];
            cmdarray[0] = command;
            System.arraycopy(arguments, 0, cmdarray, 1, arguments.length);

            process = Runtime.getRuntime().exec(cmdarray );

            status = this.STARTED;

            // wait a bit before marking the process as started
            try {
                Thread.sleep(processExecDelay);
            } catch (InterruptedException e) {}

            // The flag is set even if the process has already exited during the delay.
            processStatus.setProcessStarted();

            // A custom handler set after this point is not used by the running threads' first read
            // of the handler field.
            if (outputHandler == null) outputHandler = this; //the default handler

            // Both streams are drained on their own threads so the child cannot block on a full
            // pipe while waitFor waits.
            ProcessOutputThread outputThread = new ProcessOutputThread(this, process.getInputStream(), this.CAPTURE_OUTPUT);
            ProcessOutputThread errorThread = new ProcessOutputThread(this, process.getErrorStream(), this.CAPTURE_ERROR);

            outputThread.start();
            errorThread.start();
            process.waitFor();
            // Joining ensures all output has been consumed before the exit code is read and the
            // status is set to FINISHED.
            outputThread.join();
            errorThread.join();
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();

            // the exit code indicates an error if not 0
            exitCode = process.exitValue();
            status = this.FINISHED;

        } catch (Exception e) {
            // Any failure, including interruption of waitFor or join, ends in ERROR and is
            // rethrown with only the message; the cause is lost.
            status = this.ERROR;
            
            throw new ProcessExecException(e.getMessage());
        }
    }

    /**
     * destroy the process, if it has been started
     */
    public void destroy() {
        if (process != null) process.destroy();
    }

    /**
     * remember all created directories and files within this array
     * @param tmpCreatedDirsAndFiles - a strings array of created Directories and files
     */
    private synchronized void updateCreatedDirsAndFiles(String [] tmpCreatedDirsAndFiles) {
        // Appends to the array instead of replacing it; a null input leaves the array unchanged.
        if (tmpCreatedDirsAndFiles == null) return;
        
        String [] tmpArray = this.createdDirsAndFiles;
        this.createdDirsAndFiles = new String [this.createdDirsAndFiles.length + tmpCreatedDirsAndFiles.length];
        System.arraycopy(tmpArray, 0, this.createdDirsAndFiles, 0, tmpArray.length);
        System.arraycopy(tmpCreatedDirsAndFiles, 0, this.createdDirsAndFiles, tmpArray.length, tmpCreatedDirsAndFiles.length);
    }

    /**
     * checks if the process has already been started
     * @return boolean - the status of the process
     */
    public synchronized boolean getProcessStarted() {                                                                                          
        return processStatus.getProcessStarted();
    }

    /**
     * return the exit code of the process, this is only valid, when the process has been finished
     * @return int - exit code 
     */
    public int getExitCode() {
        return exitCode;
    }
    
    /**
     * the current status of the process
     * @return int - the status
     */
    public int getStatus() {
        return status;
    }
        
    /**
     * holds the started flag so that getProcessStarted works in a multithreaded environment
     */ 
    class ProcessStatus  {
            
        boolean processStarted;

        public ProcessStatus() {
            processStarted = false;
        }

        public synchronized void setProcessStarted() {
            this.processStarted = true;
        }

        public synchronized boolean getProcessStarted() {
            return processStarted;
        }
        
        
    }

    /**
     * Override this method so a special handling of the process ouput data stream can be implemented
     * @param inputstream - the inputstream of the process
     */    
    public void processOutputData(InputStream inputstream) {
        readProcessStream(inputstream);
    }

    /**
     * Override this method so a special handling of the process ouput error stream can be implemented
     * @param inputstream - the inputstream for the error stream
     */
    public void processErrorData(InputStream inputstream) {
        readProcessStream(inputstream);
    }

    /**
     * When using the standard outputhandler for input or output, then the stream has to be read.
     * @param inputstream - the stream to be read
     */
    private void readProcessStream(InputStream inputstream) {

        int nr=0;
        byte [] buffer = new byte[PROCESSIO_BUFFERSIZE];

        try {
            // The bytes read are discarded; the loop only empties the stream until end of stream.
            // An interrupt skips the pause and keeps reading.
            while ((nr = inputstream.read(buffer,0,buffer.length)) != -1) {
            	
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    continue;
                }
            }
        } catch (IOException ioException) {
            return;
        }

    }

    /**
     * Static so it holds an explicit owner. The handler is read from the owner when run starts,
     * and a null stream does nothing.
     */
    static class ProcessOutputThread extends Thread {

        private InputStream stream;
        private int type;
        private final ProcessExec owner;

        public ProcessOutputThread(ProcessExec owner, InputStream stream, int type) {

            this.owner = owner;
            this.stream = stream;
            this.type = type;
        }

        public void run() {

            if (stream != null && this.type == owner.CAPTURE_OUTPUT)
                this.owner.outputHandler.processOutputData(this.stream);
            else if (stream != null && this.type == owner.CAPTURE_ERROR)
                this.owner.outputHandler.processErrorData(this.stream);

        }
    }
}
