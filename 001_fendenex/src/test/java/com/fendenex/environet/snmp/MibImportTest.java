package com.fendenex.environet.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fendenex.environet.snmp.mib.BSnmpMibEntry;
import com.fendenex.environet.snmp.mib.MibManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * MIB files imported through the MIB manager: the standard MIBs first, then a device's MIB, whose
 * objects are then looked up by OID as MIB entries.
 */
@Timeout(60)
class MibImportTest {

	static File mib(String name) throws Exception {
		return new File(MibImportTest.class.getResource("mib/" + name).toURI());
	}

	static MibManager withStandardMibs() throws Exception {
		// The standard MIBs are given first; the device MIB tests load theirs afterwards. The list
		// is a mutable ArrayList rather than the fixed List.of.
		return new MibManager(new ArrayList<>(List.of(mib("SNMPv2-SMI.txt"), mib("SNMPv2-TC.txt"))));
	}

	@Test
	void importedMibGivesTheEntriesOfItsObjects() throws Exception {
		MibManager manager = withStandardMibs();
		manager.loadMib(mib("TEST-PDU-MIB.txt"));

		// The lookup accepts a leading dot, but the entry's OID is stored without it.
		BSnmpMibEntry name = manager.getMibEntry(".1.3.6.1.4.1.21239.2.1");
		assertEquals("pduName", name.getOidName());
		assertEquals("1.3.6.1.4.1.21239.2.1", name.getOid());
		assertEquals("read-write", name.getAccess());
		assertEquals("OctetString", name.getDataType());
		assertEquals("The name of the PDU.", name.getDescription());
		assertEquals("TEST-PDU-MIB", name.getMibName());
		assertEquals("TEST-PDU-MIB.txt", name.getMibFile());

		// an instance of a table column: the column's entry with the instance's index
		BSnmpMibEntry outlet5 = manager.getMibEntry("1.3.6.1.4.1.21239.2.16.1.3.5");
		assertEquals("outletState.5", outlet5.getOidName());
		assertEquals(5, outlet5.getIndex());
		assertEquals("INTEGER (on(1), off(2))", outlet5.getSyntax());
		assertEquals("outletState", manager.getMibEntry("1.3.6.1.4.1.21239.2.16.1.3").getOidName());
	}

	@Test
	void aMibThatDoesNotCompileAddsNoEntries() throws Exception {
		MibManager manager = withStandardMibs();
		manager.loadMib(mib("BROKEN-PDU-MIB.txt"));
		// A file that does not exist is a failed load, the same as a broken MIB.
		manager.loadMib(new File(mib("TEST-PDU-MIB.txt").getParentFile(), "MISSING-MIB.txt"));

		// the entries stay those of the files that loaded
		assertEquals("SNMPv2-SMI.txt", manager.getMibEntry("1.3.6.1.4.1").getMibFile());
		// null means no loaded MIB defines this OID.
		assertNull(manager.getMibEntry("1.3.6.1.4.1.21239.2.1"));
		// a device MIB loaded after the failures still imports
		manager.loadMib(mib("TEST-PDU-MIB.txt"));
		assertEquals("pduName", manager.getMibEntry("1.3.6.1.4.1.21239.2.1").getOidName());
	}
}
