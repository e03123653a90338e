// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.discover.auto;

import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Settings of an automatic discovery: the range "min" .. "max" of discover parameters it steps
 * through, each request's "timeout" and "retryCount" (properties a driver's subclass declares; read
 * by name here).
 */
public class BDdfAutoDiscoveryPreferences
  extends BDdfDiscoveryPreferences
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfAutoDiscoveryPreferences.class);

  public BDdfIdParams getMin() { BValue v = value("min"); return v instanceof BDdfIdParams ? (BDdfIdParams)v : null; }

  public BDdfIdParams getMax() { BValue v = value("max"); return v instanceof BDdfIdParams ? (BDdfIdParams)v : null; }

  public BRelTime getTimeout() { BValue v = value("timeout"); return v instanceof BRelTime ? (BRelTime)v : BRelTime.makeSeconds(3); }

  public int getRetryCount() { return getProperty("retryCount") == null ? 1 : getInt(getProperty("retryCount")); }

  private BValue value(String name) { return getProperty(name) == null ? null : get(name); }
}
