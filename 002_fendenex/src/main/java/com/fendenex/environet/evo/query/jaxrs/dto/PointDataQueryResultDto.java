/*
 * Holds the point values returned for one query; JAXB reads and writes it through its fields.
 */
package com.fendenex.environet.evo.query.jaxrs.dto;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The values found for one PointDataQueryDto, under the query's id.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class PointDataQueryResultDto {
	/**
	 * Copied from the query, so a caller can pair results with queries whatever order they arrive
	 * in.
	 */
	private String queryId;
	/**
	 * Starts empty rather than null, so values can be added directly.
	 */
	private List<DataSetDto.Entry.Value> values = new ArrayList<>();
}
