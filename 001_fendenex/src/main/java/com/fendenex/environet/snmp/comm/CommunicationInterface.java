package com.fendenex.environet.snmp.comm;

import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpRequestException;
import com.fendenex.common.protocol.snmp.exception.SnmpSetException;
import com.fendenex.common.protocol.snmp.svc.SnmpObject;
import com.fendenex.common.protocol.snmp.svc.SnmpService;
import com.fendenex.common.protocol.snmp.svc.SnmpServiceManager;
import com.fendenex.common.protocol.snmp.svc.SnmpVarBindList;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpWriteRequest;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.fendenex.environet.util.DeviceDataUtils;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;

/**
 * Wrapper to get and set values from an SNMP agent
 *
 */
public class CommunicationInterface
{

	private SnmpService snmpComm = null;
	private BEnvironetSnmpDeviceId snmpDeviceId = null;
	private static final int LAST_RETRY = 0;

	@Override
	public String toString()
	{
		return "Interface " + generateIpMsg();
	}

	/**
	 * @return A string listing the ip address used for the ip string
	 */
	private String generateIpMsg()
	{
		return generateIpMsg(null);
	}

	/**
	 * @return A string listing the ip address used for the ip string
	 */
	private String generateIpMsg(BEnvironetSnmpDeviceId deviceId)
	{
		if (deviceId != null)
			return "Ip = " + deviceId.getIpAddress();
		else if (snmpDeviceId != null)
			return "Ip = " + snmpDeviceId.getIpAddress();
		return "Ip=<unknown>";
	}

	/**
	 * @return A string listing the ip address of the deviceId object used to
	 * create the interface.
	 */
	public String generateParamString()
	{
		return generateIpMsg(snmpDeviceId);
	}

	/**
	 * To be used mainly for error messages
	 *
	 * @return A string generated from the given deviceId, with the community masked.
	 */
	public static String generateParamString(BEnvironetSnmpDeviceId snmpDeviceId)
	{
		// The community string is never printed; '***' stands in for it in logs.
		return "ip = " + snmpDeviceId.getIpAddress() + "  ver = " + snmpDeviceId.getSnmpVersion()
			+ "  com = '***'  port = " + snmpDeviceId.getPort();
	}

	/**
	 * The generateMessage overloads prefix the device address, from the given deviceId or this
	 * interface's, to the error text.
	 */
	private String generateMessage(Exception e, BEnvironetSnmpDeviceId deviceId, int errorId)
	{
		return generateMessage(e.getMessage(), deviceId, errorId);
	}

	private String generateMessage(String errorMessage, BEnvironetSnmpDeviceId deviceId, int errorId)
	{
		return generateIpMsg(deviceId) + "  errorId = " + errorId + "  " + errorMessage;
	}

	private String generateMessage(Exception e, int errorId)
	{
		return generateMessage(e, null, errorId);
	}

	private String generateMessage(String oper, Exception e)
	{
		return String.format("%s encountered (%s) during %s: %s ", e.getClass().getName(), generateIpMsg(null), oper,e.getMessage());
	}

	/**
	 * A communication interface is created based on an SnmpDeviceId object.
	 */
	private CommunicationInterface(BEnvironetSnmpDeviceId deviceId)
	{
		// Works on a copy so later edits to the caller's deviceId cannot change what paramMatch
		// compares against.
		snmpDeviceId = (BEnvironetSnmpDeviceId)deviceId.newCopy();
		open();
	}

	/**
	 * Used by clients to see if the interface is valid.  This would be used if
	 * an exception occurred with the interface and it needs to be closed.
	 *
	 * @return Whether the interface is still valid or not.
	 */
	public synchronized boolean isValid()
	{
		return snmpComm != null;
	}

	/**
	 * Create the initial communication object for the pii.
	 *
	 * @return if object was created or not.
	 */
	private synchronized boolean open()
	{
		// Cleared first so a failed make leaves the interface invalid rather than holding an
		// earlier session.
		snmpComm = null;
		try
		{
			snmpComm = SnmpServiceManager.make(snmpDeviceId.getIpAddress(), snmpDeviceId.getSnmpConfig());
			// Default socket timeout in milliseconds. It is used until a request passes a positive
			// timeout.
			snmpComm.setSocketTimeout(5000);
		}
		catch (Exception ignored)
		{
			EnvironetLogging.coreWarning(CommunicationInterface.class, "Error on opening SNMP session.." + ignored.getMessage());
		}
		return snmpComm != null;
	}

	/**
	 * Non-positive timeouts are ignored and the last timeout set stays in force. The cast to int
	 * wraps values above Integer.MAX_VALUE.
	 */
	private void setTimeout(long timeout)
	{
		if ((timeout > 0) && (snmpComm != null))
		{
			snmpComm.setSocketTimeout((int)timeout);
		}
	}

	/**
	 * Used to verify that the passed in params match the ones that were passed
	 * into the constructor. if so, then this interface can be used.
	 *
	 * @param deviceId The deviceId with which to compare params
	 *
	 * @return Whether the params match or not
	 */
	private boolean paramMatch(BEnvironetSnmpDeviceId deviceId)
	{
		// Only the address and SNMP config are compared; the port and other deviceId fields do not
		// force a new session.
		return snmpDeviceId.getIpAddress().equals(deviceId.getIpAddress()) &&
			snmpDeviceId.getSnmpConfig().equals(deviceId.getSnmpConfig());
	}

	/**
	 * Terminates the interface.
	 */
	public synchronized void close()
	{
		try
		{
			if (snmpComm != null)
			{
				snmpComm.closeConnection();
			}
		}
		catch (IOException e)
		{
			EnvironetLogging.coreError(CommunicationInterface.class, generateMessage(e, 1));
		}
		snmpComm = null;
	}

	/**
	 * Interface that a pii calls to get a single value from the snmp interface.
	 *
	 * @param oid		  The oid to read from
	 * @param timeout	The timeout to use for the read
	 * @param retries	Number of times that the read has been retried
	 *
	 * @return The SnmpResponse containing the status and the value read
	 */
	public synchronized SnmpResponse snmpRead(int requestId, String oid, long timeout, int retries, boolean isNumeric)
	{
		return snmpRead(requestId, oid, timeout, retries, true, true, isNumeric);
	}


	/**
	 * Interface that a pii calls to get a single value from the snmp interface.
	 *
	 * @param oid		The oid to read from
	 * @param timeout	The timeout to use for the read
	 * @param retries	Number of times that the read has been retried
	 *
	 * @return The SnmpResponse containing the status and the value read
	 */
	public synchronized SnmpResponse snmpRead(int requestId, String oid, long timeout, int retries, boolean closeOnFailure, boolean openIfClosed, boolean isNumeric)
	{
		SnmpVarBindList newVars;

		// Reopening is optional so callers can probe without creating a session.
		if (openIfClosed && (snmpComm == null))
		{
			open();
		}
		if (snmpComm == null)
		{
			return new SnmpResponse('8', requestId, null);
		}

		try
		{
			// A negative timeout keeps the current socket timeout; zero passes here but is then
			// ignored by setTimeout.
			if (timeout >= 0)
			{
				setTimeout(timeout);
			}
			newVars = snmpComm.getMIBEntry(oid);
		}
		catch (SocketTimeoutException e)
		{
			// retries counts down to LAST_RETRY. A timeout closes the session only on the final
			// attempt, so earlier retries reuse it.
			if (closeOnFailure && (retries == LAST_RETRY))
			{
				close();
			}
			return new SnmpResponse('2', requestId, null);
		}
		catch (SnmpGetException e)
		{
			return new SnmpResponse(getResponseStatus(e), requestId, null);
		}
		catch (IOException e)
		{
			return new SnmpResponse('4', requestId, null);
		}

		// We should only get one value back
		if (newVars.size() != 1)
		{
			String mess;
			String retMess;
			retMess = (newVars.size() == 0) ? "returned no value" : "returned more than one value";
			mess = String.format("snmp read of %s from %s %s: received %d", oid, snmpDeviceId.getIpAddress(), retMess, newVars.size());
			return new SnmpResponse('6', requestId, mess);
		}

		// we should have get the value of the requested oid
		if (!EnvironetSnmpUtil.oidsAreEquivalent(oid, newVars.getOidAt(0)))
		{
			String mess;
			mess = String.format("snmp read of %s from %s returned wrong oid: %s", oid, snmpDeviceId.getIpAddress(), newVars);
			return new SnmpResponse('5', requestId, mess);
		}

		// a single-value exception counts as a throw for now
		if (newVars.isException(0))
		{
			return new SnmpResponse(';', requestId, newVars.getExceptionMessage(0));
		}

		SnmpResponse response = new SnmpResponse('1', requestId, null);
		response.addAllData(newVars.getValueList(isNumeric));
		return response;
	}

	/**
	 * Interface that a pii calls to get multiple values from the snmp interface.
	 *
	 * @param oidList	  The oids to read from
	 * @param timeout	The timeout to use for the read
	 * @param retries	Number of times that the read has been retried
	 *
	 * @return The SnmpResponse containing the status and the values read
	 */
	public synchronized SnmpResponse snmpRead(int requestId, List<String> oidList, long timeout, int retries, boolean closeOnFailure, boolean openIfClosed)
	{
		SnmpVarBindList newVars;

		if (openIfClosed && (snmpComm == null))
		{
			open();
		}
		if (snmpComm == null)
		{
			return new SnmpResponse('8', requestId, null);
		}

		String oper = "snmp get of oids " + oidList;
		try
		{
			// A zero-length list gives an empty array, and the request is still sent.
			String [] oidTypeArray = new String[oidList.size()];
			setTimeout(timeout);
			// The request runs inside doPrivileged, so checked exceptions arrive wrapped in
			// PrivilegedActionException and are unwrapped below.
			newVars = AccessController.doPrivileged(
				(PrivilegedExceptionAction<SnmpVarBindList>)() -> snmpComm.getMIBEntry(oidList.toArray(oidTypeArray)));
		}
		catch (PrivilegedActionException pe)
		{
			Exception e = pe.getException();

			// SocketTimeoutException is a subclass of IOException, so it must be tested first to
			// get its own status.
			if (e instanceof SocketTimeoutException)
			{
				if (closeOnFailure && (retries == LAST_RETRY))
				{
					close();
				}
				return new SnmpResponse('2', requestId, generateMessage(oper, e));
			}
			else if (e instanceof IOException)
			{
				return new SnmpResponse('4', requestId, generateMessage(oper, e));
			}
			else if (e instanceof SnmpGetException)
			{
				return new SnmpResponse(getResponseStatus((SnmpGetException)e), requestId, generateMessage(oper, e));
			}
			else
			{
				// Any other checked exception is reported with the wrapper itself in the message.
				return new SnmpResponse('4', requestId, generateMessage(oper, pe));
			}
		}

		// we should have get values of the requested oids
		if (newVars.size() != oidList.size())
		{
			String mess;
			String compare = (newVars.size() < oidList.size()) ? "less" : "more";
			mess = String.format("snmp table read from %s returned %s values than expected: received %d, expected %d",
					snmpDeviceId.getIpAddress(), compare, newVars.size(), oidList.size());
			EnvironetLogging.coreError(this, mess);
			mess = String.format("   oids read: %s", oidList);
			EnvironetLogging.coreError(this, mess);
			mess = String.format("   oids received: %s", newVars);
			EnvironetLogging.coreError(this, mess);
		}

		// what to do if EVERY value is an exception?
		if (newVars.isAllException())
		{
			return new SnmpResponse(';', requestId, newVars.getExceptionMessage(0));
		}

		// one or more exceptions?  Lets log the list
		String exceptions = newVars.getExceptionsAsString();
		if (exceptions != null && !exceptions.isEmpty())
		{
			String message = String.format("snmp read from %s returned exceptions for the following oids: %s",
					snmpDeviceId.getIpAddress(), exceptions);
			EnvironetLogging.coreWarning(this, message);
		}
		// Mixed results still count as success; each binding, exception or not, adds its string
		// value in order.
		SnmpResponse response = new SnmpResponse('1', requestId, null);
		for (int i = 0; i < newVars.size(); ++i)
		{
			response.addData(newVars.getStringValueAt(i));
		}
		return response;
	}

	/**
	 * Interface to write a single value to the snmp interface.
	 *
	 * @param oid	   The oid to write
	 * @param value	 The value to write
	 * @param timeout  The timeout to use for the write
	 *
	 * @return The SnmpResponse containing the status code and any return info
	 */
	public synchronized SnmpResponse snmpWrite(int requestId, String oid, SnmpObject value, long timeout)
	{
		SnmpVarBindList newVars;

		if (snmpComm == null)
		{
			return new SnmpResponse('8', requestId, "Null Com");
		}

		// Argument checks come after the session check, so a closed interface answers '8' even for
		// null arguments.
		if ((oid == null)||(value==null))
		{
			return new SnmpResponse('5', requestId, "Null Items");
		}

		try
		{
			setTimeout(timeout);
			newVars = snmpComm.setMIBEntry(oid, value);
		}
		catch (SocketTimeoutException e)
		{
			return new SnmpResponse('2', requestId, "Got an SocketTimeoutException");
		}
		catch (SnmpSetException e)
		{
			return new SnmpResponse(getResponseStatus(e), requestId, "Got an SNMPSetException");
		}
		catch (IOException e)
		{
			return new SnmpResponse('4', requestId, "Got an IOException");
		}

		// we should only get one value state written
		if (newVars.size() != 1)
		{
			return new SnmpResponse('6', requestId, "BadWrite");
		}

		return new SnmpResponse('1', requestId, "");
	}

	/**
	 * Interface to write multiple values to the snmp interface.
	 *
	 * @param oidList	The oids to write
	 * @param valueList  The values to write
	 * @param timeout	The timeout to use for the write
	 *
	 * @return The SnmpResponse containing the status code and any return info
	 */
	public synchronized SnmpResponse snmpWrite(int requestId, List<String> oidList, List<SnmpObject> valueList, long timeout)
	{
		SnmpVarBindList newVars;

		if (snmpComm == null)
		{
			return new SnmpResponse('8', requestId, "Null Com");
		}

		if ((oidList == null)||(valueList == null))
		{
			return new SnmpResponse('5', requestId, "Null List");
		}

		if ((oidList.isEmpty()) || (valueList.isEmpty()))
		{
			return new SnmpResponse('5', requestId, "Empty List");
		}

		if (oidList.size() != valueList.size())
		{
			return new SnmpResponse('5', requestId, "MisMatched List");
		}

		try
		{
			// One oid takes the single-entry call; several take the array call.
			if (oidList.size() == 1)
			{
				setTimeout(timeout);
				newVars = snmpComm.setMIBEntry(oidList.get(0), valueList.get(0));
			}
			else
			{
				// The one-element arrays only set the element type; toArray allocates larger
				// arrays for longer lists.
				String [] oidTypeArray = new String[1];
				SnmpObject [] valueTypeArray = new SnmpObject[1];
				String [] oidArray = oidList.toArray(oidTypeArray);
				SnmpObject [] valueArray = valueList.toArray(valueTypeArray);
				setTimeout(timeout);
				newVars = snmpComm.setMIBEntry(oidArray, valueArray);
			}
		}
		catch (SocketTimeoutException e)
		{
			return new SnmpResponse('2', requestId, "Got an SocketTimeoutException");
		}
		catch (SnmpSetException e)
		{
			return new SnmpResponse(getResponseStatus(e), requestId, "Got an SNMPSetException");
		}
		catch (IOException e)
		{
			return new SnmpResponse('4', requestId, "Got an IOException");
		}

		// we should get one value state written per oid
		if (newVars.size() != oidList.size())
		{
			return new SnmpResponse('6', requestId, "BadWrite");
		}

		return new SnmpResponse('1', requestId, "");
	}

	/**
	 * Interpret the exception and return an error give back to the pii
	 *
	 * @param ex The exception to be interpreted
	 *
	 * @return an error code that will be reported by the snmp device to the pii
	 */
	private char getResponseStatus(SnmpRequestException ex)
	{
		char status;
		if (ex.iSnmpErrorNoResponse())
		{
			status = ':';
		}
		else if (ex instanceof SnmpGetException)
		{
			status = '3';
		}
		else
		{
			status = '7';
		}
		return status;
	}

	// snmp data type ordinals written as numbers
	private final static List<Integer> numericPointTypes = new ArrayList<Integer>();
	// snmp data type ordinals written as strings
	private final static List<Integer> stringPointTypes;

	static
	{
		numericPointTypes.add(1);
		numericPointTypes.add(2);
		numericPointTypes.add(3);
		numericPointTypes.add(4);
		numericPointTypes.add(8);
		numericPointTypes.add(9);
		stringPointTypes = new ArrayList<Integer>();
		stringPointTypes.add(0);
		stringPointTypes.add(5);
		stringPointTypes.add(6);
		stringPointTypes.add(7);
	}

	/**
	 * Returns null for status types other than string, boolean, enum and numeric.
	 */
	private static String getWriteString(BStatusValue writeValue)
	{
		if (writeValue instanceof BStatusString)
		{
			return ((BStatusString)writeValue).getValue();
		}

		else if (writeValue instanceof BStatusBoolean)
		{
			// true is written as "0" and false as "1"; getWriteLong uses the same mapping.
			return ((BStatusBoolean)writeValue).getBoolean() ? "0" : "1";
		}

		else if (writeValue instanceof BStatusEnum)
		{
			return Integer.toString(((BStatusEnum)writeValue).getEnum().getOrdinal());
		}

		else if (writeValue instanceof BStatusNumeric)
		{
			return Double.toString(((BStatusNumeric)writeValue).getNumeric());
		}
		return null;
	}

	/**
	 * Returns null for unhandled types or strings that do not parse as a long, such as "12.5" or
	 * "".
	 */
	private static Long getWriteLong(BStatusValue writeValue)
	{
		if (writeValue instanceof BStatusString)
		{
			String text = ((BStatusString)writeValue).getValue();
			try
			{
				return Long.parseLong(text);
			}
			catch (NumberFormatException nfe)
			{
				return null;
			}
		}

		else if (writeValue instanceof BStatusBoolean)
		{
			return (long)(((BStatusBoolean)writeValue).getBoolean() ? 0 : 1);
		}

		else if (writeValue instanceof BStatusEnum)
		{
			return (long)((BStatusEnum)writeValue).getEnum().getOrdinal();
		}

		else if (writeValue instanceof BStatusNumeric )
		{
			// Numerics truncate toward zero: 3.7 becomes 3 and -3.7 becomes -3. NaN becomes 0, and
			// values out of range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
			return ((Double) ((BStatusNumeric) writeValue).getNumeric()).longValue();
		}
		return null;
	}

	/**
	 * Returns null when the data type is unsupported or the write value cannot be converted. Only
	 * the unsupported type is logged.
	 */
	public static SnmpObject getValueForPoint(BEnvironetSnmpProxyExt updateProxy, BEnvironetSnmpReadParams readParams)
	{
		BStatusValue writeValue = updateProxy.getWriteValue();
		Integer snmpDataType = readParams.getDataType().getOrdinal();
		SnmpObject result = null;
		if (numericPointTypes.contains(snmpDataType))
		{
			Long longValue = getWriteLong(writeValue);
			if (longValue != null)
			{
				// The value is passed on without a range check against the SNMP type's limits.
				switch (snmpDataType)
				{
					case 1:
						result = SnmpObject.makeCounter32(longValue);
						break;
					case 2:
						result = SnmpObject.makeCounter64(longValue);
						break;
					case 3:
						result = SnmpObject.makeGauge32(longValue);
						break;
					case 4:
						// TODO - need to handle larger values
						result = SnmpObject.makeInteger(longValue);
						break;
					case 8:
						result = SnmpObject.makeTimeTicks(longValue);
						break;
					case 9:
						result = SnmpObject.makeUInteger32(longValue);
						break;
					default :
						result = null;
						// TODO error handling
						break;
				}
			}
		}
		else if (stringPointTypes.contains(snmpDataType))
		{
			String stringValue = getWriteString(writeValue);
			if (stringValue != null)
			{
				switch (snmpDataType)
				{
					case 0 :
						result = SnmpObject.makeBitString(stringValue);
						break;
					case 5 :
						result = SnmpObject.makeIPAddress(stringValue);
						break;
					case 6 :
						result = SnmpObject.makeObjectIdentifier(stringValue);
						break;
					case 7 :
						result = SnmpObject.makeOctetString(stringValue);
						break;
					default :
						result = null;
						// TODO error handling
						break;
				}
			}
		}
		else
		{
			EnvironetLogging.coreWarning(updateProxy, "Unsupported snmp data type: " + snmpDataType);
		}
		return result;
	}

	// TODO - commMap shouldn't be static.  Instead, each DeviceMgr should have it's own copy
	private static final Map<String, CommunicationInterface> comMap = new ConcurrentHashMap<String, CommunicationInterface>();

	private static CommunicationInterface getComInterface(String key)
	{
		return comMap.get(key);
	}

	/**
	 * Derives the cache key from the device that owns the request holding this deviceId. It throws
	 * a RuntimeException if the parent is not a read, ping or write request, if no proxy ext or
	 * device is found in its source, or if the device uuid is missing or blank.
	 */
	private static String comMapKey(BEnvironetSnmpDeviceId deviceId)
	{
		String result;

		// Validate the assumption that all request types match below and get source array

		BComplex request = deviceId.getParent();
		boolean isRead = request instanceof BEnvironetSnmpReadRequest;
		boolean isPing = request instanceof BEnvironetSnmpPingRequest;
		boolean isWrite = request instanceof BEnvironetSnmpWriteRequest;
		if (!isRead && !isPing && !isWrite)
		{
			String type = (request == null) ? "null" : request.getClass().getName();
			String mess = String.format("Comm error: unsupported request type %s for deviceId: %s",
				type, generateParamString(deviceId));
			EnvironetLogging.coreError(CommunicationInterface.class, mess);
			throw new RuntimeException(mess);
		}

		BDevice device = null;
		Object [] source = null;
		if (isRead)
			source = ((BEnvironetSnmpReadRequest)request).getReadableSource();
		else if (isPing)
			source = ((BEnvironetSnmpPingRequest)request).getPingableSource();
		else // isWrite
			source = ((BEnvironetSnmpWriteRequest)request).getWritableSource();

		if (source != null)
		{
			// Only the first element that is a proxy ext or a device decides the device. Elements
			// of any other type are skipped.
			for (Object s : source)
			{
				if (s instanceof BProxyExt)
				{
					device = ((BProxyExt)s).getDevice();
					break;
				}
				else if (s instanceof BDevice)
				{
					device = (BDevice)s;
					break;
				}
			}
		}

		// A discovery request has no device yet: its interface is keyed by the address it scans.
		if (device == null && request instanceof BIDdfDiscoverRequest && ((BIDdfDiscoverRequest)request).getDiscoverer() != null)
			return generateParamString(deviceId);

		if (device == null)
		{
			String reqType = (isRead ? "Read" : (isPing ? "Ping" : "Write"));
			String mess = String.format("Comm error: device not found for %s request on deviceId: %s",
				reqType, generateParamString(deviceId));
			EnvironetLogging.coreError(CommunicationInterface.class, mess);
			throw new RuntimeException(mess);
		}

		BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
		if (deviceData != null && deviceData.getUuid() != null && !deviceData.getUuid().trim().isEmpty())
			result = deviceData.getUuid();
		else
		{
			// If we get to here, we've done something wrong in our code.
			String name = (device.getSlotPath() == null) ? device.getName() : device.getSlotPath().toString();
			name = (name == null) ? generateParamString(deviceId) : name;
			String mess = "Comm error: uuid not defined for device: " + name;
			EnvironetLogging.coreError(CommunicationInterface.class, mess);
			throw new RuntimeException(mess);
		}
		return result;
	}

	private static void putComInterface(String key, CommunicationInterface comInterface)
	{
		comMap.put(key, comInterface);
	}

	/**
	 * Removal closes the old session so it is not left open after losing its mapping.
	 */
	private static void removeComInterface(String key)
	{
		CommunicationInterface old = comMap.remove(key);
		if (old != null)
			old.close();
	}

	public static CommunicationInterface obtainInterface(BEnvironetSnmpDeviceId deviceId)
	{
		CommunicationInterface iFace;

		String key = comMapKey(deviceId);

		iFace = null;

		// The cache is keyed by the device's uuid, not by its address, so one device always maps
		// to one interface no matter how its SNMP settings change.
		iFace = getComInterface(key);
		if (iFace != null)
		{
			// The cached interface was built from a copy of an earlier deviceId. If the address or
			// SNMP config now differ, the stale session is closed and dropped, and this call
			// returns null. Only the next call creates a fresh interface, so callers must handle a
			// null result.
			if (!iFace.paramMatch(deviceId))
			{
				// parameters don't match, break the mapping and prepare the results
				removeComInterface(key);
				iFace = null;
			}
		}
		else
		{
			// interface does not exist.  Create one and add
			iFace = new CommunicationInterface(deviceId);
			putComInterface(key, iFace);
		}
		return iFace;
	}

	/**
	 * Closes the session but leaves the entry in the map. A later read with openIfClosed set
	 * reopens the same interface. Writes do not reopen, so they answer '8' until then.
	 */
	public static void closeInterface(String deviceUuid)
	{
		if (deviceUuid != null)
		{
			CommunicationInterface iFace = getComInterface(deviceUuid);
			if (iFace != null)
			{
				iFace.close();
			}
		}
	}

}
