/*
 * Represents one SNMP device in the station and defines its default communicator, points
 * container, trap handling, ping parameters and slow poll rate. Changes to enabled or
 * pollFrequency refresh the status and reschedule each get-table point. Starting the device, or a
 * change to the Points slot, forces the license tier on its device data to tier 2. pollDevice runs
 * an immediate poll of all get-table and proxy points outside the normal cycle, enabling the
 * scheduler for the duration if needed, and records the time in a distributed map keyed by the
 * device UUID. stopped halts the scheduler thread before the base class stops the device.
 */
package com.fendenex.environet.snmp;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.enums.BLicenseTiers;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpCommunicator;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpPollScheduler;
import com.fendenex.environet.snmp.comm.CommunicationInterface;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingParams;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.fendenex.environet.snmp.point.BSnmpGetTable;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.tridium.ddf.BDdfCommDevice;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfReadRequest;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.poll.BDdfPollScheduler;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class BEnvironetSnmpDevice
  extends BDdfCommDevice
  implements LicensedComponent {


    /**
     * Slot name that changed compares without regard to case to spot a change to the points
     * container.
     */
    public final static String POINTS_UPPER = "Points";

    /*-
  specProperty(c:0x0,f:0x0,t:baja:Boolean,av:true) "Enabled"
                        -*/
    /* <editor-fold defaultstate="collapsed" desc="/specProperty(c:0x0,f:0x0,t:baja:Boolean,av:&quot;true&quot;) &quot;Enabled&quot;/"> */
    public boolean getEnabled() {
        return getBoolean(enabled);
    }

    public void setEnabled(boolean v) {
        setBoolean(enabled, v, null);
    }

    /**
     * Defaults to true and carries the MGR_INCLUDE facets, as the deviceId and communicator slots
     * also do.
     */
    public static final Property enabled = newProperty(0, true, BEnvironetSnmpDevice.MGR_INCLUDE);
    /* </editor-fold> */

    /*-
  property(f:0x0) deviceId : BDdfIdParams
  @ovrrd=com.tridium.ddf.BDdfCommDevice.DeviceId
                        -*/
    /* <editor-fold defaultstate="collapsed" desc="/property(f:0x0) deviceId : BDdfIdParams [[DeviceId]]/"> */
    public BDdfIdParams getDeviceId()
    {
        return (BDdfIdParams)get(deviceId);
    }
    
    public void setDeviceId(BDdfIdParams v)
    {
        set(deviceId, v, null);
    }
    /**
     * Replaces the inherited DeviceId slot with an SNMP-specific id component.
     */
    public static final Property deviceId = newProperty(0, new BEnvironetSnmpDeviceId(), BEnvironetSnmpDevice.MGR_INCLUDE);
    /* </editor-fold> */

    /*-
  property(f:0x0) communicator : BValue
  @ovrrd=com.tridium.ddf.BDdfCommDevice.Communicator
                        -*/
    /* <editor-fold defaultstate="collapsed" desc="/property(f:0x0) communicator : BValue [[Communicator]]/"> */
    public BValue getCommunicator()
    {
        return (BValue)get(communicator);
    }
    
    public void setCommunicator(BValue v)
    {
        set(communicator, v, null);
    }
    /**
     * pollDevice and getPollScheduler take the poll scheduler from this communicator.
     */
    public static final Property communicator = newProperty(0, new BEnvironetSnmpCommunicator(), BEnvironetSnmpDevice.MGR_INCLUDE);
    /* </editor-fold> */

    /*-
  property(f:0x0) snmpTraps : BEnvironetSnmpTraps
  -*/
    /* <editor-fold defaultstate="collapsed" desc="/property(f:0x0) snmpTraps : BEnvironetSnmpTraps/"> */
    public BEnvironetSnmpTraps getSnmpTraps()
    {
        return (BEnvironetSnmpTraps)get(snmpTraps);
    }
    
    public void setSnmpTraps(BEnvironetSnmpTraps v)
    {
        set(snmpTraps, v, null);
    }
    public static final Property snmpTraps = newProperty(0, new BEnvironetSnmpTraps(), null);
    /* </editor-fold> */

    /*-
  @ovrrd=com.tridium.ddf.BDdfCommDevice.Points
  property(f:0x0) points : BPointDeviceExt
  -*/
    /* <editor-fold defaultstate="collapsed" desc="/@ovrrd=com.tridium.ddf.BDdfCommDevice.Points[[Points]]/"> */
    public BPointDeviceExt getPoints()
    {
        return (BPointDeviceExt)get(points);
    }
    
    public void setPoints(BPointDeviceExt v)
    {
        set(points, v, null);
    }
    /**
     * The get-table points that updateSnmpGetTablePolling and pollDevice visit are children of
     * this container.
     */
    public static final Property points = newProperty(0, new BEnvironetSnmpPointDeviceExt(), null);
    /* </editor-fold> */

    /*-
  property(f:0x0) pollFrequency : BPollFrequency
  -*/
    /* <editor-fold defaultstate="collapsed" desc="/property(f:0x0) pollFrequency : BPollFrequency/"> */
    public BPollFrequency getPollFrequency()
    {
        return (BPollFrequency)get(pollFrequency);
    }
    
    public void setPollFrequency(BPollFrequency v)
    {
        set(pollFrequency, v, null);
    }
    /**
     * New devices poll at the slow rate until changed.
     */
    public static final Property pollFrequency = newProperty(0, BPollFrequency.slow, null);
    /* </editor-fold> */

    /*-
  property(f:0x0) pingParameters : BDdfIdParams
  -*/
    /* <editor-fold defaultstate="collapsed" desc="/property(f:0x0) pingParameters : BDdfIdParams/"> */
    public BDdfIdParams getPingParameters()
    {
        return (BDdfIdParams)get(pingParameters);
    }
    
    public void setPingParameters(BDdfIdParams v)
    {
        set(pingParameters, v, null);
    }
    public static final Property pingParameters = newProperty(0, new BEnvironetSnmpPingParams(), null);
    /* </editor-fold> */

    /*-
  property(f:0x1) templateApplied : BString
  -*/
    /* <editor-fold defaultstate="collapsed" desc="/property(f:0x1) templateApplied : BString/"> */
    public String getTemplateApplied()
    {
        return getString(templateApplied);
    }
    
    public void setTemplateApplied(String v)
    {
        setString(templateApplied, v, null);
    }
    /**
     * Read-only and empty until something records a template name.
     */
    public static final Property templateApplied = newProperty(Flags.READONLY, "", null);
    /* </editor-fold> */

    /*-
  property(f:0x0) mibFile : BString
  -*/
    /* <editor-fold defaultstate="collapsed" desc="/property(f:0x0) mibFile : BString/"> */
    public String getMibFile()
    {
        return getString(mibFile);
    }
    
    public void setMibFile(String v)
    {
        setString(mibFile, v, null);
    }
    public static final Property mibFile = newProperty(0, "", null);
    /* </editor-fold> */

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BEnvironetSnmpDevice.class);

    @Override
    public Type getNetworkType() {
        return BEnvironetSnmpNetwork.TYPE;
    }

    /**
     * Update status indicators when device enabled or poll frequency changes.
     *
     * @param p property
     * @param cx Context
     */
    @Override
    @SuppressWarnings("squid:S1872")
    public void changed(Property p, Context cx)
    {
        // Runs nothing until the component is running, so values set before start trigger no
        // status or polling work.
        if (isRunning())
        {
            if (p == enabled || p == pollFrequency)
            {
                updateStatus();
                // Each get-table point is rescheduled after the status update, so the new enabled
                // flag or rate is taken into account.
                updateSnmpGetTablePolling();
            }
        }
        // Matches on the slot name rather than the property object, so any slot named Points in
        // any case reapplies the license tier.
        if (isRunning() && p.getName().equalsIgnoreCase(POINTS_UPPER)) {
            setLicenseTier();
        }
    }

    // apply the license tier before starting the device
    @Override
    public void started() throws Exception
    {
        try
        {
            // The tier is set before the base start so the device data already holds tier 2 when
            // the device starts.
            setLicenseTier();
            super.started();

        }
        catch (Exception e)
        {
            EnvironetLogging.coreError(this,"Exception in super started");
            e.printStackTrace();
            // Rethrown after logging so the caller still sees the start failure.
            throw e;
        }
    }

    @Override
    public boolean isChildLegal(BComponent child)
    {
        boolean isChildLegal = true;
        // Control points may not sit directly under the device. Every other child is left to the
        // base class rule.
        if (child instanceof BControlPoint)
        {
            isChildLegal =  false;
        }
        else
        {
            isChildLegal =  super.isChildLegal(child);
        }
        return isChildLegal;
    }

    @Override
    public void stopped() throws Exception
    {
        // The scheduler thread is stopped first so no poll runs while the base class shuts the
        // device down.
        stopDevicePolling();
        super.stopped();
    }

    public void updateSnmpGetTablePolling()
    {
        // Only direct children of the points container that are BSnmpGetTable are rescheduled.
        BSnmpGetTable[] snmpGetTables = getPoints().getChildren(BSnmpGetTable.class);
        for (BSnmpGetTable snmpGetTable : snmpGetTables)
        {
            snmpGetTable.schedulePolling();
        }
    }

    /**
     * Pings the device and refreshes the alarm subscriptions if it came back up.
     *
     */
    @Override
    public void doPing() throws Exception
    {
        // refresh alarm subscriptions if the device was down before the ping and is up now

        boolean downBeforePing = getEnabled() && !getStatus().isValid();
        // Down status is captured before the ping because the ping itself updates status and
        // health.
        super.doPing();

        boolean isNowUp = !getHealth().getDown();
        // Alarm subscriptions are refreshed only on a transition from down, while enabled, to up.
        // A device that was already up is left alone.
        if (downBeforePing && isNowUp) {
            AlarmUtils.refreshAlarmSumSubscriptions(this);
        }
    }

    /**
     * This method stops the poll scheduler for the device.
     *
     */
    public void stopDevicePolling()
    {
        BPollScheduler scheduler = getPollScheduler();
        // No scheduler exists when the communicator is not a DDF communicator, and then nothing is
        // stopped.
        if (scheduler != null)
        {
            scheduler.stopThread();
            String mess = String.format("Stopped polling on " + getSlotPath());
            EnvironetLogging.coreTrace(this, mess);
        }
    }

    public BPollScheduler getPollScheduler()
    {
        BDdfPollScheduler scheduler = null;
        //Get the communicator
        BValue comm = getCommunicator();
        if (comm instanceof BDdfCommunicator)
        {
            scheduler = ((BDdfCommunicator) comm).getPollScheduler();
        }
        return scheduler;
    }

    /**
     * This method closes the SNMP connection for the device.
     *
     */
    public void closeSnmpConnection()
    {
        // Closes the interface registered under this device's UUID, and does nothing when the
        // device has no device data.
        BDeviceData deviceData = DeviceDataUtils.getDeviceData(this);
        if (deviceData != null)
        {
            CommunicationInterface.closeInterface(deviceData.getUuid());
        }
    }

    @SuppressWarnings("squid:S3014")
    @Override
    public synchronized void setLicenseTier()
    {
        // Looks up a child slot literally named DeviceData and leaves things alone when it is
        // missing or of another type.
        BValue value = this.get("DeviceData");
        if (value instanceof  BDeviceData)
        {
            BDeviceData deviceData = (BDeviceData)value;
            // Writes only when the tier differs, so repeated calls on a tier2 device fire no
            // change.
            if (!BLicenseTiers.tier2.equals(deviceData.getLicenseTier()))
            {
                deviceData.setLicenseTier(BLicenseTiers.tier2);
            }
        }
    }

    public void pollDevice() {
        BDeviceData deviceData = DeviceDataUtils.getDeviceData(this);
        // Without device data or a UUID the poll is skipped, because the UUID keys the last-poll
        // timestamp.
        if (deviceData == null || deviceData.getUuid() == null) {
            EnvironetLogging.coreError(this,"Error polling device");
            return;
        }
        // Requires the communicator and its scheduler to be the SNMP types; any other type makes
        // these casts throw.
        BEnvironetSnmpPollScheduler scheduler = (BEnvironetSnmpPollScheduler)((BEnvironetSnmpCommunicator)getCommunicator()).getPollScheduler();
        boolean isPollEnabled = scheduler.getPollEnabled();

        if (!isPollEnabled) {
            // A disabled scheduler is enabled for this poll and is scheduled to be disabled again
            // further down.
            scheduler.doEnable();
        }

        //   manually poll the SNMP getTable points
        BSnmpGetTable[] snmpGetTables = getPoints().getChildren(BSnmpGetTable.class);
        for (BSnmpGetTable snmpGetTable : snmpGetTables) {
            // Get-table points are polled directly and before the individual proxy points.
            snmpGetTable.doPoll();
        }
        List<BControlPoint> devicePoints = getDevicePoints(this);
        // Timing starts after the get-table polls, so only the proxy point requests count toward
        // the scheduler statistics.
        long startTicks = Clock.ticks();
        for (BControlPoint point : devicePoints) {
            // Disabled points are skipped. Points whose extension is not an SNMP proxy extension
            // get no request.
            if (point.getStatus().isDisabled()) {
                continue;
            }
            BAbstractProxyExt proxyExt = (BAbstractProxyExt)point.getProxyExt();
            if (proxyExt instanceof BEnvironetSnmpProxyExt) {
                try {
                    // Builds the point's poll request and names this proxy extension as its only
                    // readable source.
                    BIDdfReadRequest ddfPollRequest = ((BEnvironetSnmpProxyExt) proxyExt).makePollRequest();
                    ddfPollRequest.setReadableSource(new IDdfReadable[]{(BEnvironetSnmpProxyExt) proxyExt});
                    // When the request's device id is owned by an SNMP read request, that request
                    // gets the same single-readable source too.
                    if ((Object) ddfPollRequest.getDeviceId().getParent() instanceof BEnvironetSnmpReadRequest) {
                        BEnvironetSnmpReadRequest readRequest = (BEnvironetSnmpReadRequest) (Object) ddfPollRequest.getDeviceId().getParent();
                        readRequest.setReadableSource(new IDdfReadable[]{(BEnvironetSnmpProxyExt) proxyExt});
                    }
                    ((BEnvironetSnmpProxyExt) proxyExt).getDdfCommunicator().communicate(ddfPollRequest);
                } catch(Exception e) {
                    // A failing point is logged and the loop moves on, so one bad point does not
                    // stop the others.
                    EnvironetLogging.coreError(this,"Error polling point: " + point.getSlotPath(),e);
                }
            }
        }
        // Passes the elapsed ticks, e.g. a start of 1000 and an end of 1250 gives 250.
        scheduler.updateStatsForPoll(Clock.ticks() - startTicks);
        if (!isPollEnabled) {
            // Schedules the scheduler's disable action 15 seconds from now, so a scheduler enabled
            // only for this poll returns to disabled.
            Clock.schedule(scheduler, BRelTime.makeSeconds(15), BPollScheduler.disable, null);
        }

        // update the last successful poll timestamp to now
        AccessController.doPrivileged((PrivilegedAction<Object>)() -> {
            ImdgService.getInstance().setMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL,deviceData.getUuid(),new Date());
            return null;
        });
    }

    private List<BControlPoint> getDevicePoints(BComponent device) {
        List<BControlPoint> p = new ArrayList<>();
        BComponent pointsFolder = EnvironetUtils.getPointsFolder(device);
        if (pointsFolder != null) {
            // Arrays.asList gives a fixed-size view of the children. With no points folder an
            // empty list is returned.
            p = Arrays.asList(pointsFolder.getChildren(BControlPoint.class));
        }
        return p;
    }

}
