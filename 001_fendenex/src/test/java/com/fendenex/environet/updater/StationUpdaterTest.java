/*
 * Each test builds a fresh station with the services and the SNMP network that the update scripts
 * change. The network gets its agent and trap receiver on free ports, and the station is started.
 * The starting size of the updater log is then recorded, so newLogLines returns only lines this
 * test appended. One test runs the built-in update list and checks the completion lines and the
 * station's resulting state. The other passes four nested Update classes out of order, to show
 * numeric version sorting, that an unconfirmed update is skipped, and that a failure stops the
 * later ones.
 */
package com.fendenex.environet.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.agent.BEnvironetSnmpAgent;
import com.fendenex.environet.updater.updateScripts.Update;
import com.tridium.authn.BAuthenticationService;
import com.tridium.fox.sys.BFoxService;
import com.tridium.ldap.BLdapAuthenticationScheme;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.BAlarmService;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.driver.BDriverContainer;
import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.sys.BStation;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;
import javax.baja.web.BWebService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The station update scripts run in version order against a started station, each confirmed, run
 * and logged to the updater log.
 */
class StationUpdaterTest {

  static {
    // The updater log lies under the host home, the SNMP agent's files under the station home:
    // keep both out of the source tree.
    try {
      Path home = Files.createTempDirectory("updater-home");
      // An existing baja.home is kept, while the station home always moves to the temporary
      // directory.
      if (System.getProperty("baja.home") == null) System.setProperty("baja.home", home.toString());
      System.setProperty("baja.stationHome", home.toString());
    } catch (IOException e) {
      // A static initializer cannot throw checked exceptions, so the IOException is wrapped.
      throw new IllegalStateException(e);
    }
  }

  /**
   * JUnit creates a new instance for each test, so every test starts from new services and an
   * unstarted station.
   */
  private final BStation station = new BStation();
  private final BAlarmService alarmService = new BAlarmService();
  private final BAuthenticationService authenticationService = new BAuthenticationService();
  private final BWebService webService = new BWebService();
  private final BEnvironetSnmpAgent agent = new BEnvironetSnmpAgent();
  private final BDriverContainer drivers = new BDriverContainer();
  private final BRoleService roleService = new BRoleService();
  /**
   * The static block runs before any instance exists, so the home properties are set before this
   * path is built.
   */
  private final Path log = Paths.get(StationUpdaterUtils.LOG_FILE_PATH, "StationUpdater.log");
  private long logStart;

  @BeforeEach
  void startStation() throws IOException {
    BFolder services = new BFolder();
    station.add("Services", services);
    services.add("AlarmService", alarmService);
    services.add("AuthenticationService", authenticationService);
    // The admin role exists before the station starts. Later the scripts are expected to have
    // added a "readOnly" role alongside it.
    roleService.add("admin", new BRole());
    services.add("RoleService", roleService);
    services.add("UserService", new BUserService());
    services.add("FoxService", new BFoxService());
    services.add("WebService", webService);
    station.add("Drivers", drivers);
    BEnvironetSnmpNetwork snmpNetwork = new BEnvironetSnmpNetwork();
    // Free ports for both the trap receiver and the agent keep their start from clashing with
    // other sockets on this host.
    snmpNetwork.getEnvironetTrapReceiver().setPort(freePort());
    agent.getSnmpParameters().setIpAddress("127.0.0.1");
    agent.getSnmpParameters().setPort(freePort());
    snmpNetwork.add("EnvironetSnmpAgent", agent);
    drivers.add("EnvironetSnmpNetwork", snmpNetwork);
    station.startStation();
    // The offset is 0 when no log exists yet. newLogLines then decodes from this byte offset
    // onward.
    logStart = Files.exists(log) ? Files.size(log) : 0;
  }

  @AfterEach
  void stopStation() {
    station.stopStation();
  }

  @Test
  void updatesRunInVersionOrderAndAreLogged() throws IOException {
    StationUpdater.runUpdates();

    List<String> runs = new ArrayList<>();
    for (String line : newLogLines()) {
      // A line such as "... Completed update for version 1.4.1" yields "1.4.1". Lines without the
      // marker are ignored.
      int at = line.indexOf("Completed update for version ");
      if (at >= 0) runs.add(line.substring(at + "Completed update for version ".length()));
    }
    // The exact list checks both which built-in versions ran and their order.
    assertEquals(List.of("1.1.0", "1.2.0", "1.3.0", "1.4.0", "1.4.1", "1.4.4"), runs);
    // What the scripts did to the station.
    assertNotNull(roleService.getRole("readOnly"));
    assertEquals(1, drivers.getChildren(BBacnetNetwork.class).length);
    assertEquals(1, authenticationService.getAuthenticationSchemes().getChildren(BLdapAuthenticationScheme.class).length);
    assertEquals(250_000, alarmService.getAlarmDbConfig().getCapacity());
    // 1.4.0 enables the agent and 1.4.1 disables it again.
    assertFalse(agent.getEnabled());
    assertTrue(webService.getHttpsOnly());
    assertNotNull(webService.get("loginCss"));
  }

  /** Declines to run. */
  public static class Update_2_0_0 extends Update {
    public String getVersionDocumentation() { return "** Version 2.0.0 **"; }
    /**
     * Returning false should log "not confirmed" and keep the body from running, so "ran 2.0.0"
     * never appears.
     */
    public boolean confirmRunUpdate() { return false; }
    public void runUpdateForEnvironet() { StationUpdaterUtils.writeToLogFile("ran 2.0.0"); }
  }

  /** Fails while running. */
  public static class Update_2_0_10 extends Update {
    public String getVersionDocumentation() { return "** Version 2.0.10 **"; }
    /**
     * Throwing here is logged as "2.0.10 failed", and no later version runs.
     */
    public void runUpdateForEnvironet() { throw new IllegalStateException("broken"); }
  }

  /** Would run after the failing one. */
  public static class Update_2_1_0 extends Update {
    public String getVersionDocumentation() { return "** Version 2.1.0 **"; }
    public void runUpdateForEnvironet() { StationUpdaterUtils.writeToLogFile("ran 2.1.0"); }
  }

  /** Runs. */
  public static class Update_2_0_2 extends Update {
    public String getVersionDocumentation() { return "** Version 2.0.2 **"; }
    public void runUpdateForEnvironet() { StationUpdaterUtils.writeToLogFile("ran 2.0.2"); }
  }

  @Test
  void unconfirmedUpdateIsSkippedAndAFailureStopsTheLaterOnes() throws IOException {
    // The classes are passed out of order. The runner must sort them numerically into 2.0.0,
    // 2.0.2, 2.0.10, 2.1.0, whereas a plain text sort would put 2.0.10 before 2.0.2.
    StationUpdater.runUpdates(List.of(Update_2_1_0.class, Update_2_0_10.class, Update_2_0_2.class, Update_2_0_0.class));

    String logged = String.join("\n", newLogLines());
    // Version order is numeric: 2.0.2 before 2.0.10.
    assertTrue(logged.indexOf("** Version 2.0.0 **") < logged.indexOf("** Version 2.0.2 **"));
    assertTrue(logged.indexOf("ran 2.0.2") < logged.indexOf("** Version 2.0.10 **"));
    assertFalse(logged.contains("ran 2.0.0"));
    assertTrue(logged.contains("not confirmed"));
    assertTrue(logged.contains("2.0.10 failed"));
    // 2.1.0 sorts after the failing 2.0.10, so not even its documentation line is logged.
    assertFalse(logged.contains("2.1.0"));
  }

  private List<String> newLogLines() throws IOException {
    byte[] all = Files.readAllBytes(log);
    // Only bytes after logStart are decoded as UTF-8 and split on newlines, leaving out lines
    // earlier tests wrote.
    return List.of(new String(all, (int) logStart, all.length - (int) logStart, StandardCharsets.UTF_8).split("\n"));
  }

  private static int freePort() throws IOException {
    // Binding port 0 and closing the socket at once returns a port the OS had free at that moment.
    try (DatagramSocket s = new DatagramSocket(0)) {
      return s.getLocalPort();
    }
  }
}
