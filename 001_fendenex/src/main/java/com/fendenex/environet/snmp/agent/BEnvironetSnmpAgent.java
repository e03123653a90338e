package com.fendenex.environet.snmp.agent;

import com.fendenex.common.protocol.snmp.svc.SnmpObject;
import com.fendenex.common.protocol.snmp.svc.SnmpVarBindList;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.parameters.BSnmpAgentParameters;
import com.fendenex.environet.table.BEnvironetSnmpExportObject;
import com.fendenex.environet.table.BEnvironetSnmpExportTable;
import com.fendenex.environet.table.EnvironetSnmpExportTableEntry;
import com.fendenex.environet.table.SnmpExportObjectContainer;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.NiagaraFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.baja.batchJob.BValueList;
import javax.baja.file.BDirectory;
import javax.baja.file.FilePath;
import javax.baja.naming.SyntaxException;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.util.BFolder;

/**
 * EnvironetSnmp component for running an SnmpAgent
 * <p>
 * Includes a table of BEnvironetSnmpTable objects which bind models from another object to the SNMP agent.
 * 
 */
@SuppressWarnings("PMD.GodClass")  // suppress code quality warning about too many methods
public class BEnvironetSnmpAgent extends BComponent implements SnmpExportObjectContainer, BIStatus {

    //region Properties
    /*
 The status of this Snmp agent.
 */
    public static final Property status = newProperty(Flags.READONLY, BStatus.disabled, null);

    /**
     * Get the {@code status} property.
     * The status of this Snmp agent.
     *
     * @see #status
     */
    @Override
    public BStatus getStatus() {
        return (BStatus) get(status);
    }

    public void setStatus(BStatus v) {
        set(status, v, null);
    }


    /**
     * Is agent enabled or disabled
     */
    public static final Property enabled = newProperty(0, BBoolean.FALSE.getBoolean(), null);

    /**
     * Get the {@code enabled} property.
     * Is agent enabled or disabled
     *
     * @see #enabled
     */
    public boolean getEnabled() {
        return getBoolean(enabled);
    }

    /**
     * Set the {@code enabled} property.
     * Is agent enabled or disabled
     *
     * @see #enabled
     */
    public void setEnabled(boolean v) {
        setBoolean(enabled, v, null);
    }

    /*
 Ip and other parameters for this SNMP agent.
 */
    public static final Property snmpParameters = newProperty(0, new BSnmpAgentParameters(), null);

    /**
     * Get the {@code snmpParameters} property.
     * Ip and other parameters for this SNMP agent.
     *
     * @see #snmpParameters
     */
    public BSnmpAgentParameters getSnmpParameters() {
        return (BSnmpAgentParameters) get(snmpParameters);
    }

    public void setSnmpParameters(BSnmpAgentParameters v) {
        set(snmpParameters, v, null);
    }


    /*
    The Enterprise OID for this agent
    */
    public static final Property enterpriseOid = newProperty(0, "1.3.6.1.4.1.21239", null);

    /**
     * Get the {@code enterpriseOid} property.
     * The Enterprise OID for this agent
     *
     * @see #enterpriseOid
     */
    public String getEnterpriseOid() {
        return getString(enterpriseOid);
    }

    public void setEnterpriseOid(String v) {
        setString(enterpriseOid, v, null);
    }
    
    /*
 Control point container holding SNMP Exports
 */
    public static final Property exports = newProperty(0, new BEnvironetSnmpExportTable(), null);

    /**
     * Get the {@code exports} property.
     * Control point container holding SNMP Exports
     */
    public BEnvironetSnmpExportTable getExports() {
        return (BEnvironetSnmpExportTable) get(exports);
    }

    public void setExports(BEnvironetSnmpExportTable v) {
        set(exports, v, null);
    }

    /**
     * Directory where config files should be written.
     */
    public static final Property configDir = newProperty(0, "^SnmpAgent", null);

    /**
     * Get the {@code configDir} property.
     * Directory where config files should be written.
     * @see #configDir
     */
    public String getConfigDir() {
        return getString(configDir);
    }

    /**
     * Set the {@code configDir} property.
     * Directory where config files should be written.
     * @see #configDir
     */
    public void setConfigDir(String v) {
        setString(configDir, v, null);
    }


    /**
     * Capacity is limited by its facets to 0 through 250000 records and is passed to the agent
     * only when startAgent runs, so a change takes effect after the next start.
     */
    public static final Property snmpAlarmTableCapacity = newProperty(0, 1000,
            BFacets.makeInt(BUnit.make("records", BDimension.DEFAULT), 0, 250000));

    /**
     * Get the {@code snmpAlarmTableCapacity} property.
     * Maximum number of records in the SNMP alarm table.
     * @see #snmpAlarmTableCapacity
     */
    public int getSnmpAlarmTableCapacity() {
        return getInt(snmpAlarmTableCapacity);
    }

    /**
     * Set the {@code snmpAlarmTableCapacity} property.
     * Maximum number of records in the SNMP alarm table.
     * @see #snmpAlarmTableCapacity
     */
    public void setSnmpAlarmTableCapacity(int v) {
        setInt(snmpAlarmTableCapacity, v, null);
    }

    /*Removes all alarm entries out of the SnmpAlarmTable*/
    public static final Action clearSnmpAlarmTable = newAction(0, null);

    public void clearSnmpAlarmTable() {
        invoke(clearSnmpAlarmTable, null, null);
    }

    /*See doRestartAgent*/
    public static final Action restartAgent = newAction(0, null);

    public void restartAgent() {
        invoke(restartAgent, null, null);
    }

    //endregion Properties

    //region Type

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEnvironetSnmpAgent.class);

    //endregion Type


    private boolean upAndRunning = false;
    private SnmpAgent agent = null;

    /**
     * Alarm bindings are kept here across agent instances so that startAgent can replay them into
     * each new SnmpAgent; clearing the table is the only thing that empties them.
     */
    private final SnmpVarBindList alarmBindings = SnmpVarBindList.makeEmptyVarBindList();

    /**
     * Get a list of all agents that are under a give BWidget
     *
     * @param src source BWidget
     * @return the list of all agents found
     */
    public static List<BEnvironetSnmpAgent> getStationAgents(BWidget src) {
        List<BComponent> components = EnvironetUtils.getAllCompsOfType(src, TYPE);
        List<BEnvironetSnmpAgent> agentList = new ArrayList<>();

        for (BComponent c : components) {
            if (c instanceof BEnvironetSnmpAgent) {
                agentList.add((BEnvironetSnmpAgent) c);
            }
        }
        return agentList;
    }

    /**
     * Return a list of all BEnvironetSnmpExportObject objects exported by this agent.
     *
     * @return List<BEnvironetSnmpExportObject>
     */
    public ArrayList<BEnvironetSnmpExportObject> getExportPoints() {
        ArrayList<BEnvironetSnmpExportObject> result = new ArrayList<>();
        BValueList list = getExports().getPoints();
        if (list == null || list.size() == 0) {
            return result;
        }

        for (int i = 0; i < list.size(); i++) {
            BObject val = list.get(i);
            if (val instanceof BEnvironetSnmpExportObject) {
                result.add((BEnvironetSnmpExportObject) val);
            }
        }
        return result;
    }

    private void logStarted() {
        if (agent == null) {
            return;
        }

        String ip = getSnmpParameters().getIpAddress();
        int port = getSnmpParameters().getPort();
        int numExported = getExportPoints().size();
        String expPointsStr = String.format("(%d exported points)", numExported);
        String mess = String.format("Started SNMP agent at %s:%d %s", ip, port, expPointsStr);

        EnvironetLogging.coreMessage(this, mess);
    }

    /**
     * Start the agent using the current agent configuration
     */
    public void startAgent() {
        try {
            // Any previous agent is stopped first so that two sessions are never bound to the same
            // address and port.
            stopAgent();
            agent = new SnmpAgent(this);
            agent.setSysObjectID(getEnterpriseOid());
            agent.setSnmpAlarmTableSize(getSnmpAlarmTableCapacity());
            agent.start();
            // Exports are registered only after start, and the saved alarm bindings are re-added
            // after that, so each restart rebuilds the full agent state.
            addExportedObjects();
            agent.addAlarmOids(alarmBindings);
            logStarted();
            setStatus(BStatus.ok);
        } catch (Exception e) {

            String mess = "Agent not started:";
            EnvironetLogging.coreError(this, mess);
            mess = String.format("Exception '%s' encountered while starting SNMP agent: %s",
                    e.getClass().getName(), e.getMessage());
            EnvironetLogging.coreError(this, mess);
            // On failure the half-built agent is stopped and dropped, so later calls see agent ==
            // null and treat the agent as not running.
            stopAgent();
            setStatus(BStatus.fault);
            agent = null;
        }
    }

    /**
     * Stop the agent currently running
     */
    public void stopAgent() {
        // An agent without a session never started, so it is just discarded and the status and log
        // are left untouched.
        if (agent == null || agent.getSession() == null) {
            agent = null;
            return;
        }

        agent.stop();
        String mess = "Stopped SNMP agent.";
        EnvironetLogging.coreMessage(this, mess);
        setStatus(BStatus.disabled);
        agent = null;
    }

    /**
     * Creates the config directory and starts the agent if it is enabled.
     */
    @Override
    public void started() {
        NiagaraFileUtils.makeDir(this, getConfigDir());
        if (getEnabled()) {
            startAgent();
        }
        // The flag is set only after the first start attempt, so property changes fired during
        // startup never trigger a second restart.
        upAndRunning = true;
    }

    public void stopped() {
        stopAgent();
        upAndRunning = false;
    }

    /**
     * If the enabled/disabled or agent parameters have changed,
     * we need to start or stop the agent.
     */
    @Override
    public void changed(Property property, Context context) {
        // Changes made while the component is not started are ignored; started() applies the
        // current values.
        if (!upAndRunning) {
            return;
        }

        // Only these two properties force a restart, so edits to enterpriseOid or
        // snmpAlarmTableCapacity apply only on the next restart.
        boolean isEnabled = property.getName().equals("enabled");
        boolean isSnmpParams = property.getName().equals("snmpParameters");
        if (isEnabled || isSnmpParams) {
            stopAgent();
            if (getEnabled()) {
                startAgent();
            }
        }
    }

    /**
     * Clear SnmpAlarmTable
     */
    public void doClearSnmpAlarmTable() {
        // With no running agent this does nothing, and the saved bindings are kept as well.
        if (agent != null) {
            agent.clearAlarmOids();
            alarmBindings.clear();
            EnvironetLogging.coreMessage(this, "Cleared Snmp Alarm Table entries");
        }
    }
    
    
    /**
     * Restart agent Action
     */
    public void doRestartAgent() {
        String mess = "";

        // Restarting is refused unless the agent is both enabled and currently running, so it
        // never starts an agent that is stopped.
        if (!getEnabled()) {
            mess = "Restart agent Action failed: agent is not enabled";
            EnvironetLogging.coreError(this, mess);
            return;
        }
        if (agent == null) {
            mess = "Restart agent Action failed: agent is not running";
            EnvironetLogging.coreError(this, mess);
            return;
        }
        stopAgent();
        startAgent();
    }

    /**
     * Create a temporary file used for an agent configuration file.
     * Use this if the config directory cannot be found.
     *
     * @param suffix File name suffix
     * @return The temp File
     */
    private File createTempFile(String suffix) throws IOException {
        String mess = String.format("Config directory '%s' not found, using temp directory",
                getConfigDir());
        EnvironetLogging.coreError(this, mess);
        // The component name goes into the suffix, so temp files from different agents can be told
        // apart.
        return File.createTempFile("SnmpAgent", this.getName() + suffix);
    }

    /**
     * Get a File for use as a config file
     *
     * @param dir    The directory where the file should be located
     * @param format The name format of the file
     * @return The File being requested
     */
    private File getFile(BDirectory dir, String format) throws SyntaxException {
        // The format holds one %s that is filled with the component name, for example
        // "snmpagent.%s.conf" becomes "snmpagent.Agent1.conf".
        String fileName = String.format(format, getName());
        String filePathStr = String.format("%s/%s", dir.getFilePath().getBody(), fileName);
        FilePath filePath = new FilePath(filePathStr);
        return NiagaraFileUtils.getFileSystem(this).pathToLocalFile(filePath);
    }

    /**
     * Get the File used for writing an agent configuration
     *
     * @return The config file being used
     */
    public File getConfigFile() throws IOException {
        BDirectory dir = NiagaraFileUtils.getDir(getConfigDir());
        if (dir == null) {
            return createTempFile(".conf");
        }
        return getFile(dir, "snmpagent.%s.conf");
    }

    /**
     * Get the File used for storing the agents boot counter
     *
     * @return The boot counter file being used
     */
    public File getBootCounterFile() throws IOException {
        BDirectory dir = NiagaraFileUtils.getDir(getConfigDir());
        if (dir == null) {
            return createTempFile(".bootCounter");
        }
        return getFile(dir, "snmpagent.%s.bootCounter");
    }


    /**
     * Add Alarm source Oids to the Snmp Alarm table. Does not set any destinations.
     *
     * @param bindings The list of alarm sources to add
     */
    public void addToSnmpAlarmTable(SnmpVarBindList bindings) {
        if (agent == null) {
            EnvironetLogging.coreError(this, "Alarm Oids not added to Snmp Alarm Table: Agent not found");
            return;
        }

        agent.addAlarmOids(bindings);

        //keep copy of these in case of agent restart
        alarmBindings.append(bindings);
    }


    //region Agent registration
    private String getExportSummary(BEnvironetSnmpExportObject obj, boolean old) {
        String oid = obj.getObjectIdentifier();
        String target = obj.getObjectOrd().toString(null);
        if (old) {
            target = obj.getPreviousObjectOrd().toString(null);
        }

        return String.format("Oid %s, target: %s", oid, target);
    }

    /**
     * Write message to console and set registration status
     */
    private void logAlreadyRegistered(BEnvironetSnmpExportObject obj, String oid) {
        String mess = String.format("Error registering %s: oid '%s' is already registered with agent",
                obj.getName(), oid);
        EnvironetLogging.coreMessage(this, mess);

        mess = String.format("OID '%s' is already registered with agent", oid);
        obj.setRegistrationFault(true);
        obj.setFail(mess);
    }

    /**
     * Only table entries can be registered; any other type is logged and counts as a failed
     * registration.
     */
    private boolean registerObject(String oid, Object obj) {
        boolean succ = false;
        EnvironetMO mo = null;
        if (obj instanceof EnvironetSnmpExportTableEntry) {
            EnvironetSnmpExportTableEntry entry = (EnvironetSnmpExportTableEntry) obj;

            mo = new EnvironetMO(oid, entry);
            // The constructor either returns an object or throws, so this check is always true.
            if (mo != null) {
                succ = agent.registerEnvironetMO(mo, false);
            }
            return succ;
        }

        String oName = obj.getClass().getName();
        String mess = String.format("Error registering oid %s, unknown object type: %s", oid, oName);
        EnvironetLogging.coreError(this, mess);
        return false;
    }

    private void logRegistered(String oid, Object obj) {
        if (obj instanceof BEnvironetSnmpExportObject) {
            BEnvironetSnmpExportObject expObj = (BEnvironetSnmpExportObject) obj;
            EnvironetLogging.coreTrace(this, "Registered: " + getExportSummary(expObj, false));
        } else if (obj instanceof SnmpObject) {
            SnmpObject sObj = (SnmpObject) obj;
            String mess = String.format("Registered oid %s, type=%s value=%s",
                    oid, sObj.getSnmpType(), sObj.getStringValue());
            EnvironetLogging.coreTrace(this, mess);
        }
    }

    private boolean addExportedObject(BEnvironetSnmpExportObject obj) {
        obj.updateObjectIdentifier();
        // One export object can expand into several OIDs, one for each table entry.
        HashMap<String, EnvironetSnmpExportTableEntry> tableEntries =
                EnvironetSnmpExportTableEntry.getTableEntries(obj);
        boolean succ = true;
        for (String oid : tableEntries.keySet()) {
            boolean registered = registerObject(oid, tableEntries.get(oid));
            if (registered) {
                logRegistered(oid, tableEntries.get(oid));
            }

            // Every OID is still tried after one fails; the result is true only if all of them
            // registered.
            succ = succ && registered;
        }
        return succ;
    }

    private void addExportedObjects() {
        ArrayList<BEnvironetSnmpExportObject> expObjs = getExportPoints();
        for (BEnvironetSnmpExportObject obj : expObjs) {
            addExportedObject(obj);
        }
    }
    //endregion Agent registration

    //region SnmpExportObjectContainer

    /**
     * Register one of this agent's export objects with the agent. Only if the agent is actually running.
     */
    @Override
    public void registerExportObject(BEnvironetSnmpExportObject obj) {
        // Before started() runs, or after stopped(), registration is skipped entirely and the
        // registration status is left as it was.
        if (!upAndRunning) {
            return;
        }

        if (agent != null) {
            boolean succ = addExportedObject(obj);
            if (succ) {
                logRegistered(obj.getObjectIdentifier(), obj);
            }
            obj.setRegistrationStatus(succ);
        }
    }

    /**
     * Unregister one of this agent's export objects from the agent.
     * Usually called from SnmpExportObjectContainer.
     */
    @Override
    public void unRegisterExportObject(BEnvironetSnmpExportObject obj) {
        if (!upAndRunning) {
            return;
        }

        if (agent != null) {
            for (String oid : EnvironetSnmpExportTableEntry.getTableOids(obj.getObjectIdentifier())) {
                agent.unregisterManagedObject(oid);
            }

            // While reregistering, the summary shows the previous target because the ORD has
            // already changed.
            boolean usePrev = obj.isReregistering();
            EnvironetLogging.coreMessage(this, "Unregistered: " + getExportSummary(obj, usePrev));
        }
    }

    /**
     * Creates an Object Identifier (OID) for an export point. The OID is built based on the
     * agent.enterpriseOid, the points index and if the point is read or read/write point.
     *
     * @param obj Object to be exported.
     * @return The OID String
     */
    @Override
    public String getObjectIdentifier(BEnvironetSnmpExportObject obj) {
        ArrayList<BEnvironetSnmpExportObject> points = getExportPoints();
        String enterpriseOid = getEnterpriseOid();
        // Read-only points sit under .1.6.1.2.1.3 and settable points under .1.6.1.1.1.3; the last
        // arc is the point's 1-based position among all exports.
        String subTree = ".1.6.1.2.1.3"; //readOnly base is .1.6.1.2.1.3
        int num = 0;
        if (obj.isSettablePoint()) {
            subTree = ".1.6.1.1.1.3"; //read/write base is .1.6.1.1.1.3
        }
        // For example, with the default enterprise OID, the third read-only point gets
        // 1.3.6.1.4.1.21239.1.6.1.2.1.3.3. An object not yet in the list gets size+1, the number
        // that comes after the last point.
        num = points.indexOf(obj);  //num = -1 if not found
        if (num < 0) {
            num = points.size() + 1; //not in the list yet: number after the last point
        } else {
            num++; //oid numbering starts at 1
        }
        return String.format("%s.%d", enterpriseOid + subTree, num);
    }

    /**
     * Reregister an export object of the agent.
     * Check that new oid is not already registered
     * Usually called from SnmpExportObjectContainer.
     */
    @Override
    public void refreshExportObjectRegistration(BEnvironetSnmpExportObject obj) {
        if (agent == null) {
            return;
        }

        String preText = "Updating " + obj.getName() + ": ";

        //Unregister the previous oid
        String oid = obj.getPreviousObjectIdentifier();
        // If the earlier registration failed, its OIDs belonged to another object, so they are not
        // removed here.
        if (!obj.getRegistrationFault()) {
            for (String o : EnvironetSnmpExportTableEntry.getTableOids(oid)) {
                if (agent.oidIsRegistered(o)) {
                    agent.unregisterManagedObject(o);
                    EnvironetLogging.coreMessage(this, preText + "Unregistered oid: " + o);
                }
            }
        }
        // The reregistering flag has to be set before unregistering or registering, because the
        // summary logging reads it; it is cleared afterwards in every case.
        obj.setReregistering(true);
        obj.updateObjectIdentifier();
        oid = obj.getObjectIdentifier();

        //Register the new updated oid
        if (agent.oidIsRegistered(oid)) {
            logAlreadyRegistered(obj, oid);
        } else {
            registerExportObject(obj);
        }

        obj.setReregistering(false);
    }

    /**
     * Get this sub folder index within the exports table
     *
     * @param folder The sub folder
     * @return The table arc: 2 for the first sub folder, the number after the last if not found,
     *         or 2 if there are no sub folders
     */
    private int getSubFolderOidIndex(BEnvironetSnmpExportTable folder) {
        int index = 0;
        Object[] subFolders = getExports().getChildren(BEnvironetSnmpExportTable.class);
        if (subFolders == null || subFolders.length == 0) {
            return index + 2;
        }

        String fName = folder.getName();
        index = subFolders.length;
        for (int i = 0; i < subFolders.length; i++) {
            BEnvironetSnmpExportTable subFolder = (BEnvironetSnmpExportTable) subFolders[i];
            // Folders are matched by name, and the first match wins.
            if (subFolder.getName().equals(fName)) {
                index = i;
                break;
            }
        }
        // A name that is not found gets the number after the last sub folder; arc 1 stays with
        // the exports table.
        return index + 2;
    }

    /**
     * Creates an Object Identifier (OID) for an export table. The OID is built based on the agent.enterpriseOid
     *
     * @param folder The sub folder to create the table OID for
     * @return The OID String
     */
    @Override
    public String getTableObjectIdentifier(BEnvironetSnmpExportTable folder) {
        if (folder == null) {
            EnvironetLogging.coreError(this, "getTableObjectIdentifier: folder is null");
            return "";
        }

        folder.lease();

        // The exports table itself uses base.1, and sub folders use base.n starting at 2 by
        // their position, so no sub folder shares base.1 with the table.
        String base = getEnterpriseOid() + ".1.6";
        String tableOid = base + ".1";

        if (folder.getParent() instanceof BFolder) {
            //sub folders are numbered by their position in the exports table
            tableOid = String.format("%s.%d", base, getSubFolderOidIndex(folder));
        }
        return tableOid;
    }

    //endregion SnmpExportObjectContainer
}
