package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.analytics.svc.FontColor;
import com.fendenex.environet.evo.analytics.svc.FontFamily;
import com.fendenex.environet.evo.analytics.svc.FontStyle;
import com.fendenex.environet.evo.analytics.svc.FontWeight;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.DataSetQuery;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A reportlet (visualization) of a report or dashboard. The chart type is the name of a
 * ReportletChartType constant; user data is the text of a user text reportlet, shown in the
 * font given by fontData. The ranges and axis labels shape a chart; the data definitions say
 * which data it shows.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
public class ReportletDto extends BaseDto {
	@Size(max = 255, message = "{TITLE_INVALID_LENGTH}")
	private String title;
	private String chartType;
	private String userData;
	@Valid
	private FontData fontData;
	@Size(max = 255, message = "{USER_GROUPING_INVALID_LENGTH}")
	private String userGrouping;
	/**
	 * Boxed, so an unset bound is null rather than 0.
	 */
	private Double minRange;
	private Double maxRange;
	private Double warningLow;
	private Double warningHigh;
	private Double errorLow;
	private Double errorHigh;
	private String xAxisLabel;
	private String yAxis1Label;
	private String yAxis2Label;
	/**
	 * Lombok names the accessors isHorizontal() and setHorizontal(); with field access the XML
	 * name stays isHorizontal.
	 */
	private boolean isHorizontal;
	private String groupBy;
	private String sortByField;
	/** The name of a ReportletSortMethod constant. */
	private String sortByMethod;
	private List<DataDefinition> dataDefinitions;

	/**
	 * The data a reportlet shows: the data sets of a category (those with the given category ids,
	 * or all of them) and the entries read from each. The category selectors keep the client's
	 * choices that led to the ids.
	 */
	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DataDefinition {
		private String id;
		private String axis;
		private DataSetQuery.Category category;
		private List<String> categoryIds;
		private String categorySelectorLocation;
		private String categorySelectorRack;
		private String categorySelectorAsset;
		private String categorySelectorAssetEnclosure;
		private String categorySelectorDevice;
		private String categorySelectorGroup;
		private String categorySelectorCircuit;
		private String categorySelectorTenant;
		private String categorySelectorMaintenance;
		private String categorySelectorAlarm;
		private String categorySelectorPoint;
		private String categorySelectorAlarmTimeFrame;
		private List<DataSetQuery.EntrySelector> entries;
	}

	/**
	 * The font of userData; any part may be null.
	 */
	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class FontData {
		private FontFamily family;
		private FontColor color;
		private Integer size;
		private FontWeight weight;
		private FontStyle style;
	}
}
