// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Reads the value described by readParameters for the readable sources. */
public abstract class BDdfReadRequest
  extends BDdfRequest
  implements BIDdfReadRequest
{
  public static final Property readParameters = newProperty(0, new BDdfIdParams(), null);
  public BDdfIdParams getReadParameters() { return (BDdfIdParams)get(readParameters); }
  public void setReadParameters(BDdfIdParams v) { set(readParameters, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfReadRequest.class);

  public IDdfReadable[] getReadableSource() { return readableSource; }

  public void setReadableSource(IDdfReadable[] source) { readableSource = source == null ? new IDdfReadable[0] : source; }

  private volatile IDdfReadable[] readableSource = new IDdfReadable[0];
}
