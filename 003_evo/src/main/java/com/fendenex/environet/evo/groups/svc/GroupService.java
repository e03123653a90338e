package com.fendenex.environet.evo.groups.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CachedValueService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.GroupCsvParser;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.facilities.svc.LocationService;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentBuilder;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.groups.data.HibernateGroupDao;
import com.fendenex.environet.evo.groups.data.HibernateGroupViewSetDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.groups.data.entity.GroupViewSetEntity;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.fendenex.environet.evo.locale.svc.LocaleService.formatMessage;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.convertBaseEntityToBaseDto;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.getIdsFromBaseDtoList;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.getIdsFromBaseIdentifierEntityList;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.getTransientEntity;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.setDefaultCreatedFields;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.setDefaultUpdatedFields;
import static com.fendenex.environet.evo.svc.OptimisticLockingHelper.validateVersion;

@Service
public class GroupService {

    private final GroupCsvParser groupCsvParser;
    private final HibernateGroupDao hibernateGroupDao;
    private final HibernateGroupViewSetDao hibernateGroupViewSetDao;

    private final NiagaraComponentService niagaraComponentService;
    private final TemplateChangesService templateChangesSvc;
    @Lazy
    private final CollectionService collectionService;
    @Lazy
    private final ContactService contactService;
    @Lazy
    private final DashboardService dashboardService;
    @Lazy
    private final DeviceService deviceService;
    @Lazy
    private final GroupableItemService groupableItemService;
    @Lazy
    private final LocationService locationService;
    @Lazy
    private final RackService rackService;
    @Lazy
    private final TenantService tenantService;

    private final ConfigurationService configurationService;


    /**
     * Taken from the shared singleton rather than injected.
     */
    private final CachedValueService cachedValueService = CachedValueService.getInstance();
    /**
     * Names matching this are rejected in validateCreateUpdate. "/" is the separator in
     * buildGroupPath and in CSV import paths, so a name containing it would break path lookups.
     */
    private static final String ILLEGAL_CHARACTERS = ".*[/;].*";

    public GroupService(GroupCsvParser groupCsvParser, HibernateGroupDao hibernateGroupDao,
            HibernateGroupViewSetDao hibernateGroupViewSetDao, NiagaraComponentService niagaraComponentService,
            TemplateChangesService templateChangesSvc, @Lazy CollectionService collectionService,
            @Lazy ContactService contactService, @Lazy DashboardService dashboardService,
            @Lazy DeviceService deviceService, @Lazy GroupableItemService groupableItemService,
            @Lazy LocationService locationService, @Lazy RackService rackService, @Lazy TenantService tenantService,
            ConfigurationService configurationService) {
        this.groupCsvParser = groupCsvParser;
        this.hibernateGroupDao = hibernateGroupDao;
        this.hibernateGroupViewSetDao = hibernateGroupViewSetDao;
        this.niagaraComponentService = niagaraComponentService;
        this.templateChangesSvc = templateChangesSvc;
        this.collectionService = collectionService;
        this.contactService = contactService;
        this.dashboardService = dashboardService;
        this.deviceService = deviceService;
        this.groupableItemService = groupableItemService;
        this.locationService = locationService;
        this.rackService = rackService;
        this.tenantService = tenantService;
        this.configurationService = configurationService;
    }

    public boolean groupExists(String groupId) {
        return HibernateTransactionManager.executeAndReturn(em -> groupExistsInTransaction(groupId, em));
    }

    public boolean groupExistsInTransaction(String groupId, EntityManager em) {
        return hibernateGroupDao.existsById(groupId, em);
    }

    public GroupDto createGroup(GroupDto groupDto) {
        String groupId;
        // Create, update, delete and import all lock this instance, so two requests cannot both
        // set a default root group or both renumber root groups at once.
        synchronized(this) {
            // synchronized ensures only one insert of a default root group can occur at a time
            // Note that this is done in all these because there may be a request to update the default root
            // group in a separate update.
            groupId = HibernateTransactionManager.executeAndReturn(em -> {

                // Validate before saving
                validateCreateUpdate(groupDto, null, em);

                // Default and order adjustments run in the same transaction as the insert, before
                // the DTO is converted, because both can change the DTO's defaultRootGroup and
                // rootGroupOrder.
                if (isRootGroup(groupDto)) {
                    manageDefaultRootGroup(groupDto, em);
                    manageRootGroupOrder(groupDto, em);
                }

                // create the group
                GroupEntity groupEntity = convertToNewEntity(groupDto);
                hibernateGroupDao.create(groupEntity, em);
                if (groupEntity.getParentGroup() != null) {
                    // The parent was set as a transient id-only entity. Reloading it gives
                    // buildGroupPath the parent's name and ancestors for the component path.
                    groupEntity.setParentGroup(hibernateGroupDao.findById(groupEntity.getParentGroup().getId(), em));
                }
                niagaraComponentService.createNiagaraComponent(convertToNiagaraComponentDto(groupEntity));
                return groupEntity.getId();
            });

        }
        // Read again in a new transaction after commit, so the result reflects the stored state,
        // including the reordering above.
        return getGroup(groupId);
    }

    public QueryResult<GroupDto> getGroups(Query query) {
        List<GroupDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<GroupEntity> groupEntityList = hibernateGroupDao.getAllGroups(em);
            List<GroupDto> groupDtoList = new ArrayList<>();
            if (groupEntityList != null && !groupEntityList.isEmpty()) {
                boolean isMultiserverNOTEnabled = !configurationService.getConfiguration().isMultiServerEnabled();
                for (GroupEntity groupEntity : groupEntityList) {
                    // If multiserver is not enabled but we found a group with ID "multiserver", skip it
                    // this group is used for other purposes and should NOT generally be exposed
                    if(isMultiserverNOTEnabled && groupEntity.getId().equals("multiserver")) {
                        continue;
                    }
                    groupDtoList.add(convertToDtoUsingCachedValues(groupEntity, false, null));
                }
            }

            return groupDtoList;
        });
        return Query.executeQuery(query, dtos);
    }

    public GroupDto getGroup(String id) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            GroupDto groupDto = null;
            GroupEntity groupEntity = hibernateGroupDao.findById(id, em);
            if (groupEntity != null) {
                if (groupEntity.getRootGroup() != null) {
                    // Loads the whole board tree in this transaction so that ancestors and
                    // descendants can be read during conversion.
                    hibernateGroupDao.loadRootGroupTree(groupEntity.getRootGroup().getId(), em);
                }
                groupDto = convertToDto(groupEntity, false);
            }
            return groupDto;
        });
    }

    public GroupDto getDefaultRootGroup() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            GroupDto groupDto = null;
            GroupEntity groupEntity = hibernateGroupDao.findDefaultRootGroup(em);
            if (groupEntity != null) {
                groupDto = convertToDto(groupEntity, false);
            }
            return groupDto;
        });
    }

    /**
     * Returns the default root group ID, or NULL if no default exists
     */
    public String getDefaultRootGroupId() {
        GroupEntity groupEntity = HibernateTransactionManager.executeAndReturn(hibernateGroupDao::findDefaultRootGroup);
        if (groupEntity == null) {
            return null;
        }
        return groupEntity.getId();
    }

    public GroupDto updateGroup(GroupDto groupDto) {
        synchronized(this) {
            HibernateTransactionManager.execute(em -> {
                GroupEntity groupEntity = hibernateGroupDao.findById(groupDto.getId(), em);
                if (groupEntity == null) {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, groupDto.getId());
                }
                // Validate before updating.
                validateCreateUpdate(groupDto, groupEntity, em);

                if (isRootGroup(groupDto)) {
                    // Default and order handling run only when those values change, so an
                    // unrelated edit never renumbers root groups.
                    if (!Objects.equals(groupEntity.getDefaultRootGroup(), groupDto.getDefaultRootGroup())) {
                        manageDefaultRootGroup(groupDto, em);
                    }
                    if (!Objects.equals(groupEntity.getRootGroupOrder(), groupDto.getRootGroupOrder())) {
                        manageRootGroupOrder(groupDto, em);
                    }
                }

                // The niagara patch flag should be determined prior to converting the dto to an entity
                boolean isComponentPatchNeeded = isNiagaraComponentPatchNeeded(groupDto, groupEntity);

                // update the group
                convertToExistingEntity(groupDto, groupEntity);
                hibernateGroupDao.update(groupEntity, em);
                if (groupEntity.getParentGroup() != null) {
                    groupEntity.setParentGroup(hibernateGroupDao.findById(groupEntity.getParentGroup().getId(), em));
                }

                // If this is the default multiserver group, no-op in this section
                if(!groupEntity.getId().equals("multiserver")) {
                    // Update Niagara component
                    niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponentDto(groupEntity));

                    // Update niagara components, if necessary
                    // a patch flag should be provided when
                    //    -a group name has changed and the group has nested groups or
                    //    -the group has been moved from its previous parent group
                    if(isComponentPatchNeeded) {
                        patchAssociatedNiagaraComponents(groupEntity);
                    }
                }
            });
        }
        return getGroup(groupDto.getId());
    }

    private void manageDefaultRootGroup(GroupDto groupDto, EntityManager em) {
        // A null DTO means a default root group was just deleted, and the first remaining root
        // group is promoted. If no root groups remain, there is no default.
        if (groupDto == null) {
            // called by delete to ensure there is still a default group
            GroupEntity rootGroupToBeDefault = hibernateGroupDao.findFirstRootGroup(em);
            if (rootGroupToBeDefault != null) {
                rootGroupToBeDefault.setDefaultRootGroup(true);
                hibernateGroupDao.update(rootGroupToBeDefault, em);
            }
        } else if (Boolean.TRUE.equals(groupDto.getDefaultRootGroup())) {
            // clear the flag on the previous default root group
            GroupEntity currentDefaultRootGroup = hibernateGroupDao.findDefaultRootGroup(em);
            // Re-saving the current default as default leaves it unchanged.
            if (currentDefaultRootGroup != null && !currentDefaultRootGroup.getId().equals(groupDto.getId())) {
                currentDefaultRootGroup.setDefaultRootGroup(false);
                hibernateGroupDao.update(currentDefaultRootGroup, em);
            }
        } else {
            GroupEntity currentDefaultRootGroup = hibernateGroupDao.findDefaultRootGroup(em);
            // When no default exists, the group being saved becomes the default, so the first root
            // group is always the default.
            if (currentDefaultRootGroup == null) {
                groupDto.setDefaultRootGroup(true);
            } else if (currentDefaultRootGroup.getId().equals(groupDto.getId())) {
                // The current default cannot be unset directly. Another root group must be made
                // default instead, which clears this one.
                throw new InvalidParameterException(MessageKeys.GROUP_DEFAULT_ROOT_GROUP_UNSET);
            }
        }
    }

    private void manageRootGroupOrder(GroupDto groupDto, EntityManager em) {
        // With no requested order, no root group is renumbered.
        if (groupDto.getRootGroupOrder() == null) return;

        // All root groups must be re-ordered and updated
        List<GroupEntity> rootGroups = hibernateGroupDao.findRootGroups(em);

        // Any root group without an ordering is sorted near the MAXIMUM integer value.  They are
        // numbered from highest to lowest so each of them still gets a distinct position.
        List<Integer> rootGroupPositions = new ArrayList<>();
        Map<Integer, GroupEntity> existingRootPositionMap = new HashMap<>();
        int nullValue = Integer.MAX_VALUE;
        for (GroupEntity groupEntity: rootGroups) {
            // Skip the group that is being ordered, it is inserted separately below
            if (groupEntity.getId().equals(groupDto.getId())) continue;
            Integer rootGroupOrder = groupEntity.getRootGroupOrder();
            if (rootGroupOrder == null) {
                // Unordered root groups get distinct keys counting down from Integer.MAX_VALUE.
                // This keeps them from overwriting each other in existingRootPositionMap, and they
                // sort after every explicit order. For example, two unordered groups get MAX_VALUE
                // and MAX_VALUE-1.
                rootGroupOrder = nullValue--;
            }
            rootGroupPositions.add(rootGroupOrder);
            existingRootPositionMap.put(rootGroupOrder, groupEntity);

        }
        // Sort all the existing positions
        rootGroupPositions.sort(Integer::compareTo);

        // Insert the current group into the list of root groups as a null marker.  When we find it later we set
        // the order in the DTO.  The order of every group is then re-set to its zero-based index in the list.
        // The position in the list is the minimum of size and position.
        int dtoOrder = Math.min(rootGroupPositions.size(), Math.max(0, groupDto.getRootGroupOrder()));
        // The null marks where the group being ordered goes. After this, each list index becomes
        // the new zero-based order. For example, with [2, 5, 9] and a request of 1, the list
        // becomes [2, null, 5, 9] and the orders become 0, 1, 2, 3.
        rootGroupPositions.add(dtoOrder, null);

        // iterate through the positions to make sure all are zero-indexed and any new or changed values are updated
        for (int i = 0; i < rootGroupPositions.size(); i++) {
            Integer position = rootGroupPositions.get(i);

            if (position == null) {
                // We found the group DTO so we can update it and move on - the DAO call is not needed as this DTO
                // will be saved by another method call.
                groupDto.setRootGroupOrder(i);
            } else {
                GroupEntity groupEntity = existingRootPositionMap.get(position);
                // The initial list will only have cross referenced entities, only update what we can find
                if (groupEntity != null && (groupEntity.getRootGroupOrder() == null || i != groupEntity.getRootGroupOrder()) ) {
                    //the entity's position is different, update it
                    groupEntity.setRootGroupOrder(i);
                    hibernateGroupDao.update(groupEntity, em);
                }
            }
        }

    }

    /**
     * Determine if patch is needed based on changes to name or parent group.
     * @param groupDto the detailed group dto with updates
     * @param groupEntity the current group entity
     * @return returns true if the niagara component must be patched for nested groups
     */
    private boolean isNiagaraComponentPatchNeeded(GroupDto groupDto, GroupEntity groupEntity) {
        // Without child groups no nested component paths depend on this group, so only the group's
        // own component is updated.
        if(groupDto == null || groupEntity == null || CollectionUtils.isEmpty(groupEntity.getChildGroups())) {
            // A patch is not needed when
            //  -either parameter is null or
            //  -there are no child groups nested under the current group
            return false;
        }
        // if the name has changed, a patch should be performed
        if(!groupDto.getName().equals(groupEntity.getName())) {
            return true;
        }
        // if a group has been moved from its previous parent group, a patch should be performed
        return groupDto.getParentGroup() != null && !groupDto.getParentGroup().getId().equals(groupEntity.getParentGroup().getId());
    }

    /**
     * Patch all nested group's niagara components.
     * @param groupEntity current group from database
     */
    private void patchAssociatedNiagaraComponents(GroupEntity groupEntity) {
        List<NiagaraComponentDto> componentsToPatch = new ArrayList<>();
        // find nested groups and add to the list of components needed to be updated
        List<GroupEntity> descendantGroupEntities = getGroupEntityDescendants(groupEntity.getChildGroups());
        for(GroupEntity descendantGroupEntity : descendantGroupEntities){
            NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDto(descendantGroupEntity);
            // Inputs and outputs are cleared so the patch changes only component identity and
            // path, not points.
            niagaraComponentDto.setInputPoints(null);
            niagaraComponentDto.setOutputPoints(null);
            componentsToPatch.add(niagaraComponentDto);
        }
        // patch all of the nested groups
        niagaraComponentService.patchNiagaraComponents(componentsToPatch);
    }

    public synchronized void deleteGroup(String id) {
        HibernateTransactionManager.execute(em -> {
            GroupEntity groupEntity = hibernateGroupDao.findById(id, em);
            if (groupEntity != null) {
                // The synchronized access ensures that a new default will be created automatically before or after this
                // delete, but not during it.
                Boolean wasDefaultRootGroup = groupEntity.getDefaultRootGroup();
                // A group is a root group when it has no root group of its own.
                boolean isRootGroup = groupEntity.getRootGroup() == null;

                // delete dashboard for group
                DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(DashboardService.DashboardAssociationType.GROUP, groupEntity.getId());
                if (dashboardDto != null) {
                    dashboardService.deleteDashboardInTransaction(dashboardDto.getId(), em);
                }

                // delete view set for group
                GroupViewSetEntity viewSet = hibernateGroupViewSetDao.findByGroupId(id, em);
                if (viewSet != null) {
                    hibernateGroupViewSetDao.delete(viewSet.getId(), em);
                }

                // if nested groups exist, their associated views and dashboards must be deleted
                List<GroupEntity> descendantEntities = getGroupEntityDescendants(groupEntity.getChildGroups());
                if (CollectionUtils.isNotEmpty(descendantEntities)) {
                    for (GroupEntity childGroupEntity : descendantEntities) {
                        // delete child group's dashboard per group and all its nested groups
                        DashboardDto childGroupDashboardDto = dashboardService
                                .getDashboardForAssociation(DashboardService.DashboardAssociationType.GROUP, childGroupEntity.getId());
                        if (childGroupDashboardDto != null) {
                            dashboardService.deleteDashboardInTransaction(childGroupDashboardDto.getId(), em);
                        }

                        // delete child group's view sets per group and all its nested groups
                        GroupViewSetEntity childGroupViewSet = hibernateGroupViewSetDao.findByGroupId(childGroupEntity.getId(), em);
                        if (childGroupViewSet != null) {
                            hibernateGroupViewSetDao.delete(childGroupViewSet.getId(), em);
                        }
                    }
                }

                // delete group
                hibernateGroupDao.delete(id, em);

                // update default group if needed
                if (isRootGroup && Boolean.TRUE.equals(wasDefaultRootGroup)) {
                    // Runs after the delete so that the deleted group cannot be chosen again as
                    // the default.
                    manageDefaultRootGroup(null, em);
                }
                // delete niagara components beneath current group's tree
                deleteNiagaraComponents(groupEntity);
            }
        });
    }

    /**
     * Recursively get the child groups and delete their niagara components
     */
    private void deleteNiagaraComponents(GroupEntity groupEntity) {
        // Children are removed before their parent, depth first. The group's collection must be
        // non-null here.
        if(groupEntity != null) {
            if(CollectionUtils.isNotEmpty(groupEntity.getChildGroups())) {
                for(GroupEntity childGroupEntity : groupEntity.getChildGroups()) {
                    deleteNiagaraComponents(childGroupEntity);
                }
            }
            // Delete the nested component
            niagaraComponentService.deleteNiagaraComponent(groupEntity.getCollection().getId());
        }
    }

    // GROUP ITEMS
    public QueryResult<GroupItemDto> getGroupItems(String groupId, Query query) {


        List<GroupItemDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {

            List<GroupItemDto> groupItemDtos = new ArrayList<>();

            GroupEntity groupEntity = hibernateGroupDao.findById(groupId, em);
            if (groupEntity != null) {

                // No cached values are passed, so each conversion reads values on its own.
                CachedValuesDto cachedValues = null;

                // convert all devices to GroupItemDtos
                if (CollectionUtils.isNotEmpty(groupEntity.getDevices())) {
                    for (DeviceEntity deviceEntity : groupEntity.getDevices()) {
                        DeviceDto deviceDto = deviceService.convertToDtoUsingCachedValues(deviceEntity, false, cachedValues);
                        groupItemDtos.add(convertDeviceDtoToGroupItemDto(deviceDto));
                    }
                }

                // convert all racks to GroupItemDtos
                if (CollectionUtils.isNotEmpty(groupEntity.getRacks())) {
                    for (RackEntity rackEntity : groupEntity.getRacks()) {
                        RackDto rackDto = rackService.convertToDtoUsingCachedValues(rackEntity, false, cachedValues);
                        groupItemDtos.add(convertRackDtoToGroupItemDto(rackDto));
                    }
                }

                // convert all tenants to GroupItemDtos
                if (CollectionUtils.isNotEmpty(groupEntity.getTenants())) {
                    for (TenantEntity tenantEntity : groupEntity.getTenants()) {
                        TenantDto tenantDto = tenantService.convertToDtoUsingCachedValues(tenantEntity, false, cachedValues);
                        groupItemDtos.add(convertTenantDtoToGroupItemDto(tenantDto));
                    }
                }

                // convert all sub-groups to GroupItemDtos (this will indicate it is a group and calc/set the rollup status)
                if (CollectionUtils.isNotEmpty(groupEntity.getChildGroups())) {
                    // Built once for the whole subtree, so each child's status below is looked up
                    // instead of recomputed.
                    Map<String, List<String>> groupIdToCollectionIdListMap = new HashMap<>();
                    getCollectionIdsFromGroupAndDescendants(groupEntity, groupIdToCollectionIdListMap, null);
                    for (GroupEntity childGroupEntity: groupEntity.getChildGroups()) {
                        GroupDto childGroupDto = convertToDtoUsingCachedValues(childGroupEntity, true, cachedValues);
                        childGroupDto.setStatus(ComponentStatusService.getInstance()
                                .getRollupStatus(groupIdToCollectionIdListMap.get(childGroupEntity.getId())));
                        groupItemDtos.add(convertGroupDtoToGroupItemDto(childGroupDto));
                    }
                }
            }
            return groupItemDtos;
        });
        return Query.executeQuery(query, dtos);

    }

    public synchronized void addGroupItemsToGroup(String groupId, List<GroupItemDto> groupItemDtos) {

        // return if group id is null or no groupItemDtos
        if (StringUtils.isNullOrBlank(groupId) || CollectionUtils.isEmpty(groupItemDtos)) {
            return;
        }

        HibernateTransactionManager.execute(em -> {

            GroupEntity groupEntity = hibernateGroupDao.findById(groupId, em);
            if (groupEntity == null) {
                throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, groupId);
            }

            // remove the existing items from the current tree (in case they moved from another group)
            GroupEntity rootGroupEntity = (groupEntity.getRootGroup() == null)
                    ? groupEntity : groupEntity.getRootGroup();
            // Items are removed from every group of the target's board before being added, so an
            // item sits in only one group per board. Groups on other boards are not touched.
            deleteGroupItemsFromTree(getIdsFromBaseDtoList((List) groupItemDtos), rootGroupEntity, em);

            // get the existing ids of the devices, racks, and tenants
            List<String> existingDeviceIds = getIdsFromBaseIdentifierEntityList(groupEntity.getDevices());
            List<String> existingRackIds = getIdsFromBaseIdentifierEntityList(groupEntity.getRacks());
            List<String> existingTenantIds = getIdsFromBaseIdentifierEntityList(groupEntity.getTenants());
            // validate and add the new items
            for(GroupItemDto groupItemDto : groupItemDtos) {
                if (StringUtils.isNullOrBlank(groupItemDto.getId())) {
                    throw new InvalidParameterException(MessageKeys.GROUP_ITEM_MISSING_ID);
                }
                // Groups cannot be added as items; child groups are created through createGroup
                // with a parent.
                if (groupItemDto.getType() == null || groupItemDto.getType() == GroupItemType.GROUP) {
                    throw new InvalidParameterException(MessageKeys.GROUP_ITEM_INVALID_TYPE);
                } else if(groupItemDto.getType() == GroupItemType.DEVICE){
                    // if this is an existing device, skip it
                    if(existingDeviceIds.contains(groupItemDto.getId())) {
                        continue;
                    }
                    if (!deviceService.deviceExists(groupItemDto.getId())) {
                        throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, groupItemDto.getId());
                    }
                    // add the device to the group's device list
                    groupEntity.setDevices(groupEntity.getDevices() == null ? new ArrayList<>() : groupEntity.getDevices());
                    // Only the id is set. The item is linked by reference, not loaded.
                    groupEntity.getDevices().add(BeanMappingUtils.getTransientEntity(DeviceEntity.class, groupItemDto.getId()));
                    // remember the id so a repeated entry in the request is added only once
                    existingDeviceIds.add(groupItemDto.getId());
                } else if(groupItemDto.getType() == GroupItemType.TENANT){
                    // if this is an existing tenant, skip it
                    if(existingTenantIds.contains(groupItemDto.getId())) {
                        continue;
                    }
                    if (!tenantService.tenantExists(groupItemDto.getId())) {
                        throw new InvalidParameterException(MessageKeys.TENANT_ID_NOT_FOUND, groupItemDto.getId());
                    }
                    // add the tenant to the group's tenant list
                    List<TenantEntity> groupTenants = groupEntity.getTenants() == null ? new ArrayList<>() : groupEntity.getTenants();
                    groupTenants.add(BeanMappingUtils.getTransientEntity(TenantEntity.class, groupItemDto.getId()));
                    groupEntity.setTenants(groupTenants);
                    // remember the id so a repeated entry in the request is added only once
                    existingTenantIds.add(groupItemDto.getId());
                } else {
                    // if this is an existing rack, skip it
                    if(existingRackIds.contains(groupItemDto.getId())) {
                        continue;
                    }
                    if (!rackService.rackExists(groupItemDto.getId())) {
                        throw new InvalidParameterException(MessageKeys.RACK_NOT_FOUND, groupItemDto.getId());
                    }
                    // add the rack to the group's rack list
                    RackEntity rackEntity = new RackEntity();
                    rackEntity.setId(groupItemDto.getId());
                    groupEntity.setRacks(groupEntity.getRacks() == null ? new ArrayList<>() : groupEntity.getRacks());
                    groupEntity.getRacks().add(rackEntity);
                    // remember the id so a repeated entry in the request is added only once
                    existingRackIds.add(groupItemDto.getId());
                }
            }

            hibernateGroupDao.update(groupEntity, em);
        });

    }

    /**
     * Walks the tree depth first from searchGroupEntity. Each id is removed only at the first
     * level where it is found.
     */
    private synchronized void deleteGroupItemsFromTree(List<String> groupItemIdsToRemove, GroupEntity searchGroupEntity, EntityManager em) {

        if (CollectionUtils.isNotEmpty(searchGroupEntity.getDevices())
                || CollectionUtils.isNotEmpty(searchGroupEntity.getRacks())
                || CollectionUtils.isNotEmpty(searchGroupEntity.getTenants())) {

            // Make a copy of the groupItemIdsToRemove to adjust for any group items found as they are removed at this level
            List<String> remainingGroupItemIdsToRemove = new ArrayList<>(groupItemIdsToRemove);

            // remove all items from tree that match an id in the list of items to remove
            boolean isAnyRemoved = false;
            for (String idToRemove: groupItemIdsToRemove) {
                boolean isItemRemoved = false;

                if (searchGroupEntity.getDevices() != null) {
                    // An id is removed from at most one of devices, racks or tenants at each
                    // level, checked in that order.
                    isItemRemoved = searchGroupEntity.getDevices()
                            .removeIf(c -> c.getId().equals(idToRemove));
                }
                if (!isItemRemoved && searchGroupEntity.getRacks() != null) {
                    isItemRemoved = searchGroupEntity.getRacks()
                            .removeIf(c -> c.getId().equals(idToRemove));
                }
                if (!isItemRemoved && searchGroupEntity.getTenants() != null) {
                    isItemRemoved = searchGroupEntity.getTenants()
                            .removeIf(c -> c.getId().equals(idToRemove));
                }
                if (isItemRemoved) {
                    isAnyRemoved = true;

                    // remove the id from the remaining items to be removed
                    remainingGroupItemIdsToRemove.remove(idToRemove);
                }
            }
            if (isAnyRemoved) {

                hibernateGroupDao.update(searchGroupEntity, em);

                // The caller's list is changed in place so that recursive callers see which ids
                // are still unfound. The list passed in must therefore be mutable.
                groupItemIdsToRemove.clear();
                groupItemIdsToRemove.addAll(remainingGroupItemIdsToRemove);
            }
        }

        if (CollectionUtils.isNotEmpty(groupItemIdsToRemove)
                && CollectionUtils.isNotEmpty(searchGroupEntity.getChildGroups())) {
            for(GroupEntity childGroupEntity : searchGroupEntity.getChildGroups()) {
                deleteGroupItemsFromTree(groupItemIdsToRemove, childGroupEntity, em);
                // Every requested id has been removed somewhere in the tree, so the remaining
                // subtrees need not be searched.
                if (CollectionUtils.isEmpty(groupItemIdsToRemove)) {
                    break;
                }
            }
        }
    }

    public synchronized void deleteGroupItemFromGroup(String groupId, String groupItemId) {
        HibernateTransactionManager.execute(em -> {

            // find the group entity by groupId
            GroupEntity groupEntity = hibernateGroupDao.findById(groupId, em);
            if (groupEntity == null) {
                throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, groupId);
            }

            // Search for and remove the item from the collection where the id matches
            boolean groupItemFound = false;
            // An id is looked for in devices first, then racks, then tenants. A missing id is not
            // an error and the group is still saved.
            if (CollectionUtils.isNotEmpty(groupEntity.getDevices())) {
                groupItemFound = groupEntity.getDevices()
                        .removeIf(c -> c.getId().equals(groupItemId));
            }
            if (!groupItemFound && CollectionUtils.isNotEmpty(groupEntity.getRacks())) {
                groupEntity.getRacks()
                .removeIf(c -> c.getId().equals(groupItemId));
            }
            if (!groupItemFound && CollectionUtils.isNotEmpty(groupEntity.getTenants())) {
                groupEntity.getTenants()
                .removeIf(c -> c.getId().equals(groupItemId));
            }
            hibernateGroupDao.update(groupEntity, em);
        });
    }

    // HELPER METHODS
    private void validateCreateUpdate(GroupDto groupDto, GroupEntity existingGroup, EntityManager em) {

        if (groupDto == null) {
            throw new InvalidParameterException(MessageKeys.GROUP_ITEMS_NULL_DEFINITION);
        }

        // Validate name
        if (StringUtils.isNullOrBlank(groupDto.getName())) {
            throw new InvalidParameterException(MessageKeys.GROUP_MISSING_NAME);
        } else if (groupDto.getName().matches(ILLEGAL_CHARACTERS)) {
            throw new InvalidParameterException(MessageKeys.GROUP_INVALID_NAME);
        }

        // Validate Location
        if (groupDto.getLocation() != null) {
            if (!locationService.locationExists(groupDto.getLocation().getId())) {
                throw new InvalidParameterException(MessageKeys.SITE_ID_NOT_FOUND, groupDto.getLocation().getId());
            }
        }

        // Validate Contact
        contactService.validateExists(groupDto.getContact());

        boolean isNewGroup = existingGroup == null;

        // root group and parent group must both be set or neither
        boolean rootGroupSet = groupDto.getRootGroup() != null && !StringUtils.isNullOrBlank(groupDto.getRootGroup().getId());
        boolean parentGroupSet = groupDto.getParentGroup() != null && !StringUtils.isNullOrBlank(groupDto.getParentGroup().getId());
        // A group counts as a root group unless both root and parent are given. An update that
        // leaves either one out is validated as a root group.
        boolean isRootGroup = !rootGroupSet || !parentGroupSet;

        if (!isRootGroup && Boolean.TRUE.equals(groupDto.getDefaultRootGroup())) {
            throw new InvalidParameterException(MessageKeys.GROUP_DEFAULT_ROOT_GROUP_SET);
        }

        // Only new groups must give both or neither. Updates fall under the root and child rules
        // below.
        if (isNewGroup && rootGroupSet ^ parentGroupSet) { // XOR
            throw new InvalidParameterException(MessageKeys.GROUP_INCORRECT_ROOT_PARENT_SET);
        }

        if (isRootGroup) {
            // an existing child group cannot be changed to a root group
            if (!isNewGroup && existingGroup.getRootGroup() != null) {
                throw new InvalidParameterException(MessageKeys.GROUP_MUST_BE_CHILD);
            }
            // make sure that board name does not overlap with existing board names
            if (isNewGroup || !groupDto.getName().equals(existingGroup.getName())) {
                // make sure new board name does not already exist
                if (hibernateGroupDao.existsRootByName(groupDto.getName(), em)) {
                    throw new InvalidParameterException(MessageKeys.GROUP_BOARD_DUPLICATE_NAME, groupDto.getName());
                }
            }
        } else {
            // an existing root group cannot be changed to a child group
            if (!isNewGroup && existingGroup.getRootGroup() == null) {
                throw new InvalidParameterException(MessageKeys.GROUP_MUST_BE_ROOT);
            }
            // Cannot change board
            if (!isNewGroup && !groupDto.getRootGroup().getId().equals(existingGroup.getRootGroup().getId())) {
                throw new InvalidParameterException(MessageKeys.GROUP_CANNOT_CHANGE_BOARDS);
            }
            // parent group must exist in root tree
            // if is a new group then the parent must exist in the root group tree
            // if this is a child group being updated the parent could be at any point in the tree
            if (isNewGroup || !groupDto.getParentGroup().getId().equals(existingGroup.getParentGroup().getId())) {
                if (!hibernateGroupDao.existsGroupInRootTree(groupDto.getParentGroup().getId(), groupDto.getRootGroup().getId(), em)) {
                    throw new InvalidParameterException(MessageKeys.GROUP_PARENT_NOT_FOUND);
                }
            }
            // make sure that child group does not overlap with existing child peer group names (those with the same parent)
            if (isNewGroup || !groupDto.getName().equals(existingGroup.getName())) {
                // make sure child group name does not already exist for the provided parent
                if (hibernateGroupDao.existsGroupByNameInParent(groupDto.getName(), groupDto.getParentGroup().getId(), em)) {
                    throw new InvalidParameterException(MessageKeys.GROUP_DUPLICATE_NAME, groupDto.getName());
                }
            }
        }

    }

    private boolean isRootGroup(GroupDto groupDto) {
        // Must use the same rule as validateCreateUpdate so that validation and default or order
        // handling agree on what counts as a root group.
        boolean rootGroupSet = groupDto.getRootGroup() != null && !StringUtils.isNullOrBlank(groupDto.getRootGroup().getId());
        boolean parentGroupSet = groupDto.getParentGroup() != null && !StringUtils.isNullOrBlank(groupDto.getParentGroup().getId());
        return !rootGroupSet || !parentGroupSet;
    }

    /**
     * Produces an id-and-name-only DTO. This is used for ancestors, root and parent to avoid
     * converting whole trees.
     */
    private GroupDto convertToDtoId(GroupEntity groupEntity) {
        if (groupEntity == null) {
            return null;
        }

        GroupDto groupDto = new GroupDto();
        groupDto.setId(groupEntity.getId());
        groupDto.setName(groupEntity.getName());
        return groupDto;
    }

    // CONVERSION METHODS
    public GroupDto convertToDto(GroupEntity groupEntity, boolean getMinimalData) {
        return convertToDtoUsingCachedValues(groupEntity,getMinimalData, null);
    }

    /**
     * Converts on every call: the DTO holds the group's current fields, status and KPI live values.
     * cachedValues only shares status and live values within one request.
     */
    public GroupDto convertToDtoUsingCachedValues(GroupEntity groupEntity, boolean getMinimalData, CachedValuesDto cachedValues) {
        if (groupEntity == null) {
            return null;
        }
        GroupDto groupDto = new GroupDto();
        convertBaseEntityToBaseDto(groupEntity, groupDto);
        groupDto.setName(groupEntity.getName());
        groupDto.setDefaultRootGroup(groupEntity.getDefaultRootGroup());
        groupDto.setRootGroupOrder(groupEntity.getRootGroupOrder());
        // The location is converted even when null; the location service decides what a null
        // becomes.
        groupDto.setLocation(locationService.convertToDto(groupEntity.getLocation(), getMinimalData));
        if (groupEntity.getCollection() != null) {
            groupDto.setCollectionId(groupEntity.getCollection().getId());

            // KPIs are filled in only when the collection has tagged points. Otherwise kpi1 to
            // kpi3 stay null.
            if (CollectionUtils.isNotEmpty(groupEntity.getCollection().getTaggedPoints())) {
                Map<String, PointDto> kpiTagPointDtoMap = collectionService.getCollectionTagPointMap(groupEntity.getCollection(), CollectionTagType.KPI, true, cachedValues);
                groupDto.setKpi1(kpiTagPointDtoMap.get(KpiTag.KPI1.name()));
                groupDto.setKpi2(kpiTagPointDtoMap.get(KpiTag.KPI2.name()));
                groupDto.setKpi3(kpiTagPointDtoMap.get(KpiTag.KPI3.name()));
            }
        }

        // always include ancestor groups
        groupDto.setAncestorGroups(getAncestorGroups(groupEntity));
        groupDto.setPath(buildGroupPath(groupEntity));

        groupDto.setDescription(groupEntity.getDescription());

        groupDto.setContact(contactService.convertToDto(groupEntity.getContact()));

        if (!getMinimalData) {
            // When not the minimal data, all collection entities must be retrieved, lazy loaded
            // from child groups, devices, racks, and tenants for the group - all into one list of collection ids
            List<String> circuitIds = new ArrayList<>();
            List<String> collectionIds = getCollectionIdsFromGroupAndDescendants(groupEntity, new HashMap<>(), circuitIds);

            // Status is rolled up before circuit ids are appended, so circuits never affect the
            // group's status.
            groupDto.setStatus(ComponentStatusService.getInstance().getRollupStatus(collectionIds, cachedValues));

            collectionIds.addAll(circuitIds);

            // group's own collection id was added and shouldn't be included in the list
            collectionIds.removeIf(string -> string.equals(groupEntity.getCollection().getId()));

            groupDto.setGroupItemCollectionIds(collectionIds);

            // if there is a board - dto the board and the parent group only in limited fashion
            groupDto.setRootGroup(convertToDtoId(groupEntity.getRootGroup()));
            groupDto.setParentGroup(convertToDtoId(groupEntity.getParentGroup()));
        }
        return groupDto;
    }

    private GroupItemDto convertGroupDtoToGroupItemDto(GroupDto groupDto) {
        GroupItemDto groupItemDto = null;
        if (groupDto != null) {
            groupItemDto = new GroupItemDto();

            // set base groupable item fields
            groupableItemService.setBaseGroupableItemDtoFields(groupDto, groupItemDto);
            groupItemDto.setIsGroup(true);
            groupItemDto.setKpi1(groupDto.getKpi1());
            groupItemDto.setKpi2(groupDto.getKpi2());
            groupItemDto.setKpi3(groupDto.getKpi3());
        }
        return groupItemDto;
    }

    private GroupItemDto convertDeviceDtoToGroupItemDto(DeviceDto deviceDto) {
        GroupItemDto groupItemDto = null;
        if (deviceDto != null) {
            groupItemDto = new GroupItemDto();

            // set base groupable item fields
            groupableItemService.setBaseGroupableItemDtoFields(deviceDto, groupItemDto);
            groupItemDto.setKpi1(deviceDto.getKpi1());
            groupItemDto.setKpi2(deviceDto.getKpi2());
            groupItemDto.setKpi3(deviceDto.getKpi3());
        }
        return groupItemDto;
    }

    private GroupItemDto convertRackDtoToGroupItemDto(RackDto rackDto) {
        GroupItemDto groupItemDto = null;
        if (rackDto != null) {
            groupItemDto = new GroupItemDto();

            // set base groupable item fields
            groupableItemService.setBaseGroupableItemDtoFields(rackDto, groupItemDto);
            groupItemDto.setKpi1(rackDto.getKpi1());
            groupItemDto.setKpi2(rackDto.getKpi2());
            groupItemDto.setKpi3(rackDto.getKpi3());
        }
        return groupItemDto;
    }

    private GroupItemDto convertTenantDtoToGroupItemDto(TenantDto tenantDto) {
        GroupItemDto groupItemDto = null;
        if (tenantDto != null) {
            groupItemDto = new GroupItemDto();

            // set base groupable item fields
            groupableItemService.setBaseGroupableItemDtoFields(tenantDto, groupItemDto);
            groupItemDto.setKpi1(tenantDto.getKpi1());
            groupItemDto.setKpi2(tenantDto.getKpi2());
            groupItemDto.setKpi3(tenantDto.getKpi3());
        }
        return groupItemDto;
    }

    /**
     * Get list of ancestor groups as GroupDto idNameOnly dtos.
     *      The list is in ascending (top to bottom) order
     */
    private List<GroupDto> getAncestorGroups(GroupEntity groupEntity) {
        // Recurses up first and appends on the way back, so the list runs from the root down to
        // the direct parent. The group itself is not included.
        if (groupEntity != null && groupEntity.getParentGroup() != null) {
            List<GroupDto> ancestorGroups = getAncestorGroups(groupEntity.getParentGroup());
            ancestorGroups.add(convertToDtoId(groupEntity.getParentGroup()));
            return ancestorGroups;
        }
        return new ArrayList<>();
    }

    /**
     * Collects the collection ids of a group, its devices, racks, tenants and all descendant groups
     * @param groupEntity the group to start from
     * @param groupIdToCollectionIdListMap A hashmap that is populated with this call and the subsequent returned list containing the sub-tree collection ids for this groupEntity
     * @param circuitIds A list that receives the collection ids of all device circuits beneath the current group (may be null)
     */
    List<String> getCollectionIdsFromGroupAndDescendants(GroupEntity groupEntity,
                                                         Map<String, List<String>> groupIdToCollectionIdListMap,
                                                         List<String> circuitIds
    ) {
        // A group without a collection contributes nothing and is not entered in the map.
        if (groupEntity != null && groupEntity.getCollection() != null) {
            List<String> collectionIds = new ArrayList<>();
            // The list is put into the map before child ids are appended to it. Each map entry
            // therefore ends up holding the group's whole subtree, not just its own items.
            groupIdToCollectionIdListMap.put(groupEntity.getId(), collectionIds);

            collectionIds.add(groupEntity.getCollection().getId());

            if (CollectionUtils.isNotEmpty(groupEntity.getDevices())) {
                for (DeviceEntity deviceEntity : groupEntity.getDevices()) {
                    collectionIds.add(deviceEntity.getCollection().getId());

                    List<CircuitEntity> deviceCircuits = deviceEntity.getCircuits();
                    // Circuits are collected only when the caller supplies a list. getGroupItems
                    // passes null to skip them.
                    if (deviceCircuits != null && circuitIds != null) {
                        for (CircuitEntity deviceCircuit: deviceCircuits) {
                            circuitIds.add(deviceCircuit.getCollection().getId());
                        }
                    }

                }
            }

            if (CollectionUtils.isNotEmpty(groupEntity.getRacks())) {
                for (RackEntity rackEntity : groupEntity.getRacks()) {
                    collectionIds.add(rackEntity.getCollection().getId());
                }
            }

            if (CollectionUtils.isNotEmpty(groupEntity.getTenants())) {
                for (TenantEntity tenantEntity : groupEntity.getTenants()) {
                    collectionIds.add(tenantEntity.getCollection().getId());
                }
            }

            if (CollectionUtils.isNotEmpty(groupEntity.getChildGroups())) {
                for (GroupEntity childGroupEntity : groupEntity.getChildGroups()) {
                    collectionIds.addAll(getCollectionIdsFromGroupAndDescendants(childGroupEntity, groupIdToCollectionIdListMap, circuitIds));
                }
            }

            return collectionIds;
        }
        return new ArrayList<>();
    }

    /**
     * Recursively gets all descendants of a group
     * @param groupChildren a group entity's child group entities
     * @return a flat list of all descendant groups
     */
    private List<GroupEntity> getGroupEntityDescendants(List<GroupEntity> groupChildren) {
        List<GroupEntity> descendantGroupEntities = new ArrayList<>();
        // Null or empty input gives an empty, modifiable list.
        if(CollectionUtils.isEmpty(groupChildren)) {
            return descendantGroupEntities;
        }
        for(GroupEntity childGroupEntity : groupChildren) {
            // Pre-order traversal, so each child comes before its own descendants.
            descendantGroupEntities.add(childGroupEntity);
            descendantGroupEntities.addAll(getGroupEntityDescendants(childGroupEntity.getChildGroups()));
        }
        return descendantGroupEntities;
    }


    /**
     * Builds the "/" separated path of ancestor group names and the name of the provided groupEntity.
     */
    public String buildGroupPath(GroupEntity groupEntity) {
        StringBuilder path = new StringBuilder();

        List<GroupDto> ancestorGroupDtos = getAncestorGroups(groupEntity);

        if (CollectionUtils.isNotEmpty(ancestorGroupDtos)) {
            for (GroupDto ancestorGroupDto: ancestorGroupDtos) {
                // The separator is added only between segments. For example, root "A", parent "B"
                // and group "C" give "A/B/C", and a root group gives just its name.
                if (!path.isEmpty()) {
                    path.append("/");
                }
                path.append(ancestorGroupDto.getName());
            }
        }

        if (!path.isEmpty()) {
            path.append("/");
        }
        path.append(groupEntity.getName());

        return path.toString();
    }

    private GroupEntity convertToNewEntity(GroupDto groupDto) {

        GroupEntity groupEntity = new GroupEntity();
        // Every new group gets its own new collection. The back reference is set so both sides of
        // the link are saved together.
        groupEntity.setCollection(new CollectionEntity());
        setDefaultCreatedFields(groupEntity.getCollection());
        groupEntity.getCollection().setGroup(groupEntity);

        // The root group is set only on create. convertToExistingEntity never changes it, which
        // matches the rule that a group cannot change boards.
        if (groupDto.getRootGroup() != null && !StringUtils.isNullOrBlank(groupDto.getRootGroup().getId())) {
            // a group's rootGroup is not connected in the transaction that performs the create
            // so we need to instance one here with the idNameOnly dto values so it can be committed
            groupEntity.setRootGroup(new GroupEntity());
            groupEntity.getRootGroup().setId(groupDto.getRootGroup().getId());
        }

        convertToExistingEntity(groupDto, groupEntity);

        setDefaultCreatedFields(groupEntity);

        return groupEntity;
    }

    private void convertToExistingEntity(GroupDto groupDto, GroupEntity groupEntity) {

        // Checked first, so a stale version is rejected before any field of the entity is changed.
        validateVersion(groupDto, groupEntity);

        setDefaultUpdatedFields(groupEntity);

        groupEntity.setName(groupDto.getName());
        groupEntity.setDescription(groupDto.getDescription());
        // A null default flag is stored as false.
        groupEntity.setDefaultRootGroup(Boolean.TRUE.equals(groupDto.getDefaultRootGroup()));
        groupEntity.setRootGroupOrder(groupDto.getRootGroupOrder());

        if (groupEntity.getCollection() != null) {
            collectionService.convertPointDtosToCollectionKpiEntities(groupEntity.getCollection(), groupDto.getKpi1(), groupDto.getKpi2(), groupDto.getKpi3());
        }

        // A missing parent leaves the current parent untouched rather than clearing it.
        if (groupDto.getParentGroup() != null && !StringUtils.isNullOrBlank(groupDto.getParentGroup().getId())) {
            groupEntity.setParentGroup(getTransientEntity(GroupEntity.class, groupDto.getParentGroup().getId()));
        }

        ContactEntity contactEntity = null;
        if (groupDto.getContact() != null) {
            contactEntity = getTransientEntity(ContactEntity.class, groupDto.getContact().getId());
        }
        // Unlike parent, a null contact or location in the DTO clears the stored one.
        groupEntity.setContact(contactEntity);

        LocationEntity locationEntity = null;
        if (groupDto.getLocation() != null) {
            locationEntity = getTransientEntity(LocationEntity.class, groupDto.getLocation().getId());
        }
        groupEntity.setLocation(locationEntity);

        // group items (devices, racks, and tenants) are not handled here
    }

    /**
     * Converts GroupEntity to NiagaraComponentDto
     */
    public NiagaraComponentDto convertToNiagaraComponentDto(GroupEntity groupEntity) {
        // The path is built from the entity's loaded ancestors, so their parents must already be
        // attached with names.
        String groupPath = buildGroupPath(groupEntity);
        CollectionDto collectionDto = collectionService.convertToDto(groupEntity.getCollection(), false);
        return new NiagaraComponentBuilder(collectionDto, groupEntity.getName(), "", groupPath).
                enabled(true).
                groupPath(groupPath).
                build();
    }



    // CSV IMPORT/EXPORT METHODS
    public BatchResultDto importFromCsv(String csv) throws IOException {
        BatchResultDto batchResults = new BatchResultDto();

        // Get all groups and map them by path
        // They can be created out of order so we have to manage the creations and updates in this process
        QueryResult<GroupDto> groups = getGroups(null);
        CaseInsensitiveMap<String, GroupDto> pathMapping = new CaseInsensitiveMap<>();
        for(GroupDto foundGroup : groups.getResults()) {
            pathMapping.put(foundGroup.getPath(), foundGroup);
        }

        // synchronized because the creates and updates below run in separate transactions
        synchronized (this) {

            CommonCsvParser.CsvParseResult<GroupDto> parseResult = groupCsvParser.parseCsv(csv);
            batchResults.setNumberMatched(parseResult.getRows().size());

            int numProcessed = 0;

            // Sort so that group items get created / updated in order by path
            parseResult.getRows().sort(
                    Comparator.comparing(row -> {
                        if (row.getDto() != null && row.getDto().getPath() != null) {
                            return row.getDto().getPath();
                        }
                        return "";
                    }));

            // performance, load these ahead of time so we can just search them each time - ignore case
            CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
            CaseInsensitiveMap<String, String> locationNameToIdMap = locationService.getLocationNameToIdMap();

            for (CommonCsvParser.CsvParseResult.Row<GroupDto> row : parseResult.getRows()) {
                GroupDto groupDto = row.getDto();

                boolean deleteLocation = false;
                boolean deleteContact = false;

                // A failure on one row is recorded against that row number and processing moves on
                // to the next. Rows already created or updated stay committed, because each runs
                // in its own transaction.
                try {
                    // rows the parser failed on are reported and skipped
                    if (row.failed()) {
                        batchResults.addErrorMessage(String.valueOf(row.getRowNumber()),
                                formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                        continue;
                    } else if (groupDto == null) {
                        throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                    } else if (StringUtils.isNullOrBlank(groupDto.getName())) {
                        throw new InvalidParameterException(MessageKeys.GROUP_MISSING_NAME);
                    }
                    // clean up location
                    // a blank location name clears the location
                    if (groupDto.getLocation() != null) {
                        if (!StringUtils.isNullOrBlank(groupDto.getLocation().getName())) {
                            locationService.setLocationIdFromNameLookup(groupDto.getLocation(), locationNameToIdMap);
                        } else {
                            // the name was set in the template but not the DTO - erase during import
                            groupDto.setLocation(null);
                            // Remembered separately because the location was cleared from the DTO
                            // just above. applyTemplateChanges otherwise could not tell a cleared
                            // location from an absent one.
                            deleteLocation = true;
                        }
                    }
                    // clean up contact
                    contactService.setContactIdFromNameLookup(groupDto.getContact(), contactNameToIdMap);

                    if(groupDto.getContact() != null && StringUtils.isNullOrBlank(groupDto.getContact().getName())) {
                        // the name was set in the template but not the DTO - erase during import
                        groupDto.setContact(null);
                        deleteContact = true;
                    }

                    String groupPath = groupDto.getPath();

                    // Path lookup ignores case, so "a/b" matches an existing "A/B" and updates it
                    // rather than creating a new group.
                    if (pathMapping.containsKey(groupPath)) {
                        GroupDto existingDto = pathMapping.get(groupPath);
                        applyTemplateChanges(existingDto, groupDto, deleteLocation, deleteContact);
                        // Only description, location and contact are taken from the CSV row for an
                        // existing group. Name, parent and ordering keep their stored values.
                        updateGroup(existingDto);
                    } else {
                        String[] hierarchy = groupPath.split("/");

                        // Drops the last segment to get the parent path. For example, "A/B/C"
                        // gives "A/B", and "A" gives "".
                        String parentPath = hierarchy.length > 0 ? String.join("/", Arrays.copyOfRange(hierarchy, 0, hierarchy.length - 1)) : "";
                        GroupDto parent = pathMapping.get(parentPath);

                        // If there isn't a parent in the expected position within the group and the path does not represent a root level group, fail out
                        if (parent == null &&  hierarchy.length > 1) {
                            throw new InvalidParameterException(MessageKeys.GROUP_PATH_NOT_FOUND, parentPath);
                        }

                        groupDto.setParentGroup(parent);
                        // The root is looked up by the first segment. For a new root-level group
                        // this finds nothing, so its root stays null and validation treats it as a
                        // root group.
                        GroupDto rootGroup = pathMapping.get(hierarchy[0]);
                        groupDto.setRootGroup(rootGroup);

                        groupDto = createGroup(groupDto);
                        // Recorded so that later rows below this path find it as a parent.
                        pathMapping.put(groupPath, groupDto);
                    }
                    numProcessed++;

                } catch (Exception ex) {
                    // Some exceptions carry no message, and this falls back to a generic one so
                    // every failed row still gets text.
                    String errorMessage = ex.getLocalizedMessage() == null ? formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                    batchResults.addErrorMessage(String.valueOf(row.getRowNumber()),
                            formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()),
                            errorMessage);

                    EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                }
            }

            batchResults.setNumberProcessed(numProcessed);
            batchResults.orderMessagesById();
        }

        return batchResults;
    }

    public String exportToCsv(Query query) throws IOException {
        List<GroupDto> groupList;
        // Read under the lock so the export does not interleave with an import or edit.
        synchronized(this) {
            groupList = getGroups(query).getResults();
        }
        return groupCsvParser.convertToCsv(groupList);
    }

    /**
     * Retrieves a map of the full group path associated with its group id
     */
    public Map<String, String> getGroupPathMap() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<GroupEntity> groupEntities = hibernateGroupDao.getAllGroups(em);

            Map<String, String> groupPathMap = new HashMap<>();
            for (GroupEntity foundGroup : groupEntities) {
                // Paths are not unique across different parents. Two groups with the same full
                // path would keep only the last id.
                groupPathMap.put(buildGroupPath(foundGroup), foundGroup.getId());
            }

            return groupPathMap;
        });
    }

    /**
     * Retrieves a map of DeviceId to a list of all GroupPaths that the device is nested within
     */
    public Map<String, List<String>> getDeviceIdToGroupPathMap() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<GroupEntity> groupEntities = hibernateGroupDao.findAndLoadDevices(em);

            Map<String, List<String>> groupIdMap = new HashMap<>();
            for (GroupEntity groupEntity : groupEntities) {
                String path = buildGroupPath(groupEntity);
                for (DeviceEntity deviceEntity: groupEntity.getDevices()) {
                    // A device in several groups gets one path per group.
                    if (!groupIdMap.containsKey(deviceEntity.getId())) {
                        groupIdMap.put(deviceEntity.getId(), new ArrayList<>());
                    }
                    groupIdMap.get(deviceEntity.getId()).add(path);
                }
            }

            return groupIdMap;
        });
    }


    /**
     * Retrieves a map of RackId to a list of all GroupPaths that the rack is nested within
     */
    public Map<String, List<String>> getRackIdToGroupPathMap() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<GroupEntity> groupEntities = hibernateGroupDao.findAndLoadRacks(em);

            Map<String, List<String>> groupIdMap = new HashMap<>();
            for (GroupEntity groupEntity : groupEntities) {
                String path = buildGroupPath(groupEntity);
                // A rack in several groups gets one path per group.
                for (RackEntity rackEntity: groupEntity.getRacks()) {
                    if (!groupIdMap.containsKey(rackEntity.getId())) {
                        groupIdMap.put(rackEntity.getId(), new ArrayList<>());
                    }
                    groupIdMap.get(rackEntity.getId()).add(path);
                }
            }

            return groupIdMap;
        });
    }

    /** HELPER METHODS **/

    // apply a template to a stored group - deleteLocation / deleteContact should be true ONLY during import
    private void applyTemplateChanges(GroupDto existingGroup, GroupDto templateGroup, boolean deleteLocation, boolean deleteContact) {

        if (existingGroup != null && templateGroup != null) {

            templateChangesSvc.setValue(templateGroup.getDescription(), existingGroup::setDescription);

            // A location that is blank in the CSV clears the stored one; otherwise the template
            // service decides whether the row's value applies.
            if (deleteLocation) {
                // Remove this relationship in the DTO since it is being erased during import
                existingGroup.setLocation(null);
            } else {
                templateChangesSvc.setValue(templateGroup.getLocation(), existingGroup::setLocation);
            }

            // A contact that is blank in the CSV clears the stored one; otherwise the template
            // service decides whether the row's value applies.
            if(deleteContact) {
                existingGroup.setContact(null);
            } else {
                templateChangesSvc.setValue(templateGroup.getContact(), existingGroup::setContact);
            }
        }
    }
}
