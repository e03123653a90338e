/*
 * Creates, reads, updates, deletes and copies dashboards, each tied to one device, rack, group or
 * tenant, and converts between dashboard entities and DTOs, including their item containers and
 * reportlets. Public entry points open their own Hibernate transaction; the *InTransaction
 * variants reuse the caller's EntityManager. Creation and update pass through
 * validateDashboardCreateUpdate, then convertToNewEntity or convertToExistingEntity, then the DAO.
 * Reads load every dashboard, convert each to a DTO and filter in memory. A static lock is shared
 * by every instance of the class, so the duplicate check and the insert for one association are
 * not interleaved by another thread in the same JVM.
 */
package com.fendenex.environet.evo.dashboards.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletService;
import com.fendenex.environet.evo.dashboards.data.HibernateDashboardDao;
import com.fendenex.environet.evo.dashboards.data.entity.DashboardEntity;
import com.fendenex.environet.evo.dashboards.data.entity.DashboardItemContainerEntity;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardItemContainerDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Dashboard service layer class.
 */
@Service
@AllArgsConstructor
public class DashboardService {
	
	/**
	 * The DAO does all persistence; every call gets the EntityManager of the active transaction.
	 */
	private final HibernateDashboardDao hibernateDashboardDao;
	/**
	 * Validates, converts, relativizes and strips the reportlets held by REPORTLET containers.
	 */
	private final ReportletService reportletService;
	/**
	 * The device, rack, group and tenant services are used only to check that an association
	 * target exists during create validation.
	 */
	@Lazy
	private final DeviceService deviceService;
	@Lazy
	private final GroupService groupService;
	@Lazy
	private final RackService rackService;
	@Lazy
	private final TenantService tenantService;
	
	/**
	 * Static, so it is shared by every instance of the class. It guards the check-then-create in
	 * createDashboardInTransaction and the whole create in createDashboard.
	 */
	private static final Object DEFAULT_DASHBOARD_LOCK = new Object();

	/**
	 * The association kinds that copy, lookup and relativize support, and whose name() is passed
	 * to reportlet validation; tenant is not among them.
	 */
	public enum DashboardAssociationType {
		DEVICE,
		RACK,
		GROUP
	}
	
	/**
	 * Package-private existence check that runs in its own transaction.
	 */
	boolean dashboardExists(String dashboardId) {
		return HibernateTransactionManager.executeAndReturn(em -> hibernateDashboardDao.existsById(dashboardId, em));
	}
	
	/**
	 * Returns the dashboard as re-read after the transaction, so the result carries the generated
	 * id and the audit fields.
	 */
	public DashboardDto createDashboard(DashboardDto dashboardDto, boolean replaceExistingDashboard) {
		String dashboardId;
		// The lock is held until the create has committed, so a concurrent existence check sees it.
		synchronized (DEFAULT_DASHBOARD_LOCK) {
			// The lock is reentrant, so the inner synchronized block in
			// createDashboardInTransaction does not block this thread.
			dashboardId = HibernateTransactionManager.executeAndReturn(em -> 
				createDashboardInTransaction(dashboardDto, replaceExistingDashboard, em));
		}
			
		return getDashboard(dashboardId);
	}
	
	/**
	 * Returns the new entity's id. With replaceExistingDashboard false, an existing dashboard for
	 * the same association raises DASHBOARD_ASSOCIATION_EXISTS; with true, the first match is
	 * deleted before the insert.
	 */
	public String createDashboardInTransaction(DashboardDto dashboardDto, boolean replaceExistingDashboard, EntityManager em) {
		// A null entity selects the create rules: one association is required, and its target must
		// exist.
		validateDashboardCreateUpdate(dashboardDto, null, em);
					
		DashboardEntity dashboardEntity = convertToNewEntity(dashboardDto);
		
		// First perform a check to see if an association already exists
		Query oldDashboardQuery = new Query();
	
		// The filter follows the same precedence as the association: device, then rack, then
		// group, then tenant. A blank tenant id still becomes a tenantId filter.
		if (!StringUtils.isNullOrBlank(dashboardDto.getDeviceId())) {
			oldDashboardQuery.setFilter(new Query.QueryEQFilter("deviceId", dashboardDto.getDeviceId()));
			
		} else if (!StringUtils.isNullOrBlank(dashboardDto.getRackId())) {
			oldDashboardQuery.setFilter(new Query.QueryEQFilter("rackId", dashboardDto.getRackId()));
			
		} else if (!StringUtils.isNullOrBlank(dashboardDto.getGroupId())) {
			oldDashboardQuery.setFilter(new Query.QueryEQFilter("groupId", dashboardDto.getGroupId()));

		} else {
			oldDashboardQuery.setFilter(new Query.QueryEQFilter("tenantId", dashboardDto.getTenantId()));
		}
		
		// Synchronize so the existence check and the create happen together
		synchronized (DEFAULT_DASHBOARD_LOCK) {
			// getDashboards opens its own transaction through HibernateTransactionManager, apart
			// from the em passed in.
			QueryResult<DashboardDto> queryResult = getDashboards(oldDashboardQuery);
			if (!queryResult.getResults().isEmpty()) {
				if (replaceExistingDashboard) {
					// Only the first result is deleted; for example, two matching rows would leave
					// one behind next to the new one.
					hibernateDashboardDao.delete(queryResult.getResults().get(0).getId(), em);
				} else {
					throw new InvalidParameterException(MessageKeys.DASHBOARD_ASSOCIATION_EXISTS);
				}
			}
			
			hibernateDashboardDao.create(dashboardEntity, em);
		}
		
		return dashboardEntity.getId();
	}
	
	/**
	 * Every dashboard is loaded and converted, then Query.executeQuery applies the filter to the
	 * DTO list. Cost therefore grows with the total number of dashboards, not with the number of
	 * matches.
	 */
	public QueryResult<DashboardDto> getDashboards(Query query) {
		List<DashboardDto> dtos = HibernateTransactionManager.executeAndReturn (em -> {
			List<DashboardDto> dashboardDtos = new ArrayList<DashboardDto>();
			
			// load all dashboards and convert to dto
			List<DashboardEntity> dashboardEntities = hibernateDashboardDao.find(em);
			if (CollectionUtils.isNotEmpty(dashboardEntities)) {
				for (DashboardEntity dashboardEntity : dashboardEntities) {
					DashboardDto dashboardDto = convertToDto(dashboardEntity);
					dashboardDtos.add(dashboardDto);
				}
			}
				
			return dashboardDtos;
		});
		
		return Query.executeQuery(query, dtos);
	}

	/**
	 * Returns null when no dashboard has the id; the transaction is still opened and closed.
	 */
	public DashboardDto getDashboard(String id) {
		return HibernateTransactionManager.executeAndReturn(em -> {
			DashboardDto dashboardDto = null;
			
			DashboardEntity dashboardEntity = hibernateDashboardDao.findById(id, em); 
			if (dashboardEntity != null) {
				dashboardDto = convertToDto(dashboardEntity);
			}
			
			return dashboardDto;
		});
	}
	
	/**
	 * Throws GENERAL_RECORD_NOT_FOUND for an unknown id. The association is never changed here,
	 * because convertToExistingEntity does not touch the device, rack, group or tenant fields.
	 */
	public DashboardDto updateDashboard(DashboardDto dashboardDto) {
		HibernateTransactionManager.execute(em -> {
			DashboardEntity dashboardEntity = hibernateDashboardDao.findById(dashboardDto.getId(), em);
			if (dashboardEntity == null) {
				throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, dashboardDto.getId());
			}

			// Passing the existing entity skips the association checks, so reportlets are checked
			// with validateCreateUpdate and not against an association.
			validateDashboardCreateUpdate(dashboardDto, dashboardEntity, em);
					
			convertToExistingEntity(dashboardDto, dashboardEntity);
			
			hibernateDashboardDao.update(dashboardEntity, em);
		});
			
		return getDashboard(dashboardDto.getId());
	}
	
	public void deleteDashboard(String dashboardId) {
		HibernateTransactionManager.execute(em -> {
			deleteDashboardInTransaction(dashboardId, em);
		});
	}
	
	/**
	 * Runs in the caller's transaction, so the delete commits or rolls back with the caller's
	 * other work.
	 */
	public void deleteDashboardInTransaction(String dashboardId, EntityManager em) {
		hibernateDashboardDao.delete(dashboardId, em);
	}
	
	/**
	 * On create, the association is chosen by precedence: device, rack, group, tenant. For
	 * example, a DTO with both a rackId and a groupId checks and uses only the rack.
	 */
	private void validateDashboardCreateUpdate(DashboardDto dashboardDto, DashboardEntity dashboardEntity, EntityManager em) {
		if (dashboardDto == null) {
			throw new InvalidParameterException(MessageKeys.DASHBOARD_NULL_DEFINITION);
		}
		
		// Set only for device and rack; group, tenant and every update leave it null, which
		// selects plain reportlet validation below.
		DashboardAssociationType associationType = null;
		String associationId = null;
		
		if (dashboardEntity == null) {
			if (!StringUtils.isNullOrBlank(dashboardDto.getDeviceId())) {
				if (!deviceService.deviceExistsInTransaction(dashboardDto.getDeviceId(), em)) {
					throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, dashboardDto.getDeviceId());
				} 

				associationType = DashboardAssociationType.DEVICE;
				associationId = dashboardDto.getDeviceId();
				
			} else if (!StringUtils.isNullOrBlank(dashboardDto.getRackId())) {
				if (!rackService.rackExistsInTransaction(dashboardDto.getRackId(), em)) {
					throw new InvalidParameterException(MessageKeys.RACK_NOT_FOUND, dashboardDto.getRackId());
				} 
				
				associationType = DashboardAssociationType.RACK;
				associationId = dashboardDto.getRackId();
				
			} else if (!StringUtils.isNullOrBlank(dashboardDto.getGroupId())) {
				if (!groupService.groupExistsInTransaction(dashboardDto.getGroupId(), em)) {
					throw new InvalidParameterException(MessageKeys.GROUP_ID_NOT_FOUND, dashboardDto.getGroupId());
				} 

			} else if (!StringUtils.isNullOrBlank(dashboardDto.getTenantId())) {
				if (!tenantService.tenantExistsInTransaction(dashboardDto.getTenantId(), em)) {
					throw new InvalidParameterException(MessageKeys.TENANT_ID_NOT_FOUND, dashboardDto.getTenantId());
				} 
				
			} else {
				throw new InvalidParameterException(MessageKeys.DASHBOARD_MISSING_ASSOCIATION);
			}
		}
		
		validateDashboardItemContainers(dashboardDto.getDashboardItemContainers(), associationType, associationId);
	}
	
	/**
	 * Each container needs a name and a type. REPORTLET containers need a reportlet, and other
	 * types must not carry one. Reportlets are checked against the association when a type is
	 * given, and otherwise on their own. A null or empty list passes.
	 */
	private void validateDashboardItemContainers(List<DashboardItemContainerDto> dashboardItemContainerDtos, 
			DashboardAssociationType associationType, String associationId) {
		if (CollectionUtils.isNotEmpty(dashboardItemContainerDtos)) {
			for (DashboardItemContainerDto dashboardItemContainerDto : dashboardItemContainerDtos) {
				if (StringUtils.isNullOrBlank(dashboardItemContainerDto.getName())) {
						throw new InvalidParameterException(MessageKeys.DASHBOARD_CONTAINER_MISSING_NAME);
				}
				
				if (dashboardItemContainerDto.getDashboardItemType() == null) {
					throw new InvalidParameterException(MessageKeys.DASHBOARD_CONTAINER_MISSING_TYPE);
				}
				
				if (dashboardItemContainerDto.getDashboardItemType() == DashboardItemType.REPORTLET) {
					if (dashboardItemContainerDto.getReportlet() == null) {
						throw new InvalidParameterException(MessageKeys.DASHBOARD_CONTAINER_NULL_REPORTLET);
					} 
					
					if (associationType != null) {
						reportletService.validateDashboardReportlet(dashboardItemContainerDto.getReportlet(), 
								associationType.name(), associationId);
					} else {
						reportletService.validateCreateUpdate(dashboardItemContainerDto.getReportlet());
					}
					
				} else if (dashboardItemContainerDto.getReportlet() != null) {
					throw new InvalidParameterException(MessageKeys.DASHBOARD_CONTAINER_INVALID_REPORTLET);
				}
			}
		}
	}

	/**
	 * Null DTOs are accepted silently. Containers are validated as if bound to a device, with the
	 * DTO's own deviceId, which may be null.
	 */
	public void validateDeviceTemplateDashboard(DashboardDto dashboardDto) {
		if (dashboardDto == null) {
			return;
		}
		
		validateDashboardItemContainers(dashboardDto.getDashboardItemContainers(), DashboardAssociationType.DEVICE, dashboardDto.getDeviceId());
	}

	/**
	 * Only one association is set, by the same precedence as validation. The entity refers to the
	 * target through a transient instance that carries only the id.
	 */
	public DashboardEntity convertToNewEntity(DashboardDto dashboardDto) {
		DashboardEntity dashboardEntity = new DashboardEntity();
		
		if (!StringUtils.isNullOrBlank(dashboardDto.getDeviceId())) {
			dashboardEntity.setDevice(BeanMappingUtils.getTransientEntity(DeviceEntity.class, dashboardDto.getDeviceId()));

		} else if (!StringUtils.isNullOrBlank(dashboardDto.getRackId())) {
			dashboardEntity.setRack(BeanMappingUtils.getTransientEntity(RackEntity.class, dashboardDto.getRackId()));

		} else if (!StringUtils.isNullOrBlank(dashboardDto.getGroupId())) {
			dashboardEntity.setGroup(BeanMappingUtils.getTransientEntity(GroupEntity.class, dashboardDto.getGroupId()));

		} else if (!StringUtils.isNullOrBlank(dashboardDto.getTenantId())) {
			dashboardEntity.setTenant(BeanMappingUtils.getTransientEntity(TenantEntity.class, dashboardDto.getTenantId()));
		}
		
		// Containers and update fields are copied before the created fields are set.
		convertToExistingEntity(dashboardDto, dashboardEntity);
		BeanMappingUtils.setDefaultCreatedFields(dashboardEntity); 
		
		return dashboardEntity;
	}
	
	/**
	 * Replaces the entity's containers with fresh copies of the DTO's containers, so container ids
	 * are not carried over and each reportlet is converted as new. Update audit fields and the
	 * version check run first.
	 */
	private void convertToExistingEntity(DashboardDto dashboardDto, DashboardEntity dashboardEntity) {
		BeanMappingUtils.setDefaultUpdatedFields(dashboardEntity);
		OptimisticLockingHelper.validateVersion(dashboardDto, dashboardEntity);

		// When the entity already holds a list, that same list is cleared and refilled; otherwise
		// a new list is used.
		List<DashboardItemContainerEntity> dashboardItemContainerEntities = (dashboardEntity.getDashboardItemContainers() != null) ?
				dashboardEntity.getDashboardItemContainers() : new ArrayList<DashboardItemContainerEntity>();
		dashboardItemContainerEntities.clear(); // simply clear the list and re-add

		if (CollectionUtils.isNotEmpty(dashboardDto.getDashboardItemContainers())) {
			// Only attached when the DTO has containers. With an empty DTO list, an existing
			// entity keeps its now-empty list, and a new entity keeps a null list.
			dashboardEntity.setDashboardItemContainers(dashboardItemContainerEntities);
			
			for (DashboardItemContainerDto dashboardItemContainerDto : dashboardDto.getDashboardItemContainers()) {
				DashboardItemContainerEntity dashboardItemContainerEntity = new DashboardItemContainerEntity();

				dashboardItemContainerEntity.setName(dashboardItemContainerDto.getName());
				dashboardItemContainerEntity.setDashboardItemType(dashboardItemContainerDto.getDashboardItemType());
				dashboardItemContainerEntity.setXLocation(dashboardItemContainerDto.getXLocation());
				dashboardItemContainerEntity.setYLocation(dashboardItemContainerDto.getYLocation());
				dashboardItemContainerEntity.setHeight(dashboardItemContainerDto.getHeight());
				dashboardItemContainerEntity.setWidth(dashboardItemContainerDto.getWidth());
				
				if (dashboardItemContainerDto.getDashboardItemType() == DashboardItemType.REPORTLET) {
					dashboardItemContainerEntity.setReportlet(reportletService.convertToNewEntity(dashboardItemContainerDto.getReportlet()));
				} 

				dashboardItemContainerEntities.add(dashboardItemContainerEntity);
			}
		}
		
	}

	/**
	 * A null entity gives null. Only the first association present, by device, rack, group or
	 * tenant order, is copied to the DTO, and container lists stay null when the entity has none.
	 */
	public DashboardDto convertToDto(DashboardEntity dashboardEntity) {
		DashboardDto dashboardDto = null;
		
		if (dashboardEntity != null) {
			dashboardDto = new DashboardDto();
			BeanMappingUtils.convertBaseEntityToBaseDto(dashboardEntity, dashboardDto);
			
			if (dashboardEntity.getDevice() != null) {
				dashboardDto.setDeviceId(dashboardEntity.getDevice().getId());
				
			} else if (dashboardEntity.getRack() != null) {
				dashboardDto.setRackId(dashboardEntity.getRack().getId());
				
			} else if (dashboardEntity.getGroup() != null) {
				dashboardDto.setGroupId(dashboardEntity.getGroup().getId());
				
			} else if (dashboardEntity.getTenant() != null) {
				dashboardDto.setTenantId(dashboardEntity.getTenant().getId());
			} 

			if (CollectionUtils.isNotEmpty(dashboardEntity.getDashboardItemContainers())) {
				dashboardDto.setDashboardItemContainers(new ArrayList<DashboardItemContainerDto>());
				
				for (DashboardItemContainerEntity dashboardItemContainerEntity : dashboardEntity.getDashboardItemContainers()) {
					DashboardItemContainerDto dashboardItemContainerDto = new DashboardItemContainerDto();
					
					dashboardItemContainerDto.setId(dashboardItemContainerEntity.getId());
					dashboardItemContainerDto.setName(dashboardItemContainerEntity.getName());
					dashboardItemContainerDto.setDashboardItemType(dashboardItemContainerEntity.getDashboardItemType());
					dashboardItemContainerDto.setXLocation(dashboardItemContainerEntity.getXLocation());
					dashboardItemContainerDto.setYLocation(dashboardItemContainerEntity.getYLocation());
					dashboardItemContainerDto.setHeight(dashboardItemContainerEntity.getHeight());
					dashboardItemContainerDto.setWidth(dashboardItemContainerEntity.getWidth());
					
					if (dashboardItemContainerEntity.getDashboardItemType() == DashboardItemType.REPORTLET) {
						// Non-reportlet containers leave the DTO reportlet null, matching the
						// validation rule that only REPORTLET containers carry one.
						dashboardItemContainerDto.setReportlet(reportletService.convertToDto(dashboardItemContainerEntity.getReportlet()));
					} 

					dashboardDto.getDashboardItemContainers().add(dashboardItemContainerDto);
				}
			}
		}
		
		return dashboardDto;
	}
	
	/**
	 * Makes each destination's dashboard match the source: each is replaced by a copy, or deleted
	 * when the source has none. For example, three destinations with one failure give
	 * numberMatched 3, numberProcessed 2 and one error message keyed by that destination's id and
	 * name.
	 */
	public BatchResultDto copyDashboard(DashboardAssociationType associationType, String sourceAssociationId, 
			Map<String, String> destinationAssociationIdToNameMap) {
		
		BatchResultDto batchResultDto = new BatchResultDto();
		batchResultDto.setNumberMatched(destinationAssociationIdToNameMap.size());

		// Get dashboard for source
		DashboardDto sourceDashboardDto = getDashboardForAssociation(associationType, sourceAssociationId);
		
		for (String destinationAssociationId : destinationAssociationIdToNameMap.keySet()) {
			try {
				// A missing source means destination dashboards are deleted, so a destination with
				// no dashboard counts as processed.
				if (sourceDashboardDto == null) {
					DashboardDto destinationDashboardDto = getDashboardForAssociation(associationType, destinationAssociationId);
					if (destinationDashboardDto != null) {
						deleteDashboard(destinationDashboardDto.getId());
					}
					
				} else {
					// Relativize the dashboard to the new association ID and then create
					relativizeDashboard(sourceDashboardDto, associationType, destinationAssociationId);

					// Replace any dashboard that already exists for the destination
					createDashboard(sourceDashboardDto, true);
				}
				
				batchResultDto.increaseNumberProcessed();
				
			} catch (Exception e) {
				// Falls back to the localized generic error text when the exception has no
				// message.
				String errorMessage = (e.getLocalizedMessage() == null) ? 
						LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : e.getLocalizedMessage();
				batchResultDto.addErrorMessage(destinationAssociationId, destinationAssociationIdToNameMap.get(destinationAssociationId), errorMessage);
				
				EvoLogger.warning("Error copying dashboard: " + e.getMessage(), e);
			}
		}
		
		return batchResultDto;
	}

	/**
	 * Returns the first dashboard whose DEVICE, RACK or GROUP field equals the id, or null when
	 * none matches.
	 */
	public DashboardDto getDashboardForAssociation(DashboardAssociationType associationType, String associationId) {
		String associationQueryFieldName = null;
		switch (associationType) {
		case DEVICE:
			associationQueryFieldName = "deviceId";
			break;
			
		case RACK:
			associationQueryFieldName = "rackId";
			break;
			
		case GROUP:
			associationQueryFieldName = "groupId";
			break;
		default:
			break;
		}
		
		Query dashboardQuery = new Query();
		dashboardQuery.setFilter(new Query.QueryEQFilter(associationQueryFieldName, associationId));
		
		QueryResult<DashboardDto> dashboardQueryResult = getDashboards(dashboardQuery);
		return (dashboardQueryResult.getResults().isEmpty()) ? null : dashboardQueryResult.getResults().get(0);
	}
	
	/**
	 * Changes the DTO in place. Tenant ids are never touched, and only reportlets that are present
	 * are rebound.
	 */
	public void relativizeDashboard(DashboardDto dashboardDto, DashboardAssociationType associationType, String associationId) {
		// The DTO's association id and its reportlets are rebound to the new id.
		switch (associationType) {
		case DEVICE:
			dashboardDto.setDeviceId(associationId);
			break;
			
		case RACK:
			dashboardDto.setRackId(associationId);
			break;
			
		case GROUP:
			dashboardDto.setGroupId(associationId);
			break;
			
		default:
			break;
		}

		List<DashboardItemContainerDto> dashboardItemContainerDtos = dashboardDto.getDashboardItemContainers();
		if (CollectionUtils.isNotEmpty(dashboardItemContainerDtos)) {
			for (DashboardItemContainerDto dashboardItemContainerDto : dashboardItemContainerDtos) {
				ReportletDto reportletDto = dashboardItemContainerDto.getReportlet();
				if (reportletDto != null) {
					reportletService.relativizeDashboardReportlet(reportletDto, associationId);
				}
			}
		}
	}
	
	/**
	 * Strips identity, audit, version, job batch and association fields, including container ids,
	 * so the DTO can serve as a template for a new dashboard. Container names, types, geometry and
	 * reportlet content are kept.
	 */
	public void removeInstanceFields(DashboardDto dashboardDto) {
		if (dashboardDto != null) {
			dashboardDto.setId(null);
			// The version is reset to zero rather than null.
			dashboardDto.setVersion(0);
			dashboardDto.setCreatedBy(null);
			dashboardDto.setCreatedDateTime(null);
			dashboardDto.setLastUpdatedBy(null);
			dashboardDto.setUpdatedDateTime(null);

			dashboardDto.setJobBatchId(null);
			dashboardDto.setDeviceId(null);
			dashboardDto.setRackId(null);
			dashboardDto.setGroupId(null);
			dashboardDto.setTenantId(null);

			List<DashboardItemContainerDto> dashboardItemContainerDtos = dashboardDto.getDashboardItemContainers();
			if (CollectionUtils.isNotEmpty(dashboardItemContainerDtos)) {
				for (DashboardItemContainerDto dashboardItemContainerDto : dashboardItemContainerDtos) {
					dashboardItemContainerDto.setId(null);
					// The reportlet is passed on even when null; the reportlet service decides
					// what that means.
					reportletService.removeInstanceFields(dashboardItemContainerDto.getReportlet());
				}
			}
		}

	}

}
