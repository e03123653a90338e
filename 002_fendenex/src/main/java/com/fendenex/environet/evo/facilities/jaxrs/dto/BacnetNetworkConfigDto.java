package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * BACnet settings of a device: the network it is on and its device object instance number.
 * Boxed, so null means "not given".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class BacnetNetworkConfigDto {
	/** 1 to 65535. */
	private Integer networkNumber;
	/** Device object instance number, 0 to 4194302. */
	private Integer objectId;
}
