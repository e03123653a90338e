package com.fendenex.environet;

import com.fendenex.environet.collections.BICalculatedPoint;
import com.fendenex.environet.evo.imdg.ImdgServerManager;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.maintenanceScheduler.BMaintenanceFolder;
import com.fendenex.environet.maintenanceScheduler.TaskHistory;
import com.fendenex.environet.network.BEnvironetPingMonitor;
import com.fendenex.environet.niagara.system.svc.UserService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.BAlarmService;
import javax.baja.category.BCategory;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryMode;
import javax.baja.category.BCategoryService;
import javax.baja.collection.BITable;
import javax.baja.collection.Tables;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnitConversion;
import javax.baja.util.Version;

public class BEnvironetService
        extends BAbstractService {

    //region Property "debug"

    /**
     * Slot for the {@code debug} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getDebug
     * @see com.fendenex.environet.BEnvironetService#setDebug
     */
    public static final Property debug = newProperty(6, false, null);

    /**
     * Get the {@code debug} property.
     *
     * @see com.fendenex.environet.BEnvironetService#debug
     */
    public boolean getDebug() {
        return getBoolean(debug);
    }

    /**
     * Set the {@code debug} property.
     *
     * @see com.fendenex.environet.BEnvironetService#debug
     */
    public void setDebug(boolean v) {
        setBoolean(debug, v, null);
    }

    //endregion Property "debug"

    //region Property "environetTier1Limit"

    /**
     * Slot for the {@code environetTier1Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getEnvironetTier1Limit
     * @see com.fendenex.environet.BEnvironetService#setEnvironetTier1Limit
     */
    public static final Property environetTier1Limit = newProperty(1, -1, null);

    /**
     * Get the {@code environetTier1Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#environetTier1Limit
     */
    public int getEnvironetTier1Limit() {
        return getInt(environetTier1Limit);
    }

    /**
     * Set the {@code environetTier1Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#environetTier1Limit
     */
    public void setEnvironetTier1Limit(int v) {
        setInt(environetTier1Limit, v, null);
    }

    //endregion Property "environetTier1Limit"

    //region Property "environetTier2Limit"

    /**
     * Slot for the {@code environetTier2Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getEnvironetTier2Limit
     * @see com.fendenex.environet.BEnvironetService#setEnvironetTier2Limit
     */
    public static final Property environetTier2Limit = newProperty(1, -1, null);

    /**
     * Get the {@code environetTier2Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#environetTier2Limit
     */
    public int getEnvironetTier2Limit() {
        return getInt(environetTier2Limit);
    }

    /**
     * Set the {@code environetTier2Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#environetTier2Limit
     */
    public void setEnvironetTier2Limit(int v) {
        setInt(environetTier2Limit, v, null);
    }

    //endregion Property "environetTier2Limit"

    //region Property "environetTier3Limit"

    /**
     * Slot for the {@code environetTier3Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getEnvironetTier3Limit
     * @see com.fendenex.environet.BEnvironetService#setEnvironetTier3Limit
     */
    public static final Property environetTier3Limit = newProperty(1, -1, null);

    /**
     * Get the {@code environetTier3Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#environetTier3Limit
     */
    public int getEnvironetTier3Limit() {
        return getInt(environetTier3Limit);
    }

    /**
     * Set the {@code environetTier3Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#environetTier3Limit
     */
    public void setEnvironetTier3Limit(int v) {
        setInt(environetTier3Limit, v, null);
    }

    //endregion Property "environetTier3Limit"

    //region Property "environetTier4Limit"

    /**
     * Slot for the {@code environetTier4Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getEnvironetTier4Limit
     * @see com.fendenex.environet.BEnvironetService#setEnvironetTier4Limit
     */
    public static final Property environetTier4Limit = newProperty(1, -1, null);

    /**
     * Get the {@code environetTier4Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#environetTier4Limit
     */
    public int getEnvironetTier4Limit() {
        return getInt(environetTier4Limit);
    }

    /**
     * Set the {@code environetTier4Limit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#environetTier4Limit
     */
    public void setEnvironetTier4Limit(int v) {
        setInt(environetTier4Limit, v, null);
    }

    //endregion Property "environetTier4Limit"

    //region Property "environetPointsLimit"

    /**
     * Slot for the {@code environetPointsLimit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getEnvironetPointsLimit
     * @see com.fendenex.environet.BEnvironetService#setEnvironetPointsLimit
     */
    public static final Property environetPointsLimit = newProperty(1, -1, null);

    /**
     * Get the {@code environetPointsLimit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#environetPointsLimit
     */
    public int getEnvironetPointsLimit() {
        return getInt(environetPointsLimit);
    }

    /**
     * Set the {@code environetPointsLimit} property.
     *
     * @see com.fendenex.environet.BEnvironetService#environetPointsLimit
     */
    public void setEnvironetPointsLimit(int v) {
        setInt(environetPointsLimit, v, null);
    }

    //endregion Property "environetPointsLimit"

    //region Property "licenseIsValid"

    /**
     * Slot for the {@code licenseIsValid} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getLicenseIsValid
     * @see com.fendenex.environet.BEnvironetService#setLicenseIsValid
     */
    public static final Property licenseIsValid = newProperty(1, false, null);

    /**
     * Get the {@code licenseIsValid} property.
     *
     * @see com.fendenex.environet.BEnvironetService#licenseIsValid
     */
    public boolean getLicenseIsValid() {
        return getBoolean(licenseIsValid);
    }

    /**
     * Set the {@code licenseIsValid} property.
     *
     * @see com.fendenex.environet.BEnvironetService#licenseIsValid
     */
    public void setLicenseIsValid(boolean v) {
        setBoolean(licenseIsValid, v, null);
    }

    //endregion Property "licenseIsValid"

    //region Property "licenseExpiration"

    /**
     * Slot for the {@code licenseExpiration} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getLicenseExpiration
     * @see com.fendenex.environet.BEnvironetService#setLicenseExpiration
     */
    public static final Property licenseExpiration = newProperty(0, BAbsTime.NULL, null);

    /**
     * Get the {@code licenseExpiration} property.
     *
     * @see com.fendenex.environet.BEnvironetService#licenseExpiration
     */
    public BAbsTime getLicenseExpiration() {
        return (BAbsTime) get(licenseExpiration);
    }

    /**
     * Set the {@code licenseExpiration} property.
     *
     * @see com.fendenex.environet.BEnvironetService#licenseExpiration
     */
    public void setLicenseExpiration(BAbsTime v) {
        set(licenseExpiration, v, null);
    }

    //endregion Property "licenseExpiration"

    //region Property "relinkInterval"

    /**
     * Slot for the {@code relinkInterval} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getRelinkInterval
     * @see com.fendenex.environet.BEnvironetService#setRelinkInterval
     */
    public static final Property relinkInterval = newProperty(4, BRelTime.DEFAULT, null);

    /**
     * Get the {@code relinkInterval} property.
     *
     * @see com.fendenex.environet.BEnvironetService#relinkInterval
     */
    public BRelTime getRelinkInterval() {
        return (BRelTime) get(relinkInterval);
    }

    /**
     * Set the {@code relinkInterval} property.
     *
     * @see com.fendenex.environet.BEnvironetService#relinkInterval
     */
    public void setRelinkInterval(BRelTime v) {
        set(relinkInterval, v, null);
    }

    //endregion Property "relinkInterval"

    //region Property "threadProgress"

    /**
     * Slot for the {@code threadProgress} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getThreadProgress
     * @see com.fendenex.environet.BEnvironetService#setThreadProgress
     */
    public static final Property threadProgress = newProperty(5, 0, null);

    /**
     * Get the {@code threadProgress} property.
     *
     * @see com.fendenex.environet.BEnvironetService#threadProgress
     */
    public int getThreadProgress() {
        return getInt(threadProgress);
    }

    /**
     * Set the {@code threadProgress} property.
     *
     * @see com.fendenex.environet.BEnvironetService#threadProgress
     */
    public void setThreadProgress(int v) {
        setInt(threadProgress, v, null);
    }

    //endregion Property "threadProgress"

    //region Property "threadStatus"

    /**
     * Slot for the {@code threadStatus} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getThreadStatus
     * @see com.fendenex.environet.BEnvironetService#setThreadStatus
     */
    public static final Property threadStatus = newProperty(5, "", null);

    /**
     * Get the {@code threadStatus} property.
     *
     * @see com.fendenex.environet.BEnvironetService#threadStatus
     */
    public String getThreadStatus() {
        return getString(threadStatus);
    }

    /**
     * Set the {@code threadStatus} property.
     *
     * @see com.fendenex.environet.BEnvironetService#threadStatus
     */
    public void setThreadStatus(String v) {
        setString(threadStatus, v, null);
    }

    //endregion Property "threadStatus"

    //region Property "maintenanceEventFolder"

    /**
     * Slot for the {@code maintenanceEventFolder} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getMaintenanceEventFolder
     * @see com.fendenex.environet.BEnvironetService#setMaintenanceEventFolder
     */
    public static final Property maintenanceEventFolder = newProperty(1, new BMaintenanceFolder(), null);

    /**
     * Get the {@code maintenanceEventFolder} property.
     *
     * @see com.fendenex.environet.BEnvironetService#maintenanceEventFolder
     */
    public BMaintenanceFolder getMaintenanceEventFolder() {
        return (BMaintenanceFolder) get(maintenanceEventFolder);
    }

    /**
     * Set the {@code maintenanceEventFolder} property.
     *
     * @see com.fendenex.environet.BEnvironetService#maintenanceEventFolder
     */
    public void setMaintenanceEventFolder(BMaintenanceFolder v) {
        set(maintenanceEventFolder, v, null);
    }

    //endregion Property "maintenanceEventFolder"

    //region Property "enableImdgServer"

    /**
     * Slot for the {@code enableImdgServer} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getEnableImdgServer
     * @see com.fendenex.environet.BEnvironetService#setEnableImdgServer
     */
    public static final Property enableImdgServer = newProperty(0, true, null);

    /**
     * Get the {@code enableImdgServer} property.
     *
     * @see com.fendenex.environet.BEnvironetService#enableImdgServer
     */
    public boolean getEnableImdgServer() {
        return getBoolean(enableImdgServer);
    }

    /**
     * Set the {@code enableImdgServer} property.
     *
     * @see com.fendenex.environet.BEnvironetService#enableImdgServer
     */
    public void setEnableImdgServer(boolean v) {
        setBoolean(enableImdgServer, v, null);
    }

    //endregion Property "enableImdgServer"

    //region Action "runLinks"

    /**
     * Slot for the {@code runLinks} action.
     *
     * @see com.fendenex.environet.BEnvironetService#runLinks()
     */
    public static final Action runLinks = newAction(0, null);

    /**
     * Invoke the {@code runLinks} action.
     *
     * @see com.fendenex.environet.BEnvironetService#runLinks
     */
    public void runLinks() {
        invoke(runLinks, null, null);
    }

    //endregion Action "runLinks"

    //region Action "removeUnresolvedLinks"

    /**
     * Slot for the {@code removeUnresolvedLinks} action.
     *
     * @see com.fendenex.environet.BEnvironetService#removeUnresolvedLinks()
     */
    public static final Action removeUnresolvedLinks = newAction(0, null);

    /**
     * Invoke the {@code removeUnresolvedLinks} action.
     *
     * @see com.fendenex.environet.BEnvironetService#removeUnresolvedLinks
     */
    public void removeUnresolvedLinks() {
        invoke(removeUnresolvedLinks, null, null);
    }

    //endregion Action "removeUnresolvedLinks"

    //region Action "dumpLinks"

    /**
     * Slot for the {@code dumpLinks} action.
     *
     * @see com.fendenex.environet.BEnvironetService#dumpLinks()
     */
    public static final Action dumpLinks = newAction(4, null);

    /**
     * Invoke the {@code dumpLinks} action.
     *
     * @see com.fendenex.environet.BEnvironetService#dumpLinks
     */
    public void dumpLinks() {
        invoke(dumpLinks, null, null);
    }

    //endregion Action "dumpLinks"

    //region Action "getStationName"

    /**
     * Slot for the {@code getStationName} action.
     *
     * @see com.fendenex.environet.BEnvironetService#getStationName()
     */
    public static final Action getStationName = newAction(4, null);

    /**
     * Invoke the {@code getStationName} action.
     *
     * @see com.fendenex.environet.BEnvironetService#getStationName
     */
    public BString getStationName() {
        return (BString) invoke(getStationName, null, null);
    }

    //endregion Action "getStationName"

    //region Property "unitConversion"

    /**
     * Slot for the {@code unitConversion} property.
     *
     * @see com.fendenex.environet.BEnvironetService#getUnitConversion
     * @see com.fendenex.environet.BEnvironetService#setUnitConversion
     */
    public static final Property unitConversion = newProperty(0, BUnitConversion.none, null);

    /**
     * Get the {@code unitConversion} property.
     *
     * @see com.fendenex.environet.BEnvironetService#unitConversion
     */
    public BUnitConversion getUnitConversion() {
        return (BUnitConversion) get(unitConversion);
    }

    /**
     * Set the {@code unitConversion} property.
     *
     * @see com.fendenex.environet.BEnvironetService#unitConversion
     */
    public void setUnitConversion(BUnitConversion v) {
        set(unitConversion, v, null);
    }

    //endregion Property "unitConversion"

    //region Type

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEnvironetService.class);
    public static final String GEIST = "Geist";

    //endregion Type

    public final Feature getLicenseFeature() {
        return Sys.getLicenseManager().getFeature(GEIST, "environet");
    }

    @Override
    public Type[] getServiceTypes() {
        return new Type[]{TYPE};
    }

    @Override
    public void atSteadyState() {
        // Add the alarm category if it is missing
        BCategoryService serv = (BCategoryService) Sys.getService(BCategoryService.TYPE);
        // Category index 99 is the slot this service reserves for alarms; the same number is
        // hard-coded in the mask below, so change both together or alarms fall outside the
        // category.
        int index = 99;
        BCategory cat = serv.getCategory(index);
        // The category is created only when the index is free; an existing category at 99 is kept
        // as is, whatever its name or mode.
        if (cat == null) {
            cat = new BCategory();
            cat.setIndex(index);
            cat.setMode(BCategoryMode.union);
            serv.add(SlotPath.escape("Alarm Category"), cat);
        }


        BAlarmService alarmServ = (BAlarmService) Sys.getService(BAlarmService.TYPE);
        // Get the current category mask
        BCategoryMask origMask = alarmServ.getCategoryMask();

        // Create the alarm category mask
        BCategoryMask alarmMask = BCategoryMask.make(new int[]{99});

        // Combine the masks
        BCategoryMask mergeMask = (BCategoryMask) BCategoryMask.or(origMask, alarmMask);

        // Set the new mask
        alarmServ.setCategoryMask(mergeMask, null);

        // run the linker once if no periodic linker timer is scheduled
        if (linkerTimer == null) {
            doRunLinks();
        }

    }

    @Override
    public BIcon getIcon() {
        return BIcon.std("planet.png");
    }

    @Override
    public void started() {
        setEnabled(true);


        // ensure that Environet related modules are valid, these validations will exit the station if the modules are not valid
        validateEnvironetLicense();
        setLicenseIsValid(true);
        Environet.validateModules();

        checkForLicenseDashboard();

        // Set the environet tier limits from the licensing feature.  If a property is missing from the licensing feature, then the default value will be used.
        setEnvironetTier1Limit(getTierLimit("tier1.limit", environetTier1Limit));
        setEnvironetTier2Limit(getTierLimit("tier2.limit", environetTier2Limit));
        setEnvironetTier3Limit(getTierLimit("tier3.limit", environetTier3Limit));
        setEnvironetTier4Limit(getTierLimit("tier4.limit", environetTier4Limit));
        setEnvironetPointsLimit(getTierLimit("points.limit", environetPointsLimit));

        // set the expiration baja object for the license
        try {
            // An unlicensed feature throws FeatureNotLicensedException here and the expiration
            // falls back to BAbsTime.NULL, the property default.
            BAbsTime licenseExpirationDate = BAbsTime.make(getLicenseFeature().getExpiration());
            if (licenseExpirationDate == null) { // if getExpiration returns null, set the date to the default value
                licenseExpirationDate = (BAbsTime) licenseExpiration.getDefaultValue();
            }
            setLicenseExpiration(licenseExpirationDate);
        } catch (FeatureNotLicensedException fnle) { // if an exception is thrown, set the license expiration to the default value
            setLicenseExpiration((BAbsTime) licenseExpiration.getDefaultValue());
        }

        BEnvironetPingMonitor.addToStation();
        new TaskHistory(this);

        // Initialize the IMDG server manager.
        if (getEnableImdgServer()) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                ImdgServerManager.getInstance().startup();
                return null;
            });
        }

        // get the user names and levels from the userService of the station
        UserService.updateUserCache();
    }

    @Override
    public void stopped() {
        // Shutdown is called whether or not enableImdgServer is set, so the manager must tolerate
        // being shut down when it was never started.
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            ImdgServerManager.getInstance().shutdown();
            return null;
        });

        // The executor is a shared static; shutting it down here stops calculated points
        // station-wide until something creates a new one.
        if (BICalculatedPoint.executor != null) {
            BICalculatedPoint.executor.shutdown();
        }
    }

    /**
     * Validates that the Environet license matches the major.minor version of the environetCore module.
     */
    private void validateEnvironetLicense() {
        Version moduleVersion = BEnvironetService.TYPE.getModule().getVendorVersion(RuntimeProfile.se);
        Version majorMinorModuleVersion = new Version(moduleVersion.major() + "." + moduleVersion.minor());

        Feature environetFeature = getLicenseFeature();

        String versionStr = environetFeature.get("version");
        // System.exit ends the JVM, so the code after this block never sees a null versionStr.
        if (versionStr == null) {
            // force a failure if there is no version specified on the license
            setLicenseIsValid(false);
            EnvironetLogging.coreError(BEnvironetService.class, "No Environet feature version found.  Stopping station.");
            System.exit(1);
        }
        Version licensedVersion = new Version(versionStr);

        if (licensedVersion.compareTo(majorMinorModuleVersion) < 0) {
            setLicenseIsValid(false);
            EnvironetLogging.coreError(BEnvironetService.class, "Invalid Environet license version.  Your version: " + licensedVersion + ".  Required version: " + majorMinorModuleVersion + ". Stopping Station.");
            System.exit(1); // if the license version is less than the module version, a custom message is set and the station is stopped.
        }
    }

    /**
     * <p>If tierName is found on the environet licensing feature, then it's value is returned.</p>
     * <p>If tierName is not found, or the environet license is not installed, then the default value for tierProp is returned.</p>
     * <p>If tierName is on the licensing feature, but it's value is not an integer, then the default value is returned and a log message is written.</p>
     *
     * @param tierName the feature propertyname such as tier1.limit
     * @param tierProp the environet feature property such as environetTier1Limit, environetTier2Limit, etc.
     * @return the integer limit
     * @throws NumberFormatException - thrown if the default value of tierProp is not an integer
     */
    private int getTierLimit(String tierName, Property tierProp) throws NumberFormatException {
        Integer limit = null;
        String environetTierLimitStr = null;

        try {
            environetTierLimitStr = getLicenseFeature().get(tierName);
            if (environetTierLimitStr != null) {
                limit = Integer.parseInt(environetTierLimitStr);
            }
        } catch (FeatureNotLicensedException fnle) { // ignore if the exception is thrown if the feature is not licensed
            limit = null;
        } catch (NumberFormatException nfe) {
            String mess = String.format("'%s' value in the environet licensing feature %s attribute is not a number.", environetTierLimitStr, tierName);
            EnvironetLogging.coreError(this, mess);
            limit = null;
        }

        if (limit == null) {
            // The default is parsed back from its string form, so every tier property must keep an
            // int default or this throws NumberFormatException.
            limit = Integer.parseInt(tierProp.getDefaultValue().toString());
        }

        return limit;
    }

    @Override
    public void changed(Property p, Context cx) {
        if (p == relinkInterval) {
            resetLinkerTimer();
        } else if (p == enableImdgServer) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                if (getEnableImdgServer()) {
                    ImdgServerManager.getInstance().startup();
                } else {
                    ImdgServerManager.getInstance().shutdown();
                }
                return null;
            });
        }
    }

    private void checkForLicenseDashboard() {
        BOrd bOrd = BOrd.make("station:|slot:/|bql:SELECT FROM environetCore:LicenseDashboard");
        // Only instances anywhere in the station count; the name check below stops a second add
        // under the same slot name when the query finds none.
        BITable<BObject> collection = (BITable<BObject>) bOrd.get();
        if (Tables.slurp(collection).size() == 0) {// if the licenseDashboard is not part of the station, then add it
            try {
                if (this.get("LicenseDashboard") == null) {
                    EnvironetLogging.coreMessage(this, "Adding License Dashboard to station.");
                    // The dashboard is created reflectively by module and class name, so a missing
                    // or renamed class lands in the catch blocks and is only logged.
                    Sys.getStation().add("LicenseDashboard", (BValue) Sys.newInstance("environetCore", "com.fendenex.environet.license.BLicenseDashboard"));
                }
            } catch (ModuleException e) {
                EnvironetLogging.coreError(this, "ModuleException when attempting to add the License Dashboard to the station.  Verify that there is a License Dashboard on the station.");
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                EnvironetLogging.coreError(this, "ClassNotFoundException when attempting to add the License Dashboard to the station.  Verify that there is a License Dashboard on the station.");
                e.printStackTrace();
            } catch (InstantiationException e) {
                EnvironetLogging.coreError(this, "InstantiationException when attempting to add the License Dashboard to the station.  Verify that there is a License Dashboard on the station.");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                EnvironetLogging.coreError(this, "IllegalAccessException when attempting to add the License Dashboard to the station.  Verify that there is a License Dashboard on the station.");
                e.printStackTrace();
            }
        }
    }

    public void doRemoveUnresolvedLinks() {
        BOrd bOrd = BOrd.make("station:|slot:/|bql:SELECT FROM baja:Link");
        BITable<BObject> collection = (BITable<BObject>) bOrd.get();
        Cursor c = (Cursor) collection.cursor();
        List<BLink> unresolvedLinks = new ArrayList<>();

        // Links are collected first and removed after the cursor is finished, so the table being
        // walked is not changed during iteration.
        while (c.next()) {
            BLink link = (BLink) c.get();
            try {
                // Only the source is resolved; a link whose source resolves is kept regardless of
                // anything else about it.
                link.getSourceComponent(); // will throw an UnresolvedException if the source component could not be resolved.
            } catch (UnresolvedException e) {
                EnvironetLogging.coreMessage(this, "Removing link on " + link.getParent().getParentComponent().getSlotPathOrd() + " with unresolved source component.");
                unresolvedLinks.add(link);
            }
        }

        for (BLink unresolvedLink : unresolvedLinks) {
            BComponent parentComponent = unresolvedLink.getParent().getParentComponent();
            parentComponent.remove(unresolvedLink);
        }
    }


    /* ---- linker ---- */

    private Clock.Ticket linkerTimer = null; // timer for running linker
    private Thread linkerThread = null;      // thread to execute linker steps
    private boolean stationStarted = false;

    @Override
    public void stationStarted() {
        // The timer is set up here and not in started(), because resetLinkerTimer does nothing
        // unless the service is running.
        resetLinkerTimer();
        this.stationStarted = true;
    }

    public boolean getStationStarted() {
        return this.stationStarted;
    }

    /**
     * Returns false rather than throwing when the service is not in the station.
     */
    public static boolean isStationStarted() {
        boolean stationStarted = false;
        try {
            BEnvironetService environetService = Environet.getService();
            if (environetService != null) {
                stationStarted = environetService.getStationStarted();
            }
        } catch (ServiceNotFoundException e) {
            stationStarted = false;
        }
        return stationStarted;
    }

    private void resetLinkerTimer() {
        // Called from changed() as well, so an edit before the service runs schedules nothing;
        // stationStarted() sets the timer later.
        if (!isRunning()) {
            return;
        }

        // cancel previous timer
        if (linkerTimer != null) {
            linkerTimer.cancel();
            linkerTimer = null;
        }

        // don't set timer if linker is disabled
        if (getRelinkInterval() == BRelTime.DEFAULT || getRelinkInterval().getMillis() <= 0) {
            return;
        }

        // schedule new linker timer
        linkerTimer = Clock.schedulePeriodically(this, getRelinkInterval(), runLinks, null);
    }

    private void setStatus(int progress, String msg) {
        setThreadProgress(progress);
        if (msg != null) {
            setThreadStatus(msg);
        }
    }

    public void doRunLinks() {
        // Every call starts a new thread and overwrites the field without waiting, so two runs can
        // overlap if a tick comes before the last run ends.
        linkerThread = new LinkThread();
        linkerThread.start();
    }

    public void doDumpLinks() {
        linkerThread = new LinkThread(true);
        linkerThread.start();
    }

    /**
     * Walks every AlarmSum in the station, refreshing subscriptions or, with debug, only printing
     * their slots; progress is shown in threadProgress and threadStatus.
     */
    private class LinkThread extends Thread {
        private final boolean debug;


        LinkThread(boolean debug) {
            this.debug = debug;
        }

        LinkThread() {
            this(false);
        }

        @Override
        public void run() {
            // set start status
            long startTime = BAbsTime.make().getMillis();
            if (debug) {
                System.out.println("link dumping started");
            }
            BOrd ord = BOrd.make("station:|slot:/|bql:SELECT FROM environetCore:AlarmSum");
            BITable<BObject> result = (BITable<BObject>) ord.get();
            Cursor c = (Cursor) result.cursor();

            // Slurping reads the whole table a second time just to get the count used in the
            // progress percentage.
            int total = Tables.slurp(result).size();
            int current = 0;

            // Iterate through AlarmSum objects and refresh their subscriptions, or dump them in debug mode
            while (c.next()) {
                try {
                    current++;
                    // Example: item 3 of 12 gives (3/12)*100 = 25 percent, shown as "Processing
                    // 3/12".
                    setStatus((int) (((double) current / (double) total) * 100), "Processing " + current + "/" + total);

                    if (debug) {
                        if (c != null) {
                            dumpInformation((BAlarmSum) c.get());
                        }
                    } else {
                        if ((c != null) && (c.get() != null)) {
                            ((BAlarmSum) c.get()).refreshSubscriptions();
                        }
                    }
                } catch (Exception e) {
                    EnvironetLogging.coreError(Sys.getStation(), "Error in BEnvironetService, LinkThread", e);
                    e.printStackTrace();
                }
            }

            // completed, set status
            setStatus(100, "completed in " + (BAbsTime.make().getMillis() - startTime) + " milliSecs");
            if (debug) {
                System.out.println("link dumping completed");
            }


        }

        private void dumpInformation(BAlarmSum alarmSum) {
            // debugging output
            System.out.println("Processing   alarm=" + alarmSum.getNavName() + " / " + alarmSum.getNavOrd());
            // Leasing first makes sure the component is loaded before its properties are read and
            // printed.
            alarmSum.lease();
            Slot[] slots = alarmSum.getPropertiesArray();

            System.out.println("Processing   alarm=" + alarmSum.getNavName() + "  slotCount=" + slots.length);
            for (int i = 0; i < slots.length; i++) {
                String name = slots[i].getName();
                BValue val = alarmSum.get(name);
                System.out.println("Processing   alarm=" + alarmSum.getNavName() + "     slot[" + i + "]  name=" + name + "  val=" + val + "(type=" + val.getType() + ")");
            }
        }
    }

    public BString doGetStationName() {
        BStation station = Sys.getStation();
        if (station != null) {
            return BString.make(station.getStationName());
        }
        return BString.DEFAULT;
    }

    /**
     * Climbs the parent chain to the enclosing BStation; returns null for a null source or a
     * component not under a station.
     */
    public static String getTheStationName(BComponent src) {
        String stationName = null;
        if (src != null) {
            // Leased so the parent chain is loaded before the walk.
            src.lease();
            BComplex parent = src.getParent();
            while (parent != null) {
                if (parent instanceof BStation) {
                    stationName = ((BStation) parent).getStationName();
                    break;
                }
                parent = parent.getParent();
            }
        }
        return stationName;
    }
}
