package com.fendenex.environet.link.points;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.enums.BAlarmSummaryValue;
import com.fendenex.environet.enums.BEnvironetStatusCounts;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.EnvironetUtils;

import java.util.List;

import javax.baja.bacnet.point.BBacnetPointFolder;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * BAlarmSum watches the status extensions under its parent and totals their status counts
 * into a single summary out value.
 */
public class BAlarmSum
  extends BComponent
{
  /*-
      class BAlarmSum
      {
        properties
        {
          out:               BAlarmSummaryValue -- summarized status
          statusCounts:      BEnvironetStatusCounts -- totals of the subscribed status extensions
          overrideOutToDisabled:     BBoolean   -- set to true when disabled
          overrideOutToMaintenance:  BBoolean   -- set to true when in maintenance
        }

        actions
        {
          refreshSubscriptions:  void  -- rebuilds the subscriptions
        }

        status stuff
        {
          if disabled -> disabled
          else if maintenance -> maintenance
          else if device.status.down-> down
          else -> status derived from the counts
        }

      }
   */

  //region Properties

  //region out Property

  /**
   * Slot for the {@code out} property.
   * @see #getOut
   * @see #setOut
   */
  public static final Property out = newProperty(Flags.READONLY | Flags.TRANSIENT, BAlarmSummaryValue.normal, null);

  /**
   * Get the {@code out} property.
   * @see #out
   */
  public BAlarmSummaryValue getOut()
  {
    return (BAlarmSummaryValue) get(out);
  }

  /**
   * Set the {@code out} property.
   * @see #out
   */
  public void setOut(BAlarmSummaryValue v)
  {
    set(out, v, null);
  }

  //endregion out Property

  //region statusCounts Property

  /**
   * Slot for the {@code statusCounts} property.
   * @see #getStatusCounts
   * @see #setStatusCounts
   */
  public static final Property statusCounts = newProperty(Flags.READONLY | Flags.TRANSIENT, new BEnvironetStatusCounts(), null);

  /**
   * Get the {@code statusCounts} property.
   * @see #statusCounts
   */
  public BEnvironetStatusCounts getStatusCounts()
  {
    return (BEnvironetStatusCounts) get(statusCounts);
  }

  /**
   * Set the {@code statusCounts} property.
   * @see #statusCounts
   */
  public void setStatusCounts(BEnvironetStatusCounts v)
  {
    set(statusCounts, v, null);
  }

  //endregion statusCounts Property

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

  //endregion Properties

  //region Actions

  //region refreshSubscriptions Action

  /**
   * Slot for the {@code refreshSubscriptions} action.
   * @see #refreshSubscriptions()
   */
  public static final Action refreshSubscriptions = newAction(0, null);

  /**
   * Invoke the {@code refreshSubscriptions} action.
   * @see #refreshSubscriptions
   */
  public void refreshSubscriptions()
  {
    invoke(refreshSubscriptions, null, null);
  }

  //endregion refreshSubscriptions Action

  //endregion Actions

  //region Type
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAlarmSum.class);
  //endregion

  //region Fields

  private AlarmSumSubscriber subscriber;
  /**
   * Reentrancy guard: while subscriptions are rebuilt, events and override changes do not start
   * nested refreshes or count updates.
   */
  private boolean subscribing = false;

  //endregion Fields

  //region lifecycle methods

  @Override
  public void stationStarted()
  {
    doRefreshSubscriptions();
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    // On start the disabled override copies the parent device's enabled flag; other parents keep
    // the stored value.
    if (getParent() instanceof BDevice)
    {
      BDevice device = (BDevice) getParent();
      setEnabled(device.getEnabled());
    }
    if (Sys.atSteadyState())
    {
      doRefreshSubscriptions();
    }
  }

  //endregion lifecycle methods

  //region actions

  public void doRefreshSubscriptions()
  {
    // Refreshes already in progress are dropped rather than queued.
    if (subscribing)
    {
      return;
    }
    subscribing = true;
    try
    {
      // The order matters here: subscriptions are built first, then the info count, and the totals
      // last, so they cover the new subscription set.
      subscribeToComponents();
      updateInfoCount();
      updateCounts();
    }
    finally
    {
      // This flag is reset even when a step throws, so later refreshes still run.
      subscribing = false;
    }
  }

  @Override
  public void stopped()
  {
    // The previous subscriber's subscriptions are cancelled and the reference is dropped.
    if (subscriber != null)
    {
      subscriber.unsubscribeAll();
    }
    subscriber = null;
  }

  /**
   * Make sure status information gets updated if the override status
   * has changed.
   */
  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (!isMounted())
    {
      return;
    }

    if ((p == overrideOutToDisabled) || (p == overrideOutToMaintenance))
    {
      updateStatusOverrides();
    }
  }

  /**
   * Set the enabled status of this point
   */
  public void setEnabled(boolean enabled)
  {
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
    if (getOverrideOutToMaintenance() != maintenanceOverrideEnabled)
    {
      setOverrideOutToMaintenance(maintenanceOverrideEnabled);
    }
  }

  /**
   * Configure our subscriber on the status extensions below our parent,
   * the points container and the device that may be present.
   */
  private void subscribeToComponents()
  {
    if (subscriber == null)
    {
      subscriber = new AlarmSumSubscriber();
    }
    else
    {
      // A rebuild starts from an empty subscription set, so removed extensions stop counting.
      subscriber.unsubscribeAll();
    }

    BComponent parent = (BComponent) getParent();

    // BQL finds every status extension anywhere below the parent, not just direct children.
    String query = "station:|" + parent.getSlotPathOrd() + "|bql:SELECT FROM " + "environetCore:StatExt";
    List<BStatExt> statExtensions = EnvironetUtils.getStatExtensions(query);
    for (BStatExt component : statExtensions)
    {
      subscriber.subscribe(component);
    }

    // The points container is subscribed for its add and remove events, which trigger a refresh of
    // the subscriptions.
    if (((BComponent) getParent()).get("points") != null)
    {
      BValue value = ((BComponent) getParent()).get("points");
      if (value instanceof BPointDeviceExt)
      {
        BPointDeviceExt ext = (BPointDeviceExt) value;
        subscriber.subscribe(ext);
      }
      else if (value instanceof BFolder)
      {
        subscriber.subscribe((BFolder) value);
      }
    }

    if (parent instanceof BDevice)
    {
      subscriber.subscribe(parent);
    }
    else if (parent instanceof BBacnetPointFolder)
    {
      // For a point folder, the component three levels up is subscribed, provided the grandparent
      // is a device.
      if (parent.getParent().getParent() instanceof BDevice)
      {
        subscriber.subscribe(parent.getParent().getParent().getParentComponent());
      }
    }
    // Newly subscribed extensions immediately receive the current overrides. Since subscribing is
    // still true, the counts are not recomputed here.
    updateStatusOverrides();
  }

  /**
   * Iterate over subscribed components and transfer status info to ourself
   * and derive alarm out.
   */
  public void updateCounts()
  {
    try
    {
      BEnvironetStatusCounts counts = new BEnvironetStatusCounts();

      // The grandparent is the default source of the down state; a subscribed running device
      // replaces it.
      BComponent parentDevice = (BComponent) getParent().getParentComponent();

      if (subscriber != null)
      {
        int componentsUnSubscribed = 0;
        BComponent[] subscribedComponents = subscriber.getSubscriptions();
        for (BComponent subscribedComponent : subscribedComponents)
        {
          if (!subscribedComponent.isMounted())
          {
            SlotPath csp = subscribedComponent.getSlotPath();
            // Only components with a real slot path are dropped; ones whose path is null or reads
            // "null" stay subscribed.
            if (csp != null && !"null".equals(csp.toString()))
            {
              subscriber.unsubscribe(subscribedComponent);
              componentsUnSubscribed++;
            }
          }
          else if (subscribedComponent.isRunning())
          {
            // A nested BAlarmSum has its whole totals added, so sums roll up.
            if (subscribedComponent instanceof BAlarmSum)
            {
              counts.addStatusCounts(((BAlarmSum) subscribedComponent).getStatusCounts());
            }
            else if (subscribedComponent instanceof BStatExt)
            {
              counts.addStatusBits(((BStatExt) subscribedComponent).getStatusBits());
            }
            else if (subscribedComponent instanceof BDevice)
            {
              parentDevice = subscribedComponent;
            }
          }
        }

        if (componentsUnSubscribed > 0)
        {
          EnvironetLogging.coreWarning(this, "(" + getSlotPath() + "): Unsubscribed to " + componentsUnSubscribed + " non-mounted components");
        }
      }

      transferStatusCounts(counts);

      // The info count comes from updateInfoCount, not from the subscriptions, so it is copied
      // over the freshly built counts.
      counts.setInfoCount(getStatusCounts().getInfoCount());

      BAlarmSummaryValue componentStatus = getComponentStatus(parentDevice);
      // An override or a down device decides the output on its own; only when neither applies do
      // the counts choose it.
      if (BAlarmSummaryValue.normal == componentStatus)
      {
        componentStatus = counts.getStatus();
      }

      setOut(componentStatus);
      if (getParent() != null && getParent().get("DeviceData") != null)
      {
        ComponentStatusDto componentStatusDto = new ComponentStatusDto();
        // When disabled, in maintenance or down, the DTO carries only the overall status and no
        // counts.
        if (!(componentStatus == BAlarmSummaryValue.disabled || componentStatus == BAlarmSummaryValue.maintenance || componentStatus == BAlarmSummaryValue.down))
        {
          componentStatusDto.setAlarmCount(counts.getAlarmCount());
          componentStatusDto.setWarningCount(counts.getWarningCount());
          componentStatusDto.setInfoCount(counts.getInfoCount());
          componentStatusDto.setFaultCount(counts.getFaultCount());
          componentStatusDto.setNormalCount(counts.getNormalCount());
          componentStatusDto.setUnknownCount(0);
        }
        componentStatusDto.setOverall(ComponentStatusService.getInstance().lookupComponentStatus(componentStatus.getDisplayTag(null)));

        BComponent deviceDataComponent = (BComponent) getParent().get("DeviceData");
        BValue value = deviceDataComponent.get("uuid");
        ComponentStatusService.getInstance().setComponentStatus(value.toString(), componentStatusDto);
      }
    }
    catch (StackOverflowError soe)
    {
      EnvironetLogging.coreError(this, "Stack Overflow Error in BAlarmSum.linkChanged().  This could be due to a cyclical link.  AlarmSum ord: " + getSlotPathOrd());
    }
  }

  public void updateInfoCount()
  {
    // The info count is the number of unacked info alarms for the grandparent component.
    getStatusCounts().setInfoCount(AlarmUtils.getInfoUnackedAlarmsForDevice(((BComponent) getParent().getParentComponent())).size());
  }
  //endregion actions

  //region private methods

  private BAlarmSummaryValue getComponentStatus(BComponent component)
  {
    if (getOverrideOutToDisabled())
    {
      return BAlarmSummaryValue.disabled;
    }
    if (getOverrideOutToMaintenance())
    {
      return BAlarmSummaryValue.maintenance;
    }
    if (component instanceof BDevice)
    {
      BStatus deviceStatus = ((BDevice) component).getStatus();
      if (deviceStatus.isDown())
      {
        return BAlarmSummaryValue.down;
      }
    }
    return BAlarmSummaryValue.normal;

  }

  /**
   * Writes into the existing statusCounts object field by field; the info count is not touched
   * here.
   */
  private void transferStatusCounts(BEnvironetStatusCounts countsToTransfer)
  {
    BEnvironetStatusCounts counts = getStatusCounts();
    counts.setTotalCount(countsToTransfer.getTotalCount());
    counts.setAlarmCount(countsToTransfer.getAlarmCount());
    counts.setWarningCount(countsToTransfer.getWarningCount());
    counts.setDisabledCount(countsToTransfer.getDisabledCount());
    counts.setFaultCount(countsToTransfer.getFaultCount());
    counts.setMaintenanceCount(countsToTransfer.getMaintenanceCount());
    counts.setNormalCount(countsToTransfer.getNormalCount());
    counts.setIsOverridden(countsToTransfer.getIsOverridden());
  }

  /**
   * Pass our disabled and maintenance overrides on to the subscribed status extensions
   */
  private void updateStatusOverrides()
  {
    if (subscriber != null)
    {
      BComponent[] subscriptions = subscriber.getSubscriptions();
      for (BComponent subscribedComponent : subscriptions)
      {
        if (subscribedComponent instanceof BStatExt)
        {
          //Only BStatExt need to be notified as top level component
          BStatExt statExt = (BStatExt) subscribedComponent;
          statExt.setEnabled(!getOverrideOutToDisabled());
          statExt.setInMaintenance(getOverrideOutToMaintenance());
        }
      }

      // During a refresh the counts are skipped, because doRefreshSubscriptions computes them
      // itself afterwards.
      if (!subscribing)
      {
        updateCounts();
      }
    }
  }

  public class AlarmSumSubscriber extends Subscriber
  {
    @Override
    public void event(BComponentEvent event)
    {
      if (event.getId() == BComponentEvent.PROPERTY_CHANGED)
      {
        // Slot names are compared case-insensitively with the status slot of a status extension.
        if (event.getSlot().getName().equalsIgnoreCase(BStatExt.status.getName()))
        {
          //Skip while the subscriptions are being refreshed
          if (BAlarmSum.this.isRunning() && !subscribing)
          {
            updateCounts();
          }
        }
        else if (event.getSlot().getName().equalsIgnoreCase(BDevice.enabled.getName()))
        {
          // Only a device parent supplies the enabled flag; enabled events seen under other
          // parents are ignored.
          if (getParent() instanceof BDevice)
          {
            setEnabled(((BDevice) getParent()).getEnabled());
          }
        }
      }
      else if ((event.getId() == BComponentEvent.PROPERTY_ADDED || event.getId() == BComponentEvent.PROPERTY_REMOVED) && (event.getSourceComponent() instanceof BPointDeviceExt || event.getSourceComponent() instanceof BFolder))
      {
        doRefreshSubscriptions();
      }
    }
  }
  //endregion private methods
}
