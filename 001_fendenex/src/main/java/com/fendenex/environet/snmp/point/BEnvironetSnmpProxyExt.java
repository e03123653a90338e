package com.fendenex.environet.snmp.point;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.point.BIEnvironetProxyExt;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpPointDeviceExt;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpPointId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpWriteParams;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.point.BDdfProxyExt;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.conv.BLinearConversion;
import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnvironetSnmpProxyExt models point proxy ext properties specific
 * to a driver.
 */
public class BEnvironetSnmpProxyExt
  extends BDdfProxyExt
  implements BIPollable, BIEnvironetProxyExt
{

  //region Property "readParameters"

  /**
   * Slot for the <b>readParameters</b> property.
   * @see #getReadParameters
   * @see #setReadParameters
   */
  public static final Property readParameters = newProperty(0, new BEnvironetSnmpReadParams(), MGR_INCLUDE);

  /**
   * Get the <b>readParameters</b> property.
   * @see #readParameters
   */
  public BDdfIdParams getReadParameters() {return (BDdfIdParams)get(readParameters);}

  /**
   * Set the <b>readParameters</b> property.
   * @see #readParameters
   */
  public void setReadParameters(BDdfIdParams v) {set(readParameters, v, null);}

  //endregion Property "readParameters"

  //region Property "pointId"

  /**
   * Slot for the <b>pointId</b> property.
   * @see #getPointId
   * @see #setPointId
   */
  public static final Property pointId = newProperty(0, new BEnvironetSnmpPointId(), MGR_INCLUDE);

  /**
   * Get the <b>pointId</b> property.
   * @see #pointId
   */
  public BDdfIdParams getPointId() {return (BDdfIdParams)get(pointId);}

  /**
   * Set the <b>pointId</b> property.
   * @see #pointId
   */
  public void setPointId(BDdfIdParams v) {set(pointId, v, null);}

  //endregion Property "pointId"

  //region Property "writeParameters"

  /**
   * Slot for the <b>writeParameters</b> property.
   * @see #getWriteParameters
   * @see #setWriteParameters
   */
  public static final Property writeParameters = newProperty(0, new BEnvironetSnmpWriteParams(), MGR_INCLUDE);

  /**
   * Get the <b>writeParameters</b> property.
   * @see #writeParameters
   */
  public BDdfIdParams getWriteParameters() {return (BDdfIdParams)get(writeParameters);}

  /**
   * Set the <b>writeParameters</b> property.
   * @see #writeParameters
   */
  public void setWriteParameters(BDdfIdParams v) {set(writeParameters, v, null);}

  //endregion Property "writeParameters"

  //region Property "trimStrings"

  /**
   * Slot for the <b>trimStrings</b> property.
   * @see #getTrimStrings
   * @see #setTrimStrings
   */
  public static final Property trimStrings = newProperty(0, true, null);

  /**
   * Get the <b>trimStrings</b> property.
   * @see #trimStrings
   */
  public boolean getTrimStrings() {return getBoolean(trimStrings);}

  /**
   * Set the <b>trimStrings</b> property.
   * @see #trimStrings
   */
  public void setTrimStrings(boolean v) {setBoolean(trimStrings, v, null);}

  //endregion Property "trimStrings"

  //region Property "enabled"

  /**
   * Slot for the <b>enabled</b> property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, MGR_INCLUDE);

  /**
   * Get the <b>enabled</b> property.
   * @see #enabled
   */
  public boolean getEnabled() {return getBoolean(enabled);}

  /**
   * Set the <b>enabled</b> property.
   * @see #enabled
   */
  public void setEnabled(boolean v) {setBoolean(enabled, v, null);}

  //endregion Property "enabled"

  //region Property "deviceFacets"

  /**
   * Slot for the <b>deviceFacets</b> property.
   * @see #getDeviceFacets
   * @see #setDeviceFacets
   */
  public static final Property deviceFacets = newProperty(0, BFacets.NULL, MGR_INCLUDE);

  /**
   * Get the <b>deviceFacets</b> property.
   * @see #deviceFacets
   */
  public BFacets getDeviceFacets() {return (BFacets)get(deviceFacets);}

  /**
   * Set the <b>deviceFacets</b> property.
   * @see #deviceFacets
   */
  public void setDeviceFacets(BFacets v) {set(deviceFacets, v, null);}

  //endregion Property "deviceFacets"

  //region Property "conversion"

  /**
   * Slot for the <b>conversion</b> property.
   * @see #getConversion
   * @see #setConversion
   */
  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT,
          BFacets.make(
              BFacets.make("fieldEditor", "driver:ProxyConversionFE"),
              MGR_INCLUDE
          ));

  /**
   * Get the <b>conversion</b> property.
   * @see #conversion
   */
  public BProxyConversion getConversion() {return (BProxyConversion)get(conversion);}

  /**
   * Set the <b>conversion</b> property.
   * @see #conversion
   */
  public void setConversion(BProxyConversion v) {set(conversion, v, null);}

  //endregion Property "conversion"

  //region Property "validRangeMin"

  /**
   * Slot for the <b>validRangeMin</b> property.
   * Numeric values below this minimum are held back from the point
   * until the invalidValueDelay has elapsed.
   * @see #getValidRangeMin
   * @see #setValidRangeMin
   */
  public static final Property validRangeMin = newProperty(0, BDouble.NEGATIVE_INFINITY.getDouble(),
      BFacets.make("precision", 4));

  /**
   * Get the <b>validRangeMin</b> property.
   * @see #validRangeMin
   */
  public double getValidRangeMin() {return getDouble(validRangeMin);}

  /**
   * Set the <b>validRangeMin</b> property.
   * @see #validRangeMin
   */
  public void setValidRangeMin(double v) {setDouble(validRangeMin, v, null);}

  //endregion Property "validRangeMin"

  //region Property "validRangeMax"

  /**
   * Slot for the <b>validRangeMax</b> property.
   * Numeric values above this maximum are held back from the point
   * until the invalidValueDelay has elapsed.
   * @see #getValidRangeMax
   * @see #setValidRangeMax
   */
  public static final Property validRangeMax = newProperty(0, BDouble.POSITIVE_INFINITY.getDouble(),
      BFacets.make("precision", 4));

  /**
   * Get the <b>validRangeMax</b> property.
   * @see #validRangeMax
   */
  public double getValidRangeMax() {return getDouble(validRangeMax);}

  /**
   * Set the <b>validRangeMax</b> property.
   * @see #validRangeMax
   */
  public void setValidRangeMax(double v) {setDouble(validRangeMax, v, null);}

  //endregion Property "validRangeMax"

  //region Property "invalidValueDelay"

  /**
   * Slot for the <b>invalidValueDelay</b> property.
   * Gets the interval of time before an out of range value
   * is passed on to the point.
   * @see #getInvalidValueDelay
   * @see #setInvalidValueDelay
   */
  public static final Property invalidValueDelay = newProperty(0, BRelTime.DEFAULT, null);

  /**
   * Get the <b>invalidValueDelay</b> property.
   * @see #invalidValueDelay
   */
  public BRelTime getInvalidValueDelay() {return (BRelTime)get(invalidValueDelay);}

  /**
   * Set the <b>invalidValueDelay</b> property.
   * @see #invalidValueDelay
   */
  public void setInvalidValueDelay(BRelTime v) {set(invalidValueDelay, v, null);}

  //endregion Property "invalidValueDelay"

  //region Property "timeOutOfValidRange"

  /**
   * Slot for the <b>timeOutOfValidRange</b> property.
   * Represents the amount of time the value has been out of
   * range
   * @see #getTimeOutOfValidRange
   * @see #setTimeOutOfValidRange
   */
  public static final Property timeOutOfValidRange = newProperty(Flags.READONLY, BRelTime.DEFAULT, null);

  /**
   * Get the <b>timeOutOfValidRange</b> property.
   * @see #timeOutOfValidRange
   */
  public BRelTime getTimeOutOfValidRange() {return (BRelTime)get(timeOutOfValidRange);}

  /**
   * Set the <b>timeOutOfValidRange</b> property.
   * @see #timeOutOfValidRange
   */
  public void setTimeOutOfValidRange(BRelTime v) {set(timeOutOfValidRange, v, null);}

  //endregion Property "timeOutOfValidRange"

  //region Property "outOfValidRangeValue"

  /**
   * Slot for the <b>outOfValidRangeValue</b> property.
   * Last value read outside of the valid range; NaN while
   * the value is in range.
   * @see #getOutOfValidRangeValue
   * @see #setOutOfValidRangeValue
   */
  public static final Property outOfValidRangeValue = newProperty(Flags.READONLY, BDouble.NaN.getDouble(), null);

  /**
   * Get the <b>outOfValidRangeValue</b> property.
   * @see #outOfValidRangeValue
   */
  public double getOutOfValidRangeValue() {return getDouble(outOfValidRangeValue);}

  /**
   * Set the <b>outOfValidRangeValue</b> property.
   * @see #outOfValidRangeValue
   */
  public void setOutOfValidRangeValue(double v) {setDouble(outOfValidRangeValue, v, null);}

  //endregion Property "outOfValidRangeValue"

  //region Action "subscribe"

  /**
   * Slot for the <b>subscribe</b> action.
   * @see #subscribe()
   */
  public static final Action subscribe = newAction(0, null);

  /** Invoke the <b>subscribe</b> action. */
  public void subscribe() { invoke(subscribe, null, null); }

  //endregion Action "subscribe"

  //region Action "unsubscribe"

  /**
   * Slot for the <b>unsubscribe</b> action.
   * @see #unsubscribe()
   */
  public static final Action unsubscribe = newAction(0, null);

  /** Invoke the <b>unsubscribe</b> action. */
  public void unsubscribe() { invoke(unsubscribe, null, null); }

  //endregion Action "unsubscribe"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpProxyExt.class);

  //endregion Type

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private Long outOfValidRangeStartTime;

////////////////////////////////////////////////////////////////
// BIDdfProxyExtension
////////////////////////////////////////////////////////////////
  public Type getDeviceExtType() { return BEnvironetSnmpPointDeviceExt.TYPE; }

////////////////////////////////////////////////////////////////
// BProxyExt
////////////////////////////////////////////////////////////////

  public void proxyExtStarted()
  {
    // Disabled proxies and disabled devices never subscribe at start.
    if (!getStatus().isDisabled()) {
      BDevice device = getMyDevice();
      if (device == null) {
         EnvironetLogging.coreError(this, "Could not find device for " + getParent().getName());
      }
      else if (!device.getStatus().isDisabled()) {
        try {
          // A failure here is only logged, so the proxy still starts, just without a subscription.
          readSubscribed(null);
        }
        catch (Exception x) {
          EnvironetLogging.coreError(this, "Proxy extension failed to subscribe to point!", x);
        }
      }
    }
  }

  @Override
  public void proxyExtStopped()
  {
    EnvironetLogging.coreTrace(this, "Environet Snmp Proxy stopped. Slot path: " + getSlotPath());
    BDevice device = getMyDevice();
    if (device == null) {
      EnvironetLogging.coreError(this, "proxyExtStopped: Could not find device for " + getSlotPath());
      return;
    }

    // Device polling is stopped only when the device is no longer running; the SNMP connection is
    // closed whenever any proxy under a BEnvironetSnmpDevice stops.
    boolean deviceNotRunning = !device.isRunning();    
    if ((device instanceof BEnvironetSnmpDevice) && deviceNotRunning) {
      ((BEnvironetSnmpDevice) device).stopDevicePolling();
    }    
    
    if (device instanceof BEnvironetSnmpDevice) {
    	((BEnvironetSnmpDevice)device).closeSnmpConnection();
    }
    super.proxyExtStopped();
  }

  /**
   * Set by the first successful parent walk and never cleared, so a proxy moved to another device
   * keeps the old one.
   */
  private BDevice myCachedDevice = null;
  private BDevice getMyDevice() {
    if (null != myCachedDevice) return myCachedDevice;

    BComplex parent = this.getParent();
    while (null != parent) {
      if (parent instanceof BDevice) {
        myCachedDevice = (BDevice) parent;
        return myCachedDevice;
      }
      parent = parent.getParent();
    }
    // On a failed search nothing is cached, so each later call walks the parents again.
    EnvironetLogging.coreError(this, "Could not locate device for " + getParent().getName());
    return null;
  }

  public String getDeviceSlotPath() {
    String path = "Unknown";
    if (null == myCachedDevice) {
      getMyDevice();
    }
    if (null != myCachedDevice) {
      SlotPath slotPath = myCachedDevice.getSlotPath();
      if (null != slotPath) {
        path = slotPath.toString();
      }
      else {
        // A device without a slot path, for example one not yet mounted, is reported by display
        // name instead.
        path = myCachedDevice.getDisplayName(null);
      }
    }
    return path;
  }

  public String getPointName() {
    String name = "Unknown";

    BComplex parent = this.getParent();;
    if (null != parent) {
      name = parent.getDisplayName(null);
    }
    return name;
  }


  public String getOid() {
    String oid = "Unknown";
    // Only BEnvironetSnmpReadParams carry an OID; any other params type logs an error and yields
    // "Unknown".
    if ((getReadParameters() instanceof BEnvironetSnmpReadParams)) {
      BEnvironetSnmpReadParams params = (BEnvironetSnmpReadParams)getReadParameters();
      oid = params.getObjectIdentifier();
    }
    else {
      EnvironetLogging.coreError(this, "Unknown Read Parameters class: " + getReadParameters().getClass());
    }
    return oid;
  }

  public BPollFrequency getPollFrequency()
  {
    BDevice device = getMyDevice();
    if (device == null) {
      // With no device found, or a device of another type, the proxy falls back to slow polling
      // rather than failing.
      return BPollFrequency.slow;
    }
    else if (device instanceof BEnvironetSnmpDevice) {
      BEnvironetSnmpDevice ipDevice = (BEnvironetSnmpDevice) device;
      return ipDevice.getPollFrequency();
    }

    EnvironetLogging.coreError(this, "Incorrect device type (" + device.getClass() +  ") for " + getParent().getName() );
    return BPollFrequency.slow;
  }
////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void proxyExtChanged(Property p, Context cx)
  {
    // Disabling the proxy's status drops its subscription; re-enabling does not subscribe again
    // here.
    if (p == status && getStatus().isDisabled())
      doUnsubscribe();
  }

  public void doSubscribe()
  {
    try { readSubscribed(null); }
    catch (Exception x) { EnvironetLogging.coreError(this, "subscribe failed!", x); }
  }

  public void doUnsubscribe()
  {
    try { readUnsubscribed(null); }
    catch (Exception x) { EnvironetLogging.coreError(this, "unsubscribe failed!", x); }
  }

  @Override
  public void readOk(BStatusValue newValue) {
    // Numeric reads go through the range gate below; non-numeric reads pass straight through with
    // outOfValidRangeValue reset to NaN.
    if (newValue == null) return;

    BValue value = newValue.getValueValue();
    BProxyConversion conversion = this.getConversion();
    if (value instanceof BDouble) {
      // Only linear conversions are applied before the range check, so the limits are compared
      // against proxy units. If the conversion throws, the raw device value is checked instead.
      if (null != conversion && (conversion instanceof BLinearConversion)) {
          BStatusNumeric convertedVal = new BStatusNumeric();
          try {
            ((BLinearConversion) conversion).convertDeviceToProxy(this, newValue, convertedVal);
            value = convertedVal.getValueValue();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
      }

      // NaN fails both comparisons and so counts as in range.
      if (((BDouble) value).getDouble() < this.getValidRangeMin() || ((BDouble) value).getDouble() > this.getValidRangeMax() ) {
        if (outOfValidRangeStartTime == null) {
          outOfValidRangeStartTime = System.currentTimeMillis();
        }
        //Recalculate ALWAYS the time Out of range
        this.setTimeOutOfValidRange(BRelTime.make(System.currentTimeMillis()-outOfValidRangeStartTime));

        // An out-of-range value reaches the point only once it has stayed out longer than
        // invalidValueDelay. With a 30 s delay, reads at 0 s and 20 s are held back and a read at
        // 31 s is passed on. A zero delay means out-of-range values are never passed on.
        if (this.getInvalidValueDelay().getMillis() > 0 && (this.getTimeOutOfValidRange().getMillis() > this.getInvalidValueDelay().getMillis())) {
          this.setOutOfValidRangeValue(((BDouble) value).getDouble());
          // The unconverted newValue is passed on; the converted value is used only for the range
          // check.
          super.readOk(newValue);
        }
        else {
          this.setOutOfValidRangeValue(((BDouble) value).getDouble());
        }
      }
      else {
        // A single in-range read resets the timer, so a value that flaps in and out of range never
        // outlasts the delay.
        outOfValidRangeStartTime = null; // We are in range! Set all to zero
        this.setTimeOutOfValidRange(BRelTime.make(0));
        this.setOutOfValidRangeValue(BDouble.NaN.getDouble());
        super.readOk(newValue);
      }
    }
    else {
      this.setOutOfValidRangeValue(BDouble.NaN.getDouble());
      super.readOk(newValue);
    }
  }
}
