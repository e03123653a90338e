/*
 * Enables the EnvironetSnmpAgent component, which it finds by following the slot names Drivers,
 * EnvironetSnmpNetwork and EnvironetSnmpAgent down from the station, and logs the change.
 */
package com.fendenex.environet.updater.updateScripts;

import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.agent.BEnvironetSnmpAgent;
import com.fendenex.environet.updater.StationUpdaterUtils;

import javax.baja.driver.BDriverContainer;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

/**
 * ** Version 1.4.0 **
 * <ul>
 *    <li> Enable EnvironetSnmpAgent </li>
 * </ul>
 */
public class Update_1_4_0 extends Update
{
  @Override
  public String getVersionDocumentation()
  {
    StringBuilder documentation = new StringBuilder();
    documentation.append("** Version 1.4.0 **\n\n");
    documentation.append("Enable EnvironetSnmpAgent \n");

    return documentation.toString();
  }

  @Override
  public void runUpdateForEnvironet()
  {
    StationUpdaterUtils.writeToLogFile("Running update for version 1.4.0");

    enableSnmpAgent();

    StationUpdaterUtils.writeToLogFile("Completed update for version 1.4.0");
  }

  /**
   * Enable the EnvironetSnmpAgent
   */
  private void enableSnmpAgent()
  {
    BStation station = Sys.getStation();
    BDriverContainer drivers=(BDriverContainer)station.get("Drivers");
    BEnvironetSnmpNetwork snmpNetwork = (BEnvironetSnmpNetwork)drivers.get("EnvironetSnmpNetwork");
    BEnvironetSnmpAgent agent = (BEnvironetSnmpAgent)snmpNetwork.get("EnvironetSnmpAgent");
    // The flag is set without being read first, so a repeat run just sets true again; Update_1_4_1
    // switches the same agent off through the same slot path.
    agent.setEnabled(true);

    StationUpdaterUtils.writeToLogFile("Snmp agent now enabled");
  }

}
