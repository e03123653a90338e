package com.fendenex.environet.license;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.enums.BAlarmSummaryValue;
import com.fendenex.environet.enums.BLicenseTiers;
import com.fendenex.environet.ext.BNumericIntervalCovHistoryExt;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.snmp.LicensedComponent;
import com.fendenex.environet.util.LicenseUtils;
import com.fendenex.environet.util.PointUtils;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraProxyExt;

import java.util.List;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.fault.BEnumFaultAlgorithm;
import javax.baja.alarm.ext.fault.BOutOfRangeFaultAlgorithm;
import javax.baja.alarm.ext.fault.BStatusFaultAlgorithm;
import javax.baja.alarm.ext.offnormal.BEnumChangeOfStateAlgorithm;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.alarm.ext.offnormal.BStatusAlgorithm;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BPointExtension;
import javax.baja.control.BStringPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.BDriverContainer;
import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.email.BTextPart;
import javax.baja.history.ext.BBooleanCovHistoryExt;
import javax.baja.history.ext.BEnumCovHistoryExt;
import javax.baja.history.ext.BStringCovHistoryExt;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseManager;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDate;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;

/**
 * BLicenseDashboard is component that will perform checks and give dashboard
 * info for license checks.  It will send out emails with updates to the
 * support address when an update is due.  An email will also be sent when
 * the limit is passed.
 */
public class BLicenseDashboard extends BWbPlugin {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Slot for the {@code serviceContractExpiration} property. 
   * @see #getServiceContractExpiration
   * @see #setServiceContractExpiration
   */
  public static final Property serviceContractExpiration = newProperty(0, BAbsTime.NULL, null);

  /** Get the {@code serviceContractExpiration} property. 
   * @see #serviceContractExpiration 
   */
  public BAbsTime getServiceContractExpiration() { return (BAbsTime)get(serviceContractExpiration); }

  /** Set the {@code serviceContractExpiration} property. 
   * @see #serviceContractExpiration 
   */
  public void setServiceContractExpiration(BAbsTime v) { set(serviceContractExpiration, v, null); }

  /** Slot for the {@code supportEmailAddress} property. 
   * @see #getSupportEmailAddress
   * @see #setSupportEmailAddress
   */
  public static final Property supportEmailAddress = newProperty(0, new String("licensing@vendor.example"), null);

  /** Get the {@code supportEmailAddress} property. 
   * @see #supportEmailAddress 
   */
  public String getSupportEmailAddress() { return getString(supportEmailAddress); }

  /** Set the {@code supportEmailAddress} property. 
   * @see #supportEmailAddress 
   */
  public void setSupportEmailAddress(String v) { setString(supportEmailAddress, v, null); }

  /** Slot for the {@code deviceLimitWarnThreshold} property. 
   * @see #getDeviceLimitWarnThreshold
   * @see #setDeviceLimitWarnThreshold
   */
  public static final Property deviceLimitWarnThreshold = newProperty(0, 5, null);

  /** Get the {@code deviceLimitWarnThreshold} property. 
   * @see #deviceLimitWarnThreshold 
   */
  public int getDeviceLimitWarnThreshold() { return getInt(deviceLimitWarnThreshold); }

  /** Set the {@code deviceLimitWarnThreshold} property. 
   * @see #deviceLimitWarnThreshold 
   */
  public void setDeviceLimitWarnThreshold(int v) { setInt(deviceLimitWarnThreshold, v, null); }

  /** Slot for the {@code lastUpdateSent} property. 
   * @see #getLastUpdateSent
   * @see #setLastUpdateSent
   */
  public static final Property lastUpdateSent = newProperty(5, BDate.NULL, null);

  /** Get the {@code lastUpdateSent} property. 
   * @see #lastUpdateSent 
   */
  public BDate getLastUpdateSent() { return (BDate)get(lastUpdateSent); }

  /** Set the {@code lastUpdateSent} property. 
   * @see #lastUpdateSent 
   */
  public void setLastUpdateSent(BDate v) { set(lastUpdateSent, v, null); }

  /** Slot for the {@code gracePeriodExpiration} property. 
   * @see #getGracePeriodExpiration
   * @see #setGracePeriodExpiration
   */
  public static final Property gracePeriodExpiration = newProperty(5, BDate.NULL, null);

  /** Get the {@code gracePeriodExpiration} property. 
   * @see #gracePeriodExpiration 
   */
  public BDate getGracePeriodExpiration() { return (BDate)get(gracePeriodExpiration); }

  /** Set the {@code gracePeriodExpiration} property. 
   * @see #gracePeriodExpiration 
   */
  public void setGracePeriodExpiration(BDate v) { set(gracePeriodExpiration, v, null); }

  /** Slot for the {@code performLicenseChecks} action. 
   * @see #performLicenseChecks() 
   */
  public static final Action performLicenseChecks = newAction(0, null);

  /** Invoke the {@code performLicenseChecks} action. 
   * @see #performLicenseChecks 
   */
  public void performLicenseChecks() { invoke(performLicenseChecks, null, null); }

  /** Slot for the {@code subscribeAll} action. 
   * @see #subscribeAll() 
   */
  public static final Action subscribeAll = newAction(0, null);

  /** Invoke the {@code subscribeAll} action. 
   * @see #subscribeAll 
   */
  public void subscribeAll() { invoke(subscribeAll, null, null); }

  /** Slot for the {@code unsubscribeAll} action. 
   * @see #unsubscribeAll() 
   */
  public static final Action unsubscribeAll = newAction(0, null);

  /** Invoke the {@code unsubscribeAll} action. 
   * @see #unsubscribeAll 
   */
  public void unsubscribeAll() { invoke(unsubscribeAll, null, null); }

  /** Slot for the {@code featureIsEnabled} action. 
   * @see #featureIsEnabled(BString featureName) 
   */
  public static final Action featureIsEnabled = newAction(4, BString.DEFAULT, null);

  /** Invoke the {@code featureIsEnabled} action. 
   * @see #featureIsEnabled 
   */
  public BBoolean featureIsEnabled(BString featureName) { return (BBoolean)invoke(featureIsEnabled, featureName, null); }

  //.
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  
  // type needs to be init before cx or lex
  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BLicenseDashboard.class);

  // Lexicon lookups use a null Context
  private static Context cx = null;
  /**
   * The lexicon is built in a static initializer from TYPE, so TYPE must be declared above this
   * line or it is still null here.
   */
  private static final Lexicon lex = Lexicon.make(TYPE.getModule(), cx);

  /**
   * This is written by stationStarted and read on subscriber threads.
   */
  private boolean processSubscriberEvent = false;

  private static final String POINTS = "points";
  private static final String LICENSE_DASHBOARD_ALARM_SOURCE_NAME = "License Dashboard";
  private static final String DAYS_UNTIL_LICENSE_EXPIRES = "daysUntilLicenseExpires";

  private static final String ALARM_EXT_90_DAYS = "AlarmExt_90_Days";
  private static final String ALARM_EXT_60_DAYS = "AlarmExt_60_Days";
  private static final String ALARM_EXT_30_DAYS = "AlarmExt_30_Days";
  private static final String ALARM_EXT_1_WEEK = "AlarmExt_1_Week";
  private static final String ALARM_EXT_1_DAY = "AlarmExt_1_Day";

  private static final double WARNING_LOAD_LIMIT = 100.0;
  /**
   * The alarm limit sits just above the warning limit. A load of exactly 100% (enabled equals
   * limit) raises only the warning, and any excess device pushes the load past 100.1 and raises
   * the alarm.
   */
  private static final double ALARM_LOAD_LIMIT   = 100.1;

  private static final long CHECK_INTERVAL_MILLIS = 5000L;
  private static final int SCHEDULE_INTERVAL_SECS = 5;

  private Clock.Ticket ticket = null;

  // Id of the thread running the license check; subscriber events raised
  // on that thread are ignored.
  private long licenseCheckThreadId = -1;
  private LimitSubscriber limitSubscriber;
  /////////////////////////////////////////////////////////////////////////
  // LifeCycle
  /////////////////////////////////////////////////////////////////////////

  @Override
  public void started() {
    // Add the point folder if not present
    if (this.get(POINTS) == null) {
      this.add(POINTS, new BFolder());
    }

    // Tiers are visited by ordinal from 0 up to the range length. The enforced tiers get their
    // point set, and the non-enforced ones have any old points removed.
    for (int i = 0; i < BLicenseTiers.tier1.getRange().getOrdinals().length; i++) {
      BLicenseTiers tier = BLicenseTiers.make(i);

      // Add point for this tier if not present
      if (tier.isEnforced()) {
        addLimitPoints(tier);
      } else {
        removeLimitPoints(tier);
      }
    }

    updateLimits();
    addDaysUntilExpirationPoint();

    limitSubscriber = new LimitSubscriber();
    BComponent subscribeRoot = Sys.getStation();

    limitSubscriber.subscribeToComponents(subscribeRoot);
  }

  
  public void stationStarted() {
    processSubscriberEvent = true;
    submitTicketForCheck();
  }

  @Override
  public void atSteadyState() {
    scheduleLicenseChecks();
  }

  private void scheduleLicenseChecks() {
    // This daily periodic check runs alongside the one-shot checks triggered by events.
    Clock.schedulePeriodically(this, BRelTime.makeDays(1), performLicenseChecks, null);
  }

  private synchronized void submitTicketForCheck() {
    // At most one pending one-shot check at a time. A burst of add, remove or enable events within
    // the 5-second window collapses into a single check.
    if ((this.ticket == null) || this.ticket.isExpired()) {
      this.ticket = Clock.schedule(this, BRelTime.makeSeconds(SCHEDULE_INTERVAL_SECS), performLicenseChecks, null);
      EnvironetLogging.coreMessage(this,
                                   String.format("Scheduled licensing check to run in %d seconds.", SCHEDULE_INTERVAL_SECS));
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // Points
  /////////////////////////////////////////////////////////////////////////

  public BFolder getPoints() {
    BFolder folder;

    if (this.get(POINTS) != null) {
      folder = (BFolder) this.get(POINTS);
    } else {
      folder = new BFolder();
      this.add(POINTS, folder);
      folder = (BFolder) this.get(POINTS);
    }

    return folder;
  }

  private void addLimitPoints(BLicenseTiers licenseTier) {
    BFacets facets = BFacets.make("precision", BInteger.make(0));

    BFolder points = getPoints();

    // Add the enabled, total, limit and load points of the tier if missing
    if (points.get(licenseTier.getEnabledPointName()) == null) {
      BNumericWritable enabledPoint = new BNumericWritable();
      addPoint(licenseTier.getEnabledPointName(), enabledPoint, facets);
    }

    if (points.get(licenseTier.getTotalPointName()) == null) {
      BNumericWritable totalPoint = new BNumericWritable();
      addPoint(licenseTier.getTotalPointName(), totalPoint, facets);
    }

    if (points.get(licenseTier.getLimitPointName()) == null) {
      BNumericWritable limitPoint = new BNumericWritable();
      addPoint(licenseTier.getLimitPointName(), limitPoint, facets);
    }

    BNumericWritable loadPoint = (BNumericWritable) points.get(licenseTier.getLoadPointname());
    if (loadPoint == null) {
      loadPoint = new BNumericWritable();
      facets = BFacets.make(facets, "units", BUnit.getUnit("percent"));
      addPoint(licenseTier.getLoadPointname(), loadPoint, facets);
      loadPoint = (BNumericWritable) points.get(licenseTier.getLoadPointname());
    }
    updateLoadPointExts(loadPoint, licenseTier);
    updateEnabledPointExts(getEnabledPoint(licenseTier), licenseTier);
  }

  private void removeLimitPoints(BLicenseTiers licenseTier) {
    BFolder points = getPoints();

    // Remove the enabled, total, limit and load points of the tier if present
    if (points.get(licenseTier.getEnabledPointName()) != null) {
      points.remove(licenseTier.getEnabledPointName());
    }

    if (points.get(licenseTier.getTotalPointName()) != null) {
      points.remove(licenseTier.getTotalPointName());
    }

    if (points.get(licenseTier.getLimitPointName()) != null) {
      points.remove(licenseTier.getLimitPointName());
    }

    if (points.get(licenseTier.getLoadPointname()) != null) {
      points.remove(licenseTier.getLoadPointname());
    }
  }


  /**
   * This method will update the WarningExt and AlarmExt for the load point.
   *
   * @param loadPoint BNumericWritable of the loadPoint
   * @param tier the license tier of the load point
   */
  private void updateLoadPointExts(BNumericPoint loadPoint, BLicenseTiers tier) {
    BComponentSpace space = Environet.getSysComponentSpace(this);
    // tier4 and points get no load limits or messages, so their load extensions keep the infinite
    // limits from addPoint and never go offnormal.
    if (!tier.equals(BLicenseTiers.tier4) && !tier.equals(BLicenseTiers.points)) {
      //setup loadAlarmExt
      int limit = LicenseUtils.getEnvironetLicenseLimit(tier, space);
      String tierTextKey = "license." + tier.getTag() + ".label";
      String tierText = lex.getText(tierTextKey);

      //setup warningExt
      BAlarmSourceExt warningExt = (BAlarmSourceExt) loadPoint.get("WarningExt");

      BOutOfRangeAlgorithm warningOutOfRangeAlgorithm = (BOutOfRangeAlgorithm) warningExt.getOffnormalAlgorithm();
      warningOutOfRangeAlgorithm.setHighLimit(WARNING_LOAD_LIMIT);
      warningOutOfRangeAlgorithm.getLimitEnable().setHighLimitEnable(true);
      warningExt.setHyperlinkOrd(getSlotPathOrd());

      String warningOffNormalMessage = lex.getText("license.loadWarningMessage", new Object[] {tierText});
      updateAlarmExtOffnormalMessage(warningExt, warningOffNormalMessage);

      String warningToNormalMessage = lex.getText("license.loadWarningToNormal.message", new Object[] {tierText});
      updateAlarmExtToNormalMessage(warningExt, warningToNormalMessage);

      //setup alarmExt
      BAlarmSourceExt alarmExt = (BAlarmSourceExt) loadPoint.get("AlarmExt");

      BOutOfRangeAlgorithm outOfRangeAlgorithm = (BOutOfRangeAlgorithm) alarmExt.getOffnormalAlgorithm();
      outOfRangeAlgorithm.setHighLimit(ALARM_LOAD_LIMIT);
      outOfRangeAlgorithm.getLimitEnable().setHighLimitEnable(true);
      alarmExt.setHyperlinkOrd(getSlotPathOrd());

      List<BOrd> devices = LicenseUtils.getDevicesInExcess(tier, getComponentSpace());
      String alarmExtMessage = tierText;
      alarmExtMessage += " " + lex.getText("license.limitExceeded.message") + "\n";
      // The message shows the limit, the enabled count, the grace date and the excess devices as
      // they are when this runs, so it is rebuilt on every over-limit check.
      alarmExtMessage += lex.getText(tierTextKey) + " " + lex.getText("license.licenseLimit.label") + " = " + limit + "\n";
      alarmExtMessage += lex.getText(tierTextKey) + " " + lex.getText("license.enabledDevices.label") + " = " +
          LicenseUtils.getDeviceCount(tier.getTag(), space, true) + "\n";
      alarmExtMessage += lex.getText("license.devicesToBeDisabled.message", new Object[] {getGracePeriodExpiration()});
      alarmExtMessage += "\n\n";
      for (BOrd deviceOrd : devices) {
        alarmExtMessage += "  " + deviceOrd + "\n";
      }
      updateAlarmExtOffnormalMessage(alarmExt, alarmExtMessage);

      String normalAlarmMessage = lex.getText(tierTextKey);
      normalAlarmMessage += " " + lex.getText("license.alarmReturn.message");
      updateAlarmExtToNormalMessage(alarmExt, normalAlarmMessage);
    }
  }

  private void updateEnabledPointExts(BNumericPoint enabledPoint, BLicenseTiers tier) {
    BComponentSpace space = Environet.getSysComponentSpace(this);
    int threshold = getDeviceLimitWarnThreshold();
    int limit = LicenseUtils.getEnvironetLicenseLimit(tier, space);
    String tierTextKey = "license." + tier.getTag() + ".label";
    String tierText = lex.getText(tierTextKey);

    BAlarmSourceExt warningExt = (BAlarmSourceExt) enabledPoint.get("WarningExt");
    BOutOfRangeAlgorithm warningOutOfRangeAlgorithm = (BOutOfRangeAlgorithm) warningExt.getOffnormalAlgorithm();
    // The early warning applies only when the threshold leaves room below the limit. For example,
    // limit 20 and threshold 5 warn above 15 enabled devices. A limit of 1 or less, a threshold of
    // 0 or less, or a threshold at or above the limit turns the high limit off.
    if ((limit > 1) && (threshold > 0) && (threshold < limit)) {
      warningOutOfRangeAlgorithm.setHighLimit(limit - threshold);
      warningOutOfRangeAlgorithm.getLimitEnable().setHighLimitEnable(true);

      String warningOffNormalMessage = String.format("%d device availability threshold for %s has been exceeded",
                                                     threshold, tierText);
      updateAlarmExtOffnormalMessage(warningExt, warningOffNormalMessage);

      String warningToNormalMessage = String.format("%d device availability threshold for %s is now within limit",
                                                    threshold, tierText);
      updateAlarmExtToNormalMessage(warningExt, warningToNormalMessage);

    } else {
      warningOutOfRangeAlgorithm.getLimitEnable().setHighLimitEnable(false);
    }

    warningExt.setHyperlinkOrd(getSlotPathOrd());
  }

  private void addDaysUntilExpirationPoint() {
    BFolder points = (BFolder) this.get(POINTS);
    BNumericWritable expDaysPoint = (BNumericWritable) points.get(DAYS_UNTIL_LICENSE_EXPIRES);
    // The expiration alarms are built only when the point is first created. Later starts change
    // only their offnormal text, in updateLimits.
    if (expDaysPoint == null) {
      expDaysPoint = new BNumericWritable();
      points.add(DAYS_UNTIL_LICENSE_EXPIRES, expDaysPoint);

      // Get the license expiration date
      BEnvironetService environetService = Environet.getRemoteService(this);
      BDate licenseExpiration = BDate.make(environetService.getLicenseExpiration());

      // 90 day alarm
      if (expDaysPoint.get(ALARM_EXT_90_DAYS) == null) {
        BAlarmSourceExt alarmExt90 = new BAlarmSourceExt();
        alarmExt90.setHyperlinkOrd(getSlotPathOrd());
        alarmExt90.setToOffnormalText(BFormat.make(lex.getText("license.90DayAlarmMessage") + " " + licenseExpiration.toString()));
        // This replaces the algorithms on the new extension, so the low limit must be set after
        // this call or it would be discarded.
        setAlarmSourceExtAlgorithms(alarmExt90, expDaysPoint);

        BOutOfRangeAlgorithm outOfRangeAlgorithm = (BOutOfRangeAlgorithm) alarmExt90.getOffnormalAlgorithm();
        // The low limit alarms once fewer than 90 days remain. The 60, 30, 7 and 1 day extensions
        // work the same way, so several alarms are active together near expiry.
        outOfRangeAlgorithm.setLowLimit(90.0);
        outOfRangeAlgorithm.getLimitEnable().setLowLimitEnable(true);

        expDaysPoint.add(ALARM_EXT_90_DAYS, alarmExt90);
      }

      // 60 day alarm
      if (expDaysPoint.get(ALARM_EXT_60_DAYS) == null) {
        BAlarmSourceExt alarmExt60 = new BAlarmSourceExt();
        alarmExt60.setHyperlinkOrd(getSlotPathOrd());
        alarmExt60.setToOffnormalText(BFormat.make(lex.getText("license.60DayAlarmMessage") + " " + licenseExpiration.toString()));
        setAlarmSourceExtAlgorithms(alarmExt60, expDaysPoint);

        BOutOfRangeAlgorithm outOfRangeAlgorithm = (BOutOfRangeAlgorithm) alarmExt60.getOffnormalAlgorithm();
        outOfRangeAlgorithm.setLowLimit(60.0);
        outOfRangeAlgorithm.getLimitEnable().setLowLimitEnable(true);

        expDaysPoint.add(ALARM_EXT_60_DAYS, alarmExt60);
      }

      // 30 day alarm
      if (expDaysPoint.get(ALARM_EXT_30_DAYS) == null) {
        BAlarmSourceExt alarmExt30 = new BAlarmSourceExt();
        alarmExt30.setHyperlinkOrd(getSlotPathOrd());
        alarmExt30.setToOffnormalText(BFormat.make(lex.getText("license.30DayAlarmMessage") + " " + licenseExpiration.toString()));
        setAlarmSourceExtAlgorithms(alarmExt30, expDaysPoint);

        BOutOfRangeAlgorithm outOfRangeAlgorithm = (BOutOfRangeAlgorithm) alarmExt30.getOffnormalAlgorithm();
        outOfRangeAlgorithm.setLowLimit(30.0);
        outOfRangeAlgorithm.getLimitEnable().setLowLimitEnable(true);

        expDaysPoint.add(ALARM_EXT_30_DAYS, alarmExt30);
      }

      // 1 week alarm
      if (expDaysPoint.get(ALARM_EXT_1_WEEK) == null) {
        BAlarmSourceExt alarmExt1Week = new BAlarmSourceExt();
        alarmExt1Week.setHyperlinkOrd(getSlotPathOrd());
        alarmExt1Week.setToOffnormalText(BFormat.make(lex.getText("license.1WeekAlarmMessage") + " " + licenseExpiration.toString()));
        setAlarmSourceExtAlgorithms(alarmExt1Week, expDaysPoint);

        BOutOfRangeAlgorithm outOfRangeAlgorithm = (BOutOfRangeAlgorithm) alarmExt1Week.getOffnormalAlgorithm();
        outOfRangeAlgorithm.setLowLimit(7.0);
        outOfRangeAlgorithm.getLimitEnable().setLowLimitEnable(true);

        expDaysPoint.add(ALARM_EXT_1_WEEK, alarmExt1Week);
      }

      // 1 day alarm
      if (expDaysPoint.get(ALARM_EXT_1_DAY) == null) {
        BAlarmSourceExt alarmExt1 = new BAlarmSourceExt();
        alarmExt1.setHyperlinkOrd(getSlotPathOrd());
        alarmExt1.setToOffnormalText(BFormat.make(lex.getText("license.1DayAlarmMessage") + " " + licenseExpiration.toString()));
        setAlarmSourceExtAlgorithms(alarmExt1, expDaysPoint);

        BOutOfRangeAlgorithm outOfRangeAlgorithm = (BOutOfRangeAlgorithm) alarmExt1.getOffnormalAlgorithm();
        outOfRangeAlgorithm.setLowLimit(1.0);
        outOfRangeAlgorithm.getLimitEnable().setLowLimitEnable(true);

        expDaysPoint.add(ALARM_EXT_1_DAY, alarmExt1);
      }

    }

    // StatExt is checked outside the creation block so that an existing days point that lacks one
    // still gets it.
    if (expDaysPoint.get("StatExt") == null) {
      BStatExt statExt = new BStatExt();
      expDaysPoint.add("StatExt", statExt);
    }
  }

  private long getLicenseCheckThreadId() {
    return licenseCheckThreadId;
  }

  private void setLicenseCheckThreadId(long licenseCheckThreadId) {
    this.licenseCheckThreadId = licenseCheckThreadId;
  }

  /**
   * Don't call this method directly, use the action
   * PerformLicenseChecks
   */
  public synchronized void doPerformLicenseChecks() {
    // Subscriber events caused by this check must not schedule another check
    setLicenseCheckThreadId(Thread.currentThread().getId());

    // Get the license expiration date
    BEnvironetService environetService = Environet.getRemoteService(this);
    BDate licenseExpiration = BDate.make(environetService.getLicenseExpiration());

    // Calculate how much license time remains
    int daysUntilExpiration = BDate.today().delta(licenseExpiration);
    boolean sendOverLimitEmail = false;

    // disable the service and all devices if the license expired
    if (BDate.today().isAfter(licenseExpiration)) {
      environetService.setEnabled(false);
      BComponentSpace space = Environet.getSysComponentSpace(this);
      LicenseUtils.disableAllDevices(space);
    } else {
      // Update count point
      BNumericWritable expDaysPoint = (BNumericWritable) getPoints().get(DAYS_UNTIL_LICENSE_EXPIRES);
      expDaysPoint.set(BDouble.make(daysUntilExpiration));
      // make sure the BDeviceData is enabled.  the deviceData.enabled should
      // match the device.enabled
      LicenseUtils.enableDeviceDatasWithEnabledPoints(Environet.getSysComponentSpace(this));


      // This method sets the tier type for all Niagara devices
      LicenseUtils.setTierOnNiagaraDevices(Environet.getSysComponentSpace(this));
      // Update the enabled and total device statistics
      for (int i = 0; i < BLicenseTiers.tier1.getRange().getOrdinals().length; i++) {
        BLicenseTiers tier = BLicenseTiers.make(i);
        if (tier.isEnforced()) {
          if (setTierValues(tier)) {
            sendOverLimitEmail = true;
          }
        }
      }
    }

    // Send an update if none was sent yet or the last one is more than 30 days old
    if ((getLastUpdateSent() == BDate.NULL) || (getLastUpdateSent().delta(BDate.today()) > 30)) {
      if (shouldUpdatesBeSentToGeist()) {
        sendUpdatesToGeist(false);
      }
    }

    if (sendOverLimitEmail) {
      sendUpdatesToGeist(true);
    }

    // Allow subscriber events to schedule checks again
    setLicenseCheckThreadId(-1);
  }


  public BBoolean doFeatureIsEnabled(BString feature) {

    String featureStr = feature.getString();
    BBoolean isEnabled = BBoolean.FALSE;

    LicenseManager manager = Sys.getLicenseManager();
    if (manager == null) {
      EnvironetLogging.coreError(this, "License Manager not found");
      return isEnabled;
    }

    Feature f;
    String[] propList;
    try {
      // Exceptions inside this block return false. Only a missing license manager and unexpected
      // exceptions are logged as errors.
      f = manager.getFeature("Geist", featureStr);
      if ((f == null) || f.isExpired()) {
        return isEnabled;
      }
      propList = f.list();
    } catch (FeatureNotLicensedException e) {
      return isEnabled;
    } catch (Exception ex) {
      String eName = ex.getClass().getName();
      String eMess = ex.getMessage() + "";
      String mess = String.format("Exception %s encountered while getting license feature '%s' : %s", eName, featureStr,
                                  eMess);
      EnvironetLogging.coreError(this, mess);
      return isEnabled;
    }


    // A feature with no properties counts as disabled.
    if ((propList == null) || (propList.length == 0))
      return isEnabled;
    boolean propFound = false;
    for (String prop : propList) {
      try {
        // The feature counts as enabled when any property reads as boolean true. Properties that
        // fail to read are skipped, and the result stays false unless a later one is true.
        boolean value = f.getb(prop, false);
        if (value == true) {
          isEnabled = BBoolean.TRUE;
          propFound = true;
          String mess = String.format("License feature %s is enabled due to true on property: %s", featureStr, prop);
          EnvironetLogging.coreTrace(this, mess);
          break;
        }
      } catch (Exception ex) {
        isEnabled = BBoolean.FALSE;
      }

    }

    if (propFound == false) {
      String mess = String.format("No boolean property found on license feature: %s", featureStr);
      EnvironetLogging.coreTrace(this, mess);
    }

    return isEnabled;
  }

  private boolean shouldUpdatesBeSentToGeist() {
    BComponentSpace space = Environet.getSysComponentSpace(this);
    // bail early if any device limit has been hit
    for (int i = 0; i < BLicenseTiers.points.getRange().getOrdinals().length; i++) {
      BLicenseTiers tier = BLicenseTiers.make(i);
      int tierLimit = LicenseUtils.getEnvironetLicenseLimit(tier.getTag(), space);
      // A limit of -1 or lower is skipped as having no limit. A tier counts as hit when its total
      // devices, enabled or not, reach the limit.
      if ((tierLimit > -1) && (LicenseUtils.getDeviceCount(tier.getTag(), space, false) >= tierLimit)) {
        return true;
      }
    }
    // bail early if the license is within 30 days of expiration
    BEnvironetService environetService = Environet.getRemoteService(this);
    // These checks apply only when the dates are set. Each is true from 30 days before the date
    // onward, including after it has passed, because delta is then negative.
    if ((environetService.getLicenseExpiration() != BAbsTime.NULL) &&
        (BDate.today().delta(BDate.make(environetService.getLicenseExpiration())) <= 30)) {
      return true;
    }
    if ((getServiceContractExpiration() != BAbsTime.NULL) &&
        (BDate.today().delta(BDate.make(getServiceContractExpiration())) <= 30)) {
      return true;
    }
    return false;
  }

  private void sendUpdatesToGeist(boolean overLimitEmail) {
    BComponentSpace space = Environet.getSysComponentSpace(this);
    BEmail email = new BEmail();
    // The support address serves as both sender and recipient.
    email.setTo(BEmailAddressList.make(getSupportEmailAddress()));
    email.setFrom(BEmailAddress.make(getSupportEmailAddress()));

    // Grab the station name for more useful SMTP messages
    BNiagaraNetwork niagaraNetwork = Environet.getNiagaraNetwork(this);
    // Without a Niagara network the station name is left empty and the subject carries only the
    // lexicon text.
    String stationName = "";
    if (niagaraNetwork != null) {
      stationName = niagaraNetwork.getLocalStation().getStationName();
    }

    if (overLimitEmail) {
      email.setSubject(lex.getText("license.geistEmail.overlimit.subject") + " " + stationName);
    } else {
      email.setSubject(lex.getText("license.geistEmail.subject") + " " + stationName);
    }

    // Construct the email body
    StringBuilder body = new StringBuilder();
    body.append(lex.getText("license.hostId.label") + ": " + Environet.getHostId(this) + "\n\n");
    BEnvironetService environetService = Environet.getRemoteService(this);
    body.append(lex.getText("license.licenseExpirationDate.label") + ": " +
                    BDate.make(environetService.getLicenseExpiration()) + "\n\n");

    body.append(
            lex.getText("license.serviceContractExpiration.label") + ": " + BDate.make(getServiceContractExpiration()) +
                "\n\n");

    for (int i = 0; i < BLicenseTiers.tier1.getRange().getOrdinals().length; i++) {
      BLicenseTiers tier = BLicenseTiers.make(i);
      body.append(tier.getDisplayTag(cx) + ": ");
      body.append(lex.getText("license.enabledDevices.label") + " = " +
                      LicenseUtils.getDeviceCount(tier.getTag(), space, true));
      body.append(", " + lex.getText("license.totalDevices.label") + " = " +
                      LicenseUtils.getDeviceCount(tier.getTag(), space, false));
      body.append(", " + lex.getText("license.licenseLimit.label") + " = " +
                      LicenseUtils.getEnvironetLicenseLimit(tier.getTag(), space) + "\n\n");
    }

    email.setBody(new BTextPart(body.toString()));

    email.send();

    // The send time is recorded even for over-limit emails, which pushes back the next routine
    // 30-day update.
    setLastUpdateSent(BDate.today());
  }

  private void updateLimits() {
    BEnvironetService environetService = Environet.getRemoteService(this);

    BComponentSpace space = Environet.getSysComponentSpace(this);

    for (int i = 0; i < BLicenseTiers.tier1.getRange().getOrdinals().length; i++) {
      BLicenseTiers tier = BLicenseTiers.make(i);

      // Tiers without a limit point, such as non-enforced ones, are skipped.
      BNumericWritable tierLimitPoint = getLimitPoint(tier);
      if (tierLimitPoint != null) {
        tierLimitPoint.set(BDouble.make(LicenseUtils.getEnvironetLicenseLimit(tier, space)));
      }
    }

    //update the messages of the license expiration alarms
    BNumericWritable daysUntilExpiresPoint = (BNumericWritable) getPoints().get(DAYS_UNTIL_LICENSE_EXPIRES);
    BDate licenseExpiration = BDate.make(environetService.getLicenseExpiration());
    if (daysUntilExpiresPoint != null) {
      // 90 day alarm
      BAlarmSourceExt alarmExt90 = (BAlarmSourceExt) daysUntilExpiresPoint.get(ALARM_EXT_90_DAYS);
      updateAlarmExtOffnormalMessage(alarmExt90,
                                     lex.getText("license.90DayAlarmMessage") + " " + licenseExpiration.toString());

      // 60 day alarm
      BAlarmSourceExt alarmExt60 = (BAlarmSourceExt) daysUntilExpiresPoint.get(ALARM_EXT_60_DAYS);
      updateAlarmExtOffnormalMessage(alarmExt60,
                                     lex.getText("license.60DayAlarmMessage") + " " + licenseExpiration.toString());

      // 30 day alarm
      BAlarmSourceExt alarmExt30 = (BAlarmSourceExt) daysUntilExpiresPoint.get(ALARM_EXT_30_DAYS);
      updateAlarmExtOffnormalMessage(alarmExt30,
                                     lex.getText("license.30DayAlarmMessage") + " " + licenseExpiration.toString());

      // 1 week alarm
      BAlarmSourceExt alarmExt1Week = (BAlarmSourceExt) daysUntilExpiresPoint.get(ALARM_EXT_1_WEEK);
      updateAlarmExtOffnormalMessage(alarmExt1Week,
                                     lex.getText("license.1WeekAlarmMessage") + " " + licenseExpiration.toString());

      // 1 day alarm
      BAlarmSourceExt alarmExt1 = (BAlarmSourceExt) daysUntilExpiresPoint.get(ALARM_EXT_1_DAY);
      updateAlarmExtOffnormalMessage(alarmExt1,
                                     lex.getText("license.1DayAlarmMessage") + " " + licenseExpiration.toString());
    }
  }

  private void updateAlarmExtOffnormalMessage(BAlarmSourceExt alarmExt, String message) {
    if (alarmExt != null) {
      alarmExt.setToOffnormalText(BFormat.make(message));
    }
  }

  private void updateAlarmExtToNormalMessage(BAlarmSourceExt alarmExt, String message) {
    if (alarmExt != null) {
      alarmExt.setToNormalText(BFormat.make(message));
    }
  }

  private boolean setTierValues(BLicenseTiers licenseTier) {
    BComponentSpace space = Environet.getSysComponentSpace(this);

    // Update enabled device count point
    int enabledCount = LicenseUtils.getDeviceCount(licenseTier.getTag(), space, true);
    BNumericWritable enabledPoint = getEnabledPoint(licenseTier);
    enabledPoint.set(BDouble.make(enabledCount));

    // Update total device count point
    int totalCount = LicenseUtils.getDeviceCount(licenseTier.getTag(), space, false);
    BNumericWritable totalPoint = getTotalPoint(licenseTier);
    totalPoint.set(BDouble.make(totalCount));

    // Update load point as the percentage of the license limit in use
    double limitCount = LicenseUtils.getEnvironetLicenseLimit(licenseTier.getTag(), space);
    double load = 0;
    // A limit of 0 or less leaves the load at 0, which avoids dividing by zero. For example, 12
    // enabled of 10 allowed gives a load of 120.
    if (limitCount > 0) {
      load = ((double) enabledCount / limitCount) * 100.0;
    }

    BNumericWritable loadPoint = getLoadPoint(licenseTier);
    BAlarmSourceExt warningExt = (BAlarmSourceExt) loadPoint.get("AlarmExt");
    // The alarm state is read before the new load is written. The return value can then tell a
    // fresh overage from one whose alarm is already active.
    boolean inAlarm = warningExt.getAlarmState().isInAlarm();

    loadPoint.set(BDouble.make(load));

    updateEnabledPointExts(enabledPoint, licenseTier);

    //If over the limit of devices, a 30 day grace period is started.
    //The caller sends an email to the support address to inform
    //of the overage
    int limit = LicenseUtils.getEnvironetLicenseLimit(licenseTier.getTag(), space);
    boolean overLimit = false;
    // The grace period and disabling apply only to tiers with a positive limit and more enabled
    // devices than that limit. Being exactly at the limit does not count as over.
    if ((limit > 0) && (enabledCount > limit) && licenseTier.isEnforced()) {
      overLimit = true;
      //update the alarm messages of the loadPoint
      updateLoadPointExts(loadPoint, licenseTier);

      //initialize the grace period expiration, if neccessary
      if (getGracePeriodExpiration() == BDate.NULL) {
        // The 30-day grace date is set only once, on the first check that sees an overage. Nothing
        // in this class clears it, so later overages reuse the first date.
        setGracePeriodExpiration(BDate.today().add(30));
      }

      //grace period has ended
      if ((getGracePeriodExpiration() != BDate.NULL) && BDate.today().isAfter(getGracePeriodExpiration())) {
        //disable devices
        LicenseUtils.disableEnvironetDevicesInExcess(licenseTier.getTag(), getComponentSpace());
      }
    }

    //true only if over the limit and the load alarm was not already active,
    //so the caller sends a single email
    return ((overLimit) && !inAlarm);
  }

  public BNumericWritable getEnabledPoint(BLicenseTiers licenseTier) {
    return (BNumericWritable) getPoints().get(licenseTier.getEnabledPointName());
  }

  public BNumericWritable getTotalPoint(BLicenseTiers licenseTier) {
    return (BNumericWritable) getPoints().get(licenseTier.getTotalPointName());
  }

  private BNumericWritable getLimitPoint(BLicenseTiers licenseTier) {
    return (BNumericWritable) getPoints().get(licenseTier.getLimitPointName());
  }

  private BNumericWritable getLoadPoint(BLicenseTiers licenseTier) {
    return (BNumericWritable) getPoints().get(licenseTier.getLoadPointname());
  }

  public String getTierStatus(BLicenseTiers licenseTier) {
    //grabs the status statExt for the loadPoint,
    // if we have a licensing issue, then the statExt in the load
    // slot will have a status value.  Otherwise, we will return the
    // status from the enabled point
    String status = BAlarmSummaryValue.normal.toString();

    // The load point's StatExt status takes priority when it is not normal. Otherwise the enabled
    // point's status is used, and normal is the fallback.
    BValue statExtValue = getLoadPoint(licenseTier).get("StatExt");

    // use the load point StatExt status if it is not normal,
    // otherwise the enabled point StatExt status.
    if ((statExtValue instanceof BStatExt) &&
        !((BStatExt) statExtValue).getStatus().equals(BAlarmSummaryValue.normal)) {
      status = ((BStatExt) statExtValue).getStatus().toString();
    } else {
      statExtValue = getEnabledPoint(licenseTier).get("StatExt");
      if (statExtValue instanceof BStatExt) {
        status = ((BStatExt) statExtValue).getStatus().toString();
      }
    }

    return status;
  }

  // Create new or edit existing points with StatExt and AlarmExt children
  // Add a HistoryExt if one is not present.  Use the StatExt UUID to name the
  // history.
  private void addPoint(String name, BControlPoint point, BFacets facets) {
    // If a point of this name already exists, it is reused and the new instance is discarded. The
    // facets and any missing extensions are then applied to the existing point.
    if (getPoints().get(name) != null) {
      point = (BControlPoint) this.getPoints().get(name);
    }

    if (facets != null) {
      point.setFacets(facets);
    }

    if (getPoints().get(name) == null) {
      this.getPoints().add(name, point);
    }

    if (point.get("StatExt") == null) {
      point.add("StatExt", new BStatExt());
    }

    if (point.get("AlarmExt") == null) {
      BAlarmSourceExt alarmExt = new BAlarmSourceExt();

      BOutOfRangeFaultAlgorithm faultAlgorithm = new BOutOfRangeFaultAlgorithm();
      // The fault and offnormal limits start at plus and minus infinity, so a new extension never
      // alarms until a caller narrows a limit.
      faultAlgorithm.setHighLimit(Double.POSITIVE_INFINITY);
      faultAlgorithm.setLowLimit(Double.NEGATIVE_INFINITY);
      alarmExt.setFaultAlgorithm(faultAlgorithm);

      BOutOfRangeAlgorithm offnormalAlgorithm = new BOutOfRangeAlgorithm();
      offnormalAlgorithm.setHighLimit(Double.POSITIVE_INFINITY);
      offnormalAlgorithm.setLowLimit(Double.NEGATIVE_INFINITY);
      alarmExt.setOffnormalAlgorithm(offnormalAlgorithm);

      point.add("AlarmExt", alarmExt);
      // The source name is set after the add, on the extension now parented to the point.
      alarmExt.setSourceName(BFormat.make(LICENSE_DASHBOARD_ALARM_SOURCE_NAME));
    }

    // Add a warningExt, a BAlarmSourceExt with a isWarning property
    if ((point.get("WarningExt") == null)) {
      BAlarmSourceExt warningExt = new BAlarmSourceExt();

      BOutOfRangeFaultAlgorithm faultAlgorithm = new BOutOfRangeFaultAlgorithm();
      faultAlgorithm.setHighLimit(Double.POSITIVE_INFINITY);
      faultAlgorithm.setLowLimit(Double.NEGATIVE_INFINITY);
      warningExt.setFaultAlgorithm(faultAlgorithm);

      BOutOfRangeAlgorithm offnormalAlgorithm = new BOutOfRangeAlgorithm();
      offnormalAlgorithm.setHighLimit(Double.POSITIVE_INFINITY);
      offnormalAlgorithm.setLowLimit(Double.NEGATIVE_INFINITY);
      warningExt.setOffnormalAlgorithm(offnormalAlgorithm);

      warningExt.add("isWarning", new BStatusBoolean(true));

      point.add("WarningExt", warningExt);
      warningExt.setSourceName(BFormat.make(LICENSE_DASHBOARD_ALARM_SOURCE_NAME));
    }

    if (point.get("HistoryExt") == null) {
      // The history is named from the StatExt UUID, so StatExt has to be added before this point.
      BStatExt statExt = (BStatExt) point.get("StatExt");
      String historyName = PointUtils.getHistoryName(statExt.getUuid());
      BFormat historyNameFormat = BFormat.make(historyName);

      if (point instanceof BNumericPoint) {
        BNumericIntervalCovHistoryExt historyExt = new BNumericIntervalCovHistoryExt();
        historyExt.set("historyName", historyNameFormat);
        point.add("HistoryExt", historyExt);
      } else if (point instanceof BStringPoint) {
        BStringCovHistoryExt historyExt = new BStringCovHistoryExt();
        historyExt.set("historyName", historyNameFormat);
        point.add("HistoryExt", historyExt);
      } else if (point instanceof BBooleanPoint) {
        BBooleanCovHistoryExt historyExt = new BBooleanCovHistoryExt();
        historyExt.set("historyName", historyNameFormat);
        point.add("HistoryExt", historyExt);
      } else if (point instanceof BEnumPoint) {
        BEnumCovHistoryExt historyExt = new BEnumCovHistoryExt();
        historyExt.set("historyName", historyNameFormat);
        point.add("HistoryExt", historyExt);
      } else {
        EnvironetLogging.coreWarning(point, "Didn't find point type in PointUtils.addPoint()");
      }
    }
  }

  private void setAlarmSourceExtAlgorithms(BAlarmSourceExt ext, BControlPoint point) {
    if (point instanceof BNumericPoint) {
      ext.setFaultAlgorithm(new BOutOfRangeFaultAlgorithm());
      ext.setOffnormalAlgorithm(new BOutOfRangeAlgorithm());
    } else if (point instanceof BEnumPoint) {
      ext.setFaultAlgorithm(new BEnumFaultAlgorithm());
      ext.setOffnormalAlgorithm(new BEnumChangeOfStateAlgorithm());
    } else {
      ext.setFaultAlgorithm(new BStatusFaultAlgorithm());
      ext.setOffnormalAlgorithm(new BStatusAlgorithm());
    }
  }

  /**
   * Invoked when {@link #unsubscribeAll()} action is invoked.
   */
  public void doUnsubscribeAll() {
    limitSubscriber.unsubscribeAll();
  }

  /**
   * Invoked when {@link #subscribeAll()} action is invoked.
   */
  public void doSubscribeAll() {
    // This re-subscribes from the station root at depth 100, outside the per-type filter used by
    // subscribeToComponents.
    limitSubscriber.subscribe(Sys.getStation(), 100);
  }

  // Prevent multiple threads from interfering with each other when they
  // change the subscriptions
  private Object subcribeLock = new Object();

  public class LimitSubscriber extends Subscriber {

    /**
     * Determines whether the type of the component affects the license checks.
     * @param comp The component that may affect the license
     * @return true if the object affects the license checks.
     */
    private boolean compNeedsLicenseCheck(BComponent comp) {
      boolean check = (
                          (comp instanceof BDevice) ||
                              (comp instanceof BFolder) ||
                              pointAffectingLicensing(comp) ||
                              (comp instanceof BDeviceData) ||
                              (comp instanceof BDeviceNetwork) ||
                              (comp instanceof BNiagaraProxyExt) ||
                              (comp instanceof BDriverContainer)
                      );
      return check;
    }

    /**
     * Determines whether a point is under a niagaraNetwork
     * @param point The component that may be affected by a licensing change
     * @return true if the point will affect the licensing check
     */
    private boolean pointAffectingLicensing(BComponent point) {
      boolean hasLicenseImpact = false;
      if (point instanceof BControlPoint) {
        if (LicenseUtils.isUnderNiagaraNetwork(point)) {
          hasLicenseImpact = true;
        }

      }
      return hasLicenseImpact;
    }

    /**
     * Determine whether the slot of the modified component needs a
     * license check.  Look for properties whose type is a BComponent
     * and use the compNeedsLicenseCheck against them.
     * @param slot The slot of the modified component.
     * @return true if the slot contains a BComponent that needs examining.
     */
    private boolean slotNeedsLicenseCheck(Slot slot) {
      boolean check = false;
      if (slot == null) {
        return check;
      }
      // only property slots of component types are checked
      if (slot.isProperty()) {
        // The slot's type is checked by creating a default instance of that type. Only BComponent
        // types are then tested against the licensing categories.
        Object obj = slot.asProperty().getType().getInstance();
        if (obj instanceof BComponent) {
          check = compNeedsLicenseCheck((BComponent) obj);
        }
      }
      return check;
    }

    private boolean noLicenseCheckOnSlot(Slot slot) {
      boolean noCheck = false;
      if (slot == null) {
        return noCheck;
      }
      // display names and point extensions never affect the licensing
      if (slot.getName().equals("displayNames")) {
        noCheck = true;
      } else {
        if (slot.isProperty()) {
          Object obj = slot.asProperty().getType().getInstance();
          if (obj instanceof BPointExtension) {
            noCheck = true;
          }
        }
      }
      return noCheck;
    }

    /**
     * @param event A BComponentEvent from the subscription
     * @return true if the type of component that changed or the slot
     * that was modified requires a licensing check
     */
    private boolean eventCompAffectsLicensing(BComponentEvent event) {
      boolean licensingAffected = false;

      if (noLicenseCheckOnSlot(event.getSlot())) {
        return licensingAffected;
      }

      licensingAffected = compNeedsLicenseCheck(event.getSourceComponent()) ||
          slotNeedsLicenseCheck(event.getSlot());
      return licensingAffected;
    }


    private void subscribeIfNotAlready(BComponent comp) {
      if (!isSubscribed(comp)) {
        subscribe(comp);
      }
    }

    void subscribeToComponents(BComponent comp) {
      if (comp == null) {
        return;
      }
      // The dashboard's own subtree is skipped so that updates to its points do not trigger
      // checks.
      if (comp instanceof BLicenseDashboard) {
        return;
      }
      if (compNeedsLicenseCheck(comp)) {
        subscribeIfNotAlready(comp);
      }
      BComponent[] kids = comp.getChildComponents();
      // This walk is recursive over the whole tree below comp, so its depth follows the depth of
      // the station tree.
      for (BComponent kid : kids) {
        subscribeToComponents(kid);
      }
    }


    private void subscribeToEventComponents(BComponentEvent event) {
      BComponent comp = event.getSourceComponent();
      if (comp == null) {
        return;
      }
      if (compNeedsLicenseCheck(comp)) {
        subscribeIfNotAlready(comp);
      }
      // subscribe to the component held by the changed slot as well
      BValue val = comp.get(event.getSlotName());
      if (val instanceof BComponent) {
        subscribeIfNotAlready((BComponent) val);
      }
    }

    private void updateCompSubscriptions(BComponentEvent event) {
      // 1: property added
      if (event.getId() == 1) {
        subscribeToEventComponents(event);
      }
    }

    public void event(BComponentEvent event) {
      // Events are dropped until stationStarted runs, so the subscription walk in started() and
      // station startup do not each schedule a check.
      if (!processSubscriberEvent) {
        return;
      }
      // A license check sets points, adds extensions and enables devices on its own thread. Events
      // from that thread would otherwise schedule another check, so the check would keep
      // re-triggering itself.
      if (Thread.currentThread().getId() == getLicenseCheckThreadId()) {
        return;
      }


      // If a component is added (1) or removed (2), we must modify the subscriptions.
      if ((event.getId() == 1) || (event.getId() == 2)) {
        if (eventCompAffectsLicensing(event)) {
          // Update the subscriptions and schedule a license check
          synchronized (subcribeLock) {
            updateCompSubscriptions(event);
          }
          submitTicketForCheck();
        }
      }
      // The 'enabled' property has changed (0) on a device, a deviceData or a
      // Niagara proxy extension.
      if (
          (event.getSlotName() != null) &&
              event.getSlotName().equals("enabled") &&
              (
                  (event.getSourceComponent() instanceof BDeviceData) ||
                      (event.getSourceComponent() instanceof BDevice) ||
                      (event.getSourceComponent() instanceof BNiagaraProxyExt)
              ) && event.getId() == 0
      ) {

        // Niagara stations do not keep a DeviceData; remove it if present.
        if ((event.getSourceComponent() instanceof BNiagaraStation) &&
                (event.getSourceComponent().get("DeviceData") != null)) {
          BDevice device = (BDevice) event.getSourceComponent();
          device.remove("DeviceData");
        }


        // This code is adding the DeviceData to the Driver Devices.
        // Not the niagara network driver.
        if ((event.getSourceComponent() instanceof BDevice) &&
                (!(event.getSourceComponent() instanceof BNiagaraStation))
        ) {
          BDevice device = (BDevice) event.getSourceComponent();
          if (device.get("DeviceData") == null) {
            device.add("DeviceData", new BDeviceData());
          }

          if (device instanceof LicensedComponent) {
            ((LicensedComponent) device).setLicenseTier();
          }

          BDeviceData deviceData = (BDeviceData) device.get("DeviceData");
          synchronized (subcribeLock) {
            // The DeviceData is unsubscribed while it is synced to the device's enabled value. Its
            // own "enabled" change then raises no event that would be handled again.
            unsubscribe(deviceData);
            deviceData.setEnabled(device.getEnabled());
            subscribe(deviceData);
          }
        }

        submitTicketForCheck();
      }

    }
  }


}
