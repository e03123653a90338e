/*
 * Tests the shared JaxbXml instance both ways: a nested DTO marshalled to XML and read back must
 * equal the original, while null and String inputs are not bound to XML at all.
 */
package com.fendenex.environet.evo.jaxrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetAddress;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterEntryDto;

class JaxbXmlTest {

	@Test
	void dtoRoundTripsThroughXml() throws Exception {
		BacnetAddress address = new BacnetAddress();
		address.setNetworkNumber(5);
		address.setMacAddress("10.0.0.1:47808");
		address.setAddressType(BacnetAddress.MacAddressType.IP);
		BacnetRouterEntryDto entry = new BacnetRouterEntryDto();
		entry.setDnet(2001);
		entry.setRouterAddress(address);

		String xml = JaxbXml.getInstance().marshalData(entry);
		// assertEquals relies on the DTO's equals, so the round trip passes only if the router
		// address and its enum type come back equal as well.
		assertEquals(entry, JaxbXml.getInstance().unmarshalData(xml, BacnetRouterEntryDto.class));
	}

	@Test
	void stringsAndNullsPassUnchanged() throws Exception {
		// A null object yields the empty string rather than null, and a String is returned as it
		// is, without being wrapped in an element.
		assertEquals("", JaxbXml.getInstance().marshalData(null));
		assertEquals("<a/>", JaxbXml.getInstance().marshalData("<a/>"));
		// A null String input unmarshals to null instead of failing.
		assertNull(JaxbXml.getInstance().unmarshalData((String) null, BacnetRouterEntryDto.class));
	}
}
