/*
 * Brings a station to the 1.1.0 configuration through three steps that runUpdateForEnvironet runs
 * in a fixed order: it creates the readOnly and readAck roles, turns on session reuse for the
 * first Obix network's server, and sets the history length of each password authentication scheme
 * to 1. Each step checks the current state before it changes anything. A second run therefore
 * leaves the station as it was and only writes "already" messages to the log. Every step reads
 * station services or components through Sys, so a running station is needed, while
 * getVersionDocumentation only builds text.
 */
package com.fendenex.environet.updater.updateScripts;

import com.fendenex.environet.updater.StationUpdaterUtils;
import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.BAuthenticationService;
import com.tridium.user.BGlobalPasswordConfiguration;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.driver.BDriverContainer;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.Sys;

/**
 * ** Version 1.1.0 **
 * <ul>
 *    <li> Add read only and read ack roles. </li>
 *    <li> Update Obix to allow session reuse. </li>
 *    <li> Update password history length to 1. </li>
 * </ul>
 */
public class Update_1_1_0 extends Update
{
  @Override
  public String getVersionDocumentation()
  {
    StringBuilder documentation = new StringBuilder();
    documentation.append("** Version 1.1.0 **\n\n");
    documentation.append("Add read only and read ack roles. \n");
    documentation.append("Update Obix to allow session reuse. \n");
    documentation.append("Update password history length to 1. \n");

    return documentation.toString();
  }

  @Override
  public void runUpdateForEnvironet()
  {
    StationUpdaterUtils.writeToLogFile("Running update for version 1.1.0");

    // The steps do not use each other's results, but none of them catches exceptions, so a failure
    // in one skips the steps after it and the completion log line.
    addMissingRoles();
    updateObixDriver();
    updatePasswordHistory();

    StationUpdaterUtils.writeToLogFile("Completed update for version 1.1.0");
  }

  private void addMissingRoles()
  {
    BRoleService roleService = (BRoleService) Sys.getService(BRoleService.TYPE);

    // Category 1 gets a wider permission set than all other categories
    BPermissions[] permissions = new BPermissions[100];
    // Fills all 100 category slots: index 1 gets BPermissions.make(85) and every other index gets
    // make(17), so index 0 and index 99 both start at 17.
    for (int i = 0; i < permissions.length; i++) {
      if (i == 1) {
        permissions[i] = BPermissions.make(85);
      } else {
        permissions[i] = BPermissions.make(17);
      }
    }

    // Roles are looked up by name, so an existing readOnly role keeps whatever permissions it
    // already has; only a missing role is created.
    if (roleService.getRole("readOnly") == null) {
      StationUpdaterUtils.writeToLogFile("Read only doesn't exist");
      BRole readOnlyRole = new BRole();
      readOnlyRole.setPermissions(BPermissionsMap.make(permissions));
      roleService.add("readOnly", readOnlyRole);
      StationUpdaterUtils.writeToLogFile("Read only role added.");
    } else {
      StationUpdaterUtils.writeToLogFile("Read only role already exists.");
    }


    if (roleService.getRole("readAck") == null) {
      StationUpdaterUtils.writeToLogFile("Read ack doesn't exist");
      // readAck reuses the array built for readOnly with one change, category 99 raised to
      // BPermissions.all; this assignment runs after the readOnly branch has already built its
      // map.
      permissions[99] = BPermissions.all;
      BRole readAckRole = new BRole();
      readAckRole.setPermissions(BPermissionsMap.make(permissions));
      roleService.add("readAck", readAckRole);
      StationUpdaterUtils.writeToLogFile("Read ack role added.");
    } else {
      StationUpdaterUtils.writeToLogFile("Read ack role already exists.");
    }


  }

  private void updateObixDriver()
  {
    // Only the first driver container directly under the station is examined, and only the first
    // Obix network inside it; if either is missing, the method returns without logging.
    BDriverContainer[] driverContainers = Sys.getStation().getChildren(BDriverContainer.class);
    if (driverContainers.length > 0) {
      BDriverContainer driverContainer = driverContainers[0];
      BObixNetwork[] obixNetworks = driverContainer.getChildren(BObixNetwork.class);
      if (obixNetworks.length > 0) {
        BObixNetwork obixNetwork = obixNetworks[0];
        if (!obixNetwork.getServer().getAllowSessionReuse()) {
          obixNetwork.getServer().setAllowSessionReuse(true);
          StationUpdaterUtils.writeToLogFile("Set allow session reuse to true.");
        } else {
          StationUpdaterUtils.writeToLogFile("Allow session reuse already set to true for the Obix network.");
        }
      }
    }
  }

  private void updatePasswordHistory()
  {
    BAuthenticationService authenticationService = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
    BAuthenticationSchemeFolder authSchemeFolder = authenticationService.getAuthenticationSchemes();
    BPasswordAuthenticationScheme[] authenticationSchemes = authSchemeFolder.getChildren(BPasswordAuthenticationScheme.class);

    // Every password scheme in the authentication schemes folder is handled, not just the first;
    // with no such schemes nothing is changed or logged.
    for (BPasswordAuthenticationScheme authenticationScheme : authenticationSchemes) {
      BGlobalPasswordConfiguration globalPasswordConfiguration = authenticationScheme.getGlobalPasswordConfiguration();
      if (globalPasswordConfiguration.getPasswordHistoryLength() != 1) {
        globalPasswordConfiguration.setPasswordHistoryLength(1);
        StationUpdaterUtils.writeToLogFile("Set password history length to 1 for " + authenticationScheme.getName() + " authentication scheme.");
      } else {
        StationUpdaterUtils.writeToLogFile("Password history length already set to 1 for " + authenticationScheme.getName() + " authentication scheme.");
      }
    }
  }
}
