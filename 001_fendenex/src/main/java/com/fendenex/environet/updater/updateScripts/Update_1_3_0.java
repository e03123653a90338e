/*
 * Applies the 1.3.0 changes in the order runUpdateForEnvironet calls them: it adds a BACnet
 * network under Drivers when none exists, makes sure an LDAP authentication scheme exists with a
 * one-hour cache expiration, and gives the default user prototype the role named admin. Components
 * are found by slot name and by type, and services come from Sys, so a running station is needed.
 * The BACnet and LDAP steps add a component only when none of that type is present, while the
 * cache expiration and the prototype role are written on every run.
 */
package com.fendenex.environet.updater.updateScripts;

import com.fendenex.environet.Environet;
import com.fendenex.environet.bacnet.BEnvironetBacnetMultiPoll;
import com.fendenex.environet.updater.StationUpdaterUtils;
import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.BAuthenticationService;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.network.BNetworkPort;
import com.tridium.ldap.BLdapAuthenticationScheme;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.bacnet.point.BBacnetTuningPolicy;
import javax.baja.driver.BDriverContainer;
import javax.baja.driver.point.BTuningPolicy;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.role.BIRole;
import javax.baja.role.BRoleService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;

/**
 * ** Version 1.3.0 **
 * <ul>
 *    <li> Add BACnet driver to station. </li>
 *    <li> Add LDAP Auth Scheme to station. </li>
 *    <li> Verify the default user prototype is set as a read/write user.</li>
 * </ul>
 */
public class Update_1_3_0 extends Update
{
  @Override
  public String getVersionDocumentation()
  {
    StringBuilder documentation = new StringBuilder();
    documentation.append("** Version 1.3.0 **\n\n");
    documentation.append("Add BACnet driver to station. \n");
    documentation.append("Add LDAP Auth Scheme to station. \n");
    documentation.append("Verify the default user prototype is set as a read/write user.");

    return documentation.toString();
  }

  @Override
  public void runUpdateForEnvironet()
  {
    StationUpdaterUtils.writeToLogFile("Running update for version 1.3.0");

    addBacnetDriver();
    addLdapAuthScheme();
    verifyDefaultUserPrototype();

    StationUpdaterUtils.writeToLogFile("Completed update for version 1.3.0");
  }

  /**
   * Add a BACnet driver to the station's driver container.
   *
   * If one already exists, the driver is not added
   */
  private void addBacnetDriver()
  {
    BStation station = Sys.getStation();

    BDriverContainer drivers = (BDriverContainer)station.get("Drivers");
    BBacnetNetwork[] networks = (BBacnetNetwork[])drivers.getChildren(BBacnetNetwork.class);
    if (networks.length == 0)
    {
      // The new network is configured before it is added: its IP port gets a
      // BEnvironetBacnetMultiPoll poll service and its default tuning policy gets a slow poll
      // frequency.
      BBacnetNetwork bacnetNetwork = new BBacnetNetwork();
      BBacnetStack bacnetStack = (BBacnetStack)bacnetNetwork.getBacnetComm();
      BNetworkPort networkPort = bacnetStack.getNetwork().getIpPort();
      networkPort.setPollService(new BEnvironetBacnetMultiPoll());
      BBacnetTuningPolicy tuningPolicy = (BBacnetTuningPolicy)bacnetNetwork.getTuningPolicies().getDefaultPolicy();
      tuningPolicy.setPollFrequency(BPollFrequency.slow);
      drivers.add("BacnetNetwork", bacnetNetwork);

      // After the add, the network is read back from the container under the slot name just used,
      // and the remaining settings are applied to that instance.
      bacnetNetwork = (BBacnetNetwork)drivers.get("BacnetNetwork");
      BLocalBacnetDevice bacnetDevice = (BLocalBacnetDevice)bacnetNetwork.getLocalDevice();
      // The object type stays that of the local device's current id; only the instance number
      // comes from the identifier that makeId builds from Environet.BACNET_DEFAULT_OBJECT_ID.
      int objectType = bacnetDevice.getObjectId().getObjectType();
      BBacnetObjectIdentifier objectId = BBacnetObjectIdentifier.makeId(Environet.BACNET_DEFAULT_OBJECT_ID);
      int instanceNumber = objectId.getInstanceNumber();
      bacnetDevice.setObjectId(BBacnetObjectIdentifier.make(objectType, instanceNumber));
      BTuningPolicy defaultTuningPolicy = bacnetNetwork.getTuningPolicies().getDefaultPolicy();
      // The new BACnet default tuning policy gets the same three write flags turned off that
      // Update_1_2_0 clears on existing policies.
      defaultTuningPolicy.setWriteOnStart(false);
      defaultTuningPolicy.setWriteOnUp(false);
      defaultTuningPolicy.setWriteOnEnabled(false);
    }

    StationUpdaterUtils.writeToLogFile("Added BACnet driver to station.");
  }

  private void addLdapAuthScheme()
  {
    BAuthenticationService authenticationService =
      (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);

    BAuthenticationSchemeFolder schemeFolder =
      authenticationService.getAuthenticationSchemes();

    BLdapAuthenticationScheme[] authSchemes = (BLdapAuthenticationScheme[])schemeFolder.getChildren(BLdapAuthenticationScheme.class);
    // When no LDAP scheme exists, one is added under the slot name LDAP and the line below reads
    // it back by that name; otherwise the first existing scheme is used and no second one is
    // added.
    if (authSchemes.length == 0)
    {
      schemeFolder.add("LDAP", new BLdapAuthenticationScheme());
    }

    //set cache expiration to one hour
    BLdapAuthenticationScheme authScheme = (authSchemes.length == 0) ? (BLdapAuthenticationScheme)schemeFolder.get("LDAP") : authSchemes[0];
    // 3600000L milliseconds is 60 × 60 × 1000. The value is written on every run and replaces any
    // expiration already configured.
    authScheme.getConfig().set("cacheExpiration", BRelTime.make(3600000L));
  }

  private void verifyDefaultUserPrototype()
  {
    BUserService userService =
      (BUserService) Sys.getService(BUserService.TYPE);

    BUserPrototypes userPrototypes = userService.getUserPrototypes();
    BUser defaultPrototype = (BUser)userPrototypes.getDefaultPrototype();

    BRoleService roleService=(BRoleService)Sys.getService(BRoleService.TYPE);
    // The role named admin supplies the identifier passed to setRoles, and this happens on every
    // run whatever roles the prototype had before.
    BIRole readWriteRole = roleService.getRole("admin");
    defaultPrototype.setRoles(readWriteRole.getRoleIdentifier());
  }

}
