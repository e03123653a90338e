/*
 * Write parameters for SNMP points, which only name the write request type the framework builds;
 * the class declares no properties of its own.
 */
package com.fendenex.environet.snmp.identify;

import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpWriteRequest;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfWriteParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Write parameters for SNMP points.
 */
public class BEnvironetSnmpWriteParams
  extends BDdfIdParams
  implements BIDdfWriteParams
{

  public Type getWriteRequestType() 
  { 
    return BEnvironetSnmpWriteRequest.TYPE; 
  }
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpWriteParams.class);

 
}
