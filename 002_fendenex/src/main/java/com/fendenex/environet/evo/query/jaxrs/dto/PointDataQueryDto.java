package com.fendenex.environet.evo.query.jaxrs.dto;

import com.fendenex.environet.evo.query.DataSetQuery;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A query for the values of one point over a time frame. Each new query gets a unique id, which
 * its result carries back, so results can be matched to queries whatever their order.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class PointDataQueryDto {
	/**
	 * Set at construction, so a DTO read back from parameters keeps this random id unless
	 * queryId.i is given.
	 */
	private String queryId = UUID.randomUUID().toString();
	private String pointId;
	private DataSetQuery.TimeFrame timeframe;
	private DataSetQuery.RollUp rollUp;
	private DataSetQuery.RollUpFunction rollUpFunction;
	/** Epoch milliseconds, used with the user-defined time frame. */
	private long userTimeFrameStart;
	/** Epoch milliseconds, used with the user-defined time frame. */
	private long userTimeFrameEnd;
}
