package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A history of the station and the point it records. The category id is the encoded history id.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class HistorySummaryDto extends BaseDto {
	/**
	 * Every HistoryDto of this history uses this id, followed by a dash, as the start of its own
	 * category id.
	 */
	private String categoryId;
	private String historyName;
	/** The name of a PointType constant. */
	private String pointType;
	private String collectionId;
	private PointDto point;
	private String state;
	private String faultCause;
	private String units;
	private int recordCapacity;
	private boolean unlimitedRecordCapacity;
	private int currentRecords;
	private Date oldestRecordTime;
	private Date newestRecordTime;
}
