package com.fendenex.environet.evo.dashboards.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.Valid;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A dashboard and its items. A dashboard belongs to at most one device, rack, tenant or group,
 * given by id.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class DashboardDto extends BaseDto {
	/**
	 * With at most one owner id set, all four null means the dashboard belongs to none of them.
	 */
	private String deviceId;
	private String rackId;
	private String tenantId;
	private String groupId;
	/** The id of the job batch the dashboard is tied to, if any. */
	private String jobBatchId;
	@Valid
	private List<DashboardItemContainerDto> dashboardItemContainers;
}
