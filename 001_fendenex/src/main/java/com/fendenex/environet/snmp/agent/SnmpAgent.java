/*
 * Runs an SNMP4J agent that serves values which other code registers at runtime, together with
 * alarm entries. The constructor hands the config and boot-counter files and a command processor
 * to BaseAgent. BaseAgent's initialisation then calls the overridden hooks, which build the
 * community table, the USM user, the VACM access rules and the single transport from the
 * configured parameters. start() runs that initialisation, starts the agent and sets the standard
 * system OIDs. Objects added through registerManagedObject are tracked in moMap by dotted OID
 * under the mapSynch lock, and alarm entries are also listed in alarmOIds so that clearAlarmOids
 * can remove them as a batch.
 */
package com.fendenex.environet.snmp.agent;

import com.fendenex.common.protocol.snmp.svc.Snmp4jSnmpService;
import com.fendenex.common.protocol.snmp.svc.SnmpVarBindList;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.parameters.BSnmpAgentParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedMap;

import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOScope;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.TransportMappings;

public class SnmpAgent extends BaseAgent {

	/**
	 * Set once in the constructor and read by every configuration hook for the community, enabled
	 * versions, v3 credentials, IP address, port and transport tag.
	 */
	private BSnmpAgentParameters snmpParams = null;
	
	public final static String DESCRIPTION = "Environet SNMP Agent";
	
	/**
	 * A null, empty or blank value leaves the agent's sysObjectID untouched in
	 * registerStandardOids.
	 */
	private String sysObjectID = "";
	
	/**
	 * Maps each dotted OID string to its registered object, and its size is the exported point
	 * count; every multi-step use is guarded by mapSynch.
	 */
	private final HashMap<String,ManagedObject> moMap = new HashMap<String,ManagedObject>();

	/**
	 * Dotted OIDs of alarm entries, each added only after a successful registration.
	 */
	private final ArrayList<String> alarmOIds = new ArrayList<String>();

	private final Object mapSynch = new Object();
	
	/**
	 * Bounds how many numbered suffixes getAlarmOid tries under one base OID; with 1000, base B
	 * can hold B.1 through B.1000.
	 */
	private int snmpAlarmTableSize = 1000;
	
	public int getSnmpAlarmTableSize() {
		return snmpAlarmTableSize;
	}

	public void setSnmpAlarmTableSize(int size) {
		this.snmpAlarmTableSize = size;
	}

	public void setSysObjectID(String id) {
		sysObjectID = id;		
	}

	private OctetString context = null;

	/**
	 * Cached USM security name, filled either by addUsmUser or lazily by securityName().
	 */
	private OctetString securityName = null;
	
	
	public SnmpAgent(BEnvironetSnmpAgent envAgent)
			throws IOException {

		// The super call must come first, so the command processor is built in a static helper
		// rather than from instance state.
		super(envAgent.getConfigFile(), envAgent.getBootCounterFile(), makeCommandProcessor());
		
		this.snmpParams = envAgent.getSnmpParameters();
	}

	
	private static CommandProcessor makeCommandProcessor () {
		// A fresh local engine ID is made for every agent instance and becomes the context engine
		// ID.
		OctetString contextEngineID = new OctetString(MPv3.createLocalEngineID());
		return new CommandProcessor(contextEngineID);
	}

	public int getNumExportedPoints() {
		return moMap.size();
	}
	
    @Override
    protected void addCommunities(SnmpCommunityMIB communityMIB) {

      // Values follow the snmpCommunityEntry column order; the context name is the community
      // string, the same name start() registers as a server context.
      Variable[] com2sec = new Variable[] {
          new OctetString(snmpParams.getCommunity()),             // community name
          communityString(),             // security name
          getAgent().getContextEngineID(), // local engine ID
          new OctetString(snmpParams.getCommunity()),             // context name
          new OctetString(),             // transport tag
          new Integer32(StorageType.nonVolatile), // storage type
          new Integer32(RowStatus.active)         // row status
      };
      // The row index is a fixed string, so this hook creates exactly one community row.
      MOTableRow<?> row = communityMIB.getSnmpCommunityEntry()
          .createRow(new OctetString("public2public").toSubIndex(true), com2sec);
      communityMIB.getSnmpCommunityEntry().addRow((SnmpCommunityMIB.SnmpCommunityEntryRow) row);
    }
	
	
	@Override
	protected void addNotificationTargets(SnmpTargetMIB arg0,
			SnmpNotificationMIB arg1) {
		
	}

	@Override
	protected void addUsmUser(USM usm) {
		// With v3 disabled no user is added and securityName stays null here.
		if (snmpParams.getVersion3Enabled()) {
			UsmUser user = Snmp4jSnmpService.makeUsmUser(snmpParams.getV3Params().toSnmpV3Config());
			securityName = user.getSecurityName();
			usm.addUser(user);
		}
		
	}

	/**
	 * Views in vacm (view-based access control)
	 */
	@Override
	protected void addViews(VacmMIB vacm) {
		
		// Each version helper returns early when its version is disabled or its parameters are
		// invalid, so zero to three groups may be created, while the view tree family is always
		// added.
		addViewsV1(vacm);
		addViewsV2(vacm);
		addViewsV3(vacm);
		addViewTreeFamily(vacm);		
	}

	
	private OctetString communityString() {
		return new OctetString(snmpParams.getCommunity());		
	}
	
	private OctetString securityName() {
		
		// Covers the case where views are built before addUsmUser has set the name from the
		// created user.
		if (securityName != null) {
			return securityName;
		}
		
		// not yet set by 'addUsmUser', fall back to the configured user name
		String securityNameStr = snmpParams.getV3Params().getUserName();
		securityName = new OctetString(securityNameStr);
		return securityName;
	}

	
	private void addViewsV1(VacmMIB vacm) {
		
		if (!snmpParams.getVersion1Enabled()) {
			return;
		}
		
		if (!snmpParams.communityStringIsValid()) {
			String mess = "Invalid community string";
			EnvironetLogging.coreError(this, mess);
			return;
		}
		
		vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1,
				communityString(), new OctetString("v1group"),
				StorageType.nonVolatile);

		// Exact context matching only admits requests whose context equals the community string,
		// at noAuthNoPriv.
		vacm.addAccess(new OctetString("v1group"), new OctetString(snmpParams.getCommunity()),
				SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV,
				MutableVACM.VACM_MATCH_EXACT, new OctetString("fullReadView"),
				new OctetString("fullWriteView"), new OctetString("fullNotifyView"),
				StorageType.nonVolatile);			
	}
	
	private void addViewsV2(VacmMIB vacm) {

		if (!snmpParams.getVersion2Enabled()) {
			return;
		}
		
		if (!snmpParams.communityStringIsValid()) {
			String mess = "Invalid community string";
			EnvironetLogging.coreError(this, mess);
			return;
		}

		
		vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c,
				communityString(), new OctetString("v2group"),
				StorageType.nonVolatile);

		// Same rule as v1, but for the SNMPv2c security model and its own group.
		vacm.addAccess(new OctetString("v2group"), new OctetString(snmpParams.getCommunity()),
				SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV,
				MutableVACM.VACM_MATCH_EXACT, new OctetString("fullReadView"),
				new OctetString("fullWriteView"), new OctetString("fullNotifyView"),
				StorageType.nonVolatile);

	}

	private void addViewsV3(VacmMIB vacm) {
		
		if (!snmpParams.getVersion3Enabled()) {
			return;
		}
		
		String userName = snmpParams.getV3Params().getUserName();
		// A null or blank user name is logged and no v3 group or access entry is created.
		if ((userName == null) || (userName.trim().isEmpty())) {
			String mess = "Snmp user name not providced.";
			EnvironetLogging.coreError(this, mess);
			return;			
		}
		
		if (!snmpParams.userNameIsValid()) {
			String mess = String.format("Invalid snmp user name '%s'", 
					snmpParams.getV3Params().getUserName());
			EnvironetLogging.coreError(this, mess);
			return;
		}
		
		// The access entry's required security level comes from the same v3 configuration that
		// built the USM user.
		int level = Snmp4jSnmpService.get4jSecurityLevel(snmpParams.getV3Params().toSnmpV3Config());
		
		// An empty context prefix with prefix matching accepts any context for the v3 group.
		vacm.addAccess(new OctetString("v3group"), new OctetString(),
				SecurityModel.SECURITY_MODEL_USM, level,
				MutableVACM.VACM_MATCH_PREFIX, new OctetString("fullReadView"),
				new OctetString("fullWriteView"), new OctetString("fullNotifyView"),
				StorageType.nonVolatile);
		
		vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, 
				securityName(), // V3 USM Security Name
				new OctetString("v3group"), StorageType.nonVolatile);
	}
	
	private void addViewTreeFamily(VacmMIB vacm) {
	      // Includes the whole subtree under 1.3 with an empty mask; only the read view is given a
	      // subtree here.
	      vacm.addViewTreeFamily(new OctetString("fullReadView"), new OID("1.3"),
	              new OctetString(), VacmMIB.vacmViewIncluded,
	              StorageType.nonVolatile);
	}

	/**
	 * Left empty; start() calls this, so it removes nothing.
	 */
	@Override
	protected void unregisterManagedObjects() {
	}

	
	
	@Override
	protected void registerManagedObjects() {
		
	}
	
	
	@Override
	protected void initTransportMappings() throws IOException {

		// One slot is allocated; if the address cannot be parsed that slot stays null.
		transportMappings = new TransportMapping[1];
		Address addr = createAddress(snmpParams.getTransport().getTag());
		
		int index = 0;
		if (addr != null) {
			TransportMapping<?> tm = createTransportMapping(addr);
			transportMappings[index] = tm;
			++index;
		}
	}

	
	private TransportMapping<?> createTransportMapping(Address addr) {
		return TransportMappings.getInstance().createTransportMapping(addr);
	}

	
	private Address createAddress(String transport) {
		String addrStr = transport +
				":"+snmpParams.getIpAddress()+"/"+snmpParams.getPort();

		Address addr = GenericAddress.parse(addrStr);
		if (addr == null) {
			String mess = "Error creating address: "+addrStr;
			EnvironetLogging.coreMessage(this, mess);
			return null;
		}
		
		return addr;
	}

	
	public void start() throws IOException {
		init();
		addShutdownHook();
		
		// The context must be added to the server before finishInit and must match the context
		// name in the community row and v1/v2 access entries.
		context = new OctetString(snmpParams.getCommunity());
		
		getServer().addContext(context);
		finishInit();
		
		// System OIDs are set and the cold start notification is sent only after the agent is
		// running.
		run();
		unregisterManagedObjects();
		
		registerStandardOids();
		sendColdStartNotification();		
	}
	
	
	public void registerStandardOids() {
		
        // sysDescr is always the fixed description; sysObjectID is trimmed before use.
        getSysDescr().setValue(DESCRIPTION);
        
		if ((sysObjectID != null) && (sysObjectID.trim().length() > 0)) {
	        getSysOID().setValue(sysObjectID.trim());
		}
	}
	
	
	public void printRegistry() {
		// Dumps each registry scope and object to standard output.
		SortedMap<MOScope,ManagedObject> map = server.getRegistry();
		System.out.println("# num in register : "+map.size());
		for (MOScope scope : map.keySet()) {
			String mess = String.format("  scope: '%s'  MO: %s", 
					scope.getClass().getName(), map.get(scope).toString());
			System.out.println(mess);
		}
	}
	
	
	public void registerManagedObject(OID oid, ManagedObject mo) 
			throws DuplicateRegistrationException {

		synchronized (mapSynch) {
			// Registers in the null context; if this throws DuplicateRegistrationException the map
			// is left unchanged, and an existing map key is overwritten on success.
			server.register(mo, null);
			moMap.put(oid.toDottedString(), mo);
		}
	}

	/**
	 * Duplicate registration is logged and swallowed, so callers get no failure signal.
	 */
	public void registerScalar(MOScalar<Variable> mo) {
		try {
			registerManagedObject(mo.getOid(), mo);
		} catch (DuplicateRegistrationException e) {
			EnvironetLogging.coreError(this, "Error registering scalar: "+mo.getID());
			EnvironetLogging.coreError(this, "   Exception message: "+e.getMessage());
			EnvironetLogging.coreError(this, "   "+mo);
		}
	}

	public boolean registerEnvironetMO(EnvironetMO mo, boolean alarm) {
		boolean registered = false;
		try {
			registerManagedObject(mo.getOid(), mo);
			// The OID is recorded as an alarm only once registration has succeeded; the return
			// value tells callers whether it did.
			if (alarm) {
				alarmOIds.add(mo.getOid().toDottedString());
			}
			registered = true;
		} catch (DuplicateRegistrationException e) {
			EnvironetLogging.coreError(this, "Error registering Environet MO: "+mo.getOid().toDottedString());
			EnvironetLogging.coreError(this, "   Exception message: "+e.getMessage());
			EnvironetLogging.coreError(this, "   "+mo);
		}
		return registered;
	
	}
	
	public void unregisterManagedObject(MOGroup moGroup) {
		// Group members are not tracked in moMap, so nothing is removed from the map.
		moGroup.unregisterMOs(server, getContext(moGroup));
	}

	public void unregisterManagedObject(ManagedObject mo) {
		// Removes only the server registration; any moMap entry for the object stays.
		server.unregister(mo, null);
	}

	public boolean unregisterManagedObject(String oid) {
		boolean unregistered = false;
		synchronized (mapSynch) {
			// An OID absent from the map returns false without touching the server.
			if (moMap.get(oid) != null) {
				unregisterManagedObject(moMap.get(oid));
				moMap.remove(oid);
				unregistered = true;
			}
		}
		
		return unregistered;
	}

	public void unregisterManagedObject(EnvironetMO mo) {
		// Looks up by the object's id; when that key is not in the map, the object is unregistered
		// from the server directly.
		boolean unreg = unregisterManagedObject(mo.getId());
		if (!unreg) {
			unregisterManagedObject((ManagedObject) mo);
		}
	}

	private String getAlarmOid(String oidStr)
	{
		// Callers must hold mapSynch; a size of zero or less skips the loop and the empty string
		// is returned.
		int size = getSnmpAlarmTableSize(); // nothing to do with oid, just controls number of oids in alarm table
		OID oid = new OID(oidStr);
		String alarmOidStr = "";
		// Returns the first free suffix: with B.1 and B.2 in the map, B.3 is chosen, and an empty
		// string means all suffixes are taken.
		for (int i=1; i<=size; i++) {
			String oidKey = String.format("%s.%d",oid.toDottedString(),i);
			if (moMap.get(oidKey) == null) {
				alarmOidStr = oidKey;
				break;
			}
		}
		
		return alarmOidStr;
	}
	
	public boolean oidIsRegistered(String oidStr) 
	{
		boolean registered = false;
		
		synchronized (mapSynch) {
			registered =  (moMap.get(oidStr) != null);
		}
		
		return registered;
	}
	
	public void addAlarmOids(SnmpVarBindList bindings)
	{
		if ((bindings == null) || (bindings.size() == 0 )) {
			return;
		}
		
		// The lock is held across the whole batch; because each registration updates moMap inside
		// the loop, two bindings with the same OID get B.1 and then B.2.
		synchronized (mapSynch) {
			for (int i=0;i<bindings.size();++i)
			{
				String oidStr = bindings.getOidAt(i);
				String alarmOidStr = getAlarmOid(oidStr);
				if (alarmOidStr.equals("")) {
					String mess = String.format("Alarm table full, oid %s not added",oidStr);
					EnvironetLogging.coreError(this, mess);
					continue;
				}
				
				// The new entry takes the binding's value and is registered as an alarm; a
				// registration failure is only logged.
				EnvironetMO mo = new EnvironetMO(alarmOidStr,bindings.getVarAt(i));
				registerEnvironetMO(mo,true);
				
			}
		}
	}	

	public void clearAlarmOids()
	{
		synchronized (mapSynch) {
			for(String oidStr : alarmOIds)
			{
				ManagedObject mo = moMap.get(oidStr);
				if (mo != null)
				{
					unregisterManagedObject(mo);
					moMap.remove(oidStr);
				}
				
			}
			// The list is emptied even for OIDs already gone from the map, so the next
			// addAlarmOids starts again from suffix 1.
			alarmOIds.clear();
			
		}
	}
	
	
}
