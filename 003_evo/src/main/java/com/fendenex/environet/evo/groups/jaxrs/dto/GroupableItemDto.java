/*
 * Holds a groupable item or a group as a JAXB-bound transfer object. It carries descriptive and
 * device fields and three lists of the groups that contain the item. The lists start null and are
 * created by the add methods on first use, so an item in no group keeps them null rather than
 * empty.
 */
package com.fendenex.environet.evo.groups.jaxrs.dto;

import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An item that can be placed in a group (device, rack, tenant) or a group itself, with the root
 * groups, parent groups and parent group paths of every group it is in.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class GroupableItemDto extends BaseDto {
	private GroupItemType type;
	private String collectionId;
	private String name;
	private String path;
	private String description;
	private DeviceType deviceType;
	private LocationDto location;
	private ComponentStatusDto status;
	private ContactDto contact;
	private String ipAddress;
	private String modelNumber;
	private String serialNumber;
	private Date dateOfInstallation;
	private Date dateOfManufacture;
	/**
	 * Each of the three lists is appended on its own and the class keeps no link between them.
	 * Their lengths and orders match only if callers add to each in step.
	 */
	private List<String> rootGroupIds;
	private List<String> parentGroupIds;
	private List<String> parentGroupPaths;

	/**
	 * Creates the list on the first add. Duplicates and null ids are appended as given. After the
	 * Lombok setter sets the list to null, the next add starts a fresh list.
	 */
	public void addRootGroupId(String rootGroupId) {
		if (rootGroupIds == null) {
			rootGroupIds = new ArrayList<>();
		}
		rootGroupIds.add(rootGroupId);
	}

	/**
	 * Same lazy creation as addRootGroupId, for the ids of the groups directly holding the item.
	 */
	public void addParentGroupId(String parentGroupId) {
		if (parentGroupIds == null) {
			parentGroupIds = new ArrayList<>();
		}
		parentGroupIds.add(parentGroupId);
	}

	/**
	 * Same lazy creation, for the paths of the parent groups.
	 */
	public void addParentGroupPath(String parentGroupPath) {
		if (parentGroupPaths == null) {
			parentGroupPaths = new ArrayList<>();
		}
		parentGroupPaths.add(parentGroupPath);
	}
}
