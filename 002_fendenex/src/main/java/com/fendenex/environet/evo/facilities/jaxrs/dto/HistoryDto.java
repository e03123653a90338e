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
 * One record of a history. The category id is the history summary's category id, a dash and
 * the record's time in epoch milliseconds.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class HistoryDto extends BaseDto {
	/**
	 * Example: summary category id h1 and a record at 1000 ms give h1-1000. The id is unique only
	 * while a history holds at most one record per millisecond.
	 */
	private String categoryId;
	private String historySummaryCategoryId;
	private Date timestamp;
	private String value;
	private String units;
	private String status;
	/** Only set for trend records with at least one flag. */
	private Flags flags;

	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Flags {
		private boolean start;
		private boolean outOfOrder;
		private boolean hidden;
		private boolean modified;
		private boolean interpolated;
	}
}
