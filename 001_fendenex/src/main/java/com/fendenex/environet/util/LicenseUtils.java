/*
 * Enforces license limits on DeviceData components. Devices or control points are counted with BQL
 * COUNT queries, and the per-tier limits are read from the Environet service. The count and the
 * limit drive the excess checks that list or disable devices. Further helpers assign Niagara
 * devices to a tier, re-enable disabled devices that still have enabled points, and gather license
 * dashboards below a widget.
 */
package com.fendenex.environet.util;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.enums.BLicenseTiers;
import com.fendenex.environet.license.BLicenseDashboard;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nv.point.INiagaraProxyExt;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.Tables;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.ui.BWidget;

public class LicenseUtils {

    /**
     * The "points" tier counts control points instead of devices; a null or empty tier returns -1
     * before any query runs.
     */
    public static int getDeviceCount(String licenseTier, BComponentSpace space, boolean onlyQueryEnabledDevices) {
        //If the license tier is 'points', return the points count
        if (BLicenseTiers.points.getTag().equals(licenseTier)) {
            return getPointCount(space, onlyQueryEnabledDevices);
        }

        int count = -1;
        if (licenseTier == null || licenseTier.length() == 0) {
            return count;
        }
        // The tier text becomes part of the BQL enum literal, so it must be a LicenseTiers tag,
        // e.g. "tier2" gives "environetCore:LicenseTiers.tier2".
        String queryStr = "station:|slot:/|bql:select COUNT(*) from environetCore:DeviceData where licenseTier = environetCore:LicenseTiers." + licenseTier;
        if (onlyQueryEnabledDevices) {
            queryStr += " and enabled = true";
        }
        BOrd ord = BOrd.make(queryStr);
        BITable table = (BITable) ord.resolve(space).get();
        // The COUNT(*) result is read from the first column of the first row.
        Column countColumn = table.getColumns().get(0);

        // Tables.slurp reads the whole result; a table with no rows counts as 0.
        if (Tables.slurp(table).size() == 0) {
            return BInteger.make(0).getInt();
        }

        // The count cell is converted through its text into an int.
        count = BInteger.make(Tables.get(table, 0, countColumn).toString()).getInt();

        return count;
    }

    /**
     * With the enabled-only flag, points that have no proxy extension count as enabled along with
     * points whose proxy extension is enabled.
     */
    private static int getPointCount(BComponentSpace space, boolean onlyQueryEnabledPoints) {

        String queryStr = "station:|slot:/|bql:select COUNT(*) from control:ControlPoint";
        if (onlyQueryEnabledPoints) {
            queryStr += " where proxyExt = null or proxyExt.enabled = true";
        }
        BOrd ord = BOrd.make(queryStr);
        BITable table = (BITable) ord.resolve(space).get();
        Column countColumn = table.getColumns().get(0);

        if (Tables.slurp(table).size() == 0) {
            return BInteger.make(0).getInt();
        }

        int count = BInteger.make(Tables.get(table, 0, countColumn).toString()).getInt();

        return count;
    }

    public static int getEnvironetLicenseLimit(BLicenseTiers tier, BComponentSpace space) {
        return getEnvironetLicenseLimit(tier.getTag(), space);
    }

    public static int getEnvironetLicenseLimit(String tier, BComponentSpace space) {

        BEnvironetService environetService = Environet.getRemoteService(space);
        return getEnvironetLicenseLimit(tier, environetService);
    }

    /**
     * The tier match ignores case, and an unknown tier returns -1; tier must not be null.
     */
    public static int getEnvironetLicenseLimit(String tier, BEnvironetService environetService) {
        if (tier.equalsIgnoreCase(BLicenseTiers.tier1.getTag())) {
            return environetService.getEnvironetTier1Limit();
        }
        if (tier.equalsIgnoreCase(BLicenseTiers.tier2.getTag())) {
            return environetService.getEnvironetTier2Limit();
        }
        if (tier.equalsIgnoreCase(BLicenseTiers.tier3.getTag())) {
            return environetService.getEnvironetTier3Limit();
        }
        if (tier.equalsIgnoreCase(BLicenseTiers.tier4.getTag())) {
            return environetService.getEnvironetTier4Limit();
        }
        if (tier.equalsIgnoreCase(BLicenseTiers.points.getTag())) {
            return environetService.getEnvironetPointsLimit();
        }
        return -1;
    }

    /**
     * Only DeviceData under the Niagara network that is disabled and not updating child points is
     * considered.
     */
    public static void enableDeviceDatasWithEnabledPoints(BComponentSpace space) {
        String queryStr = "station:|slot:/Drivers/NiagaraNetwork|bql:select from environetCore:DeviceData where enabled = false and isUpdatingChildPoints = false";
        BOrd ord = BOrd.make(queryStr);
        OrdTarget ordTarget = ord.resolve(space);
        BObject resolvedObj = ordTarget.get();

        if (resolvedObj instanceof BITable) {
            BITable<BObject> results = (BITable<BObject>) resolvedObj;
            Cursor cursor = (Cursor)results.cursor();
            while (cursor.next()) {
                BDeviceData deviceData = (BDeviceData)cursor.get();
                // The enabled state is checked again per row before the device's points are
                // inspected.
                if (!deviceData.getEnabled() && deviceHasEnabledPoints(deviceData)) {
                    // The update-enabled-points flag is cleared before the device is enabled, so
                    // it is already false when the enabled change is applied.
                    deviceData.setUpdateEnabledPoints(false);
                    EnvironetLogging.coreMessage(deviceData, "Enabling Device " + deviceData.getParent().getParentComponent().getDisplayName(null) + " located at " + deviceData.getSlotPath() + ".  This device was disabled but had enabled points.");
                    deviceData.setEnabled(true);
                }
            }
        }
    }

    /**
     * Sets tier2 on devices whose points proxy a remote driver path and tier4 on all other Niagara
     * devices; a tier is written only when it differs.
     */
    public static void setTierOnNiagaraDevices(BComponentSpace space) {
        String queryStr = "station:|slot:/Drivers/NiagaraNetwork|bql:select from environetCore:DeviceData";
        BOrd ord = BOrd.make(queryStr);
        OrdTarget ordTarget = ord.resolve(space);
        BObject resolvedObj = ordTarget.get();

        if (resolvedObj instanceof BITable) {
            BITable<BObject> results = (BITable<BObject>) resolvedObj;
            Cursor cursor = (Cursor)results.cursor();
            while (cursor.next()) {
                BDeviceData deviceData = (BDeviceData)cursor.get();
                if (isActualDeviceOnDAC(deviceData)) {
                    if (!BLicenseTiers.tier2.equals(deviceData.getLicenseTier())) {
                        deviceData.setLicenseTier(BLicenseTiers.tier2);
                    }
                }
                else if (!BLicenseTiers.tier4.equals(deviceData.getLicenseTier())) {
                    deviceData.setLicenseTier(BLicenseTiers.tier4);
                }
            }
        }
    }

    /**
     * True if any control point in the device's points folder has a Niagara proxy extension whose
     * point id contains "/Drivers/"; false when the parent is not a component or has no points
     * folder.
     */
    private static boolean isActualDeviceOnDAC(BDeviceData deviceData) {
        boolean isDACDevice = false;

        if (deviceData.getParent() instanceof BComponent) {
            BComponent pointsFolder = EnvironetUtils.getPointsFolder((BComponent) deviceData.getParent());
            if (pointsFolder != null) {
                BControlPoint[] devicePoints = (BControlPoint[])pointsFolder.getChildren(BControlPoint.class);
                for (BControlPoint point : devicePoints) {
                    if (point.getProxyExt() instanceof INiagaraProxyExt) {
                        String pointId = ((INiagaraProxyExt) point.getProxyExt()).getPointId();
                        if (pointId.contains("/Drivers/")) {
                            isDACDevice = true;
                            break;
                        }
                    }
                }
            }
        }

        return isDACDevice;
    }

    public static boolean isUnderNiagaraNetwork(BComponent comp) {
        return Environet.findParent(comp, BNiagaraNetwork.class) != null;
    }

    /**
     * The device is taken as the component above the DeviceData's parent, and it has enabled
     * points if any child of its points folder has an enabled proxy extension.
     */
    private static boolean deviceHasEnabledPoints(BDeviceData deviceData) {
        boolean hasEnabledPoints = false;
        BComponent device = (BComponent)deviceData.getParent().getParentComponent();
        BComponent pointsFolder = EnvironetUtils.getPointsFolder(device);

        if (pointsFolder != null) {
            BComponent[] points = pointsFolder.getChildComponents();
            for (BComponent point : points) {
                if (isPointEnabled(point)) {
                    hasEnabledPoints = true;
                    break;
                }
            }
        }

        return hasEnabledPoints;
    }

    /**
     * A point with several proxy extensions counts as enabled if any one of them is enabled.
     */
    private static boolean isPointEnabled(BComponent point) {
        boolean isPointEnabled = false;
        BProxyExt[] proxyExts = (BProxyExt[])point.getChildren(BProxyExt.class);
        for (BProxyExt proxyExt : proxyExts) {
            if (proxyExt.getEnabled()) {
                isPointEnabled = true;
                break;
            }
        }
        return isPointEnabled;
    }

    /**
     * Lists, without changing anything, the enabled devices of a tier that would have to be
     * disabled to get down to the limit, taken in table row order.
     */
    public static List<BOrd> getDevicesInExcess(BLicenseTiers tier, BComponentSpace space) {
        List<BOrd> ords = new ArrayList<>();
        String queryStr = "station:|slot:/|bql:select from environetCore:DeviceData where licenseTier = environetCore:LicenseTiers."+tier.getTag();
        BOrd ord = BOrd.make(queryStr);
        OrdTarget ordTarget = ord.resolve(space);
        BITable table = (BITable)ordTarget.get();
        Column slotPathOrdCol = table.getColumns().get("slotPathOrd");
        int devicesToBeDisabled = 0;
        // Counts only enabled devices; for tier "points" getDeviceCount returns the point count.
        int enabledDeviceCount = LicenseUtils.getDeviceCount(tier.getTag(), space, true);
        for (int i=0; i<Tables.slurp(table).size(); i++) {

            // The limit is read again on each pass; with 8 enabled and a limit of 5, the loop
            // stops after the first 3 enabled rows.
            if((enabledDeviceCount - devicesToBeDisabled) <= LicenseUtils.getEnvironetLicenseLimit(tier.getTag(), space)) {
                break;
            }

            BOrd deviceOrd = BOrd.make(Tables.get(table, i, slotPathOrdCol).toString());
            BComponent deviceData = (BComponent)deviceOrd.resolve(space).get();

            // Rows for devices that are already disabled are skipped and do not lower the planned
            // count.
            if (((BDeviceData)deviceData).getEnabled()) {
                devicesToBeDisabled++;
                ords.add(deviceOrd);
            }
        }
        return ords;
    }

    /**
     * Disables devices of the tier in table row order until the enabled count fits the limit.
     */
    public static void disableEnvironetDevicesInExcess(String licenseTier, BComponentSpace space) {
        String queryStr = "station:|slot:/|bql:select from environetCore:DeviceData where licenseTier = environetCore:LicenseTiers."+licenseTier;
        BOrd ord = BOrd.make(queryStr);
        OrdTarget ordTarget = ord.resolve(space);
        BITable table = (BITable)ordTarget.get();
        Column slotPathOrdCol = table.getColumns().get("slotPathOrd");
        for (int i=0; i<Tables.slurp(table).size(); i++) {

            // The enabled count is queried again before each row, so it reflects the devices
            // disabled on earlier passes.
            if(LicenseUtils.getDeviceCount(licenseTier, space, true) <= LicenseUtils.getEnvironetLicenseLimit(licenseTier, space)) {
                break;
            }

            BOrd deviceOrd = BOrd.make(Tables.get(table, i, slotPathOrdCol).toString());
            BDeviceData deviceData = (BDeviceData)deviceOrd.resolve(space).get();

            // Each row reached is set disabled whatever its current state, and only devices that
            // were enabled lower the next count.
            deviceData.setEnabled(false);

        }
    }

    /**
     * Disables every DeviceData in the station, with no tier or limit check.
     */
    public static void disableAllDevices(BComponentSpace space) {
        String queryStr = "station:|slot:/|bql:select from environetCore:DeviceData";
        BOrd ord = BOrd.make(queryStr);
        OrdTarget ordTarget = ord.resolve(space);
        BITable table = (BITable)ordTarget.get();
        Column slotPathOrdCol = table.getColumns().get("slotPathOrd");
        for (int i=0; i<Tables.slurp(table).size(); i++) {

            BOrd deviceOrd = BOrd.make(Tables.get(table, i, slotPathOrdCol).toString());
            BDeviceData deviceData = (BDeviceData)deviceOrd.resolve(space).get();

            deviceData.setEnabled(false);

        }
    }

    /**
     * Keeps only the returned components that are license dashboards; any other result, null
     * included, is logged as an error and skipped.
     */
    public static List<BLicenseDashboard> getLicenseDashboards(BWidget widget) {
        List<BLicenseDashboard> dashBoards = new ArrayList<>();
        List<BComponent> comps = EnvironetUtils.getAllCompsOfType(widget, BLicenseDashboard.TYPE);
        for (BComponent c : comps) {
            if (c instanceof BLicenseDashboard) {
                dashBoards.add((BLicenseDashboard)c);
            } else {
                String name = c == null?"null":c.getClass().getName();
                EnvironetLogging.coreError(LicenseUtils.class, "Unknown comp type returned from getAllCompsOfType method: " + name);
            }
        }
        return dashBoards;
    }
}
