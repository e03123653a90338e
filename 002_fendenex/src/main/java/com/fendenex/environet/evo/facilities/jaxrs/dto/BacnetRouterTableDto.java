package com.fendenex.environet.evo.facilities.jaxrs.dto;

import jakarta.validation.Valid;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The BACnet router table of the station: one entry per remote network.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class BacnetRouterTableDto {
	@Valid
	private List<BacnetRouterEntryDto> entries;
}
