package com.fendenex.environet.evo.groups.jaxrs.dto;

import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewSetDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * The view set that holds the views of a group.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class GroupViewSetDto {
	/**
	 * The group and the view set holding its views, as linked by GroupViewSetEntity.
	 */
	private GroupDto group;
	private ViewSetDto viewSet;
}
