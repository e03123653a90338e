/*
 * Holds the user's settings for automatic point discovery as framework properties, each with a
 * getter, a setter and a static Property slot. Timeout and retry count tune requests to the
 * device. Min and max bound the discovery range and default to the first and last items of a new
 * read parameters object. doNotAskAgain is a plain flag, and the two MIB switches choose which MIB
 * point lists take part; both switches are on by default.
 */
package com.fendenex.environet.snmp.discover;

import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpPointDiscoveryPreferences
  extends BDdfAutoDiscoveryPreferences
{

  ////////////////////////////////////////////////////////////////
  // timeout
  ////////////////////////////////////////////////////////////////

  /**
   * The amount of time to wait for a response from the device.
   */
  public BRelTime getTimeout() { return (BRelTime)get(timeout); }
  public void setTimeout(BRelTime v) { set(timeout, v, null); }
  /**
   * Defaults to 3 seconds; the facets ask editors to show milliseconds and set a minimum of zero,
   * so a negative timeout falls outside the allowed range.
   */
  public static final Property timeout = newProperty(0, BRelTime.makeSeconds(3), BFacets.make(BFacets.make("showMilliseconds", BBoolean.TRUE), BFacets.MIN, BRelTime.make(0L)));


  ////////////////////////////////////////////////////////////////
  // retryCount
  ////////////////////////////////////////////////////////////////

  /**
   * The number of retry attempts.
   */
  public int getRetryCount() { return getInt(retryCount); }
  public void setRetryCount(int v) { setInt(retryCount, v, null); }
  /**
   * Defaults to one retry; the MIN facet of zero permits turning retries off but rules out
   * negative counts.
   */
  public static final Property retryCount = newProperty(0, 1, BFacets.make(BFacets.MIN, BInteger.make(0)));


  ////////////////////////////////////////////////////////////////
  // min
  ////////////////////////////////////////////////////////////////

  /**
   * The minimum value for a range.
   */
  public BDdfIdParams getMin() { return (BDdfIdParams)get(min); }
  public void setMin(BDdfIdParams v) { set(min, v, null); }
  /**
   * Evaluated once, when the class initializes: a throwaway read params object supplies its first
   * discovery item, which must be a BDdfIdParams or the cast throws during class initialization.
   */
  public static final Property min = newProperty(0, (BDdfIdParams)new BEnvironetSnmpReadParams().getFirst(), null);


  ////////////////////////////////////////////////////////////////
  // max
  ////////////////////////////////////////////////////////////////

  /**
   * The maximum value for a range.
   */
  public BDdfIdParams getMax() { return (BDdfIdParams)get(max); }
  public void setMax(BDdfIdParams v) { set(max, v, null); }
  /**
   * Same pattern as min, but taking the last discovery item, so the default range runs from the
   * first item to the last.
   */
  public static final Property max = newProperty(0, (BDdfIdParams)new BEnvironetSnmpReadParams().getLast(), null);


  ////////////////////////////////////////////////////////////////
  // doNotAskAgain
  ////////////////////////////////////////////////////////////////

  public boolean getDoNotAskAgain() { return getBoolean(doNotAskAgain); }
  public void setDoNotAskAgain(boolean v) { setBoolean(doNotAskAgain, v, null); }
  public static final Property doNotAskAgain = newProperty(0, false, null);



  ////////////////////////////////////////////////////////////////
  // useMib1213
  ////////////////////////////////////////////////////////////////

  /**
   * True if using 1213 MIB
   */
  public boolean getUseMib1213() { return getBoolean(useMib1213); }
  public void setUseMib1213(boolean v) { setBoolean(useMib1213, v, null); }
  /**
   * Defaults to true, matching the useMib1213 flag that the discovery leaf's point lookup checks
   * on read parameters.
   */
  public static final Property useMib1213 = newProperty(0, true, null);



  ////////////////////////////////////////////////////////////////
  // useMib21239
  ////////////////////////////////////////////////////////////////

  /**
   * True if using 21239 MIB
   */
  public boolean getUseMib21239() { return getBoolean(useMib21239); }
  public void setUseMib21239(boolean v) { setBoolean(useMib21239, v, null); }
  /**
   * Also defaults to true, so both MIB lists are enabled unless one is switched off.
   */
  public static final Property useMib21239 = newProperty(0, true, null);

  
  
  
    //////////////////////////////////////////////////////////////
    // Type
    //////////////////////////////////////////////////////////////
  
    @Override
  public Type getType() { return TYPE; }
    /**
     * Registers the class with the type system once; getType returns this shared instance.
     */
    public static final Type TYPE = Sys.loadType(BEnvironetSnmpPointDiscoveryPreferences.class);
  
}
