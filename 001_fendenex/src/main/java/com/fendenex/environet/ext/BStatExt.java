package com.fendenex.environet.ext;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.collections.CalculatedPointSubscriber;
import com.fendenex.environet.enums.BAlarmSummaryValue;
import com.fendenex.environet.enums.BEnvironetStatusBits;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.fendenex.environet.util.PointUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BControlPoint;
import javax.baja.control.BPointExtension;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatExt is a point extension that keeps status related data for its parent point: a UUID,
 * the summarized status and the status bits derived from the point's out status and its alarm extensions.
 *
 * The status can be overridden to disabled or maintenance through the override out slots.
 *
 * setEnabled and setInMaintenance are used by the AlarmSum to tell all related StatExts whether the device
 * is enabled/disabled or in maintenance.
 *
 * Status changes are pushed to the distributed point value map, the component status service and
 * to calculated points subscribed to the parent point.
 */
public class BStatExt
  extends BPointExtension
{

  /*-
      class BStatExt
      {
        properties
        {
          uuid:                     BString    -- id of this point
          status:                   BAlarmSummaryValue -- enum with pointStatus
          statusBits:               BEnvironetStatusBits -- contains the status bits that we adjust.
          overrideOutToDisabled:    BBoolean   -- should status be set to disabled. used by AlarmSum
          overrideOutToMaintenance: BBoolean   -- should status be set to maintenance. used by AlarmSum
          propagateErrors:          BBoolean   -- should status propagate faults
        }
      }
   */
  //region Properties


  //region uuid Property

  /**
   * Slot for the {@code uuid} property.
   * @see #getUuid
   * @see #setUuid
   */
  public static final Property uuid = newProperty(Flags.READONLY, "", null);

  /**
   * Get the {@code uuid} property.
   * @see #uuid
   */
  public String getUuid()
  {
    return getString(uuid);
  }

  /**
   * Set the {@code uuid} property.
   * @see #uuid
   */
  public void setUuid(String v)
  {
    setString(uuid, v, null);
  }

  //endregion uuid Property

  //region status Property

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BAlarmSummaryValue.normal, null);

  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BAlarmSummaryValue getStatus()
  {
    return (BAlarmSummaryValue)get(status);
  }

  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BAlarmSummaryValue v)
  {
    set(status, v, null);
  }

  //endregion status Property

  //region statusBits Property

  /**
   * Slot for the {@code statusBits} property.
   * @see #getStatusBits
   * @see #setStatusBits
   */
  public static final Property statusBits = newProperty(Flags.READONLY | Flags.TRANSIENT, BEnvironetStatusBits.DEFAULT, null);

  /**
   * Get the {@code statusBits} property.
   * @see #statusBits
   */
  public BEnvironetStatusBits getStatusBits()
  {
    return (BEnvironetStatusBits)get(statusBits);
  }

  /**
   * Set the {@code statusBits} property.
   * @see #statusBits
   */
  public void setStatusBits(BEnvironetStatusBits v)
  {
    set(statusBits, v, null);
  }

  //endregion statusBits Property

  //region overrideOutToDisabled Property

  /**
   * Slot for the {@code overrideOutToDisabled} property.
   * @see #getOverrideOutToDisabled
   * @see #setOverrideOutToDisabled
   */
  public static final Property overrideOutToDisabled = newProperty(Flags.READONLY, false, null);

  /**
   * Get the {@code overrideOutToDisabled} property.
   * @see #overrideOutToDisabled
   */
  public boolean getOverrideOutToDisabled()
  {
    return getBoolean(overrideOutToDisabled);
  }

  /**
   * Set the {@code overrideOutToDisabled} property.
   * @see #overrideOutToDisabled
   */
  public void setOverrideOutToDisabled(boolean v)
  {
    setBoolean(overrideOutToDisabled, v, null);
  }

  //endregion overrideOutToDisabled Property

  //region overrideOutToMaintenance Property

  /**
   * Slot for the {@code overrideOutToMaintenance} property.
   * @see #getOverrideOutToMaintenance
   * @see #setOverrideOutToMaintenance
   */
  public static final Property overrideOutToMaintenance = newProperty(Flags.READONLY, false, null);

  /**
   * Get the {@code overrideOutToMaintenance} property.
   * @see #overrideOutToMaintenance
   */
  public boolean getOverrideOutToMaintenance()
  {
    return getBoolean(overrideOutToMaintenance);
  }

  /**
   * Set the {@code overrideOutToMaintenance} property.
   * @see #overrideOutToMaintenance
   */
  public void setOverrideOutToMaintenance(boolean v)
  {
    setBoolean(overrideOutToMaintenance, v, null);
  }

  //endregion overrideOutToMaintenance Property

  //region propagateErrors Property

  /**
   * Slot for the {@code propagateErrors} property.
   * @see #getPropagateErrors
   * @see #setPropagateErrors
   */
  public static final Property propagateErrors = newProperty(Flags.READONLY, true, null);

  /**
   * Get the {@code propagateErrors} property.
   * @see #propagateErrors
   */
  public boolean getPropagateErrors()
  {
    return getBoolean(propagateErrors);
  }

  /**
   * Set the {@code propagateErrors} property.
   * @see #propagateErrors
   */
  public void setPropagateErrors(boolean v)
  {
    setBoolean(propagateErrors, v, null);
  }

  //endregion propagateErrors Property

  //endregion Properties

//region Type
  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BStatExt.class);
//endregion

  //region Methods

  /**
   * Called when the component starts.  We configure our subscriber here.
   */
  @Override
  public void started()
  {
    // The subscriber is created before the uuid check so that every start watches the point again,
    // even when a uuid already exists.
    StatExtSubscriber subscriber = new StatExtSubscriber(this);
    // A blank or whitespace-only uuid counts as missing; an existing uuid is kept so the point
    // keeps its identity across restarts.
    if (getUuid() == null || getUuid().trim().isEmpty())
    {
      setUuid(CommonUtils.generateUUID());
    }

    // Subscriptions are only made under a control point; under any other parent nothing is
    // watched, and updateValue returns early when there is no parent point.
    if (getParent() instanceof BControlPoint)
    {
      BControlPoint point = getParentPoint();
      subscriber.subscribe(point);
      //add our BAlarmSourceExt components so that we can watch their status
      if (point.get("AlarmExt") != null)
      {
        subscriber.subscribe((BComponent) getParentPoint().get("AlarmExt"));
      }
      if (point.get("WarningExt") != null)
      {
        subscriber.subscribe((BComponent) getParentPoint().get("WarningExt"));
      }
    }
    //get rid of link extension
    if (get("link") != null)
    {
      remove("link");
    }
    // Status is computed once at start so the bits and distributed map do not wait for the first
    // out or alarmState change.
    updateValue();
  }

  /**
   * Assigns a fresh uuid when the extension is added to a parent while the station is running.
   */
  @Override
  public boolean isParentLegal(BComponent component)
  {
    // While the station is running, every placement under a new parent, including a copy, gets a
    // new uuid, so two extensions do not share one. During station startup the stored uuid is left
    // alone.
    if (BEnvironetService.isStationStarted())
    {
      setUuid(CommonUtils.generateUUID());
    }
    return super.isParentLegal(component);
  }

  /**
   * Make sure status information gets updated if the override status
   * has changed.
   */
  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Property changes that happen before the component is mounted (for example while it is being
    // decoded) are ignored, since the parent point may not be reachable yet.
    if (!isMounted())
    {
      return;
    }

    if ((p == overrideOutToDisabled) || (p == overrideOutToMaintenance) || (p == propagateErrors))
    {
      changeReceived();
    }
  }

  /**
   * Overrides are pushed to the alarm extensions before the status is recomputed, so the alarm
   * inhibit and the status bits follow the same override state.
   */
  public void changeReceived()
  {
    updateStatusOverrides();
    updateValue();
  }

  /**
   * Set the enabled status of this point
   */
  public void setEnabled(boolean enabled)
  {
    // The disabled override is the inverse of enabled, so it only needs writing when it currently
    // equals the requested enabled flag. Skipping equal writes avoids extra changed() callbacks
    // and recomputation.
    if (getOverrideOutToDisabled() == enabled)
    {
      setOverrideOutToDisabled(!enabled);
    }
  }

  /**
   * Set the maintenance status of this point.
   */
  public void setInMaintenance(boolean maintenanceOverrideEnabled)
  {
    // Writes only on a real change so changed() does not rerun the status update for nothing.
    if (getOverrideOutToMaintenance() != maintenanceOverrideEnabled)
    {
      setOverrideOutToMaintenance(maintenanceOverrideEnabled);
    }
  }

  public void updateValue()
  {
    BControlPoint parentControl = getParentPoint();
    if (parentControl == null)
    {
      return;
    }

    // Bits are built from zero each time, so only the current state is reported. Disabled and
    // maintenance take priority and suppress all other bits.
    int newStatusBits = 0;
    String faultCause = null;

    BStatus pointStatus = parentControl.getOutStatusValue().getStatus();
    if (pointStatus.isDisabled() || getOverrideOutToDisabled()) //if disabled or overridden to disabled
    {
      // Disabled sets two bits at once, 0x80 | 0x01.
      newStatusBits |= 0x81;
    }
    else if (getOverrideOutToMaintenance()) //if overridden to maintenance
    {
      newStatusBits |= 0x20;
    }
    else
    {
      // An unacked alarm still counts as the 0x2 bit, so a point can carry 0x2 together with the
      // warning or alarm bit added below.
      if (pointStatus.isOk() || pointStatus.isUnackedAlarm())
      {
        newStatusBits |= 0x2;
      }

      // Down wins over fault, so a down point never gets the fault bit or a fault cause.
      if (pointStatus.isDown())
      {
        newStatusBits |= 0x10;
      }
      else if (getPropagateErrors() && (pointStatus.isFault() || pointStatus.isNull()))
      {
        newStatusBits |= 0x100;
        if (parentControl.getProxyExt() instanceof BEnvironetSnmpProxyExt)
        {
          faultCause = ((BEnvironetSnmpProxyExt) parentControl.getProxyExt()).getFaultCause();
        }
      }
      if (pointStatus.isAlarm())
      {
        // Every alarm source extension is checked, whatever its slot name. One with a true
        // "isWarning" value only adds the warning bit, even if it is offnormal. Several extensions
        // can set both 0x4 and 0x8.
        for (BPointExtension extension : parentControl.getExtensions())
        {
          if (extension instanceof BAlarmSourceExt)
          {
            BValue isWarning = extension.get("isWarning");
            // The "isWarning" slot is assumed to hold a BStatusBoolean; any other value type would
            // throw here.
            if (isWarning != null && ((BStatusBoolean) isWarning).getBoolean())
            {
              newStatusBits |= 0x4; //warning
            }
            else if (((BAlarmSourceExt) extension).getAlarmState().isOffnormal())
            {
              newStatusBits |= 0x8; //alarm
            }
          }
        }
      }
    }
    // The local status properties are updated before the distributed map, so local readers see the
    // new bits first.
    changeStatuses(newStatusBits);
    final String liveValue = PointUtils.getLiveValue(parentControl, null, null);

    updateDistributedMap(liveValue, newStatusBits, faultCause);
  }

  /**
   * Pushes the live value and the point status, keyed by this extension's uuid, and then passes
   * the same status on to the calculated points that depend on the parent.
   */
  private void updateDistributedMap(String liveValue, int newStatusBits, String faultCause)
  {
    // The uuid is read inside the privileged block when the block runs. Only the two service
    // writes run with this code's privileges.
    BAlarmSummaryValue alarmSummaryValue = BEnvironetStatusBits.getPointStatus(newStatusBits);
    final ComponentStatus componentStatus = ComponentStatusService.getInstance().lookupComponentStatus(alarmSummaryValue.getDisplayTag(null));

    final PointStatusDto pointStatusDto = new PointStatusDto();
    pointStatusDto.setStatus(componentStatus);
    pointStatusDto.setFaultCause(faultCause);

    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @Override
      public Object run()
      {
        ImdgService.getInstance().setMapValue(ImdgService.DistributedMapName.POINT_VALUE, getUuid(), liveValue);
        ComponentStatusService.getInstance().setPointStatus(getUuid(), pointStatusDto);
        return null;
      }
    });
    updateStatusForCalculatedPoints(pointStatusDto, newStatusBits);
  }

  /**
   * Recurses through chains of calculated points, so each dependent receives the same bits and
   * status DTO. A cycle of calculated points would recurse without end.
   */
  private void updateStatusForCalculatedPoints(PointStatusDto status, int newStatusBits)
  {
    Subscriber[] subscribers = getParentPoint().getSubscribers();
    for (Subscriber subscriber : subscribers)
    {
      if (subscriber instanceof CalculatedPointSubscriber)
      {
        // Each calculated point is expected to have its own extension in a slot named "StatExt";
        // if that slot is missing, the null result is not checked and the call below fails.
        BStatExt subscriberPoint = (BStatExt) ((CalculatedPointSubscriber) subscriber).getPoint().get("StatExt");

        subscriberPoint.changeStatuses(newStatusBits);
        final String uuid = subscriberPoint.getUuid();
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
          @Override
          public Object run()
          {
            ComponentStatusService.getInstance().setPointStatus(uuid, status);
            return null;
          }
        });
        subscriberPoint.updateStatusForCalculatedPoints(status, newStatusBits);
      }
    }
  }

  /**
   * The status and statusBits properties are written only when the bits differ, so listeners such
   * as BAlarmSum's subscriber fire only on real changes.
   */
  private void changeStatuses(int newBits)
  {
    BEnvironetStatusBits newStatus = BEnvironetStatusBits.make(newBits);
    if (!getStatusBits().equals(newStatus))
    {
      setStatusBits(newStatus);
      // The status is derived from the raw bits, not read back from the property.
      setStatus(BEnvironetStatusBits.getPointStatus(newBits));
    }
  }

  /**
   * Execution does nothing here; all work is driven by the subscriber and changed().
   */
  @Override
  public void onExecute(BStatusValue out, Context cx)
  {

  }

  /**
   * Whenever we get disabled or put under maintenance, we inhibit the alarms of the parent point
   */
  private void updateStatusOverrides()
  {
    BControlPoint point = getParentPoint();
    if (point != null)
    {
      if (point.get("AlarmExt") != null)
      {
        BAlarmSourceExt alarmExt = (BAlarmSourceExt) point.get("AlarmExt");
        // The alarm inhibit is true whenever either override is set and is cleared when both are
        // off. It uses the same rule for both extensions.
        alarmExt.setAlarmInhibit(new BStatusBoolean(getOverrideOutToDisabled() || getOverrideOutToMaintenance()));
      }
      if (point.get("WarningExt") != null)
      {
        BAlarmSourceExt warningExt = (BAlarmSourceExt) point.get("WarningExt");
        warningExt.setAlarmInhibit(new BStatusBoolean(getOverrideOutToDisabled() || getOverrideOutToMaintenance()));
      }
    }
  }

  //endregion Methods

  //region overridden methods

  /**
   * We override this to enable us to throw this extension
   * into organizational folders.
   */
  @Override
  protected boolean isSiblingLegal(BComponent sibling)
  {
    // Accepting every sibling lets this extension live next to arbitrary components, such as
    // inside plain folders.
    return true;
  }

  //endregion overridden methods

  //region subscriber

  /**
   * StatExtSubscriber watches BStatExt's point and its alarm extensions and tells
   * BStatExt when alarmState or out has changed.
   */
  static class StatExtSubscriber
    extends Subscriber
  {
    StatExtSubscriber(BStatExt statExt)
    {
      this.statExt = statExt;
    }

    @Override
    public void event(BComponentEvent event)
    {
      // Only property changes of the "out" slot (point) or "alarmState" slot (alarm extensions)
      // trigger a recompute; all other events are ignored.
      if (event.getSlotName() != null && (event.getSlotName().equals("alarmState") || event.getSlotName().equals("out")) && event.getId() == BComponentEvent.PROPERTY_CHANGED)
      {
        statExt.changeReceived();
      }
    }

    BStatExt statExt;
  }

  //endregion subscriber
}
