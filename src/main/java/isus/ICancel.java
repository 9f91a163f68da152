package isus;

/**
 * Allows a running download operation to be cancelled.
 */
 
 public interface ICancel
 {
 	/**
 	 * Asks the running operation to stop.
 	 */
 	public void Cancel();
 }
