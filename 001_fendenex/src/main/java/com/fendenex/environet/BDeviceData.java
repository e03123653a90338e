package com.fendenex.environet;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.enums.BLicenseTiers;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.util.LicenseUtils;

import javax.baja.driver.BDevice;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Holds live information about its parent device in one place,
 * along with the device's license status.
 */

public class BDeviceData extends BComponent {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "uuid"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>uuid</code> property.
 * @see #getUuid
 * @see #setUuid
 */
public static final Property uuid = newProperty(1, "", null);

/**
 * Get the <code>uuid</code> property.
 * @see #uuid
 */
public String getUuid() { return getString(uuid); }

/**
 * Set the <code>uuid</code> property.
 * @see #uuid
 */
public void setUuid(String v) { setString(uuid, v, null); }

////////////////////////////////////////////////////////////////
// Property "license"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>license</code> property.
 * @see #getLicense
 * @see #setLicense
 */
public static final Property license = newProperty(1, new BStatusString(), null);

/**
 * Get the <code>license</code> property.
 * @see #license
 */
public BStatusString getLicense() { return (BStatusString)get(license); }

/**
 * Set the <code>license</code> property.
 * @see #license
 */
public void setLicense(BStatusString v) { set(license, v, null); }

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>enabled</code> property.
 * @see #getEnabled
 * @see #setEnabled
 */
public static final Property enabled = newProperty(0, true, null);

/**
 * Get the <code>enabled</code> property.
 * @see #enabled
 */
public boolean getEnabled() { return getBoolean(enabled); }

/**
 * Set the <code>enabled</code> property.
 * @see #enabled
 */
public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "location"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>location</code> property.
 * @see #getLocation
 * @see #setLocation
 */
public static final Property location = newProperty(0, "", BFacets.make("units", BUnit.getUnit("ampere")));

/**
 * Get the <code>location</code> property.
 * @see #location
 */
public String getLocation() { return getString(location); }

/**
 * Set the <code>location</code> property.
 * @see #location
 */
public void setLocation(String v) { setString(location, v, null); }

////////////////////////////////////////////////////////////////
// Property "licenseTier"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>licenseTier</code> property.
 * @see #getLicenseTier
 * @see #setLicenseTier
 */
public static final Property licenseTier = newProperty(1, BLicenseTiers.tier2, null);

/**
 * Get the <code>licenseTier</code> property.
 * @see #licenseTier
 */
public BLicenseTiers getLicenseTier() { return (BLicenseTiers)get(licenseTier); }

/**
 * Set the <code>licenseTier</code> property.
 * @see #licenseTier
 */
public void setLicenseTier(BLicenseTiers v) { set(licenseTier, v, null); }

////////////////////////////////////////////////////////////////
// Property "updateEnabledPoints"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>updateEnabledPoints</code> property.
 * @see #getUpdateEnabledPoints
 * @see #setUpdateEnabledPoints
 */
public static final Property updateEnabledPoints = newProperty(5, true, null);

/**
 * Get the <code>updateEnabledPoints</code> property.
 * @see #updateEnabledPoints
 */
public boolean getUpdateEnabledPoints() { return getBoolean(updateEnabledPoints); }

/**
 * Set the <code>updateEnabledPoints</code> property.
 * @see #updateEnabledPoints
 */
public void setUpdateEnabledPoints(boolean v) { setBoolean(updateEnabledPoints, v, null); }

////////////////////////////////////////////////////////////////
// Property "isUpdatingChildPoints"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>isUpdatingChildPoints</code> property.
 * Set while a change of the enabled property is being passed on
 * to the parent device and its alarm sum point.
 * @see #getIsUpdatingChildPoints
 * @see #setIsUpdatingChildPoints
 */
public static final Property isUpdatingChildPoints = newProperty(5, false, null);

/**
 * Get the <code>isUpdatingChildPoints</code> property.
 * @see #isUpdatingChildPoints
 */
public boolean getIsUpdatingChildPoints() { return getBoolean(isUpdatingChildPoints); }

/**
 * Set the <code>isUpdatingChildPoints</code> property.
 * @see #isUpdatingChildPoints
 */
public void setIsUpdatingChildPoints(boolean v) { setBoolean(isUpdatingChildPoints, v, null); }

////////////////////////////////////////////////////////////////
// Property "deviceName"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>deviceName</code> property.
 * @see #getDeviceName
 * @see #setDeviceName
 */
public static final Property deviceName = newProperty(1, "", null);

/**
 * Get the <code>deviceName</code> property.
 * @see #deviceName
 */
public String getDeviceName() { return getString(deviceName); }

/**
 * Set the <code>deviceName</code> property.
 * @see #deviceName
 */
public void setDeviceName(String v) { setString(deviceName, v, null); }

////////////////////////////////////////////////////////////////
// Property "circuitName"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>circuitName</code> property.
 * @see #getCircuitName
 * @see #setCircuitName
 */
public static final Property circuitName = newProperty(1, "", null);

/**
 * Get the <code>circuitName</code> property.
 * @see #circuitName
 */
public String getCircuitName() { return getString(circuitName); }

/**
 * Set the <code>circuitName</code> property.
 * @see #circuitName
 */
public void setCircuitName(String v) { setString(circuitName, v, null); }

////////////////////////////////////////////////////////////////
// Property "rackName"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>rackName</code> property.
 * @see #getRackName
 * @see #setRackName
 */
public static final Property rackName = newProperty(1, "", null);

/**
 * Get the <code>rackName</code> property.
 * @see #rackName
 */
public String getRackName() { return getString(rackName); }

/**
 * Set the <code>rackName</code> property.
 * @see #rackName
 */
public void setRackName(String v) { setString(rackName, v, null); }

////////////////////////////////////////////////////////////////
// Property "tenantName"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>tenantName</code> property.
 * @see #getTenantName
 * @see #setTenantName
 */
public static final Property tenantName = newProperty(1, "", null);

/**
 * Get the <code>tenantName</code> property.
 * @see #tenantName
 */
public String getTenantName() { return getString(tenantName); }

/**
 * Set the <code>tenantName</code> property.
 * @see #tenantName
 */
public void setTenantName(String v) { setString(tenantName, v, null); }

////////////////////////////////////////////////////////////////
// Property "tenantId"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>tenantId</code> property.
 * @see #getTenantId
 * @see #setTenantId
 */
public static final Property tenantId = newProperty(1, "", null);

/**
 * Get the <code>tenantId</code> property.
 * @see #tenantId
 */
public String getTenantId() { return getString(tenantId); }

/**
 * Set the <code>tenantId</code> property.
 * @see #tenantId
 */
public void setTenantId(String v) { setString(tenantId, v, null); }

////////////////////////////////////////////////////////////////
// Property "groupPath"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>groupPath</code> property.
 * @see #getGroupPath
 * @see #setGroupPath
 */
public static final Property groupPath = newProperty(1, "", null);

/**
 * Get the <code>groupPath</code> property.
 * @see #groupPath
 */
public String getGroupPath() { return getString(groupPath); }

/**
 * Set the <code>groupPath</code> property.
 * @see #groupPath
 */
public void setGroupPath(String v) { setString(groupPath, v, null); }

////////////////////////////////////////////////////////////////
// Property "alarmSource"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>alarmSource</code> property.
 * @see #getAlarmSource
 * @see #setAlarmSource
 */
public static final Property alarmSource = newProperty(1, "", null);

/**
 * Get the <code>alarmSource</code> property.
 * @see #alarmSource
 */
public String getAlarmSource() { return getString(alarmSource); }

/**
 * Set the <code>alarmSource</code> property.
 * @see #alarmSource
 */
public void setAlarmSource(String v) { setString(alarmSource, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BDeviceData.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public void started() throws Exception {
        super.started();

        // The license status is computed only once the station is running. Before that, the stored
        // status is kept.
        setInitialLicenseStatus();

        // A UUID is generated only when the stored one is blank, so existing ids survive restarts.
        if(getUuid() == null || getUuid().trim().isEmpty()) {
            setUuid(CommonUtils.generateUUID());
        }

        // Match the enabled state of the parent device
        if(getParent() instanceof BDevice) {
            BDevice device = (BDevice)getParent();

            // Copying the device state sets enabled here, which fires changed. Because the device
            // already has the same value, it is not written back.
            if(device.getEnabled() != getEnabled()) {
                setEnabled(device.getEnabled());
            }
        }
    }

    @Override
    public void changed(Property prop, Context cntx) {
        super.changed(prop, cntx);

        // Changes made while unmounted, such as during decoding, are not passed on to the parent.
        if(!isMounted()) {
            return;
        }

        if(prop == enabled) {
            // updateEnabledPoints works as a one-shot switch. When it is false, a single enabled
            // change is not passed on and the switch turns back on.
            if(getUpdateEnabledPoints()) {
                // isUpdatingChildPoints stays true for as long as the device and AlarmSum are
                // being updated. If either update throws, it is left true.
                setIsUpdatingChildPoints(true);

                // Update the device component
                if(getParent() instanceof BDevice && ((BDevice)getParent()).getEnabled() != getEnabled()) {
                    ((BDevice)getParent()).setEnabled(getEnabled());
                }

                // Update the alarm sum point
                if(getParent().get("AlarmSum") != null) {
                    // Any child named AlarmSum is assumed to be a BAlarmSum, or the cast throws.
                    BAlarmSum alarmSum = (BAlarmSum)getParent().get("AlarmSum");

                    alarmSum.setEnabled(getEnabled());
                }

                setIsUpdatingChildPoints(false);
            } else {
                setUpdateEnabledPoints(true);
            }
        }
    }


    public boolean isParentLegal(BComponent container)
    {
        // Assign a new UUID once the station is running
        if (BEnvironetService.isStationStarted())
          setUuid(CommonUtils.generateUUID());

        return container != null;

    }

    private void setInitialLicenseStatus() {
    	if(BEnvironetService.isStationStarted()) {
	    	BComponentSpace space = getComponentSpace();
	        BStatusString licenseStatus = new BStatusString();

	        int tier2Limit = LicenseUtils.getEnvironetLicenseLimit(BLicenseTiers.tier2, space);
	        // A limit of -1 is treated as unlimited.
	        if(tier2Limit == -1) {
	            tier2Limit = Integer.MAX_VALUE;
	        }

	        int tier2Count = LicenseUtils.getDeviceCount(BLicenseTiers.tier2.getTag(), space, false);
	        // The device is marked disabled only when the tier2 device count is greater than the
	        // limit. A count equal to the limit is still ok.
	        if(tier2Count > tier2Limit) {
	            licenseStatus.setStatus(BStatus.disabled);
	        } else {
	            licenseStatus.setStatus(BStatus.ok);
	        }

	        setLicense(licenseStatus);
    	}
    }

}
