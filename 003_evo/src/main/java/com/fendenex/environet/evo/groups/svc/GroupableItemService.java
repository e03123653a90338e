/*
 * Builds a flat, queryable catalogue of groupable items, meaning devices, racks and tenants, each
 * converted into a common GroupableItemDto. getAllGroupableItemDtosMap loads the three kinds in
 * one transaction into a map keyed by id. A second transaction then walks every group and adds
 * root group, parent group and group path entries to each member found in that map. The result is
 * marked for Spring's "memCache" cache. Conversion goes through convertDtoToGroupableItemDto,
 * which uses pattern-matching instanceof to pick one of four overloaded field-copying methods for
 * device, rack, tenant or group sources. Groups themselves are never put into the catalogue map.
 */
package com.fendenex.environet.evo.groups.svc;

import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.groups.data.HibernateGroupDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupableItemDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class GroupableItemService {

    private final HibernateGroupDao hibernateGroupDao;
    @Lazy
    private final DeviceService deviceService;
    @Lazy
    private final RackService rackService;
    @Lazy
    private final GroupService groupService;
    @Lazy
    private final TenantService tenantService;

    /**
     * This method fetches a list of groupableItemDtos registered in system, based on the given query.
     *
     * @param query - which has all required criteria to search on data table.
     * @return QueryResult with the matching groupable items.
     */
    public QueryResult<GroupableItemDto> getGroupableItems(Query query) {
        // The map values are copied into a list in HashMap order, so any filtering, sorting or
        // paging comes only from Query.executeQuery.
        Map<String, GroupableItemDto> groupableItemIdMap = getAllGroupableItemDtosMap();
        List<GroupableItemDto> groupableItemDtos = new ArrayList<>(groupableItemIdMap.values());
        return Query.executeQuery(query, groupableItemDtos);
    }

    /**
     * Because the method takes no arguments, every call shares a single cache entry, and the
     * returned map with its DTOs is the object that gets cached.
     */
    @Cacheable("memCache")
    public Map<String, GroupableItemDto> getAllGroupableItemDtosMap() {
        Map<String, GroupableItemDto> groupableItemIdMap = HibernateTransactionManager.executeAndReturn(em -> {
            Map<String, GroupableItemDto> itemIdMap = new HashMap<>();
            // Entries are keyed by id and loaded in the order devices, racks, tenants, so if ids
            // collide, a later kind replaces the earlier one in the map.
            List<? extends BaseDto> objectDtos = deviceService.getDevicesInTransaction(null, em, true);
            for (BaseDto objectDto : objectDtos) {
                GroupableItemDto groupableItemDto = convertDtoToGroupableItemDto(objectDto);
                itemIdMap.put(objectDto.getId(), groupableItemDto);
            }
            objectDtos = rackService.getRacksInTransaction(null, em, true);
            for (BaseDto objectDto : objectDtos) {
                GroupableItemDto groupableItemDto = convertDtoToGroupableItemDto(objectDto);
                itemIdMap.put(objectDto.getId(), groupableItemDto);
            }
            objectDtos = tenantService.getTenantsInTransaction(em, true);
            for (BaseDto objectDto : objectDtos) {
                GroupableItemDto groupableItemDto = convertDtoToGroupableItemDto(objectDto);
                itemIdMap.put(objectDto.getId(), groupableItemDto);
            }
            return itemIdMap;
        });

        // Attach root group, parent group and parent path info to each grouped item
        HibernateTransactionManager.execute(em -> {
            List<GroupEntity> allGroups = hibernateGroupDao.getAllGroups(em);
            if (!CollectionUtils.isEmpty(allGroups)) {
                for (GroupEntity groupEntity : allGroups) {
                    // Devices, racks and tenants of one group are merged into a single list so the
                    // annotation loop below handles all three kinds the same way; null or empty
                    // member collections are skipped.
                    List<BaseEntity> baseEntities = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(groupEntity.getDevices())) {
                        baseEntities.addAll(groupEntity.getDevices());
                    }

                    if (CollectionUtils.isNotEmpty(groupEntity.getRacks())) {
                        baseEntities.addAll(groupEntity.getRacks());
                    }

                    if (CollectionUtils.isNotEmpty(groupEntity.getTenants())) {
                        baseEntities.addAll(groupEntity.getTenants());
                    }

                    for (BaseEntity baseEntity : baseEntities) {
                        GroupableItemDto groupableItemDto = groupableItemIdMap.get(baseEntity.getId());
                        // A group member that is absent from the catalogue map is skipped
                        // silently.
                        if (groupableItemDto != null) {
                            // A group with no root group is treated as its own root. For example,
                            // a device in group B whose root is A gets root A, parent B and the
                            // path built for B; a device directly in A gets root A and parent A.
                            groupableItemDto.addRootGroupId(groupEntity.getRootGroup() != null ? groupEntity.getRootGroup().getId() : groupEntity.getId());
                            groupableItemDto.addParentGroupId(groupEntity.getId());
                            groupableItemDto.addParentGroupPath(groupService.buildGroupPath(groupEntity));
                        }
                    }
                }
            }
        });

        return groupableItemIdMap;
    }
    
    /**
     * "Expand" collection list into list of device / rack / tenant groupable item dtos.
     * Use "cached" map to do lookups.
     *
     * @return list of groupable items. Will return non-null empty list if nothing provided.
     */
    public List<GroupableItemDto> expandCollectionListIntoGroupableItems(List<String> collectionIds, Map<String, CollectionDto> collectionIdMap) {
        // For each id, the first non-null of device, rack or tenant decides the conversion,
        // checked in that order. Ids missing from the map are skipped, and null or empty
        // collectionIds gives an empty list. collectionIdMap is dereferenced whenever ids are
        // present.
        List<GroupableItemDto> items = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(collectionIds)) {
            for (String id : collectionIds) {
                CollectionDto collection = collectionIdMap.get(id);
                if (collection != null) {
                    if (collection.getDevice() != null) {
                        items.add(convertDtoToGroupableItemDto(collection.getDevice()));
                    } else if (collection.getRack() != null) {
                        items.add(convertDtoToGroupableItemDto(collection.getRack()));
                    } else if (collection.getTenant() != null) {
                        items.add(convertDtoToGroupableItemDto(collection.getTenant()));
                    }
                }
            }
        }
        return items;
    }

    /**
     * Source for a group, with type GROUP; package-private, so it can be called from elsewhere in
     * this package.
     */
    GroupableItemDto setBaseGroupableItemDtoFields(GroupDto groupDto, GroupableItemDto groupableItemDto) {
        setGroupableItemDtoFieldsFromBase(groupDto, groupableItemDto);
        groupableItemDto.setType(GroupItemType.GROUP);
        groupableItemDto.setCollectionId(groupDto.getCollectionId());
        groupableItemDto.setName(groupDto.getName());
        groupableItemDto.setPath(groupDto.getPath());
        groupableItemDto.setDescription(groupDto.getDescription());
        groupableItemDto.setLocation(groupDto.getLocation());
        groupableItemDto.setStatus(groupDto.getStatus());
        groupableItemDto.setContact(groupDto.getContact());
        return groupableItemDto;
    }

    /**
     * Copies id and creation time, the fields that all four overloads share.
     */
    private GroupableItemDto setGroupableItemDtoFieldsFromBase(BaseDto deviceDto, GroupableItemDto groupableItemDto) {
        groupableItemDto.setId(deviceDto.getId());
        groupableItemDto.setCreatedDateTime(deviceDto.getCreatedDateTime());
        return groupableItemDto;
    }

    /**
     * Description, model and serial come from the display variants of the device fields. The IP
     * address is null when the device has no network config.
     */
    GroupableItemDto setBaseGroupableItemDtoFields(DeviceDto deviceDto, GroupableItemDto groupableItemDto) {
        setGroupableItemDtoFieldsFromBase(deviceDto, groupableItemDto);
        groupableItemDto.setType(GroupItemType.DEVICE);
        groupableItemDto.setCollectionId(deviceDto.getCollectionId());
        groupableItemDto.setName(deviceDto.getName());
        groupableItemDto.setPath(deviceDto.getPath());
        groupableItemDto.setDescription(deviceDto.getDescriptionDisplay());
        groupableItemDto.setDeviceType(deviceDto.getDeviceType());
        groupableItemDto.setLocation(deviceDto.getLocation());
        groupableItemDto.setStatus(deviceDto.getStatus());
        groupableItemDto.setContact(deviceDto.getContact());
        groupableItemDto.setIpAddress(deviceDto.getNetworkConfig() != null ? deviceDto.getNetworkConfig().getIpAddress() : null);
        groupableItemDto.setModelNumber(deviceDto.getModelNumberDisplay());
        groupableItemDto.setSerialNumber(deviceDto.getSerialNumberDisplay());
        groupableItemDto.setDateOfInstallation(deviceDto.getDateOfInstallation());
        groupableItemDto.setDateOfManufacture(deviceDto.getDateOfManufacture());
        return groupableItemDto;
    }

    /**
     * The rack gets device type RACK so it can be filtered alongside devices. installDate maps to
     * dateOfInstallation, and status and contact are left unset.
     */
    GroupableItemDto setBaseGroupableItemDtoFields(RackDto rackDto, GroupableItemDto groupableItemDto) {
        setGroupableItemDtoFieldsFromBase(rackDto, groupableItemDto);
        groupableItemDto.setType(GroupItemType.RACK);
        groupableItemDto.setCollectionId(rackDto.getCollectionId());
        groupableItemDto.setName(rackDto.getName());
        groupableItemDto.setPath(rackDto.getPath());
        groupableItemDto.setDescription(rackDto.getDescription());
        groupableItemDto.setDeviceType(DeviceType.RACK);
        groupableItemDto.setLocation(rackDto.getLocation());
        groupableItemDto.setModelNumber(rackDto.getModel());
        groupableItemDto.setSerialNumber(rackDto.getSerialNumber());
        groupableItemDto.setDateOfInstallation(rackDto.getInstallDate());
        return groupableItemDto;
    }

    /**
     * The tenant sets no description, location, device type, model or serial.
     */
    GroupableItemDto setBaseGroupableItemDtoFields(TenantDto tenantDto, GroupableItemDto groupableItemDto) {
        setGroupableItemDtoFieldsFromBase(tenantDto, groupableItemDto);
        groupableItemDto.setType(GroupItemType.TENANT);
        groupableItemDto.setName(tenantDto.getName());
        groupableItemDto.setPath(tenantDto.getPath());
        groupableItemDto.setStatus(tenantDto.getStatus());
        groupableItemDto.setContact(tenantDto.getContact());
        groupableItemDto.setCollectionId(tenantDto.getCollectionId());
        return groupableItemDto;
    }

    /**
     * Returns null for null input. For a type that matches none of the four branches, it returns
     * an empty GroupableItemDto rather than null.
     */
    public <T> GroupableItemDto convertDtoToGroupableItemDto(T objectDto) {
        GroupableItemDto groupableItemDto = null;
        if (objectDto != null) {
            groupableItemDto = new GroupableItemDto();

            if (objectDto instanceof DeviceDto deviceDto) {
                groupableItemDto = setBaseGroupableItemDtoFields(deviceDto, groupableItemDto);
            } else if (objectDto instanceof RackDto rackDto) {
                groupableItemDto = setBaseGroupableItemDtoFields(rackDto, groupableItemDto);
            } else if (objectDto instanceof TenantDto tenantDto) {
                groupableItemDto = setBaseGroupableItemDtoFields(tenantDto, groupableItemDto);
            } else if (objectDto instanceof GroupDto groupDto) {
                groupableItemDto = setBaseGroupableItemDtoFields(groupDto, groupableItemDto);
            }
        }
        return groupableItemDto;
    }

}
