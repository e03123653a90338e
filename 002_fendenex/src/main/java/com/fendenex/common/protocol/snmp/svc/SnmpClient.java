package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.exception.SnmpException;
import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpGetTimeoutException;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class SnmpClient {

    private static final String BASE_OID = "1.3";
    public static final String sysDescrOid = "1.3.6.1.2.1.1.1.0";
    public static final String sysObjectIdOid = "1.3.6.1.2.1.1.2.0";
    public static final String sysNameOid = "1.3.6.1.2.1.1.5.0";
    public static final String ifPhysAddressOid = "1.3.6.1.2.1.2.2.1.6";
    public static final String noSuchObject = "noSuchObject";

    // START Enterprise device OID variables.
    /** OID Prefix for Enterprise OIDs **/
    public static final String ENTERPRISE_OID_PREFIX = "1.3.6.1.4.1";

    /** Geist Enterprise Base OID **/
    public static final String GEIST_OID = "1.3.6.1.4.1.21239";

    /** ITW Enterprise Base OID **/
    public static final String ITW_OID = "1.3.6.1.4.1.17373";

    /** Opengate Enterprise Base OID **/
    public static final String OPENGATE_OID = "1.3.6.1.4.1.29414";

    /** List of Environet Geist tier OIDs **/
    public static final String[] ENVIRONET_GEIST_TIER_OIDS = {
        GEIST_OID, ITW_OID, OPENGATE_OID
    };
    // END Enterprise device OID variables.

    /**
     * Cheap snmp poll to see if remote host is up
     */
    public static boolean isSnmpReachable(String ipAddress, SnmpConfig snmpConfig, int timeout) {
        // Any exception from the read, including a missing config or version, is swallowed, so
        // every failure reports the host as unreachable.
        boolean isSnmpResponding = false;
        try {
            // Base mib to make sure we have a reply from any device
            SnmpVarBindList response = getOid(ipAddress, snmpConfig, BASE_OID, true, timeout);
            // A getNext on the base OID returns whatever the first object on the device is, so any
            // bound OID counts as a reply.
            if ((response.size() > 0) &&
                    (response.getOidAt(0) != null)) {
                isSnmpResponding = true;
            }
        } catch (Exception e) {
            // omit
        }

        return isSnmpResponding;
    }

    /**
     * Common SNMP method for reading in a mib value for a given ip.
     *
     * @param ipAddress    IP Address.
     * @param snmpConfig   SNMP configuration information to connect to the device.
     * @param oid The OID to be read.
     * @return The value of the OID, or null if the SNMP read was successful, but the OID is not supported.
     * @throws IOException thrown when more than one value was received.
     */
    public static String getOidValue(String ipAddress, SnmpConfig snmpConfig, String oid) throws IOException, SnmpGetException {
        return getValue(ipAddress, snmpConfig, oid, false);
    }

    /**
     * Common SNMP method for reading the next mib value for a given ip.
     *
     * @param ipAddress    IP Address.
     * @param snmpConfig   SNMP configuration information to connect to the device.
     * @param oid The OID after which the value is read.
     * @return The value of the OID, or null if the SNMP read was successful, but the OID is not supported.
     * @throws IOException thrown when more than one value was received.
     */
    public static String getNextOidValue(String ipAddress, SnmpConfig snmpConfig, String oid) throws IOException, SnmpGetException {
        return getValue(ipAddress, snmpConfig, oid, true);
    }

    private static String getValue(String ipAddress, SnmpConfig snmpConfig, String oid, boolean next) throws IOException, SnmpGetException {
        String responseDataStr = null;

        // A timeout of 0 keeps the service default socket timeout.
        SnmpVarBindList response = getOid(ipAddress, snmpConfig, oid, next, 0);

        if (response.size() > 0) {
            responseDataStr = response.getStringValueAt(0);
        }

        // When every binding is an exception, the value is reported as null rather than the
        // exception text, which is how an unsupported OID yields null.
        if (response.isAllException()) {
            responseDataStr = null;
        }

        return responseDataStr;
    }

    /**
     * Wrapper method that get called for getting an oid using the appropriate SNMP version.
     *
     * @param ipAddress    IP Address.
     * @param snmpConfig   snmp configuration data to use for the get
     * @param oid starting OID to get
     * @param next True for getNext, false for get.
     * @param timeout socket timeout to apply on the get; a value less than 1 keeps the service default.
     * @return the response list.
     * @throws IOException thrown when more than one value was received.
     */
    private static SnmpVarBindList getOid(String ipAddress, SnmpConfig snmpConfig, String oid, boolean next, int timeout)
            throws IOException, SnmpGetException {
        //validate parameters
        SnmpVarBindList response = null;
        if (snmpConfig == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_CONFIG);
        }

        SnmpVersion snmpVersion = snmpConfig.getSnmpVersion();
        if (snmpVersion == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_VERSION);
        }

        int port = snmpConfig.getPort();

        // Now do the work
        try (SnmpService comInterface = SnmpServiceManager.make(ipAddress, snmpConfig)) {
            if (timeout > 0) {
                comInterface.setSocketTimeout(timeout);
            }

            if (next) {
                response = comInterface.getNextMIBEntry(oid);
            } else {
                response = comInterface.getMIBEntry(oid);
            }

        } catch (Exception e) {
            // Failures are printed and then passed on as an SNMP or I/O exception.
            e.printStackTrace();
            if (e instanceof SnmpGetException) {
                throw (SnmpGetException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        }

        // A single get or getNext must bind exactly one variable; more than one is treated as an
        // I/O error naming the host and port.
        if (response.size() > 1) {
            String host = String.format("%s:%d", ipAddress, port);
            String mess = String.format("More than one value received for Snmp read of '%s' on %s", oid, host);
            throw new IOException(mess);
        }

        return response;
    }


    public static boolean isGeistHardware(String ipAddress, SnmpConfig snmpConfig, int timeout) throws IOException,
                                                                                                       SnmpGetException {
        return hasEnterpriseOid(GEIST_OID, ipAddress, snmpConfig, timeout);
    }

    /*
    * Walk the interface physical addresses for up to 5 entries and return the first
    * value with a length of at least 12 characters.
    */
    public static String getMacAddress(final String ipAddress, SnmpConfig snmpConfig, int timeout) throws IOException,
                                                                                                          SnmpGetException {
        // The walk is capped at 5 getNext steps so a device with many short or empty addresses
        // cannot loop indefinitely.
        final int maxAttempts = 5;
        int i;
        String macAddress = null;
        String startingOid = ifPhysAddressOid;
        for (i = 0; i < maxAttempts; i++) {
            // Each pass continues from the OID returned by the previous one, stepping through the
            // ifPhysAddress column row by row.
            SnmpVarBindList response = getOid(ipAddress, snmpConfig, startingOid, true, timeout);
            // Minimum valid response length is Mac without separators
            if (response.size() > 0 && !response.isAllException() &&
                    response.getOidAt(0).startsWith(ifPhysAddressOid)) {
                String returnedValue = response.getStringValueAt(0);
                // Twelve characters is a MAC without separators, for example 001122334455; shorter
                // values such as empty addresses on loopback rows are skipped.
                if (returnedValue != null && (returnedValue.length() >= 12)) {
                    macAddress = returnedValue;
                    break;
                }
                startingOid = response.getOidAt(0);
            } else {
                break;  // No valid response
            }
        }

        return macAddress;
    }


    /**
     * Checks each Environet Geist tier enterprise OID in turn and returns the first
     * one the device responds under.
     *
     * @param ipAddress IP Address.
     * @param snmpConfig   SNMP configuration information to connect to the device.
     * @return The Enterprise OID that it was found under or 'null' if none found.
     */
    public static String getEnvironetGeistTierOid(String ipAddress, SnmpConfig snmpConfig, int timeout) {
        String matchingOid = null;

        // Array order sets the priority, so a device answering under several enterprise OIDs
        // reports the first of GEIST, ITW, OPENGATE.
        for (String geistTierOid : ENVIRONET_GEIST_TIER_OIDS) {
            boolean hasEnterpriseOid = false;
            try {
                // Errors for one OID are ignored so that the next tier OID is still tried.
                hasEnterpriseOid = hasEnterpriseOid(geistTierOid, ipAddress, snmpConfig, timeout);
            } catch (Exception e) {
                // omit
            }
            if (hasEnterpriseOid) {
                matchingOid = geistTierOid;
                break;
            }
        }

        return matchingOid;
    }

    private static boolean hasEnterpriseOid(String enterpriseOid, String ipAddress, SnmpConfig snmpConfig,
                                            int timeout) throws IOException, SnmpGetException {
        boolean hasEnterpriseOid = false;
        // A getNext on the enterprise base returns the first object below it, or the next object
        // past it if the device has nothing there; the prefix check separates the two.
        SnmpVarBindList response = getOid(ipAddress, snmpConfig, enterpriseOid, true, timeout);
        if (response.size() > 0 && !response.isAllException() &&
                response.getOidAt(0).startsWith(enterpriseOid)) {
            hasEnterpriseOid = true;
        }
        return hasEnterpriseOid;
    }

    public static boolean isAnEnterpriseOid(String oid) {
        boolean hasEnterprise = false;
        if (oid != null) {
            // This is a substring match, not a prefix match, so the enterprise prefix anywhere
            // inside the OID is enough.
            hasEnterprise = oid.contains(ENTERPRISE_OID_PREFIX);
        }
        return hasEnterprise;
    }

    public static boolean isSnmpCaused(Exception ex) {
        boolean isSnmp = false;
        // The full cause chain is walked, so an SnmpException wrapped at any depth counts.
        for (Throwable currentException = ex; currentException != null; currentException = currentException.getCause()) {
            if (currentException instanceof SnmpException) {
                isSnmp = true;
                break;
            }
        }
        return isSnmp;
    }

	//get the value of a list of oids or all of the oids in the table
	public static Map<String, String> getOidMap(String ipAddress, SnmpConfig snmpConfig, List<String> oidList) {

		// An invalid address is rejected with an exception, but a null config quietly returns
		// null.
		if (!NetworkUtils.ipAddressIsValid(ipAddress)) {
			throw new InvalidParameterException(MessageKeys.IP_INVALID_ADDRESS, ipAddress);
		} else if (snmpConfig == null) {
			return null;
		}

		Map<String, String> oidMap = null;

		try (SnmpService comInterface = SnmpServiceManager.make(ipAddress, snmpConfig)) {

			SnmpVarBindList snmpList;

			// A null or empty list means walking the whole tree from the base OID instead of
			// reading specific OIDs.
			if (CollectionUtils.isNotEmpty(oidList)) {
				snmpList = comInterface.getMIBEntry(oidList.toArray(new String[0]));

			} else {
				snmpList = comInterface.retrieveMIBTable(BASE_OID);

			}

			if (snmpList != null) {
				oidMap = new HashMap<>();
				for (int i = 0; i < snmpList.size(); i++) {
					// Keys are normalized OIDs, so duplicates after normalization keep the last
					// value read.
					oidMap.put(CommonUtils.normalizeOid(snmpList.getOidAt(i)), snmpList.getStringValueAt(i));
				}
			}

		} catch (SnmpGetTimeoutException e) {
			throw new InvalidParameterException(MessageKeys.SNMP_TIMED_OUT, e);
		} catch (IOException e) {
			throw new InvalidParameterException(MessageKeys.SNMP_FAILED_WALK, e, ipAddress);
		} catch (SnmpGetException e) {
			throw new InvalidParameterException(MessageKeys.SNMP_MISSING_IDENTIFIERS, ipAddress);
		} catch (Exception e) {
			// Any other failure is only printed, and the method returns null or a partly filled
			// map.
			e.printStackTrace();
		}

		return oidMap;

	}

}
