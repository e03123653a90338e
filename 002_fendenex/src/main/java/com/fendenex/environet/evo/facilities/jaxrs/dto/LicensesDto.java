/*
 * Gives a list of LicenseDto a single XML root element, so the whole set is marshalled as one
 * document.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The licences of the station.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class LicensesDto {
	private List<LicenseDto> licenses;
}
