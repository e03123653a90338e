/*
 * Point identification type that adds no properties of its own to BDdfIdParams; the point
 * discovery leaf uses a new instance as its pointId default.
 */
package com.fendenex.environet.snmp.identify;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpPointId
  extends BDdfIdParams
{


  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpPointId.class);


}
