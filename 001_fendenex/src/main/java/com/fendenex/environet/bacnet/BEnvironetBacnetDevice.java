/*
 * Records the time of each successful BACnet poll of this device in a distributed map keyed by the
 * device's UUID. After the base poll succeeds, poll looks for a "DeviceData" child on the device
 * itself and, only when that is absent, in every BACnet point folder under the device's "points"
 * child. getParentDevice maps a device or point folder to its owning device.
 */
package com.fendenex.environet.bacnet;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.imdg.ImdgService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.point.BBacnetPointFolder;
import javax.baja.bacnet.util.PollList;
import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetBacnetDevice extends BBacnetDevice {

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEnvironetBacnetDevice.class);

    @Override
    public boolean poll(final PollList pollList) {
        // A failed base poll returns false at once, so the map only ever holds times of successful
        // polls.
        final boolean pollOk = super.poll(pollList);
        if (!pollOk) return false;

        // DeviceData placed directly on the device takes precedence; when it is present the point
        // folders are not scanned at all.
        BDeviceData data = (BDeviceData) this.get("DeviceData");
        if (null != data) {
            this.signalDeviceWasSuccessfullyPolled(data);
            return true;
        }

        // Fallback: each point folder carries its own DeviceData, and each one found is stamped
        // with the same poll.
        final BComponent bacnetDevice = pollList.getDevice();
        if (bacnetDevice instanceof BEnvironetBacnetDevice) {
            final BComponent pointsFolder = (BComponent) bacnetDevice.get("points");
            BBacnetPointFolder[] bacnetDeviceFolders = pointsFolder.getChildren(BBacnetPointFolder.class);
            for (BBacnetPointFolder bacnetDeviceFolder : bacnetDeviceFolders) {
                data = (BDeviceData) bacnetDeviceFolder.get("DeviceData");
                this.signalDeviceWasSuccessfullyPolled(data);
            }
        }

        // True whenever the base poll succeeded, even if no DeviceData was found anywhere.
        return true;
    }

    /**
     * Returns the device itself, the folder's device for a point folder, or null for any other
     * component.
     */
    public static BComponent getParentDevice(final BComponent bComponent) {
        if (bComponent instanceof BEnvironetBacnetDevice) return bComponent;
        if (bComponent instanceof BPointFolder) return ((BPointFolder) bComponent).getDevice();
        return null;
    }

    private void signalDeviceWasSuccessfullyPolled(final BDeviceData data) {
        // The UUID is the map key, so data without one is logged by device name and skipped rather
        // than written.
        if (data == null || data.getUuid() == null) {
            EnvironetLogging.coreError(this, "Error logging the last successful poll time for bacnet device: " + (data == null ? "<null>" : data.getDeviceName()));
            return;
        }

        // The map write runs in doPrivileged, so it uses this code's own permissions rather than
        // those of whoever called poll.
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            ImdgService.getInstance().setMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, data.getUuid(), new Date());
            return null;
        });
    }

}
