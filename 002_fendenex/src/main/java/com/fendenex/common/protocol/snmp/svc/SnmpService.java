/*
 * Requests and notifications over one agent connection opened by SnmpServiceManager.make. Reads
 * throw SnmpGetException, writes throw SnmpSetException, and informs throw SnmpRequestException,
 * because those requests wait for a reply; traps are sent without one.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpRequestException;
import com.fendenex.common.protocol.snmp.exception.SnmpSetException;

import java.io.IOException;

/**
 * A connection to one SNMP agent, made by {@link SnmpServiceManager#make(String, SnmpConfig)}.
 * Closing it (also through try-with-resources) closes the connection.
 */
public interface SnmpService extends AutoCloseable {

	void setSocketTimeout(int socketTimeout);

	void closeConnection() throws IOException;

	SnmpVarBindList getMIBEntry(String itemID) throws IOException, SnmpGetException;

	SnmpVarBindList getMIBEntry(String[] itemID) throws IOException, SnmpGetException;

	SnmpVarBindList getNextMIBEntry(String itemID) throws IOException, SnmpGetException;

	SnmpVarBindList setMIBEntry(String itemID, SnmpObject newValue) throws IOException, SnmpSetException;

	SnmpVarBindList setMIBEntry(String[] itemID, SnmpObject[] newValue) throws IOException, SnmpSetException;

	SnmpVarBindList retrieveMIBTable(String baseID) throws IOException, SnmpGetException;

	void sendV1Trap(SnmpV1TrapParameters trapParams, SnmpVarBindList oidList) throws IOException;

	void sendTrap(SnmpVarBindList oidList, long upTime) throws IOException;

	SnmpVarBindList sendInform(SnmpVarBindList oidList, long upTime) throws IOException, SnmpRequestException;

	/**
	 * This narrows AutoCloseable.close to InterruptedException, so try-with-resources callers
	 * handle that rather than a bare Exception; closeConnection instead reports IOException.
	 */
	@Override
	void close() throws InterruptedException;
}
