package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * A snapshot of the IMDG maps taken once, so building many dtos does not look up each value
 * on its own. A map left null was not fetched. All maps are keyed by component, point or
 * collection id.
 */
@Data
public class CachedValuesDto {
	private Map<String, ComponentStatusDto> componentStatusMap;
	private Map<String, PointStatusDto> pointStatusMap;
	/**
	 * Values are text, the same form as PointDto.liveValue, so they can be copied across without
	 * conversion.
	 */
	private Map<String, String> pointLiveValueMap;
	private Map<String, Date> lastSuccessfulPollMap;
}
