package isus;

/**
* This Exception is thrown, when the process cannot be started or for other reasons
*/
public class ProcessExecException extends Exception {

    /**
     * Carries only a message string, with no cause attached.
     */
    public ProcessExecException(String msg) {
        super(msg);
    }
}
