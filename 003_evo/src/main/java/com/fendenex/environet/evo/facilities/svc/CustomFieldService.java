package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.entity.CustomFieldDomainEntity;
import com.fendenex.environet.evo.facilities.data.entity.CustomFieldEntity;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Service class that provides methods to process custom fields embedded in other parent entities.
 */
@AllArgsConstructor
@Service
public class CustomFieldService {
    private final CustomFieldDomainService customFieldDomainService;

    /**
     * Custom field columns are told apart from fixed CSV columns by this prefix on the domain
     * name. For example domain "Owner" becomes header "#Owner".
     */
    private static final String CUSTOM_FIELD_CSV_HEADER_PREFIX = "#";

    /**
     * Applies the non-null values of the template map to the custom fields map, creating the custom fields map if
     * needed.
     * @param customFields Custom fields map to apply the template to
     * @param template Template custom fields map
     * @return Custom fields map with changes applied.
     */
    public Map<String, String> applyTemplateChangesToCustomFields(Map<String, String> customFields,
                                                               Map<String, String> template) {
        // Null template values are skipped, so a template can never clear a field. Keys that are
        // absent from the template stay untouched.
        if (template != null && !template.isEmpty()) {
            // If the custom fields map is currently null, initialize it to be a new HashMap
            if (customFields == null) {
                // Only created when there is something to apply, so a null map with an empty or
                // null template comes back null.
                customFields = new HashMap<>();
            }
            // Add key value pairs that are not null.
            for (Map.Entry<String, String> entry : template.entrySet()) {
                if (entry.getValue() != null) {
                    customFields.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return customFields;
    }

    /**
     * Ensures that all custom field instances have an associated custom field domain with a matching domain type.
     * @param customFields Custom fields DTO map
     * @param customFieldDomainType Custom field domain type to use for validation
     */
    public void validateCustomFields(Map<String, String> customFields, CustomFieldDomainType customFieldDomainType) {
        if (customFields != null && !customFields.isEmpty()) {
            // Check if names match with the custom field domain entities
            List<String> customFieldDomainNames =
                    customFieldDomainService.getDomainNames(customFieldDomainType);
            for (String customFieldMapKey : customFields.keySet()) {
                // Key matching is exact and case-sensitive against the stored domain names.
                if (!customFieldDomainNames.contains(customFieldMapKey)) {
                    throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NAME_NOT_FOUND, customFieldMapKey);
                }

                // Values are limited to 255 characters. A null value throws NullPointerException
                // here rather than a parameter error.
                if (customFields.get(customFieldMapKey).length() > 255) {
                    throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_VALUE_EXCEEDS_LENGTH, customFieldMapKey, 255);
                }
            }
        }
    }

    /**
     * Converts the custom field DTOs to entity instances embedded within their parent entity.
     * @param customFieldDtoMap Custom field DTO map
     * @param customFieldEntities Custom field entities
     * @param customFieldDomainType Type of custom field domain
     * @param customFieldConstructor Callback for custom field constructor
     * @param <T> Extension of custom field entity
     * @return Converted custom field entities
     */
    public <T extends CustomFieldEntity> List<T> processCustomFields(Map<String, String> customFieldDtoMap,
                                                                     List<T> customFieldEntities,
                                                                     CustomFieldDomainType customFieldDomainType,
                                                                     ConstructorCallback<T> customFieldConstructor) {
        // Clear and reset custom field entity list
        if (customFieldEntities != null) {
            // The caller's list is emptied in place, so an entity-managed collection keeps its
            // identity; an empty or null DTO map leaves it empty.
            customFieldEntities.clear();
        }

        if (customFieldDtoMap != null && !customFieldDtoMap.isEmpty()) {
            if (customFieldEntities == null) {
                // When the input list was null and the map is empty, null is returned.
                customFieldEntities = new ArrayList<>();
            }
            // Get the map of custom field domain entities so that we can append them to the custom field entities being
            // created
            Map<String, CustomFieldDomainEntity> customFieldDomainEntityMap =
                    customFieldDomainService.getDomainEntityMap(customFieldDomainType);
            // Convert the custom field DTO entries to custom field entities
            for (Map.Entry<String, String> customFieldEntry : customFieldDtoMap.entrySet()) {
                T customFieldEntity = customFieldConstructor.invoke();
                // A key with no domain of this type gets a null domain; validateCustomFields is
                // expected to have rejected such keys first.
                customFieldEntity.setDomain(customFieldDomainEntityMap.get(customFieldEntry.getKey()));
                customFieldEntity.setValue(customFieldEntry.getValue());
                customFieldEntities.add(customFieldEntity);
            }
        }
        return customFieldEntities;
    }

    /**
     * Converts the list of custom field entities embedded within their parent entity to a map of customFields DTO(s).
     * @param customFields Custom field entities
     * @return Map of converted custom fields
     */
    public Map<String, String> convertCustomFieldsToDtoMap(List<? extends CustomFieldEntity>
                                                               customFields) {
        Map<String, String> customFieldDtoMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(customFields)) {
            for (CustomFieldEntity customFieldEntity : customFields) {
                // Every entity must have a domain or this throws; with two entities in one domain,
                // the later value wins.
                customFieldDtoMap.put(customFieldEntity.getDomain().getName(), customFieldEntity.getValue());
            }
        }
        return customFieldDtoMap;
    }

    /**
     * Adds the headers for custom fields to the tail of a CSV export header row.
     * @param headers CSV header row
     * @param customFieldDomainNames List of custom field domain names
     */
    public void addCustomFieldHeadersToCsv(List<String> headers, List<String> customFieldDomainNames) {
        // Adds the custom field domain name as the header with the prefix "#" at the beginning.
            if (CollectionUtils.isNotEmpty(customFieldDomainNames)) {
                // Headers follow the order of customFieldDomainNames; values rows must use the
                // same list to stay aligned.
                customFieldDomainNames.forEach(customFieldDomainName -> headers.add(CUSTOM_FIELD_CSV_HEADER_PREFIX + customFieldDomainName));
            }
    }

    /**
     * Adds the values of custom fields to the tail of a CSV export data row.
     * @param customFields Custom field map
     * @param row CSV data row
     * @param customFieldDomainNames List of custom field domain names
     */
    public void addCustomFieldValuesToCsv(Map<String, String> customFields, List<String> row, List<String> customFieldDomainNames) {
        if (CollectionUtils.isNotEmpty(customFieldDomainNames)) {
            if (customFields != null && !customFields.isEmpty()) {
                // One cell per domain name, with "" for an absent value. When the entity has no
                // custom fields at all, no cells are added, so that row comes out shorter than the
                // header.
                customFieldDomainNames.forEach(customFieldDomainName ->
                        row.add(customFields.getOrDefault(customFieldDomainName, "")));
            }
        }
    }

    /**
     * Adds the custom field with value to map of custom field domains and their values.
     * @param customFields Custom field map to add the custom field and its value to
     * @param columnName Column name of current CSV import data value
     * @param columnValue Column value corresponding to column name in CSV import data.
     * @param customFieldDomainNames List of custom field domain names.
     * @return Custom field map
     */
    public Map<String, String> processCustomFieldFromCsv(Map<String, String>
                                                                    customFields, String columnName, String columnValue,
                                                            List<String> customFieldDomainNames) {
        // Check if the custom field map has been initialized
        if (customFields == null) {
            customFields = new HashMap<>();
        }
        // Check if the header column name matches any of the custom field domain names, if so add it to the custom fields map
        for (String customFieldDomainName : customFieldDomainNames) {
            // The header match ignores case, but the stored key takes the domain's own spelling,
            // so "#owner" maps to "Owner". A non-matching column still returns a non-null map.
            if (columnName.equalsIgnoreCase(CUSTOM_FIELD_CSV_HEADER_PREFIX + customFieldDomainName)) {
                customFields.put(customFieldDomainName, columnValue);
            }
        }
        return customFields;
    }

    public interface ConstructorCallback<T extends CustomFieldEntity> {
        T invoke();
    }

}
