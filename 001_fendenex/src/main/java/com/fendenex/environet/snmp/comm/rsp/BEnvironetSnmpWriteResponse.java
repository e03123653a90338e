/*
 * Response for SNMP writes that adds nothing to the base response beyond its Baja type
 * registration.
 */
package com.fendenex.environet.snmp.comm.rsp;

import com.tridium.ddf.comm.rsp.BDdfResponse;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpWriteResponse    extends BDdfResponse
{





  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BEnvironetSnmpWriteResponse.class);
}
