/*
 * Carries one view component between the REST layer and its callers, with Lombok generating
 * accessors, equals, hashCode and toString, and JAXB binding fields directly instead of through
 * getters. Bean validation limits string lengths and reports errors by message key. Components
 * form a tree, since each one can point at its enclosing group and list its own members.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.views.svc.LabelAlignment;
import com.fendenex.environet.evo.views.svc.LabelStyle;
import com.fendenex.environet.evo.views.svc.ViewComponentType;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * DTO for a view component.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ViewComponentDto {
	private String id;
	private ViewComponentType componentType;
	private ViewComponentDto group;
	@Valid
	private List<ViewComponentDto> groupMembers;
	@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
	private String displayName;
	private Double x;
	private Double y;
	private Double width;
	private Double height;
	@Size(max = 255, message = "{LABEL_INVALID_LENGTH}")
	private String labelText;
	@Size(max = 255, message = "{LABEL_DISPLAY_TYPE_INVALID_LENGTH}")
	private String labelDisplayType;
	private LabelAlignment labelHAlign;
	private LabelAlignment labelVAlign;
	private Double labelHPadding;
	private Double labelVPadding;
	private LabelStyle labelTextStyle;
	private Boolean scaleText;
	private LabelStyle bgStyle;
	private Double bgOpacity;
	private Double heatmapResolution;
	@Size(max = 255, message = "{COLOR_SCALE_INVALID_LENGTH}")
	private String colorScale;
	@Size(max = 255, message = "{URL_INVALID_LENGTH}")
	private String URL;
	@Size(max = 255, message = "{HYPERLINK_TARGET_INVALID_LENGTH}")
	private String hyperlinkTarget;
	/**
	 * Allows 2048 characters rather than the 255 used for most text fields.
	 */
	@Size(max = 2048, message = "{HYPERLINK_INVALID_LENGTH}")
	private String hyperlinkUrl;
	@Size(max = 2048, message = "{AREA_VERTICES_INVALID_LENGTH}")
	private String areaVertices;
	private Double dataRangeMin;
	private Double dataRangeMax;
	private DataSetQuery.TimeFrame dataRangeTimeframe;
	@Size(max = 255, message = "{ENTRY_NAME_INVALID_LENGTH}")
	private String dataUserEntryName;
	@Size(max = 255, message = "{ENTRY_LABEL_INVALID_LENGTH}")
	private String dataUserEntryLabel;
	private DataSetQuery.Category dataCategory;
	@Size(max = 255, message = "{CATEGORY_ID_INVALID_LENGTH}")
	private String dataCategoryId;
}
