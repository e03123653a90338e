/*
 * Folder that groups SNMP devices within the network. It starts any SNMP device added while the
 * folder is already running and reorders the agent list so that the entry named Appliance Device
 * Manager takes the default DDF agent's position. Control points and point device extensions
 * cannot be placed in it.
 */
package com.fendenex.environet.snmp;

import com.fendenex.environet.EnvironetLogging;
import com.tridium.ddf.BDdfDeviceFolder;
import com.tridium.ddf.DdfAgentInfo;

import javax.baja.agent.AgentList;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpDeviceFolder
  extends BDdfDeviceFolder
{
    @Override
    public Type getType() { return TYPE; }

    @SuppressWarnings("squid:HiddenFieldCheck")
    public static final Type TYPE = Sys.loadType(BEnvironetSnmpDeviceFolder.class);

    // start a newly added SNMP device
    @Override
    public void added(Property property, Context context)
    {
        // The added handling runs for the new slot, then a newly added device is started by
        // hand when this folder is already running.
        super.added(property, context);

        // When the folder is not running, the device is left for the normal start sequence.
        if (!isRunning()) return;

        {
            // Looks up the value just added under the new slot's name, and starts it only if it is
            // an SNMP device.
            BValue value = get(property.getName());
            if (value instanceof BEnvironetSnmpDevice)
            {
                try {
                    ((BEnvironetSnmpDevice) value).started();
                }catch (Exception e)
                {
                    // A start failure is logged and kept from propagating, so the add itself still
                    // completes.
                    EnvironetLogging.coreError(this,"error caught on started call to driver.");
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public AgentList getAgents(Context cx)
    {
        // The base list is built with a null context whatever context the caller passed.
        AgentList list = super.getAgents(null);

        int iDdf = -1;
        int iApp = -1;
        for (int i = 0; i < list.size(); i++)
        {
            // Records a DDF agent's index only when that agent is the list's default.
            if (list.get(i) instanceof DdfAgentInfo) // ddf agent is type of DdfAgentInfo
            {
                if (list.getDefault() == list.get(i))
                {
                    iDdf = i;
                }

            }
            // Matches the agent whose display name is exactly Appliance Device Manager, keeping
            // the last such index.
            if (list.get(i).getDisplayName(null).equals("Appliance Device Manager"))
            {
                iApp = i;
            }
        }
        // Swaps only when both entries were found. For example, a default DDF agent at 0 and the
        // appliance manager at 3 exchange places, putting the appliance manager at 0.
        if (iDdf > -1 && iApp > -1) // make sure we have something to compare
        {
            list.swap(iDdf, iApp);
        }
        return list;
    }

    @Override
    public boolean isChildLegal(BComponent child)
    {
        boolean isChildLegal = true;
        // Control points and point device extensions are refused here. Other children follow the
        // base folder's rule.
        if (child instanceof BControlPoint)
        {
            isChildLegal =  false;
        }

        else if (child instanceof BPointDeviceExt)
        {
            isChildLegal =  false;
        }

        else {
            isChildLegal = super.isChildLegal(child);
        }
        return isChildLegal;
    }



}
