// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.DdfResponseException;

/** Log texts of the communication classes. */
public final class DdfDefaultCommLexicon
{
  private DdfDefaultCommLexicon() {}

  public static String requestTimedOut(BIDdfRequest req) { return "Request timed out: " + describe(req); }

  public static String receivedResponseForRequest(BIDdfRequest req) { return "Received response for request: " + describe(req); }

  public static String receivedErrorResponseForRequest(BIDdfRequest req, DdfResponseException e)
  {
    return "Received error response for request: " + describe(req) + ": " + (e == null ? "" : e.getMessage());
  }

  private static String describe(BIDdfRequest req)
  {
    return req == null ? "null" : req.getType().getTypeName() + "@" + Integer.toHexString(req.hashCode());
  }
}
