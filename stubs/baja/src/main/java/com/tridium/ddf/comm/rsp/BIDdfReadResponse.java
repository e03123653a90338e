// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.rsp;

import com.tridium.ddf.comm.req.IDdfReadable;

import javax.baja.status.BStatusValue;

/** A response carrying values read: the value for one of the request's readables (null: none). */
public interface BIDdfReadResponse
  extends BIDdfResponse
{
  BStatusValue parseReadValue(IDdfReadable readable);
}
