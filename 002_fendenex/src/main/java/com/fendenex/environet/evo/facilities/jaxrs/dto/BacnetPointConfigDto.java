package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.BacnetObjectType;
import com.fendenex.environet.evo.facilities.svc.BacnetPropertyId;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Which BACnet object and property of its device a point reads. Boxed, so null means "not given".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class BacnetPointConfigDto {
	/**
	 * The three fields together name one property of one object; 0x3FFFFE below is 4194302, the
	 * device instance limit in BacnetNetworkConfigDto.
	 */
	private BacnetObjectType objectType;
	/** 0 to 0x3FFFFE. */
	private Integer objectInstanceNumber;
	private BacnetPropertyId propertyId;
}
