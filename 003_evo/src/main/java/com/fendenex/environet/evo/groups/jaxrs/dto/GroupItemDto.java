package com.fendenex.environet.evo.groups.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An item of a group as listed under the group: a groupable item, or a child group (isGroup), with
 * its key points.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class GroupItemDto extends GroupableItemDto {
	/**
	 * Boxed Boolean, so it may be null when unset; check before unboxing.
	 */
	private Boolean isGroup;
	/**
	 * The item's key points shown in the group listing; kpi1 to kpi3 are carried as given.
	 */
	private PointDto kpi1;
	private PointDto kpi2;
	private PointDto kpi3;
}
