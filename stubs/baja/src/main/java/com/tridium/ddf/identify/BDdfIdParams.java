// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.identify;

import com.tridium.ddf.IDdfFacetConst;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Parameters that identify something in a device (the device itself, a point) or that describe a
 * request. A driver's subclass names the request types the framework makes from it.
 */
public class BDdfIdParams
  extends BStruct
  implements IDdfFacetConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfIdParams.class);

  /** The type of ping request made from these parameters, or null. */
  public Type getPingRequestType() { return null; }

  /** The type of read request made from these parameters, or null. */
  public Type getReadRequestType() { return null; }

  /** The type of write request made from these parameters, or null. */
  public Type getWriteRequestType() { return null; }
}
