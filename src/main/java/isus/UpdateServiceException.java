package isus;

import isus.shared.Tracer;

/**
 * This holds InstallShield Update Service custom exception.
 * Usually thrown by Update Agent and handled by Update Controller.
 */
public class UpdateServiceException extends Exception
{
  /** 
   * Constructs UpdateServiceException based on the specified message.
   * @param szMessage  The exception message.
   */
  public UpdateServiceException(String szMessage)
  {
     super(szMessage);
     // Every instance is traced at construction, whether or not it is ever thrown.
     Tracer.traceException(this);
  }
    
}
