package com.fendenex.environet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.imdg.ImdgService.DistributedMapName;
import com.fendenex.environet.evo.imdg.ImdgManager;
import com.fendenex.environet.evo.imdg.ImdgServerManager;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.license.BLicenseDashboard;
import com.fendenex.environet.maintenanceScheduler.TaskHistory;
import com.fendenex.environet.network.BEnvironetPingMonitor;
import com.fendenex.environet.niagara.system.svc.UserService;
import com.tridium.authn.BAuthenticationService;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import javax.baja.alarm.BAlarmService;
import javax.baja.category.BCategory;
import javax.baja.category.BCategoryService;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.BDriverContainer;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.history.BHistoryService;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;
import javax.baja.web.BWebProfileConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The EnvironetService on an unlicensed station: its start stops at the licence check, and what
 * lies behind the check is run by calling those steps of the service directly.
 */
class BEnvironetServiceTest {

  /**
   * JUnit makes a new test instance per method, so each test gets a fresh station and fresh
   * services.
   */
  private final BStation station = new BStation();
  private final BEnvironetService service = new BEnvironetService();
  private final BAlarmService alarmService = new BAlarmService();
  private final BCategoryService categoryService = new BCategoryService();

  /** A device network of no particular driver. */
  public static class BTestNetwork extends BDeviceNetwork {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestNetwork.class);
    /**
     * Generic device and folder types, since the test adds no devices and only needs networks for
     * the ping-monitor swap.
     */
    public Type getDeviceType() { return BDevice.TYPE; }
    public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }
  }

  @BeforeEach
  void buildStation() {
    BFolder services = new BFolder();
    station.add("Services", services);
    services.add("EnvironetService", service);
    services.add("AlarmService", alarmService);
    services.add("CategoryService", categoryService);
    services.add("HistoryService", new BHistoryService());
    services.add("AuthenticationService", new BAuthenticationService());
    BUserService userService = new BUserService();
    services.add("UserService", userService);
    BUser user = new BUser();
    // This scheme is what updateUserCache later publishes, as DIGEST, to the auth-scheme map.
    user.setAuthenticationSchemeName("DigestScheme");
    user.add(UserService.WEB_PROFILE_CONFIG_SLOT, new BWebProfileConfig());
    userService.add("operator", user);
    // The IMDG member is not started by the refused start.
    service.setEnableImdgServer(false);
  }

  @AfterEach
  void stopStation() {
    station.stopStation();
    // The member is a singleton that would otherwise outlive this station, so it is shut down
    // after every test.
    ImdgServerManager.getInstance().shutdown();
    // Cleared so the port chosen in one test does not carry over into the next.
    System.clearProperty(ImdgManager.SERVER_PORT_PROPERTY);
  }

  @Test
  void startRefusesAtTheLicenceCheck() {
    station.startStation();

    // With no licence, the feature lookup throws and every licence-derived value stays at its
    // default.
    assertThrows(FeatureNotLicensedException.class, service::getLicenseFeature);
    assertFalse(service.getLicenseIsValid());
    assertNull(station.get("LicenseDashboard"));
    // -1 is the limit used when no feature supplies one, the same value the direct getTierLimit
    // call returns below.
    assertEquals(-1, service.getEnvironetTier1Limit());
    assertTrue(service.getLicenseExpiration().isNull());
  }

  @Test
  void stepsBehindTheCheckRunWhenCalled() throws Exception {
    BDriverContainer drivers = new BDriverContainer();
    station.add("Drivers", drivers);
    BTestNetwork flagged = new BTestNetwork();
    // The flag is a dynamic slot added by hand. The network left without it is expected to get it
    // set to false.
    flagged.add("useEnvironetPingMonitor", BBoolean.TRUE);
    drivers.add("Flagged", flagged);
    BTestNetwork plain = new BTestNetwork();
    drivers.add("Plain", plain);
    station.startStation();

    // The alarm-class mask: at steady state the service adds alarm category 99 and puts it in the
    // alarm service's mask.
    assertNotNull(categoryService.getCategory(99));
    assertTrue(alarmService.getCategoryMask().get(99));

    // Licence dashboard: added to the station once.
    callBehindCheck("checkForLicenseDashboard");
    assertTrue(station.get("LicenseDashboard") instanceof BLicenseDashboard);
    // The second call shows the dashboard is not added again.
    callBehindCheck("checkForLicenseDashboard");
    assertEquals(1, station.getChildren(BLicenseDashboard.class).length);

    // Tier limits: no feature, so each falls back to its default.
    Method tierLimit = BEnvironetService.class.getDeclaredMethod("getTierLimit", String.class, Property.class);
    // getTierLimit is private. Reflection runs it on a service whose start never got past the
    // licence check.
    tierLimit.setAccessible(true);
    assertEquals(-1, tierLimit.invoke(service, "tier1.limit", BEnvironetService.environetTier1Limit));

    // Ping-monitor swap: a flagged network gets the Environet monitor, an unflagged one is marked
    // false and keeps the plain monitor.
    BEnvironetPingMonitor.addToStation();
    assertTrue(flagged.getMonitor() instanceof BEnvironetPingMonitor);
    assertEquals(BBoolean.FALSE, plain.get("useEnvironetPingMonitor"));
    assertEquals(BPingMonitor.class, plain.getMonitor().getClass());

    // Task history set-up: the history is created and then found by others.
    new TaskHistory(service);
    // A TaskHistory built from the station must find the history that the service's TaskHistory
    // created.
    assertNotNull(new TaskHistory(station).getHistory());

    // IMDG member on a free loopback port, then the user auth-scheme cache.
    System.setProperty(ImdgManager.SERVER_PORT_PROPERTY, String.valueOf(freePort()));
    // Enabling the server is expected to start the member at once, which initializes ImdgService.
    service.setEnableImdgServer(true);
    assertTrue(ImdgService.isInitialized());
    UserService.updateUserCache();
    assertEquals("DIGEST", ImdgService.getInstance().getMapValue(DistributedMapName.USER_AUTH_SCHEME, "operator"));

    // Link-refresh timer: a relink interval runs the linker periodically (after the one run at
    // steady state has ended).
    long end = System.currentTimeMillis() + 5000;
    while (!service.getThreadStatus().startsWith("completed") && System.currentTimeMillis() < end) Thread.sleep(50);
    // Cleared so the next wait only sees a run started by the relink timer.
    service.setThreadStatus("");
    service.setRelinkInterval(BRelTime.makeSeconds(1));
    end = System.currentTimeMillis() + 5000;
    while (!service.getThreadStatus().startsWith("completed") && System.currentTimeMillis() < end) Thread.sleep(50);
    assertTrue(service.getThreadStatus().startsWith("completed"));
  }

  @Test
  void existingAlarmCategoryIsKeptAndAZeroRelinkIntervalStopsTheLinker() throws Exception {
    BCategory own = new BCategory();
    own.setIndex(99);
    categoryService.add("Mine", own);
    station.startStation();

    // Only the pre-existing category is there: the service does not add a second one with index
    // 99.
    assertEquals(1, categoryService.getCategories().length);
    assertTrue(categoryService.getCategory(99) == own);
    assertTrue(alarmService.getCategoryMask().get(99));

    // With no relink interval the linker runs once at steady state, and not again.
    long end = System.currentTimeMillis() + 5000;
    while (!service.getThreadStatus().startsWith("completed") && System.currentTimeMillis() < end) Thread.sleep(50);
    assertTrue(service.getThreadStatus().startsWith("completed"));
    service.setRelinkInterval(BRelTime.makeSeconds(1));
    // Setting zero right after one second checks that a timer already scheduled is cancelled, not
    // just never started.
    service.setRelinkInterval(BRelTime.make(0));
    service.setThreadStatus("");
    // Longer than the one-second interval, so a timer still running would have set the status.
    Thread.sleep(1500);
    assertEquals("", service.getThreadStatus());
  }

  private void callBehindCheck(String name) throws Exception {
    Method m = BEnvironetService.class.getDeclaredMethod(name);
    m.setAccessible(true);
    m.invoke(service);
  }

  private static int freePort() throws Exception {
    // Port 0 asks the system for a free port. The socket is closed before the port is handed out.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}
