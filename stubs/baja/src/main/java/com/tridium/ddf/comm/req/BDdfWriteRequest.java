// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Writes the write values of the writable sources. */
public abstract class BDdfWriteRequest
  extends BDdfRequest
{
  public static final Property writeParameters = newProperty(0, new BDdfIdParams(), null);
  public BDdfIdParams getWriteParameters() { return (BDdfIdParams)get(writeParameters); }
  public void setWriteParameters(BDdfIdParams v) { set(writeParameters, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfWriteRequest.class);

  public IDdfWritable[] getWritableSource() { return writableSource; }

  public void setWritableSource(IDdfWritable[] source) { writableSource = source == null ? new IDdfWritable[0] : source; }

  private volatile IDdfWritable[] writableSource = new IDdfWritable[0];
}
