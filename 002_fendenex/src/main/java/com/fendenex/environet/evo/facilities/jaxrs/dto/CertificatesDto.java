package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The certificates of the station; null when it has none.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class CertificatesDto {
	/**
	 * Callers must check for null before iterating, as a station with no certificates gives null,
	 * not an empty list.
	 */
	private List<CertificateDto> certificates;
}
