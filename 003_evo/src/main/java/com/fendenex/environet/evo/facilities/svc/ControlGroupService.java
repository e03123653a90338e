package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateControlGroupDao;
import com.fendenex.environet.evo.facilities.data.entity.ControlGroupEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ControlGroupDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.AssetService;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLoggerAspect;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ControlGroupService {
	private final HibernateControlGroupDao hibernateControlGroupDao;
	private final AssetService assetService;
	private final ControlGroupCsvParser controlGroupCsvParser;
	private final PointService pointService;
	private final RackService rackService;
	@Lazy private final AuditLoggerAspect auditLogger;

	/**
	 * Creates a new control group.
	 * 
	 * @param controlGroupDto The dto representing the control group to create.
	 * @return A dto representing the created control group.
	 */
	public ControlGroupDto createControlGroup(ControlGroupDto controlGroupDto) {
		// The lock spans the duplicate-name check and the insert, so two creates or updates on
		// this instance cannot both pass the name check before either writes. It is held only for
		// the transaction; the read-back after it runs unlocked.
		String controlGroupId;
		synchronized(this) {
			// Only the generated ID leaves the transaction; the entity is not used after its
			// EntityManager scope ends.
			controlGroupId = HibernateTransactionManager.executeAndReturn(em -> {
				validateCreateUpdate(controlGroupDto, false, em);

				// Insert the control group
				ControlGroupEntity controlGroupEntity = convertToNewEntity(controlGroupDto);
				hibernateControlGroupDao.create(controlGroupEntity, em);
				return controlGroupEntity.getId();
			});
		}

		// Fetch and return the inserted control group, so that all information is accurate.
		return getControlGroup(controlGroupId);
	}

	/**
	 * Fetches a control group for the given ID.
	 * 
	 * @param controlGroupId The ID of the control group to fetch.
	 * @return A dto representing the requested control group.
	 */
	public ControlGroupDto getControlGroup(String controlGroupId) {
		// Returns null when no control group has this ID, because convertToDto maps a null entity
		// to null.
		return HibernateTransactionManager.executeAndReturn(em -> {
			ControlGroupEntity controlGroupEntity = hibernateControlGroupDao.findById(controlGroupId, em);
			return convertToDto(controlGroupEntity);
		});
	}

	/**
	 * Fetches multiple control groups based on a query.
	 * 
	 * @param query The query to use to fetch the requested control groups.
	 * @return A QueryResult containing a list of ControlGroupDto objects that match the query, along with
	 *         some metadata.
	 */
	public QueryResult<ControlGroupDto> getControlGroups(Query query) {
		// Every control group is loaded and converted before the query is applied, so filtering,
		// sorting and paging happen in memory on the full list.
		List<ControlGroupDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
			List<ControlGroupDto> controlGroupDtoList = new ArrayList<>();
			List<ControlGroupEntity> controlGroupEntityList = hibernateControlGroupDao.find(em);

			if (CollectionUtils.isNotEmpty(controlGroupEntityList)) {
				for (ControlGroupEntity controlGroupEntity : controlGroupEntityList) {
					controlGroupDtoList.add(convertToDto(controlGroupEntity));
				}
			}
			
			return controlGroupDtoList;
		});

		return Query.executeQuery(query, dtos);
	}

	/**
	 * Updates a control group definition.
	 * 
	 * @param controlGroupDto The control group to update.
	 * @return A dto representing the newly updated control group.
	 */
	public ControlGroupDto updateControlGroup(ControlGroupDto controlGroupDto) {
		// The same monitor as createControlGroup and importFromCsv. The lock is reentrant, so the
		// import can call this while already holding it.
		synchronized(this) {
			HibernateTransactionManager.execute(em -> {
				// Validation runs before the lookup, so a missing ID with a duplicate name reports
				// the duplicate name rather than record-not-found.
				validateCreateUpdate(controlGroupDto, true, em);

				// Update the control group
				ControlGroupEntity controlGroupEntity = hibernateControlGroupDao.findById(controlGroupDto.getId(), em);

				if (controlGroupEntity == null) {
					throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, controlGroupDto.getId());
				}

				// This checks the optimistic-lock version against the stored entity, so a DTO
				// carrying an older version fails here before anything is written.
				convertToExistingEntity(controlGroupDto, controlGroupEntity);

				hibernateControlGroupDao.update(controlGroupEntity, em);
			});
		}

		// Fetch and return the updated control group, so that all information is accurate.
		return getControlGroup(controlGroupDto.getId());
	}

	/**
	 * Deletes all the control groups that match a query.
	 * 
	 * @param query The query to use to identify which control groups to delete.
	 * @return A BatchResultDto with information about the delete operation.
	 */
	public BatchResultDto deleteControlGroups(Query query) {
		BatchResultDto batchResultDto = new BatchResultDto();

		// A null query or a query without a filter is rejected outright rather than treated as
		// matching everything.
		if (query != null && query.getFilter() != null) {
			// The query filter is required, so that there's no risk of removing all entities by accident.
			QueryResult<ControlGroupDto> queryResult = getControlGroups(query);
			// The matched count is the query's total count, while the loop only visits the
			// returned results, so paging can leave the two numbers different.
			batchResultDto.setNumberMatched(queryResult.getTotalCount());

			for (ControlGroupDto controlGroupDto : queryResult.getResults()) {
				// Each deletion runs in its own transaction, so one failure is recorded and
				// audited without undoing or stopping the others.
				try {
					deleteControlGroup(controlGroupDto.getId());
					batchResultDto.increaseNumberProcessed();

					auditLogger.specialCustomAuditLog(
							"deleteControlGroups",
							"The control group with name %s was deleted",
							Map.of("name", controlGroupDto.getName()),
							AuditLoggerAspect.ApiCallStatus.SUCCESS);
				} catch(Exception e) {
					batchResultDto.addErrorMessage(String.valueOf(controlGroupDto.getId()), controlGroupDto.getName(),
							e.getMessage());

					auditLogger.specialCustomAuditLog(
							"deleteControlGroups",
							"The deletion of control group with name %s failed",
							Map.of("name", controlGroupDto.getName()),
							AuditLoggerAspect.ApiCallStatus.FAIL);
				}
			}
		} else {
			throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
		}

		return batchResultDto;
	}

	/**
	 * Deletes a control group based on the control group's ID. If the control group does not exist, no error
	 * is reported.
	 * 
	 * @param controlGroupId The ID of the control group to delete.
	 */
	public void deleteControlGroup(String controlGroupId) {
		HibernateTransactionManager.execute(em -> {
			// Verify that the control group exists.  If it does, delete it.  If it doesn't, we're done, don't
			// report an error.
			ControlGroupEntity controlGroupEntity = hibernateControlGroupDao.findById(controlGroupId, em);

			if (controlGroupEntity != null) {
				// The existence check and the delete share one transaction, so a missing ID is
				// silently a no-op.
				hibernateControlGroupDao.delete(controlGroupId, em);
			}
		});
	}

	public BatchResultDto importFromCsv(String csv) throws IOException {
		BatchResultDto batchResultDto = new BatchResultDto();
		
		// The lock covers the whole import: parsing, the path lookups and every row's create or
		// update.
		synchronized (this) {
			CommonCsvParser.CsvParseResult<ControlGroupDto> parseResult = controlGroupCsvParser.parseCsv(csv);
			// Counts every parsed row, including rows that failed to parse, so the matched count
			// can exceed the processed count.
			batchResultDto.setNumberMatched(parseResult.getRows().size());
			int numProcessed = 0;
			
			if (CollectionUtils.isNotEmpty(parseResult.getRows())) {
				CaseInsensitiveMap<String, String> pointPathToIdMap;
				CaseInsensitiveMap<String, String> assetPathToIdMap;
				CaseInsensitiveMap<String, String> rackPathToIdMap;
				// The path-to-ID maps are built once per import, not per row. Lookups are
				// case-insensitive, so "A/B" and "a/b" resolve to the same ID.
				pointPathToIdMap = pointService.getPointPathToIdMap();
				assetPathToIdMap = assetService.getAssetPathToIdMap();
				rackPathToIdMap = rackService.getRackPathToIdMap();
				
				for (CommonCsvParser.CsvParseResult.Row<ControlGroupDto> row : parseResult.getRows()) {
					ControlGroupDto controlGroupDto = row.getDto();
					
					try {
						// A row the parser already rejected is reported with the parser's message
						// and is not counted as processed.
						if (row.failed()) {
							batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
						} else if (controlGroupDto == null) {
							throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
						} else if (StringUtils.isNullOrBlank(controlGroupDto.getName())) {
							throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_MISSING_NAME);
						} else {
							// Add the point, asset, and rack IDs so we can match those values
							addIdsToPointDtos(controlGroupDto.getPoints(), pointPathToIdMap);
							addIdsToAssetDtos(controlGroupDto.getAssets(), assetPathToIdMap);
							addIdsToRackDtos(controlGroupDto.getRacks(), rackPathToIdMap);
							
							// Query to see if this is an existing control group or if we're creating a new one.
							Query query = new Query();
							// Matching an existing group is by exact name through the query
							// filter, not by ID. Only the first match is used.
							query.addFilter(new Query.QueryEQFilter("name", controlGroupDto.getName()), Query.QueryGroupFilter.QueryGroupJunction.AND);
							ControlGroupDto existingDto = null;
							QueryResult<ControlGroupDto> queryResult = getControlGroups(query);

							if (!queryResult.getResults().isEmpty()) {
								existingDto = queryResult.getResults().get(0);
							}
							
							if (existingDto != null) {
								// Only fields present in the CSV row overwrite the existing group.
								// The existing ID and version are kept, so the update passes the
								// version check.
								applyTemplateChanges(existingDto, controlGroupDto);
								updateControlGroup(existingDto);
							} else {
								createControlGroup(controlGroupDto);
							}
							
							numProcessed++;
						}
					} catch (Exception ex) {
						// Falls back to a generic localized message when the exception carries
						// none. The row number gives the label, since the row may not have a valid
						// DTO.
						String errorMessage = ex.getLocalizedMessage() == null ?
								LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) :
								ex.getLocalizedMessage();
						batchResultDto.addErrorMessage(null,
								LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()),
								errorMessage);
						EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
					}
				}
			}

			// Set once at the end from the local counter. Rows that failed, for any reason, are
			// not included.
			batchResultDto.setNumberProcessed(numProcessed);
		}
		
		return batchResultDto;
	}
	
	private void addIdsToPointDtos(List<PointDto> pointDtos, CaseInsensitiveMap<String, String> pointPathToIdMap) {
		if (CollectionUtils.isNotEmpty(pointDtos)) {
			for (PointDto pointDto : pointDtos) {
				String pointId = pointPathToIdMap.get(pointDto.getPointPath());
				
				if (StringUtils.isNullOrBlank(pointId)) {
					throw new InvalidParameterException(MessageKeys.POINT_PATH_NOT_FOUND, pointDto.getPointPath());
				}
				
				pointDto.setId(pointId);
			}
		}
	}
	
	private void addIdsToAssetDtos(List<AssetDto> assetDtos, CaseInsensitiveMap<String, String> assetPathToIdMap) {
		if (CollectionUtils.isNotEmpty(assetDtos)) {
			for (AssetDto assetDto : assetDtos) {
				String assetId = assetPathToIdMap.get(assetDto.getPath());
				
				if (StringUtils.isNullOrBlank(assetId)) {
					throw new InvalidParameterException(MessageKeys.ASSET_PATH_NOT_FOUND, assetDto.getPath());
				}
				
				assetDto.setId(assetId);
			}
		}
	}
	
	private void addIdsToRackDtos(List<RackDto> rackDtos, CaseInsensitiveMap<String, String> rackPathToIdMap) {
		if (CollectionUtils.isNotEmpty(rackDtos)) {
			for (RackDto rackDto : rackDtos) {
				String rackId = rackPathToIdMap.get(rackDto.getPath());
				
				if (StringUtils.isNullOrBlank(rackId)) {
					throw new InvalidParameterException(MessageKeys.RACK_PATH_NOT_FOUND, rackDto.getPath());
				}
				
				rackDto.setId(rackId);
			}
		}
	}
	
	public String exportToCsv(Query query) throws IOException {
		QueryResult<ControlGroupDto> controlGroups;
		
		synchronized (this) {
			// Runs under the same lock as the import, so an export never sees a partly applied
			// import.
			controlGroups = getControlGroups(query);
		}
		
		return controlGroupCsvParser.convertToCsv(controlGroups.getResults());
	}
	
	/**
	 * Updates the control group dto, but any fields that are null in the template are not updated. This
	 * allows for partial updates - for example, if we have just the control group name and the template
	 * contains just the control group name and the description, then the control group name is not updated
	 * but the description is updated.  Note that to clear the description, the template description field
	 * needs to be set to an empty string, so it will be not null. 
	 * 
	 * @param controlGroupDto The control group dto to update.
	 * @param template The template used to do the update.
	 */
	private void applyTemplateChanges(ControlGroupDto controlGroupDto, ControlGroupDto template) {
		// The name is never copied from the template; it is the key the existing group was found
		// by.
		if (template.getDescription() != null) {
			controlGroupDto.setDescription(template.getDescription());
		}
		
		if (template.getPoints() != null) {
			controlGroupDto.setPoints(template.getPoints());
		}
		
		if (template.getAssets() != null) {
			controlGroupDto.setAssets(template.getAssets());
		}
		
		if (template.getRacks() != null) {
			controlGroupDto.setRacks(template.getRacks());
		}
	}
	
	ControlGroupEntity convertToNewEntity(ControlGroupDto controlGroupDto) {
		ControlGroupEntity controlGroupEntity = new ControlGroupEntity();
		// Update stamps are set first and the created stamps after, so a new entity ends up with
		// both.
		convertToExistingEntity(controlGroupDto, controlGroupEntity);
		BeanMappingUtils.setDefaultCreatedFields(controlGroupEntity);
		return controlGroupEntity;
	}

	void convertToExistingEntity(ControlGroupDto controlGroupDto, ControlGroupEntity controlGroupEntity) {
		OptimisticLockingHelper.validateVersion(controlGroupDto, controlGroupEntity);
		BeanMappingUtils.setDefaultUpdatedFields(controlGroupEntity);
		
		// Convert the top-level fields and then the child entity lists.
		controlGroupEntity.setName(controlGroupDto.getName());
		// The description is copied even when null, so a null in the DTO clears the stored
		// description.
		controlGroupEntity.setDescription(controlGroupDto.getDescription());
		convertPointsToExistingEntityList(controlGroupDto, controlGroupEntity);
		convertAssetsToExistingEntityList(controlGroupDto, controlGroupEntity);
		convertRacksToExistingEntityList(controlGroupDto, controlGroupEntity);
	}

	private void convertPointsToExistingEntityList(ControlGroupDto controlGroupDto, ControlGroupEntity controlGroupEntity) {
		// The entity's own list is cleared in place rather than replaced. If the DTO has no
		// points, an existing list is left empty, and a null list stays null.
		List<PointEntity> pointEntityList = (controlGroupEntity.getPoints() != null) ?
				controlGroupEntity.getPoints() : new ArrayList<>();
		pointEntityList.clear();

		if (CollectionUtils.isNotEmpty(controlGroupDto.getPoints())) {
			controlGroupEntity.setPoints(pointEntityList);

			for (PointDto pointDto : controlGroupDto.getPoints()) {
				// Only the ID is filled in; the referenced point is expected to exist already,
				// which validatePoints checks before this runs.
				pointEntityList.add(BeanMappingUtils.<PointEntity>getTransientEntity(PointEntity.class, pointDto.getId()));
			}
		}
	}
	
	private void convertAssetsToExistingEntityList(ControlGroupDto controlGroupDto, ControlGroupEntity controlGroupEntity) {
		List<AssetEntity> assetEntityList = (controlGroupEntity.getAssets() != null) ?
				controlGroupEntity.getAssets() : new ArrayList<>();
		assetEntityList.clear();

		if (CollectionUtils.isNotEmpty(controlGroupDto.getAssets())) {
			controlGroupEntity.setAssets(assetEntityList);

			for (AssetDto assetDto : controlGroupDto.getAssets()) {
				// Built directly with just the ID, unlike points and racks, which use
				// BeanMappingUtils.
				AssetEntity assetEntity = new AssetEntity();
				assetEntity.setId(assetDto.getId());
				assetEntityList.add(assetEntity);
			}
		}
	}
	
	private void convertRacksToExistingEntityList(ControlGroupDto controlGroupDto, ControlGroupEntity controlGroupEntity) {
		List<RackEntity> rackEntityList = (controlGroupEntity.getRacks() != null) ?
				controlGroupEntity.getRacks() : new ArrayList<>();
		rackEntityList.clear();

		if (CollectionUtils.isNotEmpty(controlGroupDto.getRacks())) {
			controlGroupEntity.setRacks(rackEntityList);

			for (RackDto rackDto : controlGroupDto.getRacks()) {
				rackEntityList.add(BeanMappingUtils.<RackEntity>getTransientEntity(RackEntity.class, rackDto.getId()));
			}
		}
	}

	ControlGroupDto convertToDto(ControlGroupEntity controlGroupEntity) {
		ControlGroupDto controlGroupDto = null;

		if (controlGroupEntity != null) {
			controlGroupDto = new ControlGroupDto();
			BeanMappingUtils.convertBaseEntityToBaseDto(controlGroupEntity, controlGroupDto);

			controlGroupDto.setName(controlGroupEntity.getName());
			controlGroupDto.setDescription(controlGroupEntity.getDescription());
			controlGroupDto.setPoints(pointService.convertToDtoList(controlGroupEntity.getPoints(), true));
			controlGroupDto.setAssets(assetService.convertToDtoList(controlGroupEntity.getAssets()));
			controlGroupDto.setRacks(rackService.convertToDtoList(controlGroupEntity.getRacks(), true));
		}

		return controlGroupDto;
	}
	
	/**
	 * isUpdate decides whether a group with the same name counts as a clash. On update, the group
	 * may keep its own name; another group's name is still rejected.
	 */
	private void validateCreateUpdate(ControlGroupDto controlGroupDto, boolean isUpdate, EntityManager em) {
		if (controlGroupDto == null) {
			throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_NULL_DEFINITION);
		}

		// Make sure the control group name is set and has no duplicates.
		if (StringUtils.isNullOrBlank(controlGroupDto.getName())) {
			throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_MISSING_NAME);
		}

		ControlGroupEntity controlGroupEntity = hibernateControlGroupDao.findByName(controlGroupDto.getName(), em);
		// A null result from findByName means the name is free. For a create, any match is a
		// duplicate.
		if (controlGroupEntity != null &&
				(!isUpdate || !controlGroupEntity.getId().equals(controlGroupDto.getId()))) {
			throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_DUPLICATE_NAME, controlGroupDto.getName());
		}

		validatePoints(controlGroupDto.getPoints());
		
		validateAssets(controlGroupDto.getAssets());
		
		validateRacks(controlGroupDto.getRacks());
	}
	
	/**
	 * Validates that the list of points passed in are all different and that it refers to existing writable
	 * points.  Also makes sure that all the points are the same type.
	 *
	 * @param pointDtos The list of point dtos used to create or update a Control Group.
	 */
	private void validatePoints(List<PointDto> pointDtos) {
		if (CollectionUtils.isNotEmpty(pointDtos)) {
			Set<String> pointIds = new HashSet<>();
			List<PointDto> existingPointDtos = new ArrayList<>();
			PointType previousPointType = null;

			// For each point, the order of checks is: ID present, ID not repeated in this list,
			// point exists, same type as the first point, then writable.
			for (PointDto pointDto : pointDtos) {
				if (pointDto.getId() == null) {
					throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_MISSING_POINT_ID);
				} else if (pointIds.contains(pointDto.getId())) {
					throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_DUPLICATE_POINT_ID, pointDto.getId());
				} else {
					pointIds.add(pointDto.getId());
				}

				PointDto existingPointDto = pointService.getPoint(pointDto.getId(), true);
				
				if (existingPointDto == null) {
					throw new EntityNotFoundException("Control Group point with ID '" + pointDto.getId() + "' was not found.");
				}
				existingPointDtos.add(existingPointDto);
				
				// The first point fixes the type, so for example a mix of an enum point and a
				// numeric point fails at the second point.
				if (previousPointType == null) {
					previousPointType = existingPointDto.getType();
				} else if (!previousPointType.equals(existingPointDto.getType())) {
					throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_DIFFERENT_POINT_TYPE);
				}

				// A null writable flag counts as not writable.
				boolean isWritable = (existingPointDto.getWritable() != null) && (existingPointDto.getWritable());

				if (!isWritable) {
					throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_POINT_NOT_WRITABLE, existingPointDto.getPointPath());
				}
			}

			// Reached only when every point passed the checks above, so the list is non-empty
			// here.
			validatePointsEnumRange(existingPointDtos);
		}
	}

	/**
	 * validates if the ranges for an enum based points are the same
	 */
	private void validatePointsEnumRange(List<PointDto> pointDtoList) {
		// The list holds the stored points, so the type and enum values are the stored ones, not
		// those on the DTOs as passed in.
		boolean isEnum = PointType.ENUM.equals(pointDtoList.get(0).getType());

		if (isEnum) {
			List<String> rangeFacetNames = null;
			String rangePointPath = "";

			for (PointDto pointDto : pointDtoList) {
				List<String> pointEnumValues = pointService.getPointEnumValues(pointDto);

				// Every enum point must have a defined range; an empty or null range fails even if
				// it would match the others.
				if (CollectionUtils.isEmpty(pointEnumValues)) {
					throw new InvalidParameterException(MessageKeys.POINT_RANGE_NOT_DEFINED, pointDto.getPointPath());
				}

				if (rangeFacetNames == null) {
					// set these as the master list to check others against
					rangeFacetNames = pointEnumValues;
					rangePointPath = pointDto.getPointPath();
				} else {
					// this point is different
					if (!rangeFacetNames.equals(pointEnumValues)) {
						throw new InvalidParameterException(MessageKeys.POINT_RANGE_DIFFERENT, rangePointPath, pointDto.getPointPath(), rangeFacetNames.toString(), pointEnumValues.toString());
					}
				}
			}
		}
	}

	/**
	 * Validates the list of asset dtos passed in to make sure each asset exists and there are no duplicates.
	 * 
	 * @param assetDtos The list of asset dtos used to create/update a control group.
	 */
	private void validateAssets(List<AssetDto> assetDtos) {
		if (CollectionUtils.isNotEmpty(assetDtos)) {
			Set<String> assetIds = new HashSet<>();

			for (AssetDto assetDto : assetDtos) {
				if (assetDto.getId() == null) {
					throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_MISSING_ASSET_ID);
				} else if (assetIds.contains(assetDto.getId())) {
					throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_DUPLICATE_ASSET_ID, assetDto.getId());
				} else {
					assetIds.add(assetDto.getId());
				}

				// The existence check comes after the duplicate check, so a repeated ID is
				// reported as a duplicate even when it does not exist.
				boolean assetExists = assetService.assetExists(assetDto.getId());
				if (!assetExists) {
					throw new EntityNotFoundException(
						"Control Group asset with ID '" + assetDto.getId() + "' was not found."
					);
				}
			}
		}
	}

	/**
	 * Validates the list of rack dtos passed in to make sure each rack exists and there are no duplicates.
	 * 
	 * @param rackDtos The list of rack dtos used to create/update a control group.
	 */
	private void validateRacks(List<RackDto> rackDtos) {
		if (CollectionUtils.isNotEmpty(rackDtos)) {
			Set<String> rackIds = new HashSet<>();

			for (RackDto rackDto : rackDtos) {
				if (rackDto.getId() == null) {
					throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_MISSING_RACK_ID);
				} else if (rackIds.contains(rackDto.getId())) {
					throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_DUPLICATE_RACK_ID, rackDto.getId());
				} else {
					rackIds.add(rackDto.getId());
				}

				// The same rule order as for assets: missing ID, then duplicate, then existence.
				boolean rackExists = rackService.rackExists(rackDto.getId());
				if (!rackExists) {
					throw new EntityNotFoundException(
						"Control Group rack with ID '" + rackDto.getId() + "' was not found."
					);
				}
			}
		}
	}
}
