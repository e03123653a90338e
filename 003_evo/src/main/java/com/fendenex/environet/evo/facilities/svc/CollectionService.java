/*
 * Spring service that reads, edits and links collections: entities that reference input points,
 * own output points, and carry tagged points that refer to either kind. Reads open a transaction
 * through HibernateTransactionManager, load entities with the DAO and turn them into DTOs via
 * convertToDtoUsingCachedValues, which hands point and parent conversion to the sibling services.
 * Writes find the entity, optionally validate the incoming DTO, merge it with
 * convertToExistingEntity (version check, then input points, output points and finally tags), save
 * it through the DAO and, on the public updateCollection path, push the parent's Niagara
 * component. The order of the merge steps matters because tags that name a point resolve against
 * the freshly rebuilt output points.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCollectionDao;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity.CollectionTag;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Singleton Spring bean with no mutable state of its own; every read and write goes through the
 * DAO and the injected services, either inside its own transaction or with an EntityManager passed
 * in by the caller.
 */
@Service
public class CollectionService {

    /**
     * DAO used for every collection lookup and save; each call takes the EntityManager of the
     * current transaction.
     */
    private final HibernateCollectionDao hibernateCollectionDao;
    /**
     * Receives the rebuilt component after collection updates and runs formula tests for
     * testCollectionFormula.
     */
    private final NiagaraComponentService niagaraComponentService;

    @Lazy
    private final CircuitService circuitService;
    @Lazy
    private final DeviceService deviceService;
    @Lazy
    private final GroupService groupService;
    @Lazy
    private final PointService pointService;
    @Lazy
    private final RackService rackService;
    @Lazy
    private final TenantService tenantService;

    public CollectionService(HibernateCollectionDao hibernateCollectionDao,
                             NiagaraComponentService niagaraComponentService,
                             @Lazy CircuitService circuitService,
                             @Lazy DeviceService deviceService,
                             @Lazy GroupService groupService,
                             @Lazy PointService pointService,
                             @Lazy RackService rackService,
                             @Lazy TenantService tenantService) {
        this.hibernateCollectionDao = hibernateCollectionDao;
        this.niagaraComponentService = niagaraComponentService;
        this.circuitService = circuitService;
        this.deviceService = deviceService;
        this.groupService = groupService;
        this.pointService = pointService;
        this.rackService = rackService;
        this.tenantService = tenantService;
    }

    /**
     * Runs in its own transaction, so callers that already hold an EntityManager cannot see
     * uncommitted changes made in theirs through this method.
     */
    public boolean collectionExists(String collectionId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            return hibernateCollectionDao.existsById(collectionId, em);
        });
    }

    /**
     * With no arguments, Spring caches one entry in "memCache"; repeat calls return that list
     * without querying until the entry is evicted elsewhere.
     */
    @Cacheable(value = "memCache")
    public List<String> getCollectionIdsNoCircuits() {
        return HibernateTransactionManager.executeAndReturn(hibernateCollectionDao::getCollectionIdsNoCircuits);
    }

    /**
     * Loads and converts inside one transaction, then applies the full query in memory to the DTO
     * list outside it; a null query or one without an id prefilter loads every collection.
     */
    public QueryResult<CollectionDto> getCollections(Query query, boolean getMinimalPointData) {
        List<CollectionDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<CollectionDto> collectionDtos = new ArrayList<>();
            // Only the "id" prefilter is pushed down to the DAO to shrink the database fetch; all
            // other filtering, sorting and paging happen later in Query.executeQuery.
            List<String> filterIds = query == null ? null : query.getAllowedPrefilterValues("id", String.class);
            List<CollectionEntity> collectionEntities;

            // Both a null and an empty prefilter list fall back to the full table, so an id filter
            // that allows nothing does not narrow the fetch here.
            if (CollectionUtils.isEmpty(filterIds)) {
                collectionEntities = hibernateCollectionDao.find(em);
            } else {
                collectionEntities = hibernateCollectionDao.findByIdList(filterIds, em);
            }

            // An empty DTO list is still handed to Query.executeQuery, so callers get an empty
            // result rather than null.
            if (CollectionUtils.isEmpty(collectionEntities)) {
                return collectionDtos;
            }

            for (CollectionEntity entity : collectionEntities) {
                // Conversion has to stay inside the transaction because it walks the entity's
                // point, tag and parent associations.
                CollectionDto collectionDto = convertToDto(entity, getMinimalPointData);
                collectionDtos.add(collectionDto);
            }
            return collectionDtos;
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Returns null when no collection has this id, because convertToDto maps a null entity to
     * null.
     */
    public CollectionDto getCollection(String collectionId, boolean getMinimalPointData) {
        return HibernateTransactionManager.executeAndReturn(em -> getCollectionInTransaction(collectionId,
                getMinimalPointData, em));
    }

    /**
     * Builds an IN filter on "id" and reuses getCollections with minimal point data, then keys the
     * results by id. A null or empty id set gives an empty map without touching the database, and
     * ids with no collection are simply absent from the map.
     */
    public Map<String, CollectionDto> getCollectionsByIDs(Set<String> collectionIds) {
        Map<String, CollectionDto> collectionDtoMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(collectionIds)) {
            Query query = new Query();
            query.setFilter(new Query.QueryInFilter("id", new ArrayList<>(collectionIds)));
            QueryResult<CollectionDto> queryResult = getCollections(query, true);
            if (queryResult != null && CollectionUtils.isNotEmpty(queryResult.getResults())) {
                collectionDtoMap = queryResult.getResults().stream().collect(Collectors.toMap(BaseDto::getId,
                        Function.identity()));
            }
        }
        return collectionDtoMap;
    }

    /**
     * Loads the collection with full point data and returns the first output point whose name
     * matches ignoring case, for example "Power" matching "power". Input points are not searched,
     * and the result is null when the collection or the name is not found. pointName must be
     * non-null once the collection has output points.
     */
    public PointDto findPointInCollection(String collectionId, String pointName) {
        PointDto outputPointDto = null;
        CollectionDto collectionDto = getCollection(collectionId, false);
        if (collectionDto != null && CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
            for (PointDto pointDto : collectionDto.getOutputPoints()) {
                if (pointName.equalsIgnoreCase(pointDto.getName())) {
                    outputPointDto = pointDto;
                    break;
                }
            }
        }
        return outputPointDto;
    }

    /**
     * Package-private variant for callers that already run a transaction and must read through
     * their own EntityManager.
     */
    CollectionDto getCollectionInTransaction(String collectionId, boolean getMinimalPointData, EntityManager em) {
        CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
        return convertToDto(collectionEntity, getMinimalPointData);
    }

    /**
     * The list passed to Query.executeQuery is null when the collection is missing or has no
     * input-point list, rather than an empty list.
     */
    public QueryResult<PointDto> getInputPoints(String collectionId, Query query) {
        List<PointDto> inputPointDtos = HibernateTransactionManager.executeAndReturn(em -> {
            CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
            return convertInputPointsToDtos(collectionEntity);
        });
        return Query.executeQuery(query, inputPointDtos);
    }

    /**
     * Merges the given input points into the stored collection without removing any. For example,
     * stored {A,B} patched with {B,C} appends only C and then saves through the validating update.
     * When nothing new is added, no save and no validation happen.
     */
    public void addInputPointAssociations(CollectionDto collectionDto) {
        // A patch with no input points is rejected up front, before any database read.
        if (CollectionUtils.isEmpty(collectionDto.getInputPoints())) {
            throw new InvalidParameterException(MessageKeys.COLLECTION_MISSING_INPUT_POINTS, collectionDto.getId());
        }

        CollectionDto existingCollectionDto = getCollection(collectionDto.getId(), false);

        // The id set is taken once, before the loop, and is not extended inside it, so a patch
        // that names the same new id twice appends it twice and the validating update then rejects
        // it as a duplicate id.
        Set<String> existingInputPointIds =
                new HashSet<>(BeanMappingUtils.getIdsFromBaseDtoList(existingCollectionDto.getInputPoints()));
        // The stored list may be null, so an empty list is put in place before new points are
        // appended to it.
        if (existingCollectionDto.getInputPoints() == null) {
            existingCollectionDto.setInputPoints(new ArrayList<>());
        }

        boolean newAdded = false;

        for (PointDto patchInputPointDto : collectionDto.getInputPoints()) {
            if (!existingInputPointIds.contains(patchInputPointDto.getId())) {
                existingCollectionDto.getInputPoints().add(patchInputPointDto);
                newAdded = true;
            }
        }

        // The full stored DTO is saved, including its output points and tags, so the update
        // rebuilds those too from what was just read.
        if (newAdded) {
            updateCollection(existingCollectionDto);
        }
    }

    /**
     * Throws when the collection is missing. Otherwise it returns input points first and output
     * points after, both converted with full data, before the query is applied in memory.
     */
    public QueryResult<PointDto> getInputAndOutputPoints(String collectionId, Query query) {
        List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<PointDto> pointDtos = new ArrayList<>();
            CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
            if (collectionEntity == null) {
                throw new EntityNotFoundException("A collection with the ID '" + collectionId + "' was not found.");
            }
            List<PointDto> inputPoints = pointService.convertToDtoList(collectionEntity.getInputPoints(), false);
            pointDtos.addAll(inputPoints);
            List<PointDto> outputPoints = pointService.convertToDtoList(collectionEntity.getOutputPoints(), false);
            pointDtos.addAll(outputPoints);
            return pointDtos;
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Removes the input points that match the query from one collection and reports counts in a
     * BatchResultDto. A missing collection or a missing filter throws. No match and a failed save
     * are reported as error messages instead.
     */
    public BatchResultDto removeInputPointAssociations(String collectionId, Query inputPointQuery) {
        BatchResultDto result = new BatchResultDto();

        // Make sure the collection exists
        if (!collectionExists(collectionId)) {
            throw new EntityNotFoundException("A collection with the ID '" + collectionId + "' was not found.");
        }

        // Ensure that a query filter is passed in
        if (inputPointQuery == null || inputPointQuery.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // Get existing collection
        CollectionDto existingCollectionDto = getCollection(collectionId, true);
        // The filter runs in memory over the collection's current input points, so it can only
        // match points that are already associated.
        QueryResult<PointDto> matchedInputPointDtos = Query.executeQuery(inputPointQuery
                , existingCollectionDto.getInputPoints());
        result.setNumberMatched(matchedInputPointDtos.getTotalCount());
        List<String> matchedPointIds =
                BeanMappingUtils.getIdsFromBaseDtoList(matchedInputPointDtos.getResults());

        // No match is not an exception: the batch reports zero processed and one error message
        // keyed by the collection id.
        if (CollectionUtils.isEmpty(matchedPointIds)) {
            result.setNumberProcessed(0);
            result.addErrorMessage(collectionId, "No assciated input point found in collection ",
                    collectionId);
        } else {
            existingCollectionDto.getInputPoints().removeIf(p -> matchedPointIds.contains(p.getId()));
            try {
                // Saves without the create/update validations. The version check in
                // convertToExistingEntity still applies, and any exception, including a version
                // conflict, is caught and turned into an error message instead of being rethrown.
                updateCollection(existingCollectionDto, false);
                result.setNumberProcessed(matchedInputPointDtos.getTotalCount());
            } catch (Exception e) {
                result.addErrorMessage(null, "Collection update failed."
                        , e.getMessage());
            }
        }

        return result;
    }

    /**
     * Single-id convenience over removeInputPointAssociations. Its batch result is discarded, so
     * an id that is not associated is silently ignored, and only a missing collection or a failed
     * precondition surfaces as an exception.
     */
    public void removeInputPointAssociation(String collectionId, String inputPointId) {
        Query query = new Query();
        query.addFilter(new Query.QueryEQFilter("id", inputPointId),
                Query.QueryGroupFilter.QueryGroupJunction.AND);

        removeInputPointAssociations(collectionId, query);
    }

    /**
     * Default public update: always validates the DTO before merging it.
     */
    public void updateCollection(CollectionDto collectionDto) {
        updateCollection(collectionDto, true);
    }

    /**
     * The entity merge and the Niagara component push share one transaction, and the push runs
     * after the DAO update so it sees the merged points and tags.
     */
    public void updateCollection(CollectionDto collectionDto, boolean doValidations) {
        HibernateTransactionManager.execute(em -> {
            CollectionEntity collectionEntity = updateCollectionInTransaction(collectionDto, doValidations, em);
            updateNiagaraComponentInTransaction(collectionEntity);
        });
    }

    /**
     * Transactional variant for callers holding an EntityManager. It always validates, does not
     * push the Niagara component, and returns the saved collection converted with minimal point
     * data.
     */
    public CollectionDto updateCollectionInTransaction(CollectionDto collectionDto, EntityManager em) {
        return this.updateCollectionInTransaction(collectionDto, em, false);
    }

    public CollectionDto updateCollectionInTransaction(CollectionDto collectionDto, EntityManager em,
                                                       boolean preventUnitConversion) {
        // preventUnitConversion only affects how output points are converted back to DTOs; the
        // merge itself is the same.
        CollectionEntity collectionEntity = updateCollectionInTransaction(collectionDto, true, em);
        return convertToDto(collectionEntity, true, preventUnitConversion);
    }

    /**
     * Shared update core: find, optionally validate, merge, save. A missing collection raises
     * InvalidParameterException with COLLECTION_NOT_FOUND rather than EntityNotFoundException.
     */
    private CollectionEntity updateCollectionInTransaction(CollectionDto collectionDto, boolean doValidate,
                                                           EntityManager em) {
        CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionDto.getId(), em);
        if (collectionEntity == null) {
            throw new InvalidParameterException(MessageKeys.COLLECTION_NOT_FOUND, collectionDto.getId());
        }
        // Validation must run before the merge because it reads the entity's current output points
        // by id, and convertToExistingEntity clears and rebuilds that list.
        if (doValidate) {
            validateCreateUpdate(collectionDto, collectionEntity, em);
        }
        convertToExistingEntity(collectionDto, collectionEntity);
        hibernateCollectionDao.update(collectionEntity, em);
        return collectionEntity;
    }

    /**
     * Reloads the collection by id in the caller's transaction and pushes its parent component.
     */
    void updateNiagaraComponentInTransaction(String collectionId, EntityManager em) {
        CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
        updateNiagaraComponentInTransaction(collectionEntity);
    }

    /**
     * Builds the Niagara component from the collection's parent, checked in the order device,
     * rack, circuit, group, tenant, and uses the first non-null one. A collection with none of
     * these is rejected with COLLECTION_MISSING_PARENT. The device form is built without its
     * circuits.
     */
    void updateNiagaraComponentInTransaction(CollectionEntity collectionEntity) {
        NiagaraComponentDto niagaraComponentDto;
        if (collectionEntity.getDevice() != null) {
            niagaraComponentDto = deviceService.convertToNiagaraComponentDtoWithoutCircuits(collectionEntity.getDevice());
        } else if (collectionEntity.getRack() != null) {
            niagaraComponentDto = rackService.convertToNiagaraComponentDto(collectionEntity.getRack());
        } else if (collectionEntity.getCircuit() != null) {
            niagaraComponentDto = circuitService.convertToNiagaraComponentDto(collectionEntity.getCircuit());
        } else if (collectionEntity.getGroup() != null) {
            niagaraComponentDto = groupService.convertToNiagaraComponentDto(collectionEntity.getGroup());
        } else if (collectionEntity.getTenant() != null) {
            niagaraComponentDto = tenantService.convertToNiagaraComponent(collectionEntity.getTenant());
        } else {
            throw new InvalidParameterException(MessageKeys.COLLECTION_MISSING_PARENT
                    , collectionEntity.getId());
        }

        niagaraComponentService.updateNiagaraComponent(niagaraComponentDto);
    }

    /**
     * Moves the given output points onto the destination collection, re-pointing each point's
     * collection reference. All of them must come from the same source collection, and their names
     * must be unique among themselves and against the destination's existing output names. For
     * example, a destination holding "kW" rejects a moved point also named "kW".
     */
    void updatePointsParentInTransaction(List<PointEntity> outputPointEntities,
		    CollectionEntity destinationCollection, EntityManager em) {

        if (CollectionUtils.isEmpty(outputPointEntities)) {
            return;
        }

        CollectionEntity sourceCollection = null;
        Set<String> outputPointNames = new HashSet<>();
        if (CollectionUtils.isNotEmpty(destinationCollection.getOutputPoints())) {
            destinationCollection.getOutputPoints().forEach(p -> outputPointNames.add(p.getName()));
        }

        for (PointEntity pointEntity: outputPointEntities) {
            // Set.add returns false for a name already seen, which covers clashes both with the
            // destination's existing points and with earlier points in this batch.
            if (!outputPointNames.add(pointEntity.getName())) {
                throw new InvalidParameterException(MessageKeys.COLLECTION_DUPLICATE_POINT_NAME
                        , pointEntity.getName());
            }

            if (sourceCollection == null) {
                sourceCollection = pointEntity.getCollection();
            } else if (! sourceCollection.getId().equals(pointEntity.getCollection().getId())) {
                throw new InvalidParameterException(MessageKeys.COLLECTION_POINT_DIFFERENT_SOURCE);
            }
            // The destination's list can be null, so it is created lazily before the first point
            // is appended.
            if (destinationCollection.getOutputPoints() == null) {
                destinationCollection.setOutputPoints(new ArrayList<>());
            }

            destinationCollection.getOutputPoints().add(pointEntity);
            pointEntity.setCollection(destinationCollection);
        }

        // The save runs only when at least one moved point carried a source collection, which
        // holds for any non-empty list whose points all have one.
        if (sourceCollection != null) {
            hibernateCollectionDao.update(destinationCollection, em);
        }
    }

    /**
     * Merges a DTO into a loaded entity in a fixed order. The version check comes first, so a
     * stale DTO is rejected before any field is touched. Tags are converted last, because point
     * names in tags are looked up among the output points rebuilt just before. A null DTO leaves
     * the entity unchanged.
     */
    public void convertToExistingEntity(CollectionDto collectionDto, CollectionEntity collectionEntity) {
        if (collectionDto != null) {
            OptimisticLockingHelper.validateVersion(collectionDto, collectionEntity);
            BeanMappingUtils.setDefaultUpdatedFields(collectionEntity);
            convertInputPointsToExistingEntityList(collectionDto, collectionEntity);
            convertOutputPointsToExistingEntityList(collectionDto, collectionEntity);
            convertCollectionTagsToExistingEntity(collectionDto, collectionEntity);
        }
    }

    /**
     * Replaces the input-point list wholesale with id-only references built by getTransientEntity,
     * clearing the existing list in place. If the DTO has no input points, the entity keeps an
     * empty list, or stays null if it had none.
     */
    private void convertInputPointsToExistingEntityList(CollectionDto collectionDto, CollectionEntity collectionEntity) {
        List<PointEntity> inputPointEntityList = collectionEntity.getInputPoints() != null ?
                collectionEntity.getInputPoints() : new ArrayList<>();
        inputPointEntityList.clear();
        if (CollectionUtils.isNotEmpty(collectionDto.getInputPoints())) {
            collectionEntity.setInputPoints(inputPointEntityList);
            for (PointDto inputPointDto : collectionDto.getInputPoints()) {
                inputPointEntityList.add(BeanMappingUtils.getTransientEntity(PointEntity.class, inputPointDto.getId()));
            }
        }
    }

    /**
     * Rebuilds the output-point list in DTO order. Points omitted from the DTO are dropped, and an
     * empty DTO list leaves the entity with no output points.
     */
    private void convertOutputPointsToExistingEntityList(CollectionDto collectionDto, CollectionEntity collectionEntity) {
        List<PointEntity> outputPointEntityList = collectionEntity.getOutputPoints() != null ?
                collectionEntity.getOutputPoints() : new ArrayList<>();
        // The existing points are indexed by id before the clear below, because the clear empties
        // this same list object and the map is the only remaining way to reach the points being
        // updated.
        Map<String, PointEntity> existingPointEntityMap = new HashMap<>();
        outputPointEntityList.forEach(p -> existingPointEntityMap.put(p.getId(), p));

        outputPointEntityList.clear();

        if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
            collectionEntity.setOutputPoints(outputPointEntityList);

            // if output point is being added (has no ID) then we just go ahead and convert these to new entities

            // if they have an ID, and the point is tied to the collection I will convert to an existing entity, aka update
            // if not tied to this collection, throw exception as you can't move a point from one collection to another

            for (PointDto outputPointDto : collectionDto.getOutputPoints()) {
                if (StringUtils.isNullOrBlank(outputPointDto.getId())) {
                    outputPointEntityList.add(pointService.convertToNewEntity(outputPointDto, collectionEntity));
                } else {
                    if (existingPointEntityMap.containsKey(outputPointDto.getId())) {

                        pointService.convertToExistingEntity(outputPointDto,
                                existingPointEntityMap.get(outputPointDto.getId()));
                        outputPointEntityList.add(existingPointEntityMap.get(outputPointDto.getId()));
                    }
                    else {
                        // Point ID supplied and would require moving the point from another collection
                        throw new InvalidParameterException(MessageKeys.COLLECTION_POINT_DOES_NOT_BELONG
                                , outputPointDto.getId());
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every tag from the DTO. A tag with a point id gets an id-only reference. A tag with
     * only a name is bound to the output point of that name, and a name with no match is silently
     * skipped.
     */
    private void convertCollectionTagsToExistingEntity(CollectionDto collectionDto, CollectionEntity collectionEntity) {
        List<CollectionTag> collectionTagEntityList = collectionEntity.getTaggedPoints() != null ?
                collectionEntity.getTaggedPoints() : new ArrayList<>();
        collectionTagEntityList.clear();

        // The name index is built from the output points just rebuilt by
        // convertOutputPointsToExistingEntityList, so tags can refer by name to points created in
        // this same update that have no id yet.
        Map<String, PointEntity> outputPointNameMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(collectionEntity.getOutputPoints())) {
            collectionEntity.getOutputPoints().forEach(p -> outputPointNameMap.put(p.getName(), p));
        }

        if (CollectionUtils.isNotEmpty(collectionDto.getTaggedPoints())) {
            collectionEntity.setTaggedPoints(collectionTagEntityList);

            for (CollectionDto.CollectionTagDto collectionTagDto : collectionDto.getTaggedPoints()) {
                CollectionTag collectionTag = new CollectionTag();
                collectionTag.setTagType(collectionTagDto.getTagType());
                collectionTag.setTag(collectionTagDto.getTag());
                if (!StringUtils.isNullOrBlank(collectionTagDto.getPoint().getId())) {
                    collectionTag.setPoint(BeanMappingUtils.getTransientEntity(PointEntity.class,
                            collectionTagDto.getPoint().getId()));
                    collectionTagEntityList.add(collectionTag);
                } else {
                    if (outputPointNameMap.containsKey(collectionTagDto.getPoint().getName())) {
                        collectionTag.setPoint(outputPointNameMap.get(collectionTagDto.getPoint().getName()));
                        collectionTagEntityList.add(collectionTag);
                    }
                }
            }
        }
    }

    /**
     * Returns null, not an empty list, when the collection is missing or has no input-point list.
     */
    private List<PointDto> convertInputPointsToDtos(CollectionEntity collectionEntity) {
        List<PointDto> inputPointDtos = null;
        if (collectionEntity != null && collectionEntity.getInputPoints() != null) {
            inputPointDtos = pointService.convertToDtoList(collectionEntity.getInputPoints(), false);
        }
        return inputPointDtos;
    }

    /**
     * Overload without cached values; preventUnitConversion is forwarded to the output-point
     * conversion only.
     */
    public CollectionDto convertToDto(CollectionEntity collectionEntity, boolean getMinimalPointData, boolean preventUnitConversion) {
        return this.convertToDtoUsingCachedValues(collectionEntity, getMinimalPointData, null, preventUnitConversion);
    }

    /**
     * Most common overload: no cached values and normal unit conversion.
     */
    public CollectionDto convertToDto(CollectionEntity collectionEntity, boolean getMinimalPointData) {
        return this.convertToDtoUsingCachedValues(collectionEntity, getMinimalPointData, null, false);
    }

    /**
     * Keeps normal unit conversion while passing cached values on to the parent conversion.
     */
    public CollectionDto convertToDtoUsingCachedValues(CollectionEntity collectionEntity,
                                                       boolean getMinimalPointData,
                                                       CachedValuesDto cachedValues) {
        return this.convertToDtoUsingCachedValues(collectionEntity, getMinimalPointData, cachedValues, false);
    }

    /**
     * Full conversion: base fields, input and output points, one parent and the tags. A null
     * entity gives a null DTO, which the getters above rely on to signal "not found".
     */
    public CollectionDto convertToDtoUsingCachedValues(CollectionEntity collectionEntity,
                                                       boolean getMinimalPointData,
                                                       CachedValuesDto cachedValues,
                                                       boolean preventUnitConversion) {
        CollectionDto collectionDto = null;
        if (collectionEntity != null) {
            collectionDto = new CollectionDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(collectionEntity, collectionDto);
            collectionDto.setInputPoints(pointService.convertToDtoList(collectionEntity.getInputPoints(),
                    getMinimalPointData));
            collectionDto.setOutputPoints(pointService.convertToDtoList(collectionEntity.getOutputPoints(),
                    getMinimalPointData, preventUnitConversion));

            // Only the first non-null parent in the order device, circuit, rack, group, tenant is
            // copied. This differs from the device, rack, circuit order used by
            // updateNiagaraComponentInTransaction. The circuit branch is given null rather than
            // the cached values.
            if (collectionEntity.getDevice() != null) {
                collectionDto.setDevice(deviceService.convertToDtoUsingCachedValues(collectionEntity.getDevice(),
                        true, cachedValues));
            } else if (collectionEntity.getCircuit() != null) {
                collectionDto.setCircuit(circuitService.convertToDtoUsingCachedValues(collectionEntity.getCircuit(),
                        true, null));
            } else if (collectionEntity.getRack() != null) {
                collectionDto.setRack(rackService.convertToDtoUsingCachedValues(collectionEntity.getRack(),
                        true, cachedValues));
            } else if (collectionEntity.getGroup() != null) {
                collectionDto.setGroup(groupService.convertToDtoUsingCachedValues(collectionEntity.getGroup(),
                        true, cachedValues));
            } else if (collectionEntity.getTenant() != null) {
                collectionDto.setTenant(tenantService.convertToDtoUsingCachedValues(collectionEntity.getTenant(),
                        true, cachedValues));
            }

            // Tags are converted last; their points are always converted in minimal form
            // regardless of getMinimalPointData.
            collectionDto.setTaggedPoints(convertCollectionTagsToDto(collectionEntity.getTaggedPoints()));
        }
        return collectionDto;
    }

    /**
     * Returns null rather than an empty list when the entity has no tags.
     */
    private List<CollectionDto.CollectionTagDto> convertCollectionTagsToDto(List<CollectionTag> collectionTags) {

        List<CollectionDto.CollectionTagDto> collectionTagDtos = null;
        if (CollectionUtils.isNotEmpty(collectionTags)) {
            collectionTagDtos = new ArrayList<>();
            for (CollectionTag collectionTag : collectionTags) {
                CollectionDto.CollectionTagDto collectionTagDto = new CollectionDto.CollectionTagDto();
                collectionTagDto.setTagType(collectionTag.getTagType());
                collectionTagDto.setTag(collectionTag.getTag());
                collectionTagDto.setPoint(pointService.convertToDto(collectionTag.getPoint(), true));
                collectionTagDtos.add(collectionTagDto);
            }
        }

        return collectionTagDtos;
    }

    /**
     * Checks a DTO before it is merged. Output points are checked first, and their names and ids
     * are collected for the later checks. Input points must have ids that are unique, that do not
     * name one of the DTO's own output points, and that exist in the database. Each tag needs a
     * type, a value and a point given by an existing id or by an output-point name. A null DTO
     * passes.
     */
    private void validateCreateUpdate(CollectionDto collectionDto, CollectionEntity collectionEntity,
                                      EntityManager em) {
        if (collectionDto == null) {
            return;
        }

        // Existing output points are indexed by id so each DTO point is validated against its
        // stored form; a point with no stored match is passed with a null entity.
        Map<String, PointEntity> pointIdMap =
                (Map<String, PointEntity>) BeanMappingUtils.getIdEntityMap(collectionEntity.getOutputPoints());

        Map<String, PointDto> outputPointDtoMap = new HashMap<>();
        Set<String> outputPointNames = new HashSet<>();

        if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
            for (PointDto outputPointDto : collectionDto.getOutputPoints()) {
                pointService.validateCreateUpdate(outputPointDto, pointIdMap.get(outputPointDto.getId()), em);

                // Output names must be unique within the DTO itself; this set is reused below to
                // resolve tags that give only a point name.
                if (!outputPointNames.add(outputPointDto.getName())) {
                    throw new InvalidParameterException(MessageKeys.COLLECTION_DUPLICATE_POINT_NAME
                            , outputPointDto.getName());
                }

                if (!StringUtils.isNullOrBlank(outputPointDto.getId())) {
                    outputPointDtoMap.put(outputPointDto.getId(), outputPointDto);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(collectionDto.getInputPoints())) {
            Set<String> inputPointIds = new HashSet<>();
            for (PointDto inputPointDto : collectionDto.getInputPoints()) {
                // Only a null id is rejected here; a blank id goes on to the duplicate and
                // existence checks.
                if (inputPointDto.getId() == null) {
                    throw new InvalidParameterException(MessageKeys.COLLECTION_MISSING_POINT_ID);
                }

                if (!inputPointIds.add(inputPointDto.getId())) {
                    throw new InvalidParameterException(MessageKeys.COLLECTION_DUPLICATE_POINT_ID
                            , inputPointDto.getId());
                }

                // An id listed both as an input and as one of the DTO's output points is rejected;
                // for example, output {id "p1", name "Power"} with input {id "p1"} fails with
                // COLLECTION_INPUT_REFERS_OUTPUT.
                if (outputPointDtoMap.containsKey(inputPointDto.getId())) {
                    throw new InvalidParameterException(MessageKeys.COLLECTION_INPUT_REFERS_OUTPUT
                            , inputPointDto.getId());
                }

                if (!pointService.pointExistsInTransaction(inputPointDto.getId(), em)) {
                    throw new EntityNotFoundException("Collection input point with the ID '" + inputPointDto.getId() + "' was not " +
                            "found.");
                }
            }
        }

        if (CollectionUtils.isNotEmpty(collectionDto.getTaggedPoints())) {
            for (CollectionDto.CollectionTagDto collectionTagDto : collectionDto.getTaggedPoints()) {
                if (collectionTagDto.getTagType() == null) {
                    throw new InvalidParameterException(MessageKeys.COLLECTION_TAG_MISSING_TYPE);
                }
                if (StringUtils.isNullOrBlank(collectionTagDto.getTag())) {
                    throw new InvalidParameterException(MessageKeys.COLLECTION_TAG_MISSING_VALUE);
                }

                if (collectionTagDto.getPoint() == null) {
                    throw new InvalidParameterException(MessageKeys.COLLECTION_TAG_MISSING_POINT
                            , collectionTagDto.getTag());
                }

                // A tag's point must carry at least one of id or name; when both are present, the
                // id wins and the name is ignored.
                if (StringUtils.isNullOrBlank(collectionTagDto.getPoint().getId()) &&
                        StringUtils.isNullOrBlank(collectionTagDto.getPoint().getName())) {
                    throw new InvalidParameterException(MessageKeys.COLLECTION_TAG_MISSING_POINT
                            , collectionTagDto.getTag());
                }

                if (!StringUtils.isNullOrBlank(collectionTagDto.getPoint().getId())) {
                    if (!pointService.pointExistsInTransaction(collectionTagDto.getPoint().getId(), em)) {
                        throw new InvalidParameterException(MessageKeys.POINT_ID_NOT_FOUND
                                , collectionTagDto.getPoint().getId());
                    }
                } else {
                    // Name-only tags must match an output name from this DTO, mirroring how the
                    // merge binds them to the rebuilt output points.
                    if (!outputPointNames.contains(collectionTagDto.getPoint().getName())) {
                        throw new InvalidParameterException(MessageKeys.POINT_NAME_NOT_FOUND
                                , collectionTagDto.getPoint().getName());
                    }
                }
            }
        }
    }

    /**
     * Checks the inputs and that the collection exists, then delegates the evaluation to the
     * Niagara service with the type's enum name. Precision defaults to 1 when null. The collection
     * is loaded only for this existence check.
     */
    public FormulaTestResultDto testCollectionFormula(String collectionId, String pointId, String formula,
                                                      PointType type, Integer precision) {
        if (StringUtils.isNullOrBlank(formula)) {
            throw new InvalidParameterException(MessageKeys.FORMULA_NULL_DEFINITION);
        } else if (type == null) {
            throw new InvalidParameterException(MessageKeys.FORMULA_MISSING_TYPE);
        }

        CollectionDto collection = this.getCollection(collectionId, true);
        if (collection == null) {
            throw new InvalidParameterException(MessageKeys.COLLECTION_NOT_FOUND, collectionId);
        }

        precision = precision != null ? precision : 1;
        return niagaraComponentService.testComponentFormula(
                collectionId, pointId, formula, type.name(), precision);
    }

    /**
     * Maps tag value to point entity for one tag type; a null type gives an empty map.
     * Collectors.toMap throws IllegalStateException if two tags of that type share the same tag
     * value.
     */
    public Map<String, PointEntity> getCollectionTagPointEntityMap(CollectionEntity collectionEntity, CollectionTagType tagType) {

        Map<String, PointEntity> taggedPointMap = new HashMap<>();
        if (tagType != null && CollectionUtils.isNotEmpty(collectionEntity.getTaggedPoints())) {
            taggedPointMap = collectionEntity.getTaggedPoints().stream()
                    .filter(tag -> tag.getTagType().equals(tagType))
                    .collect(Collectors.toMap(CollectionTag::getTag, CollectionTag::getPoint));
        }

        return taggedPointMap;
    }

    /**
     * Single-type form of getCollectionsTagPointMap; the cached values argument is not passed on.
     */
    public Map<String, PointDto> getCollectionTagPointMap(CollectionEntity collectionEntity,
                                                          CollectionTagType tagType,
                                                          boolean getMinimalData,
                                                          CachedValuesDto cachedValues) {
        return this.getCollectionsTagPointMap(collectionEntity, Collections.singleton(tagType),
                getMinimalData);
    }

    /**
     * Maps tag value to converted point DTO for every tag whose type is in the set. When two
     * matching tags share a value, the later one in the list overwrites the earlier. Points are
     * converted without cached values.
     */
    public Map<String, PointDto> getCollectionsTagPointMap(CollectionEntity collectionEntity,
                                                           Set<CollectionTagType> tagsType, boolean getMinimalData) {
        Map<String, PointDto> taggedPointDtoMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(tagsType) &&
                CollectionUtils.isNotEmpty(collectionEntity.getTaggedPoints())) {
            for (CollectionTag collectionTag : collectionEntity.getTaggedPoints()) {
                if (tagsType.contains(collectionTag.getTagType())) {
                    taggedPointDtoMap.put(collectionTag.getTag(),
                            pointService.convertToDtoUsingCachedValues(collectionTag.getPoint(), getMinimalData, null));
                }
            }
        }

        return taggedPointDtoMap;
    }

    /**
     * DTO-side lookup for one tag type, returning the tag's point DTOs as stored; later duplicates
     * of a tag value overwrite earlier ones, and a null type gives an empty map.
     */
    public Map<String, PointDto> getCollectionTagPointMap(CollectionDto collectionDto, CollectionTagType tagType) {

        Map<String, PointDto> taggedPointEntityMap = new HashMap<>();
        if (tagType != null && CollectionUtils.isNotEmpty(collectionDto.getTaggedPoints())) {
            for (CollectionDto.CollectionTagDto collectionTag : collectionDto.getTaggedPoints()) {
                if (tagType == collectionTag.getTagType()) {
                    taggedPointEntityMap.put(collectionTag.getTag(), collectionTag.getPoint());
                }
            }
        }

        return taggedPointEntityMap;
    }

    /**
     * Sets the collection's KPI tags to the given points, named from KpiTag KPI1 to KPI3. Null
     * arguments are skipped, and every existing KPI tag is removed first, so passing three nulls
     * clears all KPI tags.
     */
    public void tagKpiPointEntities(CollectionEntity collection,
                                       PointEntity kpi1,
                                       PointEntity kpi2,
                                       PointEntity kpi3) {

        List<CollectionTag> kpiTags = new ArrayList<>();

        if (kpi1 != null) {
            kpiTags.add(createCollectionTagEntity(CollectionTagType.KPI, kpi1, KpiTag.KPI1.name()));
        }

        if (kpi2 != null) {
            kpiTags.add(createCollectionTagEntity(CollectionTagType.KPI, kpi2, KpiTag.KPI2.name()));
        }

        if (kpi3 != null) {
            kpiTags.add(createCollectionTagEntity(CollectionTagType.KPI, kpi3, KpiTag.KPI3.name()));
        }

        replaceCollectionTagsByType(collection, CollectionTagType.KPI, kpiTags);
    }

    /**
     * DTO-based counterpart of tagKpiPointEntities. Each tag's point is an id-only PointEntity,
     * and the KPI tags are replaced even when all three points are null, which clears them.
     */
    public void convertPointDtosToCollectionKpiEntities(CollectionEntity collectionEntity,
                                                        PointDto kpiPoint1,
                                                        PointDto kpiPoint2,
                                                        PointDto kpiPoint3) {

        List<CollectionTag> kpiCollectionTags = new ArrayList<>();

        if (kpiPoint1 != null || kpiPoint2 != null || kpiPoint3 != null) {

            if (kpiPoint1 != null) {
                kpiCollectionTags.add(convertPointDtoToCollectionTagEntity(CollectionTagType.KPI,
                        KpiTag.KPI1.name(), kpiPoint1));
            }

            if (kpiPoint2 != null) {
                kpiCollectionTags.add(convertPointDtoToCollectionTagEntity(CollectionTagType.KPI,
                        KpiTag.KPI2.name(), kpiPoint2));
            }

            if (kpiPoint3 != null) {
                kpiCollectionTags.add(convertPointDtoToCollectionTagEntity(CollectionTagType.KPI,
                        KpiTag.KPI3.name(), kpiPoint3));
            }

        }

        replaceCollectionTagsByType(collectionEntity, CollectionTagType.KPI, kpiCollectionTags);
    }

    /**
     * Removes all tags of the given type and appends the non-null replacements. Tags of other
     * types keep their order. The list is always written back, so a collection with no tags ends
     * up with a non-null list.
     */
    public void replaceCollectionTagsByType(
            CollectionEntity collectionEntity, CollectionTagType tagType,
            List<CollectionTag> collectionTags) {
        List<CollectionTag> collectionTagList = collectionEntity.getTaggedPoints() != null ?
                collectionEntity.getTaggedPoints() : new ArrayList<>();
        collectionTagList.removeIf(collectionTag -> tagType == collectionTag.getTagType());

        if (CollectionUtils.isNotEmpty(collectionTags)) {
            for (CollectionTag item : collectionTags) {
                if (item != null) {
                    collectionTagList.add(item);
                }
            }
        }

        collectionEntity.setTaggedPoints(collectionTagList);
    }

    /**
     * Unlike the entity form, the list is set on the DTO only when replacements are given. A DTO
     * with a null tag list and no replacements therefore stays null, while an existing list is
     * still emptied of that type in place. It also removes nulls from the caller's replacement
     * list.
     */
    void replaceCollectionTagsByType(
            CollectionDto collectionDto, CollectionTagType tagType,
            List<CollectionDto.CollectionTagDto> collectionTagDtos) {
        List<CollectionDto.CollectionTagDto> collectionTagList = collectionDto.getTaggedPoints() != null ?
                collectionDto.getTaggedPoints() : new ArrayList<>();
        collectionTagList.removeIf(collectionTag -> tagType == collectionTag.getTagType());
        if (CollectionUtils.isNotEmpty(collectionTagDtos)) {
            collectionDto.setTaggedPoints(collectionTagList);
            collectionTagDtos.removeIf(Objects::isNull);
            collectionTagList.addAll(collectionTagDtos);
        }
    }

    /**
     * Builds an unsaved tag whose point is a new PointEntity carrying only the DTO's id; the point
     * is not loaded. Returns null for a blank tag or a null point, which
     * replaceCollectionTagsByType then skips.
     */
    public CollectionTag convertPointDtoToCollectionTagEntity(CollectionTagType tagType, String tag,
                                                               PointDto pointDto) {
        CollectionTag collectionTag = null;
        if (!StringUtils.isNullOrBlank(tag) && pointDto != null) {
            collectionTag = new CollectionTag();
            collectionTag.setTagType(tagType);
            collectionTag.setTag(tag);
            collectionTag.setPoint(new PointEntity());
            collectionTag.getPoint().setId(pointDto.getId());
        }

        return collectionTag;
    }

    /**
     * Plain DAO save of an already merged entity: no version check, no validation and no Niagara
     * push.
     */
    public void updateCollectionInTransaction(CollectionEntity collectionEntity, EntityManager em) {
        hibernateCollectionDao.update(collectionEntity, em);
    }

    /**
     * Pure factory; the given point DTO is stored by reference, not copied.
     */
    public CollectionDto.CollectionTagDto

    createCollectionTagDto(CollectionTagType tagType, PointDto pointDto, String tag) {
        CollectionDto.CollectionTagDto collectionTagDto = new CollectionDto.CollectionTagDto();
        collectionTagDto.setTagType(tagType);
        collectionTagDto.setTag(tag);
        collectionTagDto.setPoint(pointDto);
        return collectionTagDto;
    }

    /**
     * Package-private entity counterpart of createCollectionTagDto, used to build the KPI tags.
     */
    CollectionTag createCollectionTagEntity(CollectionTagType tagType, PointEntity point, String tag) {

        CollectionTag collectionTag = new CollectionTag();
        collectionTag.setPoint(point);
        collectionTag.setTag(tag);
        collectionTag.setTagType(tagType);

        return collectionTag;
    }

    /**
     * Creates a numeric system point and appends it both as a tag and as an output point to the
     * caller's lists, which are modified in place. The same DTO instance ends up in both lists, so
     * later edits to the returned point show in each.
     */
    public PointDto createTaggedSystemPoint(String formula,
                                            String pointName,
                                            String tagName,
                                            List<CollectionDto.CollectionTagDto> tags,
                                            List<PointDto> outputPoints,
                                            CollectionTagType tagType) {
        PointDto taggedPoint = pointService.createSystemPointDto(pointName, formula, PointType.NUMERIC);

        tags.add(createCollectionTagDto(tagType, taggedPoint, tagName));
        outputPoints.add(taggedPoint);

        return taggedPoint;
    }
}
