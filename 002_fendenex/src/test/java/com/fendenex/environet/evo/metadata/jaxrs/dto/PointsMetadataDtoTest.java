/*
 * Feeds enum points into one PointsMetadataDto, one after another, and checks that its enum values
 * are only those shared by every point fed so far. "0=Off,1=On" and "0=Off,2=Auto" share just Off.
 * Adding "3=Manual" leaves nothing. A second "3=Manual" keeps the list empty, because nothing
 * shared can come back once it is gone.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;

import org.junit.jupiter.api.Test;

class PointsMetadataDtoTest {

	private static PointDto enumPoint(String enumValues) {
		PointDto point = new PointDto();
		point.setType(PointType.ENUM);
		point.setEnumValues(enumValues);
		point.setProxyConfig(new PointDto.ProxyConfig());
		point.getProxyConfig().setValueSource(PointValueSource.SNMP);
		return point;
	}

	@Test
	void enumValuesAreThoseCommonToEveryEnumPoint() {
		PointsMetadataDto metadata = new PointsMetadataDto();
		metadata.feedMetadataFromPoint(enumPoint("0=Off,1=On"));
		metadata.feedMetadataFromPoint(enumPoint("0=Off,2=Auto"));
		assertEquals(1, metadata.getEnumValues().size());
		assertEquals("Off", metadata.getEnumValues().get(0).getValue());

		metadata.feedMetadataFromPoint(enumPoint("3=Manual"));
		assertTrue(metadata.getEnumValues().isEmpty());
		metadata.feedMetadataFromPoint(enumPoint("3=Manual"));
		assertTrue(metadata.getEnumValues().isEmpty());
	}
}
