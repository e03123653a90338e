package com.fendenex.environet.evo.groups.jaxrs.dto;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.constraints.Size;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A group of devices, racks, tenants and other groups. Groups form trees: the root group is the
 * top of the tree the group is in, and the path is the names from the root down joined by "/".
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class GroupDto extends BaseDto {
	@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
	private String name;
	@Size(max = 255, message = "{DESCRIPTION_INVALID_LENGTH}")
	private String description;
	/**
	 * E.g. a group "Row 1" under the root "Site" has the path "Site/Row 1".
	 */
	private String path;
	/**
	 * Boxed, so a request that omits it leaves it null rather than false.
	 */
	private Boolean defaultRootGroup;
	/** The position of a root group among the root groups. */
	private Integer rootGroupOrder;
	private GroupDto rootGroup;
	private GroupDto parentGroup;
	private List<GroupDto> ancestorGroups;
	private ContactDto contact;
	private LocationDto location;
	private String collectionId;
	/** The collection ids of the items in the group. */
	private List<String> groupItemCollectionIds;
	private ComponentStatusDto status;
	private PointDto kpi1;
	private PointDto kpi2;
	private PointDto kpi3;
}
