package com.fendenex.environet.snmp;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.util.EnvironetUtils;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BEnvironetSnmpTraps SNMP Trap Receiver Container
 */
public class BEnvironetSnmpTraps
  extends BComponent
  implements BIAlarmSource
{
  //    @begin BEnvironetSnmpTraps property_strings
  /**
   * Slot for the {@code snmpTrapsEnabled} property.
   * @see #getSnmpTrapsEnabled
   * @see #setSnmpTrapsEnabled
   */
  public static final Property snmpTrapsEnabled = newProperty( 0, false, null );

  /**
   * Get the {@code snmpTrapsEnabled} property.
   * @see #snmpTrapsEnabled
   */
  public boolean getSnmpTrapsEnabled() { return getBoolean( snmpTrapsEnabled ); }

  /**
   * Set the {@code snmpTrapsEnabled} property.
   * @see #snmpTrapsEnabled
   */
  public void setSnmpTrapsEnabled( boolean v ) { setBoolean( snmpTrapsEnabled, v, null ); }

  /**
   * Slot for the {@code trapAlarmClass} property.
   * Alarm Class to raise for traps
   * @see #getTrapAlarmClass
   * @see #setTrapAlarmClass
   */
  public static final Property trapAlarmClass = newProperty( 0, "Info$20Alarm$20Class", BFacets.make( "fieldEditor","alarm:AlarmClassFE" ) );

  /**
   * Get the {@code trapAlarmClass} property.
   * Alarm Class to raise for traps
   * @see #trapAlarmClass
   */
  public String getTrapAlarmClass() { return getString( trapAlarmClass ); }

  /**
   * Set the {@code trapAlarmClass} property.
   * Alarm Class to raise for traps
   * @see #trapAlarmClass
   */
  public void setTrapAlarmClass( String v ) { setString( trapAlarmClass, v, null ); }

  /**
   * Slot for the {@code forceSnmpPollAndPerformParametricAlarmAnalysis} property.
   * Poll the SNMP agent and perform parametric alarm
   * analysis after receiving an SNMP trap.
   * @see #getForceSnmpPollAndPerformParametricAlarmAnalysis
   * @see #setForceSnmpPollAndPerformParametricAlarmAnalysis
   */
  public static final Property forceSnmpPollAndPerformParametricAlarmAnalysis = newProperty( 0, false, null );

  /**
   * Get the {@code forceSnmpPollAndPerformParametricAlarmAnalysis} property.
   * Poll the SNMP agent and perform parametric alarm
   * analysis after receiving an SNMP trap.
   * @see #forceSnmpPollAndPerformParametricAlarmAnalysis
   */
  public boolean getForceSnmpPollAndPerformParametricAlarmAnalysis() { return getBoolean( forceSnmpPollAndPerformParametricAlarmAnalysis ); }

  /**
   * Set the {@code forceSnmpPollAndPerformParametricAlarmAnalysis} property.
   * Poll the SNMP agent and perform parametric alarm
   * analysis after receiving an SNMP trap.
   * @see #forceSnmpPollAndPerformParametricAlarmAnalysis
   */
  public void setForceSnmpPollAndPerformParametricAlarmAnalysis( boolean v ) { setBoolean( forceSnmpPollAndPerformParametricAlarmAnalysis, v, null ); }

  //    @end BEnvironetSnmpTraps property_strings
  // TYPE
  public static final Type TYPE = Sys.loadType( BEnvironetSnmpTraps.class );

  /**
   * sendTrapAlarm
   * Generate a one-off alarm based on a received trap.
   *
   * @param trapText - text of the received trap, stored in the alarm details.
   */
  public void sendTrapAlarm( String trapText )
  {
    // A fresh source info is built for each trap, so a change to the alarm class property applies
    // to the next trap.
    BAlarmSourceInfo alarmInfo = new BAlarmSourceInfo();
    alarmInfo.setAlarmClass( getTrapAlarmClass() );
    // Assumes this component sits two levels below a device; a missing grandparent throws before
    // the alarm is raised.
    alarmInfo.setSourceName(
      BFormat.make( getParent().getParentComponent().getDisplayName( null ) + " Trap Receiver" ) );
    // Normal and offnormal text are the same because a trap is a single event rather than a state
    // change.
    alarmInfo.setToNormalText( BFormat.make( "Trap Event" ) );
    alarmInfo.setToOffnormalText( BFormat.make( "Trap Event" ) );
    // The raw trap text travels as the alarm's details facet.
    BFacets facets = BFacets.make( "details", trapText );
    alarmInfo.setMetaData( facets );
    AlarmSupport alarmSupport = new AlarmSupport( this, alarmInfo );
    try
    {
      // The info count is bumped only after the alarm is raised, so a failed alarm leaves the
      // count unchanged.
      alarmSupport.newOffnormalAlarm();
      incrementInfoCount();
    }
    catch( Exception e )
    {
      // Failures are logged and swallowed so trap reception keeps going.
      EnvironetLogging.coreError( this, "Trap Exception: " + e.getMessage() );
    }

  }

  /**
   * ackAlarm
   * Acknowledges the alarm and decrements the device's info count.
   */
  public BBoolean ackAlarm( BAlarmRecord alarmRecord )
  {
    // Acknowledges with the current alarm class, which may differ from the class the alarm was
    // raised under if the property changed since.
    AlarmSupport alarmSupport = new AlarmSupport( this, getTrapAlarmClass() );
    try
    {

      BBoolean ackAlarm = BBoolean.make( alarmSupport.ackAlarm( alarmRecord ) );
      // The count drops on every acknowledgement that does not throw, even when ackAlarm returned
      // false.
      decrementInfoCount();
      return ackAlarm;
    }
    catch( Exception e )
    {
      EnvironetLogging.coreError( this, "Error acknowledging trap: " + e.getMessage() );
      // On failure the count is left as it was and false is reported.
      return BBoolean.FALSE;
    }
  }

  /**
   * incrementInfoCount
   * Passed along to the parent device
   */
  private void incrementInfoCount()
  {
    // Counts live in the alarm summary of the device two levels up.
    BComponent device = getParent().getParentComponent();
    BAlarmSum alarmSum = EnvironetUtils.getAlarmSum( device );
    // Read, change and write are separate steps, so two traps handled at once can lose an update.
    int infoCount = alarmSum.getStatusCounts().getInfoCount() + 1;
    alarmSum.getStatusCounts().setInfoCount( infoCount );
    // updateCounts is called after the write so the summary reflects the new count.
    alarmSum.updateCounts();
  }

  /**
   * decrementInfoCount
   * Passed along to the parent device
   */
  private void decrementInfoCount()
  {
    BComponent device = getParent().getParentComponent();
    BAlarmSum alarmSum = EnvironetUtils.getAlarmSum( device );
    // Nothing stops this going below zero if acknowledgements outnumber raised traps.
    int infoCount = alarmSum.getStatusCounts().getInfoCount() - 1;
    alarmSum.getStatusCounts().setInfoCount( infoCount );
    alarmSum.updateCounts();
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }

}
