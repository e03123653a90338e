package com.fendenex.environet.evo.query.jaxrs.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The results of a list of point data queries, one per query.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class PointDataQueryResultListDto {
	/**
	 * Matched to their queries by queryId, not by position.
	 */
	private List<PointDataQueryResultDto> results = new ArrayList<>();
}
