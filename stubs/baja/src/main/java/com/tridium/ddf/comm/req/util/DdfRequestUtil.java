// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req.util;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.DdfDefaultCommLexicon;
import com.tridium.ddf.comm.req.BDdfPingRequest;
import com.tridium.ddf.comm.req.BDdfWriteRequest;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.req.BIDdfReadRequest;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.req.IDdfPingable;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;
import com.tridium.ddf.comm.rsp.BIDdfReadResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.discover.IDdfDiscoverer;

import javax.baja.status.BStatusValue;

/**
 * Hands a request's outcome to those waiting for it: the readables, writables and pingables of
 * the request and, for a discovery request, its discoverer.
 */
public final class DdfRequestUtil
{
  private DdfRequestUtil() {}

  /** The request's response made from the frame (null: not an answer to it), with the request's device id. */
  public static BIDdfResponse processReceive(BIDdfRequest req, IDdfDataFrame frame) throws DdfResponseException
  {
    BIDdfResponse rsp = req.processReceive(frame);
    if (rsp instanceof BDdfResponse && ((BDdfResponse)rsp).getDeviceId() == null) ((BDdfResponse)rsp).setDeviceId(req.getDeviceId());
    return rsp;
  }

  /** A complete response arrived for the request. */
  public static void processResponse(BIDdfRequest req, BIDdfResponse rsp)
  {
    IDdfDiscoverer discoverer = req instanceof BIDdfDiscoverRequest ? ((BIDdfDiscoverRequest)req).getDiscoverer() : null;
    if (discoverer != null)
    {
      if (rsp instanceof BIDdfDiscoverResponse) discoverer.discoverOk(((BIDdfDiscoverResponse)rsp).parseDiscoveryObjects(null));
      else discoverer.discoverOk(new com.tridium.ddf.discover.BIDdfDiscoveryObject[0]);
    }
    if (req instanceof BIDdfReadRequest && rsp instanceof BIDdfReadResponse)
    {
      for (IDdfReadable r : ((BIDdfReadRequest)req).getReadableSource())
      {
        BStatusValue v = ((BIDdfReadResponse)rsp).parseReadValue(r);
        if (v != null) r.readOk(v);
      }
    }
    if (req instanceof BDdfWriteRequest)
    {
      for (IDdfWritable w : ((BDdfWriteRequest)req).getWritableSource()) w.writeOk(null);
    }
    if (req instanceof BDdfPingRequest)
    {
      for (IDdfPingable p : ((BDdfPingRequest)req).getPingableSource()) p.pingOk();
    }
  }

  /** The device answered the request with an error. */
  public static void processErrorResponse(BIDdfRequest req, DdfResponseException e)
  {
    fail(req, e.getMessage());
  }

  /** No answer came for the request. */
  public static void processTimeout(BIDdfRequest req)
  {
    fail(req, DdfDefaultCommLexicon.requestTimedOut(req));
  }

  private static void fail(BIDdfRequest req, String cause)
  {
    IDdfDiscoverer discoverer = req instanceof BIDdfDiscoverRequest ? ((BIDdfDiscoverRequest)req).getDiscoverer() : null;
    if (discoverer != null) discoverer.discoverFail(cause);
    if (req instanceof BIDdfReadRequest)
      for (IDdfReadable r : ((BIDdfReadRequest)req).getReadableSource()) r.readFail(cause);
    if (req instanceof BDdfWriteRequest)
      for (IDdfWritable w : ((BDdfWriteRequest)req).getWritableSource()) w.writeFail(cause);
    if (req instanceof BDdfPingRequest)
      for (IDdfPingable p : ((BDdfPingRequest)req).getPingableSource()) p.pingFail(cause);
  }
}
