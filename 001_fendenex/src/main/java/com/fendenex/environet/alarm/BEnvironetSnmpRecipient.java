package com.fendenex.environet.alarm;

import com.fendenex.common.protocol.snmp.exception.SnmpRequestException;
import com.fendenex.common.protocol.snmp.svc.SnmpConfig;
import com.fendenex.common.protocol.snmp.svc.SnmpObject;
import com.fendenex.common.protocol.snmp.svc.SnmpService;
import com.fendenex.common.protocol.snmp.svc.SnmpServiceManager;
import com.fendenex.common.protocol.snmp.svc.SnmpV1TrapParameters;
import com.fendenex.common.protocol.snmp.svc.SnmpVarBindList;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.niagara.facilities.svc.AlarmService;
import com.fendenex.environet.snmp.agent.BEnvironetSnmpAgent;
import com.fendenex.environet.snmp.parameters.BSnmpNotificationType;
import com.fendenex.environet.snmp.parameters.BSnmpParameters;
import com.tridium.snmp.mib.table.AlarmEntry;

import java.io.IOException;
import java.util.List;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrd;
import javax.baja.sys.BLink;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Description:
 * {@link BEnvironetSnmpRecipient} is an {@link BAlarmRecipient} used
 * to send SNMP V1 Traps, Traps and Informs with alarm data,
 * and adds alarms to an internal SNMP Alarm Table.
 */

public class BEnvironetSnmpRecipient extends BAlarmRecipient {

 /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "sendTrap"

  /**
   * Slot for the {@code sendTrap} property.
   * @see #getSendTrap
   * @see #setSendTrap
   */
  public static final Property sendTrap = newProperty(0, false, null);

  /**
   * Get the {@code sendTrap} property.
   * @see #sendTrap
   */
  public boolean getSendTrap() { return getBoolean(sendTrap); }

  /**
   * Set the {@code sendTrap} property.
   * @see #sendTrap
   */
  public void setSendTrap(boolean v) { setBoolean(sendTrap, v, null); }

  //endregion Property "sendTrap"

  //region Property "addToSnmpAlarmTable"

  /**
   * Slot for the {@code addToSnmpAlarmTable} property.
   * @see #getAddToSnmpAlarmTable
   * @see #setAddToSnmpAlarmTable
   */
  public static final Property addToSnmpAlarmTable = newProperty(0, false, null);

  /**
   * Get the {@code addToSnmpAlarmTable} property.
   * @see #addToSnmpAlarmTable
   */
  public boolean getAddToSnmpAlarmTable() { return getBoolean(addToSnmpAlarmTable); }

  /**
   * Set the {@code addToSnmpAlarmTable} property.
   * @see #addToSnmpAlarmTable
   */
  public void setAddToSnmpAlarmTable(boolean v) { setBoolean(addToSnmpAlarmTable, v, null); }

  //endregion Property "addToSnmpAlarmTable"

  //region Property "trapRecipient"

  /**
   * Slot for the {@code trapRecipient} property.
   * @see #getTrapRecipient
   * @see #setTrapRecipient
   */
  public static final Property trapRecipient = newProperty(0, BSnmpParameters.makeTrap("0.0.0.0"), null);

  /**
   * Get the {@code trapRecipient} property.
   * The IP address to receive traps or informs and the
   * version of SNMP protocol to be used: V1, V2c, or V3
   * @see #trapRecipient
   */
  public BSnmpParameters getTrapRecipient() { return (BSnmpParameters)get(trapRecipient); }

  /**
   * Set the {@code trapRecipient} property.
   * The IP address to receive traps or informs and the
   * version of SNMP protocol to be used: V1, V2c, or V3
   * @see #trapRecipient
   */
  public void setTrapRecipient(BSnmpParameters v) { set(trapRecipient, v, null); }

  //endregion Property "trapRecipient"

  //region Property "notificationType"

  /**
   * Slot for the {@code notificationType} property.
   * @see #getNotificationType
   * @see #setNotificationType
   */
  public static final Property notificationType = newProperty(0, BSnmpNotificationType.DEFAULT, null);

  /**
   * Get the {@code notificationType} property.
   * V1 Trap, Trap, or Inform
   * @see #notificationType
   */
  public BSnmpNotificationType getNotificationType() { return (BSnmpNotificationType)get(notificationType); }

  /**
   * Set the {@code notificationType} property.
   * V1 Trap, Trap, or Inform
   * @see #notificationType
   */
  public void setNotificationType(BSnmpNotificationType v) { set(notificationType, v, null); }

  //endregion Property "notificationType"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpRecipient.class);

  //endregion Type

 /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  // Implementation

  private SnmpService commIntf = null;
  /**
   * Guards every read and write of commIntf, so a config change or stop cannot swap the connection
   * while a trap is being sent on it.
   */
  private final Object commSync = new Object();

  /**
   * Uptime base for trap timestamps; reset in started() and atSteadyState(), so timestamps count
   * from the latest of those events.
   */
  private long startTime = Clock.ticks(); 
  public static String defaultAlarmOrd = "station:|slot:/Services/AlarmService/defaultAlarmClass";

  public static String SNMP_OID = "1.3.6.1.2.1.11";
  public static String TRAP_OID_SUB_TREE = "1.3.1";
  
  
  
  BEnvironetSnmpAgent stationAgent = null;

  private final AlarmService alarmService = AlarmService.getInstance();
  /**
   * Starts the recipient. Called automatically
   * when station takes this component to its
   * running steadyState.
   */
  @Override
  public void started(){
    // If not linked at all, link it to the default alarm class
    if(getLinks()==null || getLinks().length==0) {
      // Links the "alarm" slot of the default alarm class to this recipient's "routeAlarm" slot,
      // so alarms reach handleAlarm without manual wiring.
      BLink link = new BLink(BOrd.make(defaultAlarmOrd), "alarm", "routeAlarm", true);
      add(null, link);
      String mess = String.format("%s: Added routeAlarm link to default alarm class", getName()); 
      EnvironetLogging.coreMessage(this, mess);
    }
    startTime = Clock.ticks();
    setSnmpAgent();
  }

  /**
   * Called when recipient is stopped.
   */
  @Override
  public void stopped(){
    synchronized(commSync){
      try {
        if (commIntf != null) {
          commIntf.closeConnection();
        }
      } catch (Exception ex) {
        EnvironetLogging.coreError(this, "Error closing snmp connection: " + ex.getMessage());
      }
      // Cleared even when closing throws, so a later send always opens a fresh connection.
      commIntf = null;
    }
  }

  /**
   * Called when component is changed.
   * Updates commIntf if necessary.
   */
  @Override
  public void changed(Property property, Context context){
    // The connection is rebuilt only if one is already open; otherwise sendTrap creates it lazily
    // with the current parameters on the next alarm.
    synchronized (commSync){
    try {
      if(commIntf != null) {
        commIntf.closeConnection();
        // Runs on any property change, including sendTrap or addToSnmpAlarmTable, so those also
        // reopen the connection.
        commIntf = getSnmpService();
       }
      } catch (IOException ex) {
        EnvironetLogging.coreError(this, "Error creating snmp connection: " + ex.getMessage());
        // A failed rebuild leaves commIntf null, and the next sendTrap tries to create it again.
        commIntf = null;
      }
    }
  }

  /**
  * Called when station reaches steady state.
  */
  @Override
  public void atSteadyState()
  {
     startTime = Clock.ticks();
  }

  /**
    * Gets the Snmp enterprise oid to be used for
    * the traps send.
    */
  public String getEnterpriseOid() {
    // With no agent found the base stays empty, and the trap OIDs then start with the subtree,
    // e.g. ".1.3.1.5".
    String oid = "";
    if(stationAgent != null)
      oid = stationAgent.getEnterpriseOid();
    return oid; 
  }
  
  /**
   * Returns SNMP parameters object used
   * to create an SnmpService on demand
   * if necessary.
   */
  public SnmpConfig getSnmpParameters() {
    return getTrapRecipient().toSnmpConfig();
  }


  /**
   * Returns an SnmpService for sending an SnmpInform or SnmpTrap.
   * To be created if configuration changes while connection is open,
   * or none yet existing.
   */
  private SnmpService getSnmpService() throws IOException {
    String ip =  getTrapRecipient().getIpAddress();
    return SnmpServiceManager.make(ip, getSnmpParameters());
  }


  private void setSnmpAgent() {
    // Only the first agent returned is used, and its alarm table receives the alarms.
    List<BEnvironetSnmpAgent> agentList = BEnvironetSnmpAgent.getStationAgents(null);
    if(agentList != null && agentList.size() != 0 ) {
      stationAgent = agentList.get(0);
      // Leases the agent so its slots are loaded before its OID or alarm table is used.
      stationAgent.lease(0);
      EnvironetLogging.coreMessage(this, "Using Alarm table of Environet Snmp Agent: "+ stationAgent.getSlotPath());
    }
    else 
      EnvironetLogging.coreError(this, "No Environet Snmp Agent found on station, Snmp Alarm Table not available");
  }


  /**
   * This creates bindings for all known properties of an alarm record
   */
  private void addBindings(BAlarmRecord alarmRecord, SnmpVarBindList bindings, String alarmClassName) {

    // Used only to read alarm fields in the agent's table format; the index given here is 0.
    AlarmEntry entry = new AlarmEntry(alarmRecord, 0);
    // The binding order and indexes 1 to 14 are the layout receivers decode; a renumbered index
    // moves a field to another OID.
    String oid = getTrapOid(1);
    String date = entry.getTimestampString();
    bindings.add(oid, SnmpObject.makeOctetString(date));
    
    oid = getTrapOid(2);
    bindings.add(oid, SnmpObject.makeOctetString(entry.getUuid()));
    

    oid = getTrapOid(3);
    int state = entry.getSourceState();
    bindings.add(oid, SnmpObject.makeInteger(state));
    
    oid = getTrapOid(4);
    state = entry.getAckState();
    bindings.add(oid, SnmpObject.makeInteger(state));
    
    oid = getTrapOid(5);
    state = entry.getAckRequired();
    bindings.add(oid, SnmpObject.makeInteger(state));
    
    oid = getTrapOid(6);
    String source = entry.getSource();
    bindings.add(oid, SnmpObject.makeOctetString(source));
    
    oid = getTrapOid(7);
    // Prefer the alarm class name looked up from the alarm service,
    // otherwise fall back to the alarm class of the entry
    String alarmClass = (alarmClassName != null) ? alarmClassName : entry.getAlarmClass();
    bindings.add(oid, SnmpObject.makeOctetString(alarmClass));
    
    oid = getTrapOid(8);
    int priority = entry.getPriority();
    bindings.add(oid, SnmpObject.makeInteger(priority));
    
    oid = getTrapOid(9);
    String time = entry.getNormalTime();
    bindings.add(oid, SnmpObject.makeOctetString(time));
    
    oid = getTrapOid(10);
    time = entry.getAckTime();
    bindings.add(oid, SnmpObject.makeOctetString(time));
    
    oid = getTrapOid(11);
    String user = entry.getUser();
    bindings.add(oid, SnmpObject.makeOctetString(user));
    
    oid = getTrapOid(12);
    String alarmData = entry.getAlarmData();
    bindings.add(oid, SnmpObject.makeOctetString(alarmData));
    
    oid = getTrapOid(13);
    int transition = entry.getAlarmTransition();
    bindings.add(oid, SnmpObject.makeInteger(transition));
    
    oid = getTrapOid(14);
    String lastUpdate = entry.getLastUpdate();
    bindings.add(oid, SnmpObject.makeOctetString(lastUpdate));
  }
  
  
  /**
   * Example: enterprise "1.3.6.1.4.1.21239." and subtree "1.3.1" give "1.3.6.1.4.1.21239.1.3.1.7"
   * for index 7; leading and trailing dots are stripped, so none are doubled.
   */
  private String getTrapOid(int i) {
    // the trap oid is formed as
    // enterprise + "." + trapSubtree + "." + index
    //   enterprise = this.getEnterpriseOid()
    //   trapSubtree = TRAP_OID_SUB_TREE
    String oidBase = getEnterpriseOid();
    if (oidBase.endsWith("."))
      oidBase = oidBase.replaceFirst("\\.+$", ""); // remove trailing dots;
    
    String oidSubTree = TRAP_OID_SUB_TREE;
    if (oidSubTree.endsWith("."))
      oidSubTree = oidSubTree.replaceFirst("\\.+$", ""); // remove trailing dots;
    if (oidSubTree.startsWith("."))
      oidSubTree = oidSubTree.replaceFirst("^\\.+", ""); // remove starting dots;
    oidSubTree = "." + oidSubTree + ".";
    
    return oidBase + oidSubTree + i;
  }
  

  /**
   * For enterprise specific traps (generic trap id 6) the agent's
   * enterprise OID + ".1" is used, otherwise SNMP_OID.
   */
  private String getEnterpriseOidToSend(int genericTrap) {
    String oid = SNMP_OID;
    // 6 is the SNMPv1 enterpriseSpecific generic trap; other generic traps use the standard
    // snmpTraps base "1.3.6.1.2.1.11".
    if( genericTrap == 6 )
      oid = getEnterpriseOid() + ".1";
    return oid;
  }


  /**
   * Returns time trap was set in 1/100th of a second
   * relative to startTime, which is set
   * when started() or atSteadyState() is called.
   */
  private long getTrapTimeStamp() {
    // The elapsed time is modified to fit time unit of '1/100th of a second'
    // for trap messages 
    return (Clock.ticks()-startTime)/10;
  }
  
  private SnmpV1TrapParameters getDefaultTrapParams(){
    SnmpV1TrapParameters params = new SnmpV1TrapParameters();
    // The agent-addr field of a V1 trap; it reports this host's address, not that of the alarm
    // source.
    params.setAgentAddress(Sys.getLocalHost().getHostAddress());
    params.setGenericTrapId(6); // enterprise specific
    params.setEnterpriseOID(getEnterpriseOidToSend(params.getGenericTrapId()));
    // Specific trap 1 marks an alarm notification under the enterprise OID.
    params.setSpecificTrapId(1); // alarm type
    params.setTimestamp(getTrapTimeStamp());
    
    return params;
  }
  
  
  /**
   * Sends a V1 trap, trap or inform for alarm.
   * A V1 trap is sent if {@link BSnmpNotificationType} is set to V1 TRAP.
   * A trap is sent if {@link BSnmpNotificationType} is set to TRAP.
   * An inform is sent if {@link BSnmpNotificationType} is set to INFORM.
   */
  private synchronized void sendTrap(BAlarmRecord alarmRecord, String alarmClassName) throws IOException, SnmpRequestException {

    // commIntf is checked, created and used inside one lock, so stopped() or changed() cannot null
    // it between the check and the send.
    synchronized (commSync) {
      if (commIntf == null) {
        commIntf = getSnmpService();
      }
      SnmpVarBindList bindings = SnmpVarBindList.makeEmptyVarBindList();
      addBindings(alarmRecord, bindings, alarmClassName);

      BSnmpNotificationType notificationType = getNotificationType();
      // Only the V1 path carries agent address, enterprise and generic/specific ids; trap and
      // inform get just the timestamp and bindings.
      if (notificationType.equals(BSnmpNotificationType.v1Trap)) {
        // not valid for SNMPv2c & SNMPv3
        SnmpV1TrapParameters params =  getDefaultTrapParams();
        commIntf.sendV1Trap(params, bindings);
      }
      else if (notificationType.equals(BSnmpNotificationType.trap)) {
        commIntf.sendTrap(bindings, getTrapTimeStamp());
      }
      else if (notificationType.equals(BSnmpNotificationType.inform)) {
        // An inform expects a reply from the receiver; a timeout or error surfaces as an exception
        // to sendTrapForAlarm.
        commIntf.sendInform(bindings, getTrapTimeStamp());
      }
      else {
        String mess = String.format("Unknown SNMP notifcation type '%s', trap not sent for: %s", 
            notificationType.toString(null), alarmRecord.toString(null));
        EnvironetLogging.coreError(this, mess);
      }
    }
  }
  
  /**
   * Adds Alarm to {@link BEnvironetSnmpAgent Agent's} Alarm Table
   */
  private synchronized void addToSnmpAlarmTable(BAlarmRecord alarmRecord) {
    SnmpVarBindList bindings = SnmpVarBindList.makeEmptyVarBindList();
    // No class name is passed, so the table gets the class stored in the record, not the service
    // lookup.
    addBindings(alarmRecord, bindings, null);
    // Looks up the agent again on each alarm while none is found, so an agent added after start is
    // picked up.
    if(stationAgent == null)
      setSnmpAgent();

    if(stationAgent==null) {
      EnvironetLogging.coreError(this, 
          String.format("Error adding alarm to Snmp Table: Environet Snmp Agent not found on station. Alarm details : %s", 
          alarmRecord.toSummaryString()));
    }
    else if(!stationAgent.getEnabled()){
      EnvironetLogging.coreWarning(this, 
          String.format("Alarm '%s' not added to Snmp Table: Environet Snmp Agent %s is disabled.", 
              alarmRecord.toSummaryString(), stationAgent.getSlotPath()+""));    
    } else {
      stationAgent.lease(0);
      stationAgent.addToSnmpAlarmTable(bindings);
    }
  }
  

  /**
   * Catches every exception so a failed send is only logged and never stops the table update in
   * handleAlarm.
   */
  private void sendTrapForAlarm(BAlarmRecord alarmRecord) {
    String mess = "";
    String source = alarmRecord.getSource().encodeToString();
    // Looked up before the try, so its cost and logging come even if the send fails early.
    String alarmClassName =  getAlarmClassName(alarmRecord);
    try {
      EnvironetLogging.coreMessage(this, "sending Trap for alarm on comp: "+ source);
      String tt = "   Alarm details: " + alarmRecord.toString(null) + ", alarmClassName= " + alarmClassName;
      EnvironetLogging.coreMessage(this, tt);
      sendTrap(alarmRecord, alarmClassName);
    } catch (Exception e) {
      EnvironetLogging.coreError(this, "Error sending Trap for alarm on comp: "+ source);
      mess = String.format("Exception %s encountered: %s", e.getClass().getName(), e.getMessage());
      EnvironetLogging.coreError(this, "   " + mess);
      EnvironetLogging.coreError(this, "   Alarm details: " + alarmRecord.toString(null) + ", alarmClassName= " + alarmClassName);
    }
  }


  /**
   * Called when an {@link javax.baja.alarm.BAlarmRecord AlarmRecord}
   * is sent to the recipient from the alarm service.
   * Acknowledged alarms are skipped; otherwise a trap is sent and/or
   * the alarm is added to the SNMP alarm table, as configured.
   */
  @Override
  public void handleAlarm(BAlarmRecord alarmRecord) {
    // Acknowledged records are skipped, so ack transitions send no trap and no table entry.
    if(alarmRecord.isAcknowledged())
      return;  
    // Both outputs are independent; with both flags false the alarm is only received.
    if(getSendTrap()) 
      sendTrapForAlarm(alarmRecord);
    if(getAddToSnmpAlarmTable())
      addToSnmpAlarmTable(alarmRecord);
  }
  
  private String getAlarmClassName (BAlarmRecord alarmRecord) {
    AlarmEntry entry = new AlarmEntry(alarmRecord, 0);
    try {
      // Uses the current alarm class from the service for this record's UUID; an IOException gives
      // null and the record's own class is used.
      return alarmService.getAlarm(entry.getUuid(),null).getAlarmClass().getName();
    } catch (IOException e) {
      EnvironetLogging.coreMessage(this, "Unable to get alarm class name for id: "+ entry.getUuid() + e);
      return null;
    }
  }
  
}
