package com.fendenex.environet.snmp.traps;

import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.fendenex.environet.snmp.mib.BSnmpMibEntry;
import com.fendenex.environet.snmp.mib.MibManager;
import com.fendenex.environet.snmp.parameters.BSnmpV3Authentication;
import com.fendenex.environet.snmp.parameters.BSnmpV3Privacy;
import com.fendenex.environet.util.NiagaraFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.collection.BITable;
import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StateReference;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

/**
 *
 * The SnmpTrapReceiver class listens for incoming SNMP traps.
 * <p>
 * It implements the CommandResponder interface to handle the
 * PDUs received from other SNMP <em>devices</em>.
 * Received traps are matched to a
 * {@link com.fendenex.environet.snmp.BEnvironetSnmpDevice} by IP address.
 * </p>
 */
public class SnmpTrapReceiver implements CommandResponder {

    private final BEnvironetTrapReceiver snmpTrapConfig;
    private final TransportIpAddress address;

    private OID authProtocol = null;
    private OID privProtocol = null;
    private OctetString privPassphrase = null;
    private OctetString authPassphrase = null;
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("^\\d+");
    private static final Pattern OID_PATTERN = Pattern.compile(
            "([1-9][0-9]{0,3}|0)(\\.([1-9][0-9]{0,4}|0)){5,13}"
    );
    private static final Map<String, MibManager> MIB_MANAGER_MAP = new HashMap<>();

    /**
     * Creates the SnmpTrapReceiver class given a BEnvironetTrapReceiver
     * configuration within a Station. This listens over UDP
     * at snmpTrapConfig.getPort().
     *
     * @param snmpTrapConfig A BEnvironetTrapReceiver instance holding the port,
     *                       thread count and SNMPv3 settings.
     */
    SnmpTrapReceiver(BEnvironetTrapReceiver snmpTrapConfig) {
        this.snmpTrapConfig = snmpTrapConfig;
        // Binds the trap port on all local interfaces over UDP.
        this.address = new UdpAddress("0.0.0.0/" + snmpTrapConfig.getPort());
    }

    /**
     * Attempts to listen for incoming SNMP requests, and will be configured as per
     * the configuration supplied during the constructor.
     *
     * @throws IOException A tcp or udp transport mapping cannot be opened.
     */
    synchronized void listen() throws IOException {

        AbstractTransportMapping<? extends Address> transport;

        if (address instanceof TcpAddress) {
            transport = new DefaultTcpTransportMapping((TcpAddress) address);
        } else {
            transport = new DefaultUdpTransportMapping((UdpAddress) address);
        }
        ThreadPool threadPool = null;
        Snmp snmp = null;
        try {
        // The configured thread count sets how many PDUs can be dispatched in parallel.
        threadPool = ThreadPool.create("DispatcherPool", snmpTrapConfig.getTrapsThreads());
        MessageDispatcher mtDispatcher = new MultiThreadedMessageDispatcher(threadPool, new MessageDispatcherImpl());

        // add message processing models
        USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(),
                new OctetString(MPv3.createLocalEngineID()), 0);
        // Engine discovery lets SNMPv3 senders learn this engine ID before sending authenticated
        // traps.
        usm.setEngineDiscoveryEnabled(true);
        mtDispatcher.addMessageProcessingModel(new MPv1());
        mtDispatcher.addMessageProcessingModel(new MPv2c());
        mtDispatcher.addMessageProcessingModel(new MPv3(usm));

        // add all security protocols
        SecurityModels.getInstance().addSecurityModel(usm);
        SecurityProtocols.getInstance().addDefaultProtocols();
        SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
        // snmp4j 3 leaves MD5 and SHA-1 out of its defaults; the md5 and sha1 settings below need them
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());

        // create Snmp object for receiving
        snmp = new Snmp(mtDispatcher, transport);
        snmp.addCommandResponder(this);

        BEnvironetV3TrapConfiguration v3Config = snmpTrapConfig.getEnvironetV3TrapConfiguration();
        // setup current users
        if (v3Config.getUserName() != null && !v3Config.getUserName().trim().isEmpty()) {

            OctetString securityName = new OctetString(v3Config.getUserName().trim());
            if (v3Config.getAuthProtocol() != null && !v3Config.getAuthProtocol().isEmpty()) {
                if (BSnmpV3Authentication.md5.toString().equals(v3Config.getAuthProtocol())) {
                    authProtocol = AuthMD5.ID;

                } else if (BSnmpV3Authentication.sha1.toString().equals(v3Config.getAuthProtocol())) {
                    authProtocol = AuthSHA.ID;
                }
                // A passphrase is read for any auth setting other than none, including values that
                // matched neither md5 nor sha1 above.
                if (!BSnmpV3Authentication.none.toString().equals(v3Config.getAuthProtocol())) {
                    authPassphrase = new OctetString(v3Config.getAuthPassword().getValue());
                }
                if (v3Config.getPrivProtocol() != null && !v3Config.getPrivProtocol().isEmpty()) {
                    // Enum.valueOf throws if the configured name is not an SnmpV3Privacy constant,
                    // and that aborts listen before the transport starts.
                    BSnmpV3Privacy v3PrivacyProtocol = BSnmpV3Privacy.make(Enum.valueOf(SnmpV3Privacy.class, v3Config.getPrivProtocol()));
                    privProtocol = v3PrivacyProtocol.getOID();
                    // A null OID means no privacy, so no privacy passphrase is supplied to the
                    // user.
                    if (privProtocol != null) {
                        privPassphrase = new OctetString(v3Config.getPrivPassword().getValue());
                    }
                }
            }

            // Only one USM user is registered, and only when a non-blank user name is configured.
            // Without it, v3 traps from any user are not accepted.
            snmp.getUSM().addUser(new UsmUser(
                    securityName,
                    authProtocol,
                    authPassphrase,
                    privProtocol,
                    privPassphrase));
        }

        // Start listening and block until interrupted
        transport.listen();
        try {
            // Blocks the caller until interrupted or notified; wait releases this monitor, so the
            // synchronized processPdu can still run while listen is parked here.
            wait();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before closing the transport, so the caller can still
            // see the thread was interrupted.
            Thread.currentThread().interrupt();
            transport.close();
        }
        } finally {
            try {
                if (snmp != null) {
                    snmp.close();
                } else {
                    transport.close();
                }
            } finally {
                if (threadPool != null) {
                    threadPool.cancel();
                }
            }
        }
    }

    /**
     * Called whenever a `PDU` is received. (From a CommandResponder implementation)
     * Forwards traps to the matching device and sends a response for PDUs
     * that are not traps, reports or responses.
     *
     * @param cmdRespEvent The event of receiving the PDU.
     */
    @Override
    public synchronized void processPdu(CommandResponderEvent cmdRespEvent) {
        PDU pdu = cmdRespEvent.getPDU();
        if (pdu != null) {

            // The peer address prints as "ip/port", so the port is stripped to leave just the IP
            // for the device lookup.
            String ipAddress = cmdRespEvent.getPeerAddress().toString();
            if (ipAddress.contains("/")) {
                ipAddress = ipAddress.substring(0, ipAddress.indexOf("/"));
            }

            //search through environetCore:EnvironetSnmpDevice components and find the one with a matching ip address
            String query = "station:|slot:/|bql: SELECT FROM environetCore:EnvironetSnmpDevice where deviceId.ipAddress = '" + ipAddress + "'";
            BOrd ordQuery = BOrd.make(query);
            BITable<BObject> table = (BITable<BObject>) ordQuery.get(Sys.getStation());
            Cursor cursor = table.cursor();

            BEnvironetSnmpDevice device = null;

            // Only the first device with a matching IP receives the trap.
            if (cursor.next()) {
                device = (BEnvironetSnmpDevice) cursor.get();
            } else {
                EnvironetLogging.coreMessage(this, "SNMP Trap ignored.  No device found with IP " + ipAddress);
            }

            //If the device is found, make sure that snmp traps are enabled for this device before sending the alert
            if (device != null) {
                BEnvironetSnmpTraps snmpTraps = device.getSnmpTraps();

                //If the device has snmp traps enabled then send the alert
                if (snmpTraps.getSnmpTrapsEnabled()) {

                    // Labels are substituted into the text form of the PDU, so the alarm text
                    // carries MIB names where they are known.
                    String trapPayload = translateOidsInTrapPayload(device, pdu.toString());

                    snmpTraps.sendTrapAlarm(trapPayload);

                    // The optional poll runs after the alarm is sent.
                    if(snmpTraps.getForceSnmpPollAndPerformParametricAlarmAnalysis()){
                        device.pollDevice();
                    }
                } else {
                    EnvironetLogging.coreMessage(this, "Trap received from device " + device.getSlotPathOrd().toString() + " but traps are disabled on device.");
                }
            }

            // This runs whether or not a device was found. Requests such as informs get a response
            // echoing the same PDU, now retyped as RESPONSE with error status and index cleared.
            int pduType = pdu.getType();
            if ((pduType != PDU.TRAP) &&
                    (pduType != PDU.V1TRAP) &&
                    (pduType != PDU.REPORT) &&
                    (pduType != PDU.RESPONSE)) {
                pdu.setErrorIndex(0);
                pdu.setErrorStatus(0);
                pdu.setType(PDU.RESPONSE);
                StatusInformation statusInformation = new StatusInformation();
                StateReference ref = cmdRespEvent.getStateReference();
                try {
                    cmdRespEvent.getMessageDispatcher().returnResponsePdu(
                            cmdRespEvent.getMessageProcessingModel(),
                            cmdRespEvent.getSecurityModel(), cmdRespEvent.getSecurityName(),
                            cmdRespEvent.getSecurityLevel(), pdu, cmdRespEvent.getMaxSizeResponsePDU(), ref, statusInformation);

                } catch (MessageException ex) {
                    // A failed reply is only logged, and the trap has already been forwarded by
                    // this point.
                    EnvironetLogging.coreError(this, "Error while sending response: " + ex.getMessage());
                }
            }
        }
    }

    private String translateOidsInTrapPayload(BEnvironetSnmpDevice device, String trapPayload) {
        //find OIDs and label them with their names
        List<String> oids = new ArrayList<>();
        Matcher matcher = OID_PATTERN.matcher(trapPayload);
        while (matcher.find()) {
            String group = matcher.group();
            oids.add(group);
        }
        // Sort by size descending so that the longer oids are replaced first to protect against replacing a shorter oid incorrectly
        oids.sort(Comparator.comparingInt(String::length));
        Collections.reverse(oids);

        trapPayload = replaceOidWithLabel(device.getMibFile(), oids, trapPayload);
        return trapPayload;
    }

    private String replaceOidWithLabel(String mibFileName, List<String> oids, String trapPayload) {
        // The cache is keyed by MIB file name, including null and the empty name. The entry is
        // stored before the file is loaded, so a failed load still leaves a manager with only the
        // standard MIBs, and it is not retried for that name.
        if(!MIB_MANAGER_MAP.containsKey(mibFileName)){
            MibManager mibManager = new MibManager(getStandardMibs());
            MIB_MANAGER_MAP.put(mibFileName, mibManager);
            //load mib file if one was supplied
            if(mibFileName != null && !mibFileName.isEmpty()) {
                try {
                    String filePath = "file:^Mibs/" + mibFileName;
                    BIFile bifile = (BIFile) BOrd.make(filePath).get();
                    File mibFile = NiagaraFileUtils.getFile(Sys.getStation(), bifile.getFilePath());
                    mibManager.loadMib(mibFile);
                } catch (Exception e) {
                    EnvironetLogging.coreMessage(this, "Error loading mib file " + mibFileName + " from Mibs folder in station.", e);
                }
            }
        }

        //find each oid and replace it with its label
        for(String oid: oids){
            BSnmpMibEntry mibEntry = MIB_MANAGER_MAP.get(mibFileName).getMibEntry(oid);

            if(mibEntry != null){
                // Replaces every occurrence of the OID in the payload, not just the first.
                trapPayload = trapPayload.replace(oid, mibEntry.getDescription());
            }
        }

        return trapPayload;
    }

    //returns the list of standardMibs supplied w/ envionet in the StandardMibs directory of the station
    private ArrayList<File> getStandardMibs() {
        ArrayList<File> mibFiles = new ArrayList<>();
        try {
            String standardMibsPath = "file:^StandardMibs";
            BDirectory standardMibsDir = (BDirectory) BOrd.make(standardMibsPath).get();
            BIFile[] files = standardMibsDir.listFiles();

            //sort the mibs: names without a leading number first, by name, then names beginning with a number in numeric order.  ie Tcp.MIB, Udp.MIB, 1.MIB, 2.MIB, 3.MIB, 10.MIB, etc..
            List<BIFile> filesList = Arrays.asList(files);

            // Arrays.asList is backed by the files array, so this sorts in place. Names without a
            // leading number come first by name, then numbered names by value, for example
            // Tcp.MIB, 1.MIB, 2.MIB, 10.MIB.
            filesList.sort((o1, o2) -> {
                String name1 = o1.getFileName();
                String name2 = o2.getFileName();
                Matcher matcher1 = FILE_NAME_PATTERN.matcher(name1);
                boolean found1 = matcher1.find();
                int i1 = 0;
                if (found1) {
                    // A leading number above the int range makes Integer.valueOf throw. The catch
                    // below then returns the list built so far, which is still empty at this
                    // point.
                    i1 = Integer.valueOf(matcher1.group());
                }
                Matcher matcher2 = FILE_NAME_PATTERN.matcher(name2);
                boolean found2 = matcher2.find();
                int i2 = 0;
                if (found2) {
                    i2 = Integer.valueOf(matcher2.group());
                }
                if (found1 && found2) {
                    // Equal numeric prefixes, as in "01.MIB" and "1.MIB", fall back to plain name
                    // order so the comparison stays consistent.
                    if (i1 == i2) {
                        return name1.compareTo(name2);
                    } else {
                        if (i1 < i2) return -1;
                        else {
                            return 1;
                        }
                    }
                } else if (found1) {
                    return 1;
                } else if (found2) {
                    return -1;
                } else {
                    return name1.compareTo(name2);
                }
            });

            for (BIFile file : filesList) {
                mibFiles.add(NiagaraFileUtils.getFile(Sys.getStation(), file.getFilePath()));
            }
        } catch (Exception e) {
            EnvironetLogging.coreMessage(this, "Error loading standard mibs.", e);
        }
        return mibFiles;
    }
}
