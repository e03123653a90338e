package com.fendenex.environet.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.enums.BLicenseTiers;

import com.tridium.nd.BNiagaraNetwork;

import java.lang.reflect.Method;

import javax.baja.alarm.BAlarmService;
import javax.baja.driver.BDriverContainer;
import javax.baja.email.BEmailService;
import javax.baja.email.BOutgoingAccount;
import javax.baja.control.BNumericWritable;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDate;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The licence dashboard on an unlicensed station (the EnvironetService start refused at its licence
 * check), then its tier checks begun behind that check.
 */
class BLicenseDashboardTest {

  /**
   * A fresh station and service for each test, since the checks disable the service and devices.
   */
  private final BStation station = new BStation();
  private final BEnvironetService service = new BEnvironetService();
  private final BOutgoingAccount account = new BOutgoingAccount();
  private final BDeviceData[] deviceDatas = new BDeviceData[3];
  private BLicenseDashboard dashboard;

  @BeforeEach
  void startStation() {
    BFolder services = new BFolder();
    station.add("Services", services);
    // Keeps the service from starting an IMDG member in this station.
    service.setEnableImdgServer(false);
    services.add("EnvironetService", service);
    services.add("AlarmService", new BAlarmService());
    BEmailService emailService = new BEmailService();
    emailService.add("OutgoingAccount", account);
    services.add("EmailService", emailService);
    BDriverContainer drivers = new BDriverContainer();
    station.add("Drivers", drivers);
    drivers.add("NiagaraNetwork", new BNiagaraNetwork());
    BFolder devices = new BFolder();
    station.add("Devices", devices);
    // Three devices, each with a DeviceData; tier counts and enabledCount below depend on these
    // three.
    for (int i = 0; i < deviceDatas.length; i++) {
      BComponent device = new BComponent();
      devices.add("Device" + i, device);
      deviceDatas[i] = new BDeviceData();
      device.add("DeviceData", deviceDatas[i]);
    }
    station.startStation();
    // The service adds the dashboard behind its licence check; the test adds it the same way.
    dashboard = new BLicenseDashboard();
    station.add("LicenseDashboard", dashboard);
  }

  @AfterEach
  void stopStation() {
    station.stopStation();
  }

  @Test
  void unlicensedStationHasNoFeatureNoLimitAndAnExpiredLicence() {
    assertEquals(BBoolean.FALSE, dashboard.featureIsEnabled(BString.make("environet")));
    // -1 marks a tier with no limit.
    assertEquals(-1.0, limitPoint(BLicenseTiers.tier2), 0);

    dashboard.performLicenseChecks();

    // No licence expiration is known, so the licence counts as expired: the service and every
    // device are disabled, and no update goes to the support address.
    assertFalse(service.getEnabled());
    for (BDeviceData deviceData : deviceDatas) {
      assertFalse(deviceData.getEnabled());
    }
    assertTrue(account.getSentMails().isEmpty());
  }

  @Test
  void licenceNearItsExpiryCountsTheDaysAndMailsTheSupportAddress() {
    // Behind the check the service's start takes the expiration from the licence feature.
    service.setLicenseExpiration(BAbsTime.make(System.currentTimeMillis() + 10 * 86_400_000L));

    dashboard.performLicenseChecks();

    assertTrue(service.getEnabled());
    assertEquals(3, enabledCount());
    BNumericWritable days = (BNumericWritable) dashboard.getPoints().get("daysUntilLicenseExpires");
    assertEquals(10.0, days.getOut().getValue(), 0);
    // Within 30 days of the expiry an update goes to the support address, once.
    assertEquals(1, account.getSentMails().size());
    assertEquals(dashboard.getSupportEmailAddress(), account.getSentMails().get(0).getTo().toString());
    assertEquals(BDate.today(), dashboard.getLastUpdateSent());
    // A second check on the same day sends nothing more, as the last update is already today.
    dashboard.performLicenseChecks();
    assertEquals(1, account.getSentMails().size());
  }

  @Test
  void overTheTierLimitStartsTheGracePeriodThenDisablesTheExcess() throws Exception {
    // Behind the check the service's start takes the tier limit from the licence feature.
    service.setEnvironetTier2Limit(1);

    assertTrue(setTierValues(BLicenseTiers.tier2));
    assertEquals(3.0, dashboard.getEnabledPoint(BLicenseTiers.tier2).getOut().getValue(), 0);
    assertEquals(3.0, dashboard.getTotalPoint(BLicenseTiers.tier2).getOut().getValue(), 0);
    // The grace period runs 30 days from today.
    assertEquals(BDate.today().add(30), dashboard.getGracePeriodExpiration());
    assertEquals(3, enabledCount());

    // Once the grace period has ended, the devices beyond the limit are disabled.
    dashboard.setGracePeriodExpiration(BDate.today().add(-1));
    setTierValues(BLicenseTiers.tier2);
    // The 2 devices beyond the limit of 1 are disabled, leaving 1.
    assertEquals(1, enabledCount());
  }

  @Test
  void exactlyAtTheTierLimitIsNotOver() throws Exception {
    service.setEnvironetTier2Limit(3);

    // 3 enabled against a limit of 3 is not over, so no grace period starts.
    assertFalse(setTierValues(BLicenseTiers.tier2));
    assertTrue(dashboard.getGracePeriodExpiration().isNull());
    assertEquals(3, enabledCount());
  }

  private boolean setTierValues(BLicenseTiers tier) throws Exception {
    // Called by reflection because the method is private; it returns true when the tier is over
    // its limit.
    Method m = BLicenseDashboard.class.getDeclaredMethod("setTierValues", BLicenseTiers.class);
    m.setAccessible(true);
    return (Boolean) m.invoke(dashboard, tier);
  }

  private double limitPoint(BLicenseTiers tier) {
    return ((BNumericWritable) dashboard.getPoints().get(tier.getLimitPointName())).getOut().getValue();
  }

  private int enabledCount() {
    int n = 0;
    for (BDeviceData deviceData : deviceDatas) {
      if (deviceData.getEnabled()) n++;
    }
    return n;
  }
}
