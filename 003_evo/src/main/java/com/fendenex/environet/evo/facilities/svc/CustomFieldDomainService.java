package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCustomFieldDomainDao;
import com.fendenex.environet.evo.facilities.data.entity.CustomFieldDomainEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CustomFieldDomainDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Service class that provides custom field domain related business services.
 */
@AllArgsConstructor
@Service
public class CustomFieldDomainService {
    private final HibernateCustomFieldDomainDao hibernateCustomFieldDomainDao;

    /*
    This static lock object serializes all creation and updates, so that the name collision check and the following
    write cannot interleave with concurrent requests to create or update an entity with the same name.  This assumes
    that all writes occur through this class.
     */
    private static final Object NAME_COLLISION_LOCK = new Object();

    /**
     * Creates the custom field domain specified.
     * @param customFieldDomainDto Custom field domain to create
     * @return Created custom field domain
     */
    public CustomFieldDomainDto createCustomFieldDomain(CustomFieldDomainDto customFieldDomainDto) {
        // Assigned inside the lock but read after it, so the re-fetch below runs outside the lock
        // and in its own transaction.
        String entityId;
        synchronized (NAME_COLLISION_LOCK) {
            // The duplicate-name check and the insert share one transaction and one lock hold;
            // splitting them would let two requests both pass the check and both write the same
            // name.
            entityId = HibernateTransactionManager.executeAndReturn(em -> {
                // Make sure custom field domain input is valid
                validateCreateUpdate(customFieldDomainDto, null, em);
                CustomFieldDomainEntity customFieldDomainEntity = convertToNewEntity(customFieldDomainDto);
                // Create the custom field domain
                hibernateCustomFieldDomainDao.create(customFieldDomainEntity, em);
                // The id is read after create so it reflects whatever the DAO assigned during
                // persist.
                return customFieldDomainEntity.getId();
            });
        }
        // Re-reads in a fresh transaction so the returned DTO carries persisted state such as
        // version and audit fields, not the in-memory input.
        return getCustomFieldDomain(entityId);
    }

    /**
     * Returns the custom field domain given the identifier specified.
     * @param id Identifier of custom field domain to fetch
     * @return Custom field domain; null if not found
     */
    public CustomFieldDomainDto getCustomFieldDomain(String id) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            // Stays null when no row has this id; callers must treat null as not found rather than
            // expect an exception.
            CustomFieldDomainDto customFieldDomainDto = null;
            CustomFieldDomainEntity customFieldDomainEntity = hibernateCustomFieldDomainDao.findById(id, em);
            if (customFieldDomainEntity != null) {
                customFieldDomainDto = convertToDto(customFieldDomainEntity);
            }
            return customFieldDomainDto;
        });
    }

    /**
     * Returns custom field domains that match the query parameters specified.
     * @param query Custom field domain query
     * @return Query result of custom field domains, if any
     */
    public QueryResult<CustomFieldDomainDto> getCustomFieldDomains(Query query) {
        // Fetch all custom field domains as fully-populated DTOs
        List<CustomFieldDomainDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<CustomFieldDomainDto> customFieldDomainDtos = new ArrayList<>();
            // Loads every domain; sorting, filtering and paging are done in memory afterwards, so
            // cost grows with the table size, not the page size.
            List<CustomFieldDomainEntity> customFieldDomainEntityList = hibernateCustomFieldDomainDao.find(em);
            if (CollectionUtils.isNotEmpty(customFieldDomainEntityList)) {
                for (CustomFieldDomainEntity customFieldDomainEntity : customFieldDomainEntityList) {
                    CustomFieldDomainDto customFieldDomainDto = convertToDto(customFieldDomainEntity);
                    customFieldDomainDtos.add(customFieldDomainDto);
                }
            }
            return customFieldDomainDtos;
        });
        // Sort/filter/page list of DTOs using criteria provided in the input query
        return Query.executeQuery(query, dtos);
    }

    /**
     * Updates the custom field domain specified.
     * @param customFieldDomainDto Custom field domain to update
     * @return Updated custom field domain
     */
    public CustomFieldDomainDto updateCustomFieldDomain(CustomFieldDomainDto customFieldDomainDto) {
        // Same lock as create, so a rename cannot race a create or another rename to the same
        // name.
        synchronized (NAME_COLLISION_LOCK) {
            HibernateTransactionManager.execute(em -> {
                // A missing id is rejected here before validation, so a bad id reports not-found
                // instead of a name error.
                CustomFieldDomainEntity customFieldDomainEntity = hibernateCustomFieldDomainDao.findById(customFieldDomainDto.getId(), em);
                if (customFieldDomainEntity == null) {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, customFieldDomainDto.getId());
                }
                // Validate the custom field domain input
                validateCreateUpdate(customFieldDomainDto, customFieldDomainEntity, em);
                // Update the custom field domain
                convertToExistingEntity(customFieldDomainDto, customFieldDomainEntity);
                // Version check and field copy already ran in convertToExistingEntity; a stale
                // version throws there and nothing is written.
                hibernateCustomFieldDomainDao.update(customFieldDomainEntity, em);
            });
        }
        // Reads back outside the lock; a concurrent write after release may already be reflected
        // in the result.
        return getCustomFieldDomain(customFieldDomainDto.getId());
    }

    /**
     * Deletes the custom field domain specified.
     * @param id Custom field domain identifier to delete
     */
    public void deleteCustomFieldDomain(String id) {
        // Delete is idempotent: an unknown id is silently ignored. It takes no lock since it
        // cannot create a name collision.
        HibernateTransactionManager.execute(em -> {
            CustomFieldDomainEntity customFieldDomainEntity = hibernateCustomFieldDomainDao.findById(id, em);
            if (customFieldDomainEntity != null) {
                // Deletes by id rather than through the loaded entity.
                hibernateCustomFieldDomainDao.delete(id, em);
            }
        });
    }

    /**
     * Returns the domain names of the custom field domains that match the type specified.
     * @param customFieldDomainType Custom field domain type
     * @return List of domain names
     */
    public List<String> getDomainNames(CustomFieldDomainType customFieldDomainType) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<String> domainNames = new ArrayList<>();
            // Returns names in DAO order; an empty list, never null, when no domain has this type.
            List<CustomFieldDomainEntity> customFieldDomainEntities = hibernateCustomFieldDomainDao.findByType(customFieldDomainType, em);
            if (CollectionUtils.isNotEmpty(customFieldDomainEntities)) {
                customFieldDomainEntities.forEach(customFieldDomainEntity -> domainNames.add(customFieldDomainEntity.getName()));
            }
            return domainNames;
        });
    }

    /**
     * Returns the custom field domain entities matching the domain type specified, keyed by their names.
     * @param customFieldDomainType Custom field domain type
     * @return Map of custom field domain entities keyed by names
     */
    Map<String, CustomFieldDomainEntity> getDomainEntityMap(CustomFieldDomainType customFieldDomainType) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            // Keys are exact names, so lookups are case-sensitive even though uniqueness is
            // checked case-insensitively. With unique names no entry overwrites another.
            Map<String, CustomFieldDomainEntity> domainEntityMap = new HashMap<>();
            List<CustomFieldDomainEntity> customFieldDomainEntities = hibernateCustomFieldDomainDao.findByType(customFieldDomainType, em);
            if (CollectionUtils.isNotEmpty(customFieldDomainEntities)) {
                for (CustomFieldDomainEntity entity : customFieldDomainEntities) {
                    domainEntityMap.put(entity.getName(), entity);
                }
            }
            return domainEntityMap;
        });
    }

    /**
     * Validates the custom field domain specified.
     * @param customFieldDomainDto Custom field domain input
     * @param existing Existing custom field domain entity, if provided
     * @param em Entity Manager
     */
    private void validateCreateUpdate(CustomFieldDomainDto customFieldDomainDto, CustomFieldDomainEntity existing,
                                      EntityManager em) {
        // Checks run null, blank name, missing type, then characters, so the first failing rule
        // decides the message; the character check needs a non-null name.
        if (customFieldDomainDto == null) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NULL_DEFINITION);
        }
        if (StringUtils.isNullOrBlank(customFieldDomainDto.getName())) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_MISSING_NAME);
        }
        if (customFieldDomainDto.getDomainType() == null) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_MISSING_TYPE);
        }
        if (customFieldNameContainsInvalidCharacters(customFieldDomainDto.getName())) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NAME_CONTAINS_INVALID_CHARACTERS);
        }

        // Ensure no other custom field domain of the same domain type has that name (case-insensitive); the check is
        // skipped for an update that keeps the exact same name and domain type.
        if (existing == null || !existing.getName().equals(customFieldDomainDto.getName())
                || !customFieldDomainDto.getDomainType().equals(existing.getDomainType())) {
            // Only domains of the same type are compared, so the same name may exist under
            // different types.
            List<CustomFieldDomainEntity> customFieldDomainEntities = hibernateCustomFieldDomainDao.findByType(customFieldDomainDto.getDomainType(), em);
            for (CustomFieldDomainEntity domainEntity : customFieldDomainEntities) {
                // For a rename the entity's own row is in this list, so a case-only rename such as
                // "Rack" to "rack" matches itself and is rejected.
                if (customFieldDomainDto.getName().equalsIgnoreCase(domainEntity.getName())) {
                    throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NAME_ALREADY_EXISTS, customFieldDomainDto.getName());
                }
            }
        }
    }

    /**
     * Converts the custom field domain input to a new custom field domain entity to persist in the DB.
     * @param customFieldDomainDto Custom field domain to convert
     * @return Converted custom field domain entity
     */
    private CustomFieldDomainEntity convertToNewEntity(CustomFieldDomainDto customFieldDomainDto) {
        CustomFieldDomainEntity customFieldDomainEntity = new CustomFieldDomainEntity();
        // Runs the version check and update-field defaults on a blank entity, then applies the
        // created defaults on top.
        convertToExistingEntity(customFieldDomainDto, customFieldDomainEntity);
        BeanMappingUtils.setDefaultCreatedFields(customFieldDomainEntity);
        return customFieldDomainEntity;
    }

    /**
     * Converts the custom field domain input to an existing entity (updateable).
     * @param customFieldDomainDto Custom field domain to convert
     * @param customFieldDomainEntity Entity to update
     */
    private void convertToExistingEntity(CustomFieldDomainDto customFieldDomainDto,
                                         CustomFieldDomainEntity customFieldDomainEntity) {
        // Validate version and set the default update fields
        OptimisticLockingHelper.validateVersion(customFieldDomainDto, customFieldDomainEntity);
        // Update fields are stamped before name and type are copied, even when neither changes.
        BeanMappingUtils.setDefaultUpdatedFields(customFieldDomainEntity);

        // Custom Field Domain Name and Type
        customFieldDomainEntity.setName(customFieldDomainDto.getName());
        customFieldDomainEntity.setDomainType(customFieldDomainDto.getDomainType());
    }

    /**
     * Converts the custom field domain entity to a custom field domain DTO that can be sent back to the client.
     * @param customFieldDomainEntity Custom field domain entity to convert
     * @return Converted custom field domain DTO
     */
    private CustomFieldDomainDto convertToDto(CustomFieldDomainEntity customFieldDomainEntity) {
        CustomFieldDomainDto customFieldDomainDto = null;
        // Null in gives null out, so callers may pass a missing entity straight through.
        if (customFieldDomainEntity != null) {
            customFieldDomainDto = new CustomFieldDomainDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(customFieldDomainEntity, customFieldDomainDto);

            customFieldDomainDto.setName(customFieldDomainEntity.getName());
            customFieldDomainDto.setDomainType(customFieldDomainEntity.getDomainType());
        }
        return customFieldDomainDto;
    }

    /**
     * Helper method that returns true if the custom field name contains any character besides numbers, letters, or
     * spaces, false otherwise.
     * @param customFieldName Custom field name
     * @return True if contains invalid characters, false otherwise
     */
    private boolean customFieldNameContainsInvalidCharacters(String customFieldName) {
        // Accepts only ASCII letters, digits and spaces. For example "Rack 12" passes, while
        // "Rack-12" and "Räck" fail. String.matches must match the whole string, hence the
        // surrounding ".*".
        String regex = ".*[^a-zA-Z0-9 ].*";
        return customFieldName.matches(regex);
    }
}
