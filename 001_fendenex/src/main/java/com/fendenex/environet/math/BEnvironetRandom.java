package com.fendenex.environet.math;

import com.tridium.kitControl.util.BRandom;

import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnvironetRandom generates random numbers within a range, with a
 * specified update rate, and periodically simulates a fault condition.
 * The update interval is kept at no less than 1000ms to reduce the
 * queue load on the station.
 *
 */
public class BEnvironetRandom
    extends BRandom
{

  /**
   * This is the period in millis to simulate a fault condition.
   */
  public static final Property faultDuration = newProperty(0, 10000, null);
  public int getFaultDuration() { return getInt(faultDuration); }
  public void setFaultDuration(int v) { setInt(faultDuration, v, null); }

  /**
   * If true then output a value during fault phase.
   */
  public static final Property faultWithValue = newProperty(0, true, null);
  public boolean getFaultWithValue() { return getBoolean(faultWithValue); }
  public void setFaultWithValue(boolean v) { setBoolean(faultWithValue, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetRandom.class);

  /**
   * Timer ticket scheduled to regulate the updating of the output.
   */
  private Clock.Ticket ticket;

  private long referenceMillis;

  /*****************************************************************
   * Frame work methods
   *****************************************************************/

  public void started() throws Exception
  {
    super.started();
    initTimer();
    // The fault on/off cycles are measured from this start time.
    referenceMillis = System.currentTimeMillis();
  }

  public void stopped() throws Exception
  {
    // Stops the periodic execute so nothing fires after the block stops.
    if (ticket != null) ticket.cancel();
    super.stopped();
  }
  
  /**
   * Sets the timer used to execute.
   */
  private void initTimer()
  {
    //cancel existing timer
    if (ticket != null) ticket.cancel();

    //reset timer
    ticket = Clock.schedulePeriodically(this, getUpdateInterval(), execute, null);
  }
  
  /**
   * Resets the timer if it has updated.
   */
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    if ((prop == updateInterval) || (prop == faultDuration))
    {
      // Intervals under 1000 ms are raised to 1000. Because the setter fires changed again,
      // initTimer can run twice.
      if (getUpdateInterval().getMillis() < 1000)
        setUpdateInterval(BRelTime.make(1000));
      //reset timer
      if (isRunning()) initTimer();
    }
  }

  /**
   * onExecute is the main run method for the execution thread of the
   * block.  It is executed in a new thread whenever the execute method of
   * BComponent is invoked.  During a fault phase the output status is set
   * to fault and the value is either the random value or NaN.
   * 
   * @param statusValue The actual BStatusValue to change
   * @param cx Additional context information about what's writing to the property
   */
  public void onExecute(BStatusValue statusValue, Context cx)
  {
    double multiplier = getMultiplier();
    double offset = getOffset();
    // Math.random gives a value in [0,1), so multiplier 10 and offset 5 give a value in [5,15).
    double value = (Math.random() * multiplier) + offset;
    BStatusNumeric out = (BStatusNumeric)statusValue;
    // Alternating periods of faultDuration: for example, with 10000 ms, seconds 10 to 20 after
    // start are a fault period.
    if(isInFaultPhase() == true)
    {
      if(getFaultWithValue() == true)
      {
        out.setValue(value);
      }
      else
      {
        out.setValue(Double.NaN);
      }
      // The fault status is set in both branches, so NaN appears only when faultWithValue is
      // false.
      out.setStatusFault(true);     
    }
    else
    {
      out.setValue(value);
      out.setStatusFault(false);
    }
  }
  
  private boolean isInFaultPhase()
  {
    // Zero or negative durations turn fault simulation off, and also avoid dividing by zero.
    if (getFaultDuration() <= 0)
    {
      return false;
    }
    long faultInterval = getCurrentFaultInterval(referenceMillis, getFaultDuration());
    return !isEven(faultInterval);
  }
    
  private static long getCurrentFaultInterval(long rt, long fd)
  {
    // Counts whole fault periods since the reference time. For example, 25000 ms / 10000 gives 2.
    return ((System.currentTimeMillis() - rt) / fd);
  }
    
  private boolean isEven(long value)
  {
    // Odd period counts are fault periods. Negative values after a clock change still work,
    // because -1 % 2 is -1, which is not 0.
    return (value % 2 == 0);
  }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/util/sine.png");
}
