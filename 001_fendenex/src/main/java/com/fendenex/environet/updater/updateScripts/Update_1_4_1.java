/*
 * Applies the 1.4.1 changes in order: it raises the file alarm database capacity, disables the
 * EnvironetSnmpAgent that Update_1_4_0 enabled, and moves each BEnvironetBacnetDevice to the
 * multi-device format through BacnetComponentService. Each step logs its outcome, and an exception
 * in one step skips the steps after it. The alarm step never lowers a capacity, while the SNMP
 * step and the migration act on every run.
 */
package com.fendenex.environet.updater.updateScripts;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.bacnet.BEnvironetBacnetDevice;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.niagara.facilities.svc.BacnetComponentService;
import com.fendenex.environet.niagara.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.agent.BEnvironetSnmpAgent;
import com.fendenex.environet.updater.StationUpdaterUtils;
import com.tridium.alarm.db.file.BFileAlarmDbConfig;

import javax.baja.alarm.BAlarmService;
import javax.baja.driver.BDriverContainer;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

/**
 * ** Version 1.4.1 **
 * <ul>
 *    <li> Increase the alarm capacity to 250000 </li>
 *    <li> Disable SNMP Agent </li>
 *    <li> Migrate all bacnet devices to new structure in Niagara </li>
 * </ul>
 */
public class Update_1_4_1 extends Update
{
  @Override
  public String getVersionDocumentation()
  {
    StringBuilder documentation = new StringBuilder();
    documentation.append("** Version 1.4.1 **\n\n");
    documentation.append("Increase the alarm capacity to 250000 \n");
    documentation.append("Disable SNMP Agent \n");
    documentation.append("Migrate all bacnet devices to new structure in Niagara \n");

    return documentation.toString();
  }

  @Override
  public void runUpdateForEnvironet()
  {
    StationUpdaterUtils.writeToLogFile("Running update for version 1.4.1");

    setAlarmCapacity();
    setSnmpAgent(false);
    migrateBacnetDevices();

    StationUpdaterUtils.writeToLogFile("Completed update for version 1.4.1");
  }

  /**
   * Raise file alarm capacity to at least 250,000
   */
  private void setAlarmCapacity()
  {
    BAlarmService alarmServ = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    BFileAlarmDbConfig fileAlarmDbConfig = (BFileAlarmDbConfig) alarmServ.getAlarmDbConfig();
    // Only a lower capacity is changed: 100,000 becomes 250,000, while 300,000 stays as it is.
    if (fileAlarmDbConfig.getCapacity() < 250_000){
      fileAlarmDbConfig.setCapacity(250_000);
    }
    StationUpdaterUtils.writeToLogFile("Alarm capacity is set to 250k");
  }

  /**
   * Enable or disable the EnvironetSnmpAgent
   */
  private void setSnmpAgent(boolean enabled)
  {
    BStation station = Sys.getStation();
    BDriverContainer drivers = (BDriverContainer) station.get("Drivers");
    BEnvironetSnmpNetwork snmpNetwork = (BEnvironetSnmpNetwork)drivers.get("EnvironetSnmpNetwork");
    BEnvironetSnmpAgent agent = (BEnvironetSnmpAgent)snmpNetwork.get("EnvironetSnmpAgent");
    // The lookup path is the same as in Update_1_4_0, and the flag passed in is written as given,
    // so the caller can switch the agent either way.
    agent.setEnabled(enabled);

    StationUpdaterUtils.writeToLogFile("Snmp agent, now is " + (enabled ? "enabled" : "disabled"));
  }

  /**
   * Migrate bacnet devices to new component format
   */
  private void migrateBacnetDevices()
  {
    StationUpdaterUtils.writeToLogFile("Migrating bacnet devices...");
    // With no devices the loop is skipped and only the start and done messages are logged.
    BEnvironetBacnetDevice[] bacnetDevices = BacnetComponentService.getAllBacnetDevices();

    for (BEnvironetBacnetDevice device : bacnetDevices) {
      // Each device is converted to a DTO with null as the second argument, given a new
      // NetworkConfigDto marked as BACNET, and passed together with the device to the migration
      // call.
      NiagaraComponentDto niagaraComponentDto = NiagaraComponentService.convertToDto(device, null);
      niagaraComponentDto.setNetworkConfig(new NetworkConfigDto());
      niagaraComponentDto.getNetworkConfig().setNetworkProtocol(NetworkProtocol.BACNET);
      BacnetComponentService.migrateComponentToNewMultiDeviceFormat(device, niagaraComponentDto);
    }
    StationUpdaterUtils.writeToLogFile("Migration done!");
  }
}
