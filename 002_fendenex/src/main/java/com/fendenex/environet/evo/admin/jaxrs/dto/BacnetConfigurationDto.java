package com.fendenex.environet.evo.admin.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station's BACnet/IP settings. On update, fields left null keep their current value.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class BacnetConfigurationDto {
	/**
	 * Boxed, so a field missing from a request stays null and keeps the current value instead of
	 * becoming false or 0.
	 */
	private Boolean bacnetEnabled;
	/** Slow poll rate in milliseconds. */
	private Long pollFrequency;
	/** Instance number of the station's local BACnet device. */
	private Integer objectId;
	private Integer networkNumber;
	/** Display name of the network adapter in use; adapters lists the ones to choose from. */
	private String adapter;
	private List<String> adapters;
	private String status;
	private String faultCause;
}
