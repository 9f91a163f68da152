/*
 * Declares a handler contract: an attributes query, plus Download and Execute, each given message
 * properties, a Conn value and a Resume flag.
 */
package com.installshield.USFileSync;

import isus.IMessageProperties;

public interface IContentHandler
{
  public long     GetHandlerAttributes     (          );  
  public boolean  Download                 (IMessageProperties messageProps, int Conn, boolean Resume);  
  public boolean  Execute                  (IMessageProperties messageProps, int Conn, boolean Resume);  
}
