package com.fendenex.environet.snmp.discover;

import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Preferences for SNMP device discovery: the timeout, retry count and the device id range from min
 * to max that the job walks.
 */
public class BEnvironetSnmpDeviceDiscoveryPreferences extends BDdfAutoDiscoveryPreferences {

	//---------------------------------------------------------------
	// Property "timeout"
	//---------------------------------------------------------------
	  
	  /**
	   * Slot for the timeout property.
	   */
	  public static final Property timeout = newProperty(0, BRelTime.make(100), 
			  BFacets.make(BFacets.make("showMilliseconds", BBoolean.TRUE), "min", BRelTime.make(0)));
	  
	  /**
	   * Get the timeout property.
	   */
	  public BRelTime getTimeout() {
		  return (BRelTime)get(timeout); 
	  }
	  
	  /**
	   * Set the timeout property.
	   */
	  public void setTimeout(BRelTime v) {
		  set(timeout, v, null); 
	  }
	  
	//---------------------------------------------------------------
	// Property "retryCount"
	//---------------------------------------------------------------
	  
	  /**
	   * Slot for the retryCount property.
	   */
	  public static final Property retryCount = newProperty(0, 1, BFacets.make("min", BInteger.make(0)));
	  
	  /**
	   * Get the retryCount property.
	   */
	  public int getRetryCount() {
		  return getInt(retryCount); 
	  }
	  
	  /**
	   * Set the retryCount property.
	   */
	  public void setRetryCount(int v) {
		  setInt(retryCount, v, null); 
	  }
    
  //---------------------------------------------------------------
  // Property "min"
  //---------------------------------------------------------------
    
    /**
     * Slot for the min property.
     */
    public static final Property min = newProperty(0, (BDdfIdParams)new BEnvironetSnmpDeviceId().getFirst(), null);
    
    /**
     * Get the min property.
     */
    public BDdfIdParams getMin() { return (BDdfIdParams)get(min); }
    
    /**
     * Set the min property.
     */
    public void setMin(BDdfIdParams v) { set(min, v, null); }
    
  //---------------------------------------------------------------
  // Property "max"
  //---------------------------------------------------------------
    
    /**
     * Slot for the max property.
     */
    public static final Property max = newProperty(0, (BDdfIdParams)new BEnvironetSnmpDeviceId().getLast(), null);
    
    /**
     * Get the max property.
     */
    public BDdfIdParams getMax() { return (BDdfIdParams)get(max); }
    
    /**
     * Set the max property.
     */
    public void setMax(BDdfIdParams v) { set(max, v, null); }
    
  //---------------------------------------------------------------
  // Property "doNotAskAgain"
  //---------------------------------------------------------------
    
    /**
     * Slot for the doNotAskAgain property.
     */
    public static final Property doNotAskAgain = newProperty(0, false, null);
    
    /**
     * Get the doNotAskAgain property.
     */
    public boolean getDoNotAskAgain() { return getBoolean(doNotAskAgain); }
    
    /**
     * Set the doNotAskAgain property.
     */
    public void setDoNotAskAgain(boolean v) { setBoolean(doNotAskAgain, v, null); }
    
    //////////////////////////////////////////////////////////////
    // Type
    //////////////////////////////////////////////////////////////
    
    public Type getType() { return TYPE; }
    public static final Type TYPE = 
      Sys.loadType(BEnvironetSnmpDeviceDiscoveryPreferences.class);
  }
