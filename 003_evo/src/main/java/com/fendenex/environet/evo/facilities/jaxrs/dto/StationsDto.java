package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The stations the web app manages (only the primary one).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class StationsDto {
	/**
	 * The list is wrapped in an object so that it has a root element when marshalled.
	 */
	private List<StationDto> stations;
}
