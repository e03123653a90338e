package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * One record of the station's console log. The category id is derived from the other fields.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class ConsoleLogDto {
	/**
	 * Set from the other fields, so it has to be rebuilt when any of them changes.
	 */
	private String categoryId;
	private Date timestamp;
	private String logName;
	private String severity;
	private String message;
	private String exception;
}
