package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * One record of the station's audit history. The category id is derived from the other fields.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class AuditLogDto {
	private String categoryId;
	/**
	 * A java.util.Date holds an instant with no zone; DateTimeUtils renders it in UTC or local
	 * time.
	 */
	private Date timestamp;
	private String operation;
	private String target;
	private String slotName;
	private String oldValue;
	private String value;
	private String userName;
}
