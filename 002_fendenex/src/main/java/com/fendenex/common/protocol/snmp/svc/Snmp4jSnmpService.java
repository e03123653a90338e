/*
 * Wraps SNMP4J to give one network agent, fixed by IP address and an SnmpConfig, get, get-next,
 * set, table-walk, trap and inform operations over UDP, TCP or TLS with SNMP v1, v2c or v3. The
 * constructor builds a Target and an Snmp session once; every request method first checks both
 * still exist, builds a PDU with createPDU, sends it through sendRequest and converts failures
 * into SnmpGetException, SnmpSetException or SnmpRequestException through checkResponse. Multi-OID
 * gets fall back to smaller batches when the agent cannot answer the whole request. For v3 the
 * session, its USM and the registered user are rebuilt together by createSnmpSession, and
 * closeConnection removes that user again before closing.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpGetTimeoutException;
import com.fendenex.common.protocol.snmp.exception.SnmpRequestException;
import com.fendenex.common.protocol.snmp.exception.SnmpSetException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.asn1.BER;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.DefaultCounterListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.TlsAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.transport.TLSTM;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

public class Snmp4jSnmpService implements SnmpService 
{
	
	/**
	 * Compared in getReportMessage against the first binding of a v3 REPORT PDU, in the normalized
	 * form with no leading dot and no trailing ".0".
	 */
	private static final String usmStatsUnsupportedSecLevels = "1.3.6.1.6.3.15.1.1.1";
	private static final String usmStatsNotInTimeWindows     = "1.3.6.1.6.3.15.1.1.2";
	private static final String usmStatsUnknownUserNames     = "1.3.6.1.6.3.15.1.1.3";
	private static final String usmStatsUnknownEngineIDs     = "1.3.6.1.6.3.15.1.1.4";
	private static final String usmStatsWrongDigests         = "1.3.6.1.6.3.15.1.1.5";
	private static final String usmStatsDecryptionErrors     = "1.3.6.1.6.3.15.1.1.6";
	/**
	 * Sent as the snmpTrapOID value by setTrapInformParams in every v2c/v3 trap and inform; v1
	 * traps carry an enterprise OID instead.
	 */
	private static final String notificationOid = "1.3.6.1.4.1.21239.1.2";
	
	static {
		// skip BER sequence length validation
		BER.setCheckSequenceLength( false );

		// We want to count what events happen on the SNMP layer
		CounterSupport.getInstance().addCounterListener( new DefaultCounterListener() );

		// default security protocols
		SecurityProtocols.getInstance().addDefaultProtocols();
	    // add 3DES
		SecurityProtocols.getInstance().addPrivacyProtocol( new Priv3DES() );
		// snmp4j 3 leaves MD5 and SHA-1 out of its defaults
		SecurityProtocols.getInstance().addAuthenticationProtocol( new AuthMD5() );
		// These calls act on process-wide SNMP4J singletons once, when the class loads, so they
		// affect every SNMP4J session in the JVM; the AuthSHA added here is the protocol that
		// get4jAuthentication maps SHA1 to.
		SecurityProtocols.getInstance().addAuthenticationProtocol( new AuthSHA() );

		// allow SNMPv2 PDUs in SNMPv1 messages
		SNMP4JSettings.setAllowSNMPv2InV1( true );	
	}	

	private final SnmpConfig params;
	private final String ipAddress;
	/**
	 * Set to null by closeConnection or a failed close; checkSessionConnection then rejects trap,
	 * inform, get and set calls with an IOException.
	 */
	private Target target;
	private Snmp snmpSession;
	
	/**
	 * Never assigned in this class, so v3 ScopedPDUs carry no context engine ID and the empty
	 * context name.
	 */
	private OctetString contextEngineID = null;
	private OctetString contextName = new OctetString();
	/**
	 * Set only by addUsmUser, so it stays null for v1 and v2c and closeConnection then skips the
	 * USM cleanup.
	 */
	private OctetString userName = null;
	/**
	 * Passed straight to Target.setTimeout, which SNMP4J reads as milliseconds per attempt.
	 */
	private long timeout;

	/**
	 * Order matters: timeout must be read before createTarget, which copies the field into the
	 * target, and the target must exist before the session, whose transport type is chosen from
	 * the target's address.
	 */
	Snmp4jSnmpService( String ipAddress, SnmpConfig params ) throws IOException
	{
		this.ipAddress = ipAddress;
		this.params = params;
		
		timeout = params.getTimeout();

		target = createTarget( params );
		snmpSession = createSnmpSession( target.getAddress(), params );	
	}

	/**
	 * Only the current target is updated; after closeConnection the target is null and the new
	 * value is kept in the field alone.
	 */
	public void setSocketTimeout(int socketTimeout) 
	{
		timeout = socketTimeout;
		if( target != null ) {
			target.setTimeout( timeout );
		}			
	}
	
	/**
	 * A second call does nothing, because the session is already null.
	 */
	public void closeConnection() throws IOException 
	{
		if( snmpSession != null ) {
			if( userName != null ) {
				//  for v3 users, if we don't remove them, the
				//  authentication data for the reused username
				//  will be stale.
				snmpSession.getUSM().removeAllUsers( userName );
			}
			snmpSession.close();
			snmpSession = null;
			target = null;
		}
		
	}
	
	/**
	 * Goes through the same processRequest path as the array form, so a single OID is sent as a
	 * one-element GET.
	 */
	public SnmpVarBindList getMIBEntry( String itemID ) throws IOException, SnmpGetException 
	{
		String[] itemIDArray = new String[] { itemID };
		return processRequest("getMIBEntry", itemIDArray, PDU.GET);
	}

	@Override
	public SnmpVarBindList getMIBEntry(String[] itemID) throws IOException, SnmpGetException {
		return processRequest("getMIBEntry", itemID, PDU.GET);
	}

	/**
	 * A null OID becomes an empty array through makeStrArray; otherwise the agent returns the
	 * binding that follows the given OID.
	 */
	public SnmpVarBindList getNextMIBEntry( String itemID ) throws IOException, SnmpGetException 
	{
		String[] itemIDArray = makeStrArray( itemID );
		return processRequest("getNextMIBEntry", itemIDArray, PDU.GETNEXT);
	}
	
	/**
	 * Pairs the single OID with its single value and sends one SET PDU.
	 */
	public SnmpVarBindList setMIBEntry( String itemID, SnmpObject newValue ) throws IOException, SnmpSetException 
	{
		String[] itemIDArray = makeStrArray( itemID );
		SnmpObject[] newValueArray = new SnmpObject[] { newValue };
		return processSetRequest("setMIBEntry", itemIDArray, newValueArray);
	}
	
	/**
	 * itemID and newValue are paired by index, so newValue must be at least as long as itemID.
	 */
	@Override
	public SnmpVarBindList setMIBEntry( String[] itemID, SnmpObject[] newValue ) throws IOException, SnmpSetException {
		return processSetRequest("setMIBEntry", itemID, newValue);
	}

	public SnmpVarBindList retrieveMIBTable( String baseID ) throws IOException, SnmpGetException
	{
		// Only v3 walks with GETBULK; v1 and v2c both use GETNEXT.
		int pduType = (SnmpConstants.version3 == target.getVersion()) ? PDU.GETBULK : PDU.GETNEXT;
		PDU pdu = createPDU(target, pduType);
		OID oid = new OID(baseID);
		pdu.add(new VariableBinding(oid));
				
		// Keyed by the OID's text, so a binding reported twice during the walk is kept once, with
		// the later value.
		HashMap<String,VariableBinding> walkResult = new HashMap<>(); 
		walk( snmpSession, pdu, target, walkResult );
		
		// The TreeMap orders by string comparison of the dotted OID text, so for example
		// "1.3.6.1.10" comes before "1.3.6.1.2".
		return new SnmpVarBindList( new TreeMap<>( walkResult ).values()  );
	}
		
	/**
	 * Requires a v1 or v2c target: for v3 createPDU returns a ScopedPDU and the PDUv1 cast fails.
	 */
	public void sendV1Trap(SnmpV1TrapParameters trapParams, SnmpVarBindList oidList) throws IOException 
	{
		String func = "sendV1Trap";
		checkSessionConnection( func );

		int pduType = PDU.V1TRAP;
		PDU pdu = createPDU(target, pduType);
		PDUv1 trapPdu = (PDUv1) pdu;
		setV1TrapParams( trapPdu, trapParams );

		for( VariableBinding vb : oidList.getBindings() ) {
			trapPdu.add( vb );
		}
		
		// Sent with no listener, so no response is awaited and delivery is not confirmed.
		snmpSession.send(pdu, target, null, null);
	}

	/**
	 * sysUpTime and snmpTrapOID are added before the caller's bindings, so they are always the
	 * first two in the PDU.
	 */
	public void sendTrap( SnmpVarBindList oidList, long upTime) throws IOException
	{
		String func = "sendTrap";
		checkSessionConnection( func );

		int pduType = PDU.TRAP;
		PDU pdu = createPDU(target, pduType);
		setTrapInformParams( pdu, upTime );
		
		for( VariableBinding vb : oidList.getBindings() ) {
			pdu.add( vb );
		}
		
		snmpSession.send(pdu, target, null, null);
	}

	/**
	 * Unlike sendTrap, this waits for the agent's acknowledgement and returns the bindings of its
	 * response PDU.
	 */
	public SnmpVarBindList sendInform( SnmpVarBindList oidList, long upTime) throws IOException, IllegalArgumentException, SnmpRequestException 
	{
		String func = "sendInform";
		checkSessionConnection( func );

		if( params.getSnmpVersion() == SnmpVersion.V1 ) {
			throw new IllegalArgumentException( "SNMP Inform message is not supported in version 1" );
		}
		
		int pduType = PDU.INFORM;
		PDU pdu = createPDU(target, pduType);
		setTrapInformParams( pdu, upTime );
		
		for( VariableBinding vb : oidList.getBindings() ) {
			pdu.add( vb );
		}
		
		// Only the first OID is named in error messages; "[None sent]" stands in when the list is
		// empty.
		String oid = "[None sent]";
		if( oidList.size() > 0 ) {
			oid = oidList.getOidAt( 0 );
		}
		
		ResponseEvent response = sendRequest(pdu, target);
		PDU responsePDU = checkResponse(func, response, oid);
		return new SnmpVarBindList( (List) responsePDU.getVariableBindings() );
	}	
	/**
	 * Converts a close failure into InterruptedException, clearing session and target first so the
	 * object is left closed either way.
	 */
	public void close() throws InterruptedException {
		try {
			closeConnection();
		} catch (IOException e) {
			snmpSession = null;
			target = null;
			throw new InterruptedException(String.format(
				"Error closing snmp connection to %s (port %d): %s",
				ipAddress, params.getPort(), e.getMessage()));
		}
	}

	// -------------------------- 
	//     
	//    Static Support Methods
	//    
	// -------------------------- 
	public static UsmUser makeUsmUser( SnmpV3Config params ) 
	{
		// A null password stays null, so the user is built without that key; get4jAuthentication
		// and get4jPrivacy also return null when no protocol is set.
		OctetString authPass = null;
		if( params.getAuthPassword() != null ) {
			authPass = new OctetString( params.getAuthPassword() );
		}
		OctetString privPass = null;
		if( params.getPrivacyPassword() != null ) {
			privPass = new OctetString( params.getPrivacyPassword() );
		}
		OctetString userName = new OctetString( params.getUserName() );
		return new UsmUser(userName, get4jAuthentication(params), authPass, get4jPrivacy(params), privPass );
	}
	
	/**
	 * A null level and any value other than AUTH_NO_PRIV or AUTH_PRIV map to NOAUTH_NOPRIV.
	 */
	public static int get4jSecurityLevel( SnmpV3Config params ) 
	{
		int level     = SecurityLevel.NOAUTH_NOPRIV;
		SnmpV3SecurityLevel snmpV3SecurityLevel = params.getSecurityLevel();
		if( snmpV3SecurityLevel != null ) {
			switch( snmpV3SecurityLevel ) {
			case     AUTH_NO_PRIV:
				level = SecurityLevel.AUTH_NOPRIV;
				break;
			case     AUTH_PRIV:
				level = SecurityLevel.AUTH_PRIV;
				break;
			default :
				break;
			}
		}
		return level;
	}
	
	/**
	 * Returns null for a missing or unmapped protocol, giving a user without authentication.
	 */
	private static OID get4jAuthentication( SnmpV3Config params ) 
	{
		OID auth = null;
		SnmpV3Authentication snmpV3Auth      = params.getAuthProtocol();
		if( snmpV3Auth != null ) {			
			switch( snmpV3Auth ) {
			case MD5 :
				auth = AuthMD5.ID;
				break;
			case SHA1 :
				auth = AuthSHA.ID;
				break;
			default:
				break;
			}
		}
		return auth;
	}

	/**
	 * Returns null for a missing or unmapped protocol, giving a user without privacy.
	 */
	private static OID get4jPrivacy( SnmpV3Config params ) 
	{
		OID priv = null;
		SnmpV3Privacy   snmpV3Privacy        = params.getPrivacyProtocol();
		if( snmpV3Privacy != null ) {
			switch( snmpV3Privacy ) {
			case AES128 :
				priv = PrivAES128.ID;
				break;
			case AES192 :
				priv = PrivAES192.ID;
				break;
			case AES256 :
				priv = PrivAES256.ID;
				break;
			case DES :
				priv = PrivDES.ID;
				break;
			case TRIPLE_DES :
				priv = Priv3DES.ID;
				break;
			default:
				break;
			}
		}
		return priv;
	}

  // --------------------------
  //     
  //       Private Methods
  //       
  // --------------------------
    
   // Method that creates and prepares new PDU that user can send later via session
	private PDU createPDU(Target target, int pduType) {
		PDU request;
		// v3 needs a ScopedPDU because it carries the context fields; other versions use a plain
		// PDU, or PDUv1 for the v1 trap layout.
		if (target.getVersion() == SnmpConstants.version3) {
			request = new ScopedPDU();
			ScopedPDU scopedPDU = (ScopedPDU) request;
			if (this.contextEngineID != null) {
				scopedPDU.setContextEngineID(this.contextEngineID);
			}
			if (this.contextName != null) {
				scopedPDU.setContextName(this.contextName);
			}
		} else {
			request = (pduType == PDU.V1TRAP) ? new PDUv1() : new PDU();
		}
		request.setType(pduType);

		//if PDU is GetBulk then set the max repetitions and non-repeaters fields
		if (pduType == PDU.GETBULK) {
			// Non-repeaters 0 means every binding repeats, so each OID of a GETBULK can return up
			// to 100 successors.
			request.setMaxRepetitions(100);
			request.setNonRepeaters(0);
		}
		return request;
	}


	/**
	 * Any version that is not V2C or V3, null included, maps to version1.
	 */
	private int getSnmp4jVersion( SnmpConfig params ) {
		if( params.getSnmpVersion() == SnmpVersion.V2C ) {
			return SnmpConstants.version2c;
		}
		else if( params.getSnmpVersion() == SnmpVersion.V3 )	{
			return SnmpConstants.version3;
		}
		// default to version1
		else {
			return SnmpConstants.version1;
		}
	}

	/**
	 * The reverse of getSnmp4jVersion, used only to name the version in sendRequest's error
	 * message.
	 */
	private int getSnmpParametersVersion( int  snmp4jSnmpVersion ) 
	{
		if( snmp4jSnmpVersion == SnmpConstants.version2c ) {
			return SnmpVersion.V2C.getVersion();					
		}
		else if( snmp4jSnmpVersion == SnmpConstants.version3 ) {
			return SnmpVersion.V3.getVersion();
		}
		// default to version1
		else {
			return SnmpVersion.V1.getVersion();
		}
	}
	
	private void setV1TrapParams( PDUv1 pdu, SnmpV1TrapParameters trapParams ) 
	{
		// Fills the v1-only header fields that have no equivalent in v2c/v3 traps.
		pdu.setAgentAddress( new IpAddress( trapParams.getAgentAddress() ) );
		pdu.setEnterprise( new OID( trapParams.getEnterpriseOID() ) );
		pdu.setGenericTrap( trapParams.getGenericTrapId() );
		pdu.setSpecificTrap( trapParams.getSpecificTrapId() );
		pdu.setTimestamp( trapParams.getTimestamp() );
	}
	
	private void setTrapInformParams( PDU pdu, long upTime ) 
	{
		// TimeTicks counts hundredths of a second, so upTime must be in that unit.
		pdu.add(new VariableBinding( SnmpConstants.sysUpTime.trim(), new TimeTicks(upTime)) );		
		OID snmpTrap = new OID( notificationOid );
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, snmpTrap));
	}

	/**
	 * v3 targets authenticate through the USM user whose security name matches the one set here;
	 * v1/v2c targets send a community string instead.
	 */
	private Target createTarget(SnmpConfig params ) 
	{
		Target newTarget;
		if( params.getSnmpVersion() == SnmpVersion.V3 ) {
			newTarget = new UserTarget();
			newTarget.setSecurityLevel( Snmp4jSnmpService.get4jSecurityLevel( params.getSnmpV3Parameters() ) );
			newTarget.setSecurityName( new OctetString( params.getSnmpV3Parameters().getUserName() ) );
		} 
		else {
			newTarget = new CommunityTarget();
			((CommunityTarget) newTarget).setCommunity( new OctetString( getCommunityStr( params ) ) );				
		}

		setTargetAddress(newTarget, params);
		newTarget.setVersion( getSnmp4jVersion( params ) );
		newTarget.setTimeout( timeout );
		newTarget.setRetries( params.getRetryCount() );
		
		return newTarget;
	}
	
	private String getAddressUrl() {
		String trans = params.getTransport().name().toLowerCase();
		int    port  = params.getPort();
		return String.format("%s://%s:%d", trans, ipAddress, port);
	}

		
	/**
	 * The write community wins when both are set, so the same string is also used for reads; with
	 * neither set the community is the empty string.
	 */
	private String getCommunityStr( SnmpConfig params ) 
	{
		String communityStr = "";
		if( (params.getWriteCommunity() != null) 
				&&      ! params.getWriteCommunity().isEmpty() ) 
		{
			communityStr = params.getWriteCommunity();
		}
		else if( (params.getReadCommunity() != null) 
				&&	   ! params.getReadCommunity().isEmpty() ) 
		{
			communityStr = params.getReadCommunity();				
		}
		return communityStr;
	}
	
	private void setTargetAddress( Target target, SnmpConfig params ) 
	{
		String addrStr = params.getTransport().name().toLowerCase() + ":" + ipAddress + "/" + params.getPort();
		Address addr = getAddress( addrStr );
		
		// TLS uses the transport security model
		if (addr instanceof TlsAddress && params.getSnmpVersion() == SnmpVersion.V3) {
			// With TLS and v3 the transport security model is used instead of USM.
			target.setSecurityModel(SecurityModel.SECURITY_MODEL_TSM);
		}
		target.setAddress( addr );
	}

	private Address getAddress( String transportAddress )
	{
		// Without a "transport:" prefix the address is treated as UDP; colon must be greater than
		// 0, so a leading colon is not read as an empty prefix.
		String transport = "udp";
		int colon = transportAddress.indexOf(':');
		if (colon > 0) {
			transport = transportAddress.substring(0, colon);
			transportAddress = transportAddress.substring(colon + 1);
		}
		
		if (transportAddress.indexOf('/') < 0) {
			transportAddress = transportAddress + "/161"; // default snmp port
		}

		if (transport.equalsIgnoreCase("udp")) {
			return new UdpAddress(transportAddress);
		} else if (transport.equalsIgnoreCase("tcp")) {
			return new TcpAddress(transportAddress);
		} else if (transport.equalsIgnoreCase("tls")) {
			return new TlsAddress(transportAddress);
		}
		
		// Any transport name other than udp, tcp or tls, in any letter case, is rejected here.
		throw new IllegalArgumentException("Unknown transport " + transport);
	}

	private Snmp createSnmpSession(Address address, SnmpConfig params) throws IOException 
	{
		AbstractTransportMapping<?> transport;
		// The transport mapping must match the address class chosen in getAddress, or the session
		// could not reach the target.
		if (address instanceof TlsAddress ) {
			transport = new TLSTM();
		} 
		else if (address instanceof TcpAddress) {
			transport = new DefaultTcpTransportMapping();
		} 
		else {
			transport = new DefaultUdpTransportMapping();
			// raise the inbound message size limit
			((DefaultUdpTransportMapping) transport).setMaxInboundMessageSize(16 * 1024);
		}
    
		// MPv1 and MPv2c are always registered; MPv3 and a fresh USM with a newly created local
		// engine ID are added only for v3.
		boolean isSnmpV3 = (params.getSnmpVersion() == SnmpVersion.V3);
		MessageDispatcher disp = new MessageDispatcherImpl();
		disp.addMessageProcessingModel( new MPv1() );					
		disp.addMessageProcessingModel( new MPv2c() );					
		if( isSnmpV3 ) {
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString( MPv3.createLocalEngineID() ), 0 );
			// This registers the USM with the global SecurityModels singleton, not only with this
			// dispatcher.
			SecurityModels.getInstance().addSecurityModel( usm );
			disp.addMessageProcessingModel( new MPv3( usm ) );				
		}	    
		Snmp snmp = new Snmp(disp, transport);
		if (isSnmpV3) {
		    // The user must be in the session's USM before any v3 request is sent, or the agent's
		    // replies cannot be authenticated or decrypted.
		    this.addUsmUser(snmp);
		}
		// Starts receiving on the transport; without it no responses would reach the session.
		transport.listen();
		return snmp;
	}

	private void addUsmUser(Snmp snmp) {
		// Stores the security name so closeConnection can remove the same user from the USM later.
		UsmUser user = makeUsmUser( params.getSnmpV3Parameters() );
		this.userName = user.getSecurityName();
		snmp.getUSM().addUser( user );		
	}
	
	/**
	 * Session is checked before target, so a closed service reports "No snmp Connection".
	 */
	private void checkSessionConnection(String func) throws IOException {
		if (snmpSession == null) {
			throw new IOException(String.format("%s: No snmp Connection", func));
		} else if (target == null) {
			throw new IOException(String.format("%s: Snmp Target is null", func));
		} 
	}
	
	/**
	 * Like {@link #checkResponse(String, ResponseEvent, String)}, but a noSuchName error
	 * response from an SNMPv1 agent is returned as an empty PDU instead of failing.
	 */
	private PDU checkGetResponseForV1(String func, ResponseEvent response, String itemID) throws SnmpGetException {
		// Any other response, including one that is null, follows the checkResponse rules, with
		// the exception mapped to SnmpGetException keeping its index and status.
		if (response != null) {
			PDU responsePDU = response.getResponse();
			if (responsePDU != null && responsePDU.getErrorStatus() == SnmpConstants.SNMP_ERROR_NO_SUCH_NAME) {
				// if this is an empty response we need to return the blank variable bindings because we have iterated by one oid at a time to fill the pdu
				responsePDU.clear();
				return responsePDU;
			}
		}
		try {
			return checkResponse(func, response, itemID);
		} catch (SnmpRequestException ex) {
			throw new SnmpGetException(ex.getMessage(), ex.errorIndex, ex.errorStatus);
		}
	}
	
	private PDU checkResponse(String func, ResponseEvent response, String itemID) throws SnmpRequestException {
		String address = getAddressUrl();
		// A null event means SNMP4J returned no result for the request, so it is reported as a
		// timeout.
		if (response == null) {
			throw new SnmpRequestException(String.format("%s: timeout from %s getting oid: %s ", func, address, itemID), 0, 10000);
		}

		// Checked before the response PDU, because a transport or security error can arrive with
		// no PDU.
		if(response.getError() != null) {
			String name     = response.getError().getClass().getName();
			String errStr   = response.getError().getMessage();
			throw new SnmpRequestException(
					String.format("%s: got exception %s ('%s') from %s getting oid: %s ", func, name, errStr, address, itemID), 0, 0);			
		}
		
		PDU responsePDU = response.getResponse();
		if (responsePDU == null) {
			throw new SnmpRequestException(String.format("%s: null response pdu from %s for oid: %s ", func, address, itemID),
					response.getRequest().getErrorIndex(), 10000);
		}
		
		// v3 agents answer USM failures with a REPORT PDU instead of an error status, so it is
		// turned into a readable message before the status check.
		if( responsePDU.getType() == PDU.REPORT ) {
			String reportMess = getReportMessage( responsePDU.getVariableBindings() );					
			throw new SnmpRequestException(String.format("%s: %s from %s for oid: %s ", func, reportMess, address, itemID), 0, 0);			
		}
		
		int errorStatus = responsePDU.getErrorStatus();
		String errorStatusText = responsePDU.getErrorStatusText();
		// A non-zero status becomes an exception carrying the agent's error index and status.
		if(errorStatus != PDU.noError) {
			throw new SnmpRequestException(
					String.format("%s: error response %d ('%s') from %s for oid: %s or Index[%s] ",
							func, errorStatus, errorStatusText, address, itemID, responsePDU.getErrorIndex()),
					responsePDU.getErrorIndex(), errorStatus);
		}
		
		return responsePDU;
	}
	
	/**
	 * Used for GET and GETNEXT results so callers see one exception type for every failure.
	 */
	private PDU checkGetResponse(String func, ResponseEvent response, String itemID) throws SnmpGetException {
		try {
			return checkResponse(func, response, itemID);
		} catch (SnmpRequestException ex) {
			throw new SnmpGetException(ex.getMessage(), ex.errorIndex, ex.errorStatus);
		}
	}	
	
	/**
	 * Same checks as checkGetResponse, but failures surface as SnmpSetException.
	 */
	private PDU checkSetResponse(String func, ResponseEvent response, String itemID) throws SnmpSetException 
	{
		try {
			return checkResponse(func, response, itemID);
		} catch (SnmpRequestException ex) {
			throw new SnmpSetException(ex.getMessage(), ex.errorIndex, ex.errorStatus);
		}
	}
	
	/**
	 * First tries every OID in one PDU; if that fails, answers with no PDU or returns tooBig, it
	 * resends the OIDs in batches and appends each batch's bindings to one result.
	 */
	private SnmpVarBindList processRequest(String func, String[]  itemIDs, int pduType) throws IOException, SnmpGetException
	{
		checkSessionConnection(func);
		String[] subList = itemIDs;
		SnmpVarBindList result = new SnmpVarBindList();
		boolean isSnmpV1;
		boolean isSnmpV3;
		ResponseEvent response;
		switch(params.getSnmpVersion()) {
		case V1:
			isSnmpV1 = true;
			isSnmpV3 = false;
			break;
		case V3:
			isSnmpV1 = false;
			isSnmpV3 = true;
			break;
		default:
			isSnmpV1 = false;
			isSnmpV3 = false;
		}
		PDU pdu = createPDU(target, pduType);
		try {
			// v1 never tries the whole list at once; a null response forces it straight into
			// batching.
			response = isSnmpV1 ? null : getResponse(itemIDs, pdu);
		} catch (IOException ex) {
			response = null;
		}
		// An IOException on the first try is treated like no answer, so the batched path runs
		// instead of failing.
		if (response == null || response.getResponse() == null || response.getResponse().getErrorStatus() == SnmpConstants.SNMP_ERROR_TOO_BIG) {
			// request the oids in smaller bunches
			int itemsLength = itemIDs.length;
			// Trace with 25 OIDs on v2c and size 10: batches 0-9 and 10-19 are sent in the loop,
			// the loop stops at offset 20 since 30 is not below 25, and 20-24 are sent after it.
			int bunchSize = isSnmpV3 ? 55 : 10;
			int step = 1;
			int offset = 0;
			while (offset + bunchSize < itemsLength) {
				if (isSnmpV3) {
					// Each v3 batch uses a freshly built session and USM user.
					resetSession();
				}
				subList = Arrays.copyOfRange(itemIDs, offset, offset + bunchSize);
				response = getResponse(subList, pdu);
				// for v3, a tooBig response shrinks the bunch size and retries the same step
				if (isSnmpV3 && bunchSize > 1 && response != null && response.getResponse() != null && response.getResponse().getErrorStatus() == SnmpConstants.SNMP_ERROR_TOO_BIG) {
					// Example: errorIndex 30 gives 29 and bunchSize min(29, 55/2) = 27; an
					// errorIndex of 0 or 1 uses 10 instead, then min(10, 27) = 10.
					int errorIndex = response.getResponse().getErrorIndex() - 1;
					bunchSize = Math.min(errorIndex <= 0 ? 10 : errorIndex, bunchSize / 2);
					// Retries the same offset with the smaller batch; offset is not advanced.
					continue;
				} else {
					result.append(getVariableBindingsFromResponse(response, pdu, subList, isSnmpV1, func));
					offset += bunchSize;
					step++;
				}
			}
			if (isSnmpV3) {
				// The remainder is sent on a fresh session too, matching the batches sent in the
				// loop.
				resetSession();
			}
			subList = Arrays.copyOfRange(itemIDs, offset, itemsLength);
			response = getResponse(subList, pdu);
		}
		// On the batched path this appends the final remainder; otherwise it appends the first
		// full response.
		result.append(getVariableBindingsFromResponse(response, pdu, subList, isSnmpV1, func));
		return result;
	}

	private SnmpVarBindList getVariableBindingsFromResponse(ResponseEvent response, PDU pdu, String[] itemIDs, boolean isSnmpV1, String func)
			throws IOException, SnmpGetException {
		// When a v1 agent answers noSuchName, that reply does not show which OIDs exist, so each
		// OID is resent alone and missing ones yield an empty list.
		if (isSnmpV1 && response != null) {
			PDU responsePDU = response.getResponse();
			if (responsePDU != null && responsePDU.getErrorStatus() == SnmpConstants.SNMP_ERROR_NO_SUCH_NAME) {
				SnmpVarBindList results = new SnmpVarBindList();
				for (String itemId : itemIDs) {
					// getResponse for a single OID does not clear the PDU itself, so this clear
					// keeps one OID per request.
					pdu.clear();
					response = getResponse(itemId, pdu);
					results.append(getVariableBindingsFromResponseV1(func, response,itemId));
				}
				return results;
			}
		}
		// Only the first OID is named in error messages, so itemIDs must not be empty here.
		return getVariableBindingsFromResponse(func, response, itemIDs[0]);
	}

	private SnmpVarBindList getVariableBindingsFromResponse(String func, ResponseEvent response, String itemId)
			throws SnmpGetException {
		PDU responsePDU = checkGetResponse(func, response, itemId);
		// drop exception values (noSuchObject, noSuchInstance, endOfMibView)
		responsePDU.getVariableBindings().removeIf(vb -> vb.getVariable().isException());
		return new SnmpVarBindList((List) responsePDU.getVariableBindings());
	}


	/**
	 * Unlike the v2c/v3 path, exception values are not filtered here; a noSuchName reply is
	 * already an empty PDU from checkGetResponseForV1.
	 */
	private SnmpVarBindList getVariableBindingsFromResponseV1(String func,ResponseEvent response, String itemId) throws SnmpGetException {
		PDU responsePDU = checkGetResponseForV1(func, response, itemId);
		return new SnmpVarBindList((List) responsePDU.getVariableBindings());
	}

	/**
	 * The target is kept as is; only the transport, dispatcher and USM user are rebuilt by
	 * createSnmpSession.
	 */
	private void resetSession() throws IOException {
		// close and recreate the session, which also re-registers the v3 user
		snmpSession.close();
		snmpSession = null;
		snmpSession = createSnmpSession(target.getAddress(), params);
	}

	private ResponseEvent getResponse(String[] itemIDs, PDU pdu) throws IOException {
		// Clearing first lets the same PDU object be reused for every batch in processRequest.
		pdu.clear();
		for( String oidStr : itemIDs ) {
			OID oid = new OID( oidStr );
			pdu.add( new VariableBinding( oid ) );
		}		
		return sendRequest(pdu, target);
	}

	/**
	 * Appends to whatever the PDU already holds; the caller clears it beforehand.
	 */
	private ResponseEvent getResponse(String itemId, PDU pdu) throws IOException {
		OID oid = new OID(itemId);
		pdu.add(new VariableBinding(oid));
		return sendRequest(pdu, target);
	}

	private String[] makeStrArray( String str ) 
	{
		String[] arr;
		if( str == null ) {
			// A null OID gives an empty array rather than an array holding null.
			arr = new String[] { };
		}
		else {
			arr = new String[] { str };
		}
		return arr;
	}

	private SnmpVarBindList processSetRequest(String func, String[] itemID, SnmpObject[] newValue) throws IOException, SnmpSetException {
		checkSessionConnection( func );
		PDU pdu = createPDU(target, PDU.SET);

		for (int i = 0; i < itemID.length; i++) {
			OID oid = new OID(itemID[i]);
			Variable variable = newValue[i].getVar();
			pdu.add(new VariableBinding(oid, variable));
		}

		ResponseEvent response = sendRequest(pdu, target);
		// Only the first OID is named in error messages, so itemID must not be empty.
		PDU responsePDU = checkSetResponse(func, response, itemID[0]);
		return new SnmpVarBindList( (List) responsePDU.getVariableBindings() );
	}

	private ResponseEvent sendRequest(PDU pdu, Target target) throws IOException {
		// Sets the request size limit on the shared target on every send, so it holds for all
		// later requests too.
		target.setMaxSizeRequestPDU(65535);	
		try{
			// any exception is rethrown with the request details
			return snmpSession.send(pdu, target);
		}	
		catch( IOException ex ) {
			String addr = getAddressUrl();
			// Maps the SNMP4J version constant back to this package's numbering for the message.
			int    version = getSnmpParametersVersion(target.getVersion() );
			String eName = ex.getClass().getSimpleName();
			String mess = String.format("  %s sending version %d %s request to %s: %s", 
					eName, version, PDU.getTypeString(pdu.getType()), addr, ex.getMessage() );
			
			throw new IOException( mess, ex );
		}
	}
	
	private void walk( Snmp snmp, 
			PDU request, 
			Target target, 
			HashMap<String,VariableBinding> snapshot 
			) throws IOException, SnmpGetException 
	{		
		// With zero non-repeaters a GETBULK walk repeats every binding.
		if (request.getType() != PDU.V1TRAP){
			request.setNonRepeaters( 0 );
		}
		
		// The walk stays under the first binding's OID; anything outside that subtree ends it.
		OID rootOID = request.get( 0 ).getOid();
		
		TreeUtils treeUtils = new TreeUtils( snmp, new WalkPDUFactory(rootOID, request.getType() ) );
		// Each GETBULK step of the walk asks for 50 successors, half the 100 that createPDU sets.
		int maxRepetitions = 50;
		treeUtils.setMaxRepetitions(maxRepetitions);
		// Lexicographic-order checks are turned off, so an agent returning OIDs out of order does
		// not end the walk with an error.
		treeUtils.setIgnoreLexicographicOrder(true);

		// Create a custom listener to eliminate duplicate OIDs from the bindings list
		WalkTreeListener treeListener = new WalkTreeListener( snapshot );
		// The monitor is taken before the walk starts. finished() on another thread has to acquire
		// it to notify; a walk that finishes on this thread is caught by the isFinished check.
		synchronized( treeListener ) {
			// Retrieve the table 
			treeUtils.getSubtree( target, rootOID, null, treeListener );
			try {
				while (!treeListener.isFinished()) {
					treeListener.wait();
				}
			} catch (InterruptedException ex) {
				treeListener.setError( true );
				treeListener.setErrorMess( "Snmp walk: Tree retrieval interrupted: " + ex.getMessage() );	
				Thread.currentThread().interrupt();
			} 
		}

		// Checked first because a timeout also sets the listener's error flag; this way timeouts
		// raise SnmpGetTimeoutException and not the generic IOException below.
		if( treeListener.getErrorStatus() == TreeEvent.STATUS_TIMEOUT ) {
			String mess = String.format( "Snmp walk timeout: '%s', PDU '%s', Message:  %s", 
					getAddressUrl(), target.toString(),  treeListener.getErrorMess() );
			throw new SnmpGetTimeoutException(mess, treeListener.getErrorStatus(), treeListener.getErrorIndex() );
		}
		
		// Covers interruption and every other walk error except noSuchName, which the listener
		// ignores.
		if( treeListener.getError() ) {
			String mess = String.format( "Error encountered during Snmp walk of '%s', PDU '%s', Message:  %s", 
					getAddressUrl(), target.toString(),  treeListener.getErrorMess() );
			throw new IOException( mess );			
		}
	}
	
	/**
	 * Builds each PDU that TreeUtils sends during a walk, always from the service's own target
	 * rather than the one passed in, and seeds it with the root OID.
	 */
	private class WalkPDUFactory implements PDUFactory {
		private int pduType;
		private OID oid;

		public WalkPDUFactory(OID oid, int pduType) {
			this.oid = oid;
			this.pduType = pduType;
		}
		
		private void addOid(PDU pdu) {
			if(oid != null) {
				pdu.add(new VariableBinding(oid));
			}			
		}

		@Override
		public PDU createPDU(Target target) {
			// Goes through the outer createPDU so v3 walks get a ScopedPDU with this service's
			// context.
			PDU pdu = Snmp4jSnmpService.this.createPDU(Snmp4jSnmpService.this.target, pduType);
			addOid(pdu);
			return pdu;
		}

		@Override
		public PDU createPDU(MessageProcessingModel mpm) {
			PDU pdu = Snmp4jSnmpService.this.createPDU(Snmp4jSnmpService.this.target, pduType);
			addOid(pdu);
			return pdu;
		}
	}
	
	/**
	 * Collects walk results into the caller's map and records the first error, and it is the
	 * monitor that walk() waits on until finished() sets the flag.
	 */
	private static class WalkTreeListener implements TreeListener {

		private boolean finished;
		/**
		 * Owned by the caller of walk(); bindings are written into it as each TreeEvent arrives.
		 */
		private final Map<String,VariableBinding> snapshot;
		private boolean error = false;
		private int errorStatus = 0;
		private int errorIndex = 0;
		private String errMess = "";
		
		public WalkTreeListener(Map<String,VariableBinding> snapshot) {
			this.snapshot = snapshot;
		}
		
	    public boolean getError() { return error; }
	    public void setError( boolean error ) { this.error = error; }
	    public String getErrorMess() { return errMess; }
	    public void setErrorMess( String err ) { errMess = err; }
	    public int getErrorStatus() { return errorStatus; }
	    public void setErrorStatus( int errorStatus ) { this.errorStatus = errorStatus; }
	    public int getErrorIndex() { return errorIndex; }
	    public void setErrorIndex(int errorIndex) { this.errorIndex = errorIndex; }
	    
		/**
		 * Stores each binding under its OID text, replacing any earlier one with the same OID.
		 */
		@Override
		public boolean next(TreeEvent e) {
			if (snapshot != null && e.getVariableBindings() != null) 
			{
				VariableBinding[] vbs =  e.getVariableBindings();
				for(VariableBinding vb : vbs) {
					snapshot.put(vb.getOid().toString(), vb);				
				}
			}
			// Returning true tells TreeUtils to keep walking.
			return true;
		}

		@Override
		public void finished(TreeEvent e) {
			// The final event can still carry bindings, so they are stored before the walk is
			// marked finished.
			if (e.getVariableBindings() != null
					&& e.getVariableBindings().length > 0) {
				next(e);
			}
			// noSuchName is how a v1 agent signals the end of the MIB, so it ends the walk without
			// an error.
			if (e.isError() && e.getStatus() != PDU.noSuchName) {
				setError( true );
				setErrorMess( e.getErrorMessage() );
				setErrorStatus( e.getStatus() );
				if( e.getReportPDU() != null ) {
					setErrorIndex( e.getReportPDU().getErrorIndex() );
				}
			}

			// The flag is set before notifyAll so the waiting thread's isFinished loop sees it and
			// exits.
			finished = true;
			synchronized (this) {
				notifyAll();
			}
		}

		@Override
		public boolean isFinished() {
			return finished;
		}

	}	
	
	/**
	 * Turns the first binding of a REPORT PDU into a message; a USM statistics OID gets a specific
	 * text and any other OID keeps the generic "Report PDU received with oid" text.
	 */
	private String getReportMessage(List<? extends VariableBinding> reportBindings) {
		String mess = "Report PDU received, but contained no object identifier.";
		if (CollectionUtils.isNotEmpty(reportBindings)) {
			VariableBinding variableBinding = reportBindings.get(0);
			if(variableBinding.getOid() != null) {
				String oid = variableBinding.getOid().toString();
				mess = String.format("Report PDU received with oid %s", oid);
				// strip trailing ".0" instance suffixes and a leading dot before comparing
				String oidNormalized = oid.trim().replaceAll("\\.0+$", "");
				// Example: ".1.3.6.1.6.3.15.1.1.4.0" loses ".0" through the regex and then its
				// leading dot, giving the form stored in the usmStats constants.
				if (oidNormalized.startsWith(".") && oidNormalized.length() > 1) {
					oidNormalized = oidNormalized.substring(1);
				}

				if (usmStatsDecryptionErrors.equals(oidNormalized)) {
					// "The number of decryption errors encountered while parsing SNMP messages."
					mess = "Decryption errors reported.";

				} else if (usmStatsNotInTimeWindows.equals(oidNormalized)) {
					// "The snmpEngineBoots and snmpEngineTime fields of an incoming SNMP message
					// are not within acceptable limits.
					mess = "Packet reported received outside of the SNMP engine's time window.";

				} else if (usmStatsUnknownEngineIDs.equals(oidNormalized)) {
					// "The snmpEngineID field within this SNMP message does not match
					// the snmpEngineID of the agent engine."
					mess = String.format("Snmp Engine ID '%s' was reported as unknown.", snmpSession.getLocalEngineID());

				} else if (usmStatsUnknownUserNames.equals(oidNormalized)) {
					// "The userName was not recognized by the agent engine."
					mess = String.format("Snmp v3 user '%s' was reported as unknown.", params.getSnmpV3Parameters().getUserName());

				} else if (usmStatsUnsupportedSecLevels.equals(oidNormalized)) {
					// "The securityLevel required by a message was not supported by
					// the agent engine for the user specified by userName."
					mess = String.format("Wrong Snmp V3 Security Level '%s' specified.", params.getSnmpV3Parameters().getSecurityLevel());

				} else if (usmStatsWrongDigests.equals(oidNormalized)) {
					// "An incoming SNMP message has failed an authentication check."
					mess = String.format("Wrong Snmp V3 auth password '%s'.", params.getSnmpV3Parameters().getSecurityLevel());
				}
			}				
		}
		// With no bindings, or a first binding without an OID, the default text set at the start
		// is returned.
		return mess;
	}
	
}
