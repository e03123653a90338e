package com.fendenex.environet.evo.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class BeanMappingUtils {
    // Convert Boxed into primitive
    public static double toDouble(Double in) {
        // Null becomes 0, so a missing value and a real zero look the same.
        return (in == null) ? 0 : in;
    }

    public static long toLong(Long in) {
        return (in == null) ? 0 : in;
    }

    public static int toInt(Integer in) {
        return (in == null) ? 0 : in;
    }

    /**
     * Null becomes epoch 0, not the current time.
     */
    public static long toTime(Date in) {
        return (in == null) ? 0 : in.getTime();
    }

    public static void setDefaultCreatedFields(BaseEntity entity) {
        // Requires a principal on EvoContext; without one this throws a NullPointerException.
        String username = EvoContext.getUserPrincipal().getName();
        entity.setCreatedBy(username);

        // Stored as epoch milliseconds.
        entity.setCreatedDateTime(new Date().getTime());
    }

    public static void setDefaultUpdatedFields(BaseEntity baseEntity) {
        String username = EvoContext.getUserPrincipal().getName();
        baseEntity.setLastUpdatedBy(username);

        baseEntity.setUpdatedDateTime(new Date().getTime());
    }

    public static void convertBaseEntityToBaseDto(BaseEntity entity, BaseDto dto) {
        if (null == entity || null == dto) {
            return;
        }

        dto.setId(entity.getId());
        dto.setVersion(entity.getVersion());

        dto.setCreatedBy(entity.getCreatedBy());
        // The entity stores epoch millis; a value of 0 turns into a 1970 date, not null.
        dto.setCreatedDateTime(new Date(entity.getCreatedDateTime()));

        dto.setLastUpdatedBy(entity.getLastUpdatedBy());
        dto.setUpdatedDateTime(new Date(entity.getUpdatedDateTime()));

        // Data just read from the entity matches the stored version, so the optimistic lock check
        // is skipped for this dto.
        dto.setVersionValidated(true);
    }

    public static List<String> getIdsFromBaseDtoList(List<? extends BaseDto> baseDtos) {
        final List<String> ids = new ArrayList<>();
        if (CollectionUtils.isEmpty(baseDtos)) {
            return ids;
        }
        for (BaseDto baseDto : baseDtos) {
            // Entries with a null or blank id are skipped, so the result can be shorter than the
            // input.
            if (StringUtils.isNullOrBlank(baseDto.getId())) {
                continue;
            }
            ids.add(baseDto.getId());
        }
        return ids;
    }

    public static Map<String, ? extends BaseEntity> getIdEntityMap(List<? extends BaseEntity> entityList) {
        final Map<String, BaseEntity> hashMap = new HashMap<>();
        if (CollectionUtils.isEmpty(entityList)) {
            return hashMap;
        }
        for (BaseEntity entity : entityList) {
            // Duplicate ids keep the last entity in the list.
            hashMap.put(entity.getId(), entity);
        }
        return hashMap;
    }

    public static List<String> getIdsFromBaseIdentifierEntityList(List<? extends BaseIdentifierEntity> baseIdentifierEntities) {
        final List<String> ids = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(baseIdentifierEntities)) {
            for (BaseIdentifierEntity baseIdentifierEntity : baseIdentifierEntities) {
                if (StringUtils.isNullOrBlank(baseIdentifierEntity.getId())) {
                    continue;
                }
                ids.add(baseIdentifierEntity.getId());
            }
        }
        return ids;
    }

    /**
     * @param entityClass The type of entity to create and populate
     * @param id          The id of the entity to create
     * @param <T>         The entity type
     * @return A newly-created (transient) instance of the entity type with its id set.
     */
    public static <T extends BaseIdentifierEntity> T getTransientEntity(Class<T> entityClass, String id) {
        T entity = null;
        // Returns null for a blank id; the class needs a public no-arg constructor.
        if (!StringUtils.isNullOrBlank(id)) {
            try {
                entity = entityClass.getConstructor().newInstance();
                entity.setId(id);
            } catch (Exception e) {
                throw new RuntimeException("Cannot create an instance of class '" + entityClass.getName() + "'.", e);
            }
        }
        return entity;
    }

    /**
     * Handles setting a DTO field in an update method for associations.
     *
     * This method takes care of setting the field to null explicitly or to the passed DTO, depending on which is supplied.
     * If the update is null, the existing value is kept.
     *
     * @param existing The existing DB value for the association
     * @param update The updated DB value for the association passed into the update
     * @param <T> The type of entity (extends BaseDto)
     * @return The updated DTO to set for the field
     */
    public static <T extends BaseDto> T getUpdatedDtoAssociation(T existing, T update) {
        // If update is null, that means it wasn't specified and should be left alone.
        if (update == null) {
            return existing;
        }

        // If the update is an empty object, that means that they explicitly wanted to set the field to null
        if (StringUtils.isNullOrBlank(update.getId())) {
            return null;
        } else {
            // If the update refers to an object, then use that object
            return update;
        }
    }
}
