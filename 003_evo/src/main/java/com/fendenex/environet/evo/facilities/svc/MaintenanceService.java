package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraMaintenanceDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupableItemDto;
import com.fendenex.environet.evo.groups.svc.GroupableItemService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.Query.QueryEQFilter;
import com.fendenex.environet.evo.query.Query.QueryFilter;
import com.fendenex.environet.evo.query.Query.QueryGroupFilter;
import com.fendenex.environet.evo.query.Query.QueryGroupFilter.QueryGroupJunction;
import com.fendenex.environet.evo.query.Query.QueryLTFilter;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Service for maintenance events held in the niagara module; after each read or write it fills in
 * the stations covered by each event's collections.
 */
@Service
@AllArgsConstructor
public class MaintenanceService {

    private final GroupableItemService groupableItemService;

    private final NiagaraMaintenanceDao niagaraMaintenanceDao;

    /**
     * Marked lazy so the collection service is only resolved on first use, which lets the two
     * services be created even when they depend on each other.
     */
    @Lazy
    private final CollectionService collectionService;

    public QueryResult<MaintenanceEventDto> getMaintenanceEvents(Query query) {

        QueryResult<MaintenanceEventDto> maintenanceEventDtoQueryResult;

        maintenanceEventDtoQueryResult = niagaraMaintenanceDao.getMaintenanceEvents(query );

        // When the niagara back-end returns no result the events are not expanded, so callers must
        // not rely on maintenance items being set on that path.
        if (maintenanceEventDtoQueryResult != null) {
            expandMaintenanceEventComponents(maintenanceEventDtoQueryResult.getResults());
            return maintenanceEventDtoQueryResult;
        }

        // no result from the niagara back-end; fall back to running the query without a source list
        return Query.executeQuery(query, null );

    }

    public MaintenanceEventDto getMaintenanceEvent(String maintenanceEventUuid) {

        // Attempt to get the niagara maintenance event
        MaintenanceEventDto maintenanceEventDto =
                niagaraMaintenanceDao.getMaintenanceEvent(maintenanceEventUuid);

        // The event is wrapped in a one-element list so single and batch reads share one expansion
        // path; a null event would fail inside the expansion loop.
        expandMaintenanceEventComponents(Collections.singletonList(maintenanceEventDto));

        return maintenanceEventDto;

    }

    public MaintenanceEventDto createMaintenanceEvent(MaintenanceEventDto maintenanceEventDto) {
        if (maintenanceEventDto == null) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        }

        // Attempt to create the maintenance event in the niagara module and map the result back
        // to our DTO in case niagara has made changes to it
        maintenanceEventDto = niagaraMaintenanceDao.createMaintenanceEvent(maintenanceEventDto);

        // now get the objects represented by the added collection ID's
        expandMaintenanceEventComponents(Collections.singletonList(maintenanceEventDto));

        return maintenanceEventDto;
    }

    public MaintenanceEventDto updateMaintenanceEvent(MaintenanceEventDto maintenanceEventDto,
                                                      String uuid) {

        // Attempt to update the maintenance event in the niagara module and map the result back
        // to our DTO in case niagara has made changes to it
        MaintenanceEventDto updatedMaintenanceEventDto =
                niagaraMaintenanceDao.updateMaintenanceEvent(maintenanceEventDto, uuid);

        // now get the objects represented by the added collection ID's
        expandMaintenanceEventComponents(Collections.singletonList(updatedMaintenanceEventDto));

        return updatedMaintenanceEventDto;

    }

    /**
     * This method will set all Active maintenance events with scheduledEnd dates prior to the current time
     * to completed
     */
    public BatchResultDto cleanupMaintenanceEvents() {
        // Together these select events still ACTIVE whose scheduledEnd is earlier than the moment
        // this method runs.
        QueryFilter stateFilter = new QueryEQFilter("state", MaintenanceEventDto.State.ACTIVE);
        QueryFilter typeFilter = new QueryLTFilter("scheduledEnd", new Date() );
        QueryFilter grouping = new QueryGroupFilter(QueryGroupJunction.AND, stateFilter, typeFilter);
        Query query = new Query();
        query.setFilter(grouping);

        // Only the state is set on the template, so the batch update is expected to change that
        // field alone on each matching event.
        MaintenanceEventDto templateDto = new MaintenanceEventDto();
        templateDto.setState(MaintenanceEventDto.State.COMPLETE.displayName());
        return niagaraMaintenanceDao.updateMaintenanceEvents(query, templateDto);
    }

    /**
     * No null filter check is made here, unlike the batch delete, so the template reaches every
     * event the query matches.
     */
    public BatchResultDto updateMaintenanceEvents(MaintenanceEventDto maintenanceEventDto,
                                                      Query query) {

        // Apply the template to all maintenance events matching the query in the niagara module
        return niagaraMaintenanceDao.updateMaintenanceEvents(query, maintenanceEventDto);
    }

    public void deleteMaintenanceEvent(String maintenanceEventUuid) {
        // A blank or whitespace-only uuid is rejected here, before the niagara module is called.
        if (maintenanceEventUuid == null || maintenanceEventUuid.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_MISSING_UUID);
        }

        niagaraMaintenanceDao.deleteMaintenanceEvent(maintenanceEventUuid);
    }

    public BatchResultDto deleteMaintenanceEvents(Query query) {
        // we need to do a sanity check here to prevent the inadvertent mass delete of all objects
        // of this type which could occur if the filter was accidentally null, so we make sure
        // that the filter is NOT null
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        return niagaraMaintenanceDao.deleteMaintenanceEvents(query);

    }

    /**
     * This method will query the collection service, retrieve the collection definition(s)
     * and return the fully expanded MaintenanceEventDto(s) which have a list of GroupableItemDto's
     * that represent all or each containing station(s) of the collection(s)
     *
     */
    private void expandMaintenanceEventComponents(List<MaintenanceEventDto> maintenanceEventDtos) {

        // get all of the collection ID's from the events
        Set<String> collectionIds = new HashSet<>();
        // An empty or null list skips both steps, so no collection lookup is made.
        if (CollectionUtils.isNotEmpty(maintenanceEventDtos)) {
            for (MaintenanceEventDto maintenanceEventDto : maintenanceEventDtos) {
                // Events without collection ids add nothing, but they are still expanded below
                // with a null id list.
                if (maintenanceEventDto.getCollectionIds() != null) {
                    collectionIds.addAll(maintenanceEventDto.getCollectionIds());
                }
            }
        }

        // now get the collections represented by the maintenance event
        if (CollectionUtils.isNotEmpty(maintenanceEventDtos)) {
            // All collections are fetched in one call using the union of ids from every event, so
            // a collection shared by events is requested only once.
            Map<String, CollectionDto> collectionDtoMap =
                    collectionService.getCollectionsByIDs(collectionIds);

            // finally we expand the collections into a list of groupable items (stations)
            for (MaintenanceEventDto maintenanceEventDto : maintenanceEventDtos) {
                List<GroupableItemDto> groupableItemDtos = groupableItemService
                        .expandCollectionListIntoGroupableItems(maintenanceEventDto.getCollectionIds(),
                                collectionDtoMap);
                // This overwrites any maintenance items already on the event with the freshly
                // expanded stations.
                maintenanceEventDto.setMaintenanceItems(groupableItemDtos);
            }
        }

    }

}
