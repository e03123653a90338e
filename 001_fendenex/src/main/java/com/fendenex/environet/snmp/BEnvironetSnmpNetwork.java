/*
 * SNMP driver network that tells the DDF framework which device and device folder types it holds.
 * It supplies a default communicator, discovery preferences and trap receiver as child slots. On
 * start it makes sure one SNMP agent child exists and that the alarm service has an SNMP
 * recipient. Devices added while the network is running are started straight away. Auto-discovery
 * runs as a separate job that gets its own copy of the chosen preferences.
 */
package com.fendenex.environet.snmp;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.alarm.BEnvironetSnmpRecipient;
import com.fendenex.environet.snmp.agent.BEnvironetSnmpAgent;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpCommunicator;
import com.fendenex.environet.snmp.discover.BEnvironetAutoDiscoveryJob;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpDeviceDiscoveryPreferences;
import com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver;
import com.fendenex.environet.util.AlarmUtils;
import com.tridium.ddf.BDdfCommNetwork;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;

import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BEnvironetSnmpNetwork
 extends BDdfCommNetwork
{

/*-
  property(f:0x0) communicator : BValue
                    -*/
    /* <editor-fold defaultstate="collapsed" desc="/property(f:0x0) communicator : BValue/"> */
    public BValue getCommunicator()
    {
        return get(communicator);
    }
    
    public void setCommunicator(BValue v)
    {
        set(communicator, v, null);
    }
    /**
     * Default communicator for the network, separate from the communicator each device carries.
     */
    public static final Property communicator = newProperty(0, new BEnvironetSnmpCommunicator(), null);
    /* </editor-fold> */

/*-
  @ovrrd=com.tridium.ddf.discover.BDdfComponent.DiscoveryPreferences
  property(f:0x0) discoveryPreferences : BDdfDiscoveryPreferences
  -*/
    /* <editor-fold defaultstate="collapsed" desc="/@ovrrd=com.tridium.ddf.discover.BDdfComponent.DiscoveryPreferences[[Discovery Preferences]]/"> */
    public BDdfDiscoveryPreferences getDiscoveryPreferences()
    {
        return (BDdfDiscoveryPreferences)get(discoveryPreferences);
    }
    
    public void setDiscoveryPreferences(BDdfDiscoveryPreferences v)
    {
        set(discoveryPreferences, v, null);
    }
    /**
     * Replaces the inherited discovery preferences slot with the SNMP device discovery preferences
     * as default.
     */
    public static final Property discoveryPreferences = newProperty(0, new BEnvironetSnmpDeviceDiscoveryPreferences(), null);
    /* </editor-fold> */

/*-
  property(f:0x0) environetTrapReceiver : BEnvironetTrapReceiver
                    -*/
    /* <editor-fold defaultstate="collapsed" desc="/property(f:0x0) environetTrapReceiver : BEnvironetTrapReceiver/"> */
    public BEnvironetTrapReceiver getEnvironetTrapReceiver()
    {
        return (BEnvironetTrapReceiver)get(environetTrapReceiver);
    }
    
    public void setEnvironetTrapReceiver(BEnvironetTrapReceiver v)
    {
        set(environetTrapReceiver, v, null);
    }
    /**
     * The trap receiver is a child slot of the network, created with its defaults.
     */
    public static final Property environetTrapReceiver = newProperty(0, new BEnvironetTrapReceiver(), null);
    /* </editor-fold> */

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BEnvironetSnmpNetwork.class);

    @Override
    public Type getDeviceType()
    {
        // Tells the framework to create BEnvironetSnmpDevice instances for this network.
        return BEnvironetSnmpDevice.TYPE;
    }

    @Override
    public Type getDeviceFolderType()
    {
        // Folders created under this network are BEnvironetSnmpDeviceFolder, which adds its own
        // start and child rules.
        return BEnvironetSnmpDeviceFolder.TYPE;
    }

    @Override
    public BFolder getDiscoveryFolder() {
        // Returns null, so this network supplies no discovery folder.
        return null;
    }

    @Override
    public void started() {
        // A new agent is added only when no BEnvironetSnmpAgent child exists, so repeated starts
        // leave one agent in place.
        Object[] environetSnmpAgents = getChildren(BEnvironetSnmpAgent.class);
        if (environetSnmpAgents == null || environetSnmpAgents.length == 0)
        {
            add(null, new BEnvironetSnmpAgent());
        }
        // Adds an SNMP recipient to the alarm service, which the helper does only when one is
        // missing.
        AlarmUtils.addIfMissingToAlarmService(new BEnvironetSnmpRecipient());
    }

    public void added(Property property, Context context) {
        super.added(property, context);
        // Like the device folder, a device added before the network runs is left to the normal
        // start sequence.
        if (!isRunning()) return;
        BValue value = get(property.getName());
        if (value instanceof BEnvironetSnmpDevice) {
            try {
                ((BEnvironetSnmpDevice) value).started();
            } catch (Exception e) {
                // A device start failure is logged and its stack trace printed, so the add still
                // completes.
                EnvironetLogging.coreError(this,"error caught on started call to driver.");
                e.printStackTrace();
            }
        }
    }

    public BOrd doSubmitDiscoveryJob(BDdfAutoDiscoveryPreferences prefs)
    {
        // The network keeps one copy of the preferences and the job gets another, so the two never
        // share one instance.
        setDiscoveryPreferences((BDdfAutoDiscoveryPreferences)prefs.newCopy());
        BEnvironetAutoDiscoveryJob discoveryJob = new BEnvironetAutoDiscoveryJob(this);
        discoveryJob.setDiscoveryPreferences((BDdfAutoDiscoveryPreferences)prefs.newCopy());
        // Submits the job under the network discover action and returns the ord the submit call
        // gives back.
        return discoveryJob.submit(DEV_NETWORK_DISCOVER_ACTION);
    }

}
