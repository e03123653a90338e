// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.rsp;

/** A device answered a request with an error. */
public class DdfResponseException
  extends Exception
{
  public DdfResponseException(String message) { super(message); }

  public DdfResponseException(String message, Throwable cause) { super(message, cause); }
}
