package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The value a formula gives when evaluated on the station, or the error text when it fails.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class FormulaTestResultDto {
	/**
	 * The value and the error share this one string; its type does not tell them apart.
	 */
	private String result;
}
