package com.fendenex.environet.evo.query;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

class QueryFieldService {

    /**
     * This is what is provided to the XmlElement annotation if the name is not set.
     */
    private static final String DEFAULT_FIELD_NAME = "##default";

    private static final Map<Class<?>, List<FieldEntry>> FIELD_ENTRY_CACHE = new HashMap<>();

    private static final List<Type> supportedTypes = new ArrayList<>(Arrays.asList(Boolean.class, Byte.class,
            Character.class, Date.class, Double.class, Float.class, Integer.class, Long.class, Short.class, String.class,
            boolean.class, byte.class, char.class, double.class, float.class, int.class, long.class, short.class));

    /**
     * Resolves a dot separated field name into the list of field entries leading to the target field.
     *
     * @param fieldName The dot separated field name
     * @param clazz The class to start resolving from
     * @return The field entries along the path
     */
    static List<FieldEntry> buildFieldPathToTargetField(final String fieldName, final Class<?> clazz) {
        final List<FieldEntry> fieldEntryPath = new ArrayList<>();

        // Verify we haven't come to the end of the path
        if (clazz != null && fieldName != null && !fieldName.trim().isEmpty()) {
            // Split the field name up
            final String[] fieldNameParts = fieldName.split("\\.", 2);

            // Save the rest of the path (if it exists. If it doesn't, save null)
            final String remainingPath =  (fieldNameParts.length > 1) ? fieldNameParts[1] : null;

            // Get the entries for the class we are pulling the first field from
            final List<FieldEntry> fieldEntries = getFieldEntries(clazz);

            // Get the field we are looking to use. Can be set to null if not found in the entries
            FieldEntry fieldEntry = null;
            if (fieldEntries != null) {
                for (final FieldEntry fe : fieldEntries) {
                    // Any alias matches: the Java field name, the QueryExtension name or the
                    // XmlElement name. The first matching entry wins, and declared fields come
                    // before superclass fields, so a subclass field hides a superclass field with
                    // the same alias.
                    if (fe.hasAlias(fieldNameParts[0])) {
                        fieldEntry = fe;
                        break;
                    }
                }
            }

            // If it's not found by now, it is an invalid parameter
            if (fieldEntry == null) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_PARAMETER, fieldName);
            }

            // Save the field
            fieldEntryPath.add(fieldEntry);

            // Okay, we have the current field, now we need to grab the next class to look at
            final Class<?> childType = QueryFieldService.getFieldType(fieldEntry.getField());

            // If we have a transformer for the field, check if the remaining path is valid (and throw an exception if not)
            if (fieldEntry.getValueTransformer() != null) {
                // Validate the path (handles if the remaining path is empty)
                if (!fieldEntry.getValueTransformer().validatePath(remainingPath, childType)) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_NAME, remainingPath);
                }

                // If no custom transformer, and the path is empty (a filter was done on this object, not a subfield)
            } else if (fieldNameParts.length == 1) {
                // If it is a List or Set, ensure the subtype is a supported type (one of the basic ones above)
                if (isListOrSet(fieldEntry.getField().getType())) {
                    if (QueryFieldService.isUnsupportedType(childType)) {
                        throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_NAME_TYPE, fieldNameParts[0]);
                    }
                } else {
                    // Ensure that that the field type is one of the supported ones
                    if (QueryFieldService.isUnsupportedType(fieldEntry.getField().getType())) {
                        throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_NAME_TYPE, fieldNameParts[0]);
                    }
                }

                // Otherwise, we are not done with the path and need to add the next one
            } else {
                // Recursion ends once a path part has no further dot, or at a field with a
                // transformer, which takes the whole remaining path itself.
                fieldEntryPath.addAll(buildFieldPathToTargetField(fieldNameParts[1], childType));
            }
        }

        return fieldEntryPath;
    }

    /**
     * Checks whether any field along the path belongs to one of the excluded groups.
     *
     * @param fieldEntryPath The field entries along the path
     * @param parentType The class declaring the first field of the path
     * @param exclusions The excluded groups
     * @return true if the path is excluded, false otherwise
     */
    static boolean isFieldPathExcluded(final List<FieldEntry> fieldEntryPath, Class<?> parentType, final QueryExtensionGroup.Group[] exclusions) {
        // Start out assuming it isn't
        boolean isExcluded = false;

        if (fieldEntryPath != null && !fieldEntryPath.isEmpty() && exclusions != null && exclusions.length > 0) {
            // Convert the exclusion list into a list
            final List<QueryExtensionGroup.Group> exclusionList = Arrays.asList(exclusions);
            // Kept across iterations on purpose: a field with no group on itself or its class
            // inherits the group found at the previous level of the path.
            QueryExtensionGroup.Group currentGroup = null;

            // Iterate over the fields to check if any are in the exclusion (can just go in order since we have to check all the fields in the path)
            for (final FieldEntry fieldEntry : fieldEntryPath) {
                // Grab the field
                final Field field = fieldEntry.getField();

                // Get the group from the field
                final QueryExtensionGroup fieldQueryExtensionGroup = getFieldAnnotation(field, QueryExtensionGroup.class);

                // Get the group from the class
                final QueryExtensionGroup parentClassQueryExtensionGroup = getClassAnnotation(parentType, QueryExtensionGroup.class);

                // Save the group if the exclusion is to be used or not
                if (fieldQueryExtensionGroup != null) {
                    currentGroup = fieldQueryExtensionGroup.value();
                } else if (parentClassQueryExtensionGroup != null) {
                    currentGroup = parentClassQueryExtensionGroup.value();
                }

                // If this group is in the exclusion list, set the making and stop checking the rest of the group
                if (currentGroup != null && exclusionList.contains(currentGroup)) {
                    isExcluded = true;
                    break;
                }

                // If we are looking for subclasses, save the type of this field to check its layer when we loop again
                parentType = getFieldType(field);
            }
        }

        return isExcluded;
    }

    /**
     * Collects the values found at the end of the field path, starting at the given index.
     *
     * @param fieldName The dot separated field name
     * @param fieldEntryPath The field entries along the path
     * @param fieldPathIndex The index of the entry to read from obj
     * @param obj The object to read the field from
     * @param operation The operation passed to value transformers
     * @return The values found
     */
    static List<Object> getValuesFromFieldPath(final String fieldName, final List<FieldEntry> fieldEntryPath, final int fieldPathIndex, final Object obj, final ValueTransformer.Operation operation) {
        final List<Object> fieldValues = new ArrayList<>();

        if (fieldEntryPath != null && !fieldEntryPath.isEmpty() && obj != null) {

            // Grab the field entry to operate on
            final FieldEntry fieldEntry = fieldEntryPath.get(fieldPathIndex);

            // Grab the current field from the entry
            final Field field = fieldEntry.getField();

            // Grab the value transformer from the entry (may be null)
            final ValueTransformer valueTransformer = fieldEntry.getValueTransformer();

            // Allow accessing the field
            field.setAccessible(true);

            // If it has a value transformer
            if (valueTransformer != null) {
                Object fieldValue;
                // Get the value of the field from the object
                try {
                    fieldValue = field.get(obj);
                } catch (Exception e) {
                    // todo: log here
                    return fieldValues;
                }

                // Split the field name up
                final String[] fieldNameParts = fieldName.split("\\.", fieldEntryPath.size() + 1);

                // Save the rest of the path (if it exists. If it doesn't, save null)
                final String remainingPath =  (fieldNameParts.length > fieldEntryPath.size()) ? fieldNameParts[fieldEntryPath.size()] : null;

                // Transform the value using the value transformer
                final List<Object> transformedValues = valueTransformer.transformValue(fieldValue, obj, remainingPath, operation);

                // If the returned list is null, throw an error
                if (transformedValues == null) {
                    throw new RuntimeException("The value for " + field.getName() + " was transformed but was null.");
                }

                // Verify that it is not a complex type.
                for (final Object value : transformedValues) {
                    // Null values are allowed through; only non-null values must be basic types or
                    // enums.
                    if (value != null && isUnsupportedType(value.getClass())) {
                        throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
                    }
                }

                // Okay, everything is valid, add to the field values
                fieldValues.addAll(transformedValues);

                // If no transformer exists, and everything done is done
            } else if (fieldPathIndex == fieldEntryPath.size() - 1) {

                // If the field is a collection of some kind, take the contents
                if (isListOrSet(field.getType())) {
                    List<Object> fieldValue;
                    try {
                        // If it is a set, convert to a list and do lists
                        if (Set.class.isAssignableFrom(field.getType())) {
                            // A field typed as Set or a Set subtype such as HashSet is copied
                            // into a list here.
                            fieldValue = new ArrayList<>((Set<Object>) field.get(obj));
                        } else {
                            fieldValue = (List<Object>) field.get(obj);
                        }
                    } catch (Exception e) {
                        return fieldValues;
                    }

                    if (fieldValue != null) {
                        for (final Object value : fieldValue) {
                            // Verify that it is not a complex type.
                            if (isUnsupportedType(value.getClass())) {
                                throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
                            }

                            fieldValues.add(value);
                        }
                    }

                    // If it is an enum, get the name
                } else if (field.getType().isEnum()) {
                    try {
                        // A null enum value throws a NullPointerException, which the catch turns
                        // into an empty result.
                        fieldValues.add(((Enum) field.get(obj)).name());
                    } catch (Exception e) {
                        return fieldValues;
                    }

                } else {
                    final Object fieldValue;
                    // Add the single value into the field value list
                    try {
                        fieldValue = field.get(obj);
                    } catch (Exception e) {
                        return fieldValues;
                    }

                    // A null value is kept as an entry so a filter can match against null.
                    if (fieldValue == null || !isUnsupportedType(fieldValue.getClass())) {
                        fieldValues.add(fieldValue);
                    } else {
                        // Verify that it is not a complex type.
                        throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
                    }
                }

                // If no transformer exists, and everything done is not done
            } else {
                // If the field is a collection of some kind, take the contents
                if (isListOrSet(field.getType())) {
                    List<?> fieldValue;
                    try {
                        // If it is a set, convert to a list and do lists
                        if (Set.class.isAssignableFrom(field.getType())) {
                            // A field typed as Set or a Set subtype is copied into a list here.
                            fieldValue = new ArrayList<>((Set<?>) field.get(obj));
                        } else {
                            fieldValue = (List<?>) field.get(obj);
                        }
                    } catch (Exception e) {
                        return fieldValues;
                    }

                    // Loop over all the values in the list
                    if (fieldValue != null) {
                        // Each element continues down the path on its own, so the results from all
                        // elements are merged into one flat list.
                        for (final Object value : fieldValue) {
                            // Add all the values to the fieldValue list
                            fieldValues.addAll(QueryFieldService.getValuesFromFieldPath(fieldName, fieldEntryPath, fieldPathIndex + 1, value, operation));
                        }
                    }

                    // Otherwise, take the single item
                } else {
                    Object fieldValue;
                    try {
                        fieldValue = field.get(obj);
                    } catch (Exception e) {
                        return fieldValues;
                    }

                    // Recursively get all the values
                    if (fieldValue != null) {
                        fieldValues.addAll(QueryFieldService.getValuesFromFieldPath(fieldName, fieldEntryPath, fieldPathIndex + 1, fieldValue, operation));
                    }
                }
            }
        }

        return fieldValues;
    }

    /**
     * This variant matches the first part of each selection against the aliases and passes the
     * rest down; "*" keeps every field at this level. Recursion goes through
     * unsetUnselectedFields, not this method.
     */
    public static void unsetUnselectedFields1(final List<String> selectedFields, final Object item) throws Exception {
        // The item must not be null.
        final List<FieldEntry> fieldEntries = getFieldEntries(item.getClass());

        // If we have the current fields grabbed
        if (fieldEntries != null) {
            // Loop over all fields in the item
            for (final FieldEntry fieldEntry : fieldEntries) {
                final List<String> childSelectedFields = new ArrayList<>();
                boolean matchedSelectedField = false;
                // Check if we have that field selected
                for (final String selectedField : selectedFields) {
                    final String[] fieldNameParts = selectedField.split("\\.", 2);
                    if (selectedField.equals("*") || fieldEntry.hasAlias(fieldNameParts[0])) {
                        matchedSelectedField = true;
                        if (fieldNameParts.length > 1) {
                            childSelectedFields.add(fieldNameParts[1]);
                        }
                    }
                }

                final Field field = fieldEntry.getField();

                // If we have more subfields to check, we need to go down the field to look
                if (!childSelectedFields.isEmpty()) {
                    // Get the child field from the object
                    field.setAccessible(true);
                    final Object childItem = field.get(item);

                    // If it is a list or set, we need to handle each item in it separately
                    if (childItem instanceof Collection) {
                        // Iterate over each item
                        for (final Object subItem : (Collection<?>) childItem) {
                            unsetUnselectedFields(childSelectedFields, subItem);
                        }

                        // If it is not a list or set, we can operate on the single item
                    } else if (childItem != null) {
                        unsetUnselectedFields(childSelectedFields, childItem);
                    }

                    // If we have no subfields, it is the end of the line
                    // Only delete fields that have not been selected and are not primitives, nor final
                } else if (!matchedSelectedField && !field.getType().isPrimitive() && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(item, null);
                }
            }
        }
    }


    /**
     * This goes over all fields in the item, finds the matching name in the fieldsBeingSelected, and sets unselected
     * fields to null. If the field is selected, it finds sub-fields that match the selection.
     *
     * @param selectedFields The fields to select using dot notation
     * @param item The object to remove unselected fields from
     * @throws Exception
     */
    public static void unsetUnselectedFields(final List<String> selectedFields, final Object item) throws Exception {
        // The item must not be null. A null or empty selection leaves every field as it is.
        final List<FieldEntry> fieldEntries = getFieldEntries(item.getClass());

        // If we have the current fields grabbed and and some fields are selected
        if (fieldEntries != null && selectedFields != null && !selectedFields.isEmpty()) {
            // Create a set version (used when checking in the fieldEntry.getAliasFromSet)
            final Set<String> selectedSet = new HashSet<>(selectedFields);

            // Iterate over all the fieldEntries
            for (final FieldEntry fieldEntry : fieldEntries) {

                // Grab the field
                final Field field = fieldEntry.getField();

                // Get the name that was used to select. This can also return null, telling us it should be removed
                final String fieldName = fieldEntry.getAliasFromSet(selectedSet);

                // If the name is null (the field is OUT of the selection) we should remove the field
                if (fieldName == null && !selectedSet.contains("*")) {
                    // Only delete fields that are not primitives nor final
                    if (!field.getType().isPrimitive() && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(item, null);
                    }
                    // An unselected field is never walked, so nothing under it is touched.
                    continue;
                }

                // Grab the child field from the object
                field.setAccessible(true);
                final Object childItem = field.get(item);

                // If we have a field in the item to process
                if (childItem != null) {
                    // Create a list to pass down of subfields that will apply
                    final List<String> childSelectedFields = new ArrayList<>();

                    // Quickly prune the fieldsBeingSelected to only get ones that have a path that extends further (field.<other stuff>)
                    for (final String selectedField : selectedFields) {
                        // If that field starts with the field we are looking at, add the rest of the path
                        if (selectedField.startsWith(fieldName + ".")) {
                            // For "parent.child.leaf" and field "parent", the child gets
                            // "child.leaf".
                            childSelectedFields.add(selectedField.substring(fieldName.length() + 1));
                        }
                    }

                    // If we have subfields we need to handle
                    if (!childSelectedFields.isEmpty()) {
                        // If it is a list or set, we need to handle each item in it separately
                        if (childItem instanceof Collection) {
                            // Iterate over each item
                            for (final Object subItem : (Collection<?>) childItem) {
                                QueryFieldService.unsetUnselectedFields(childSelectedFields, subItem);
                            }
                        } else {
                            QueryFieldService.unsetUnselectedFields(childSelectedFields, childItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the field entries of a class and its non java.lang superclasses, using the cache when possible.
     *
     * @param clazz The class to get the entries for
     * @return The field entries, or null if the class is null
     */
    private static List<FieldEntry> getFieldEntries(final Class<?> clazz) {
        // First check if the criteria is in the cache
        List<FieldEntry> fieldEntries = getFromFieldEntryCache(clazz);

        // If we haven't found the criteria
        if (fieldEntries == null && clazz != null) {
            // Create the list of entries for this class
            fieldEntries = new ArrayList<>();

            // Grab the fields from the class
            final List<Field> allClassFields = new ArrayList<>(Arrays.asList(clazz.getDeclaredFields()));

            // Iterate over the fields
            for (final Field field : allClassFields) {
                // Grab the value transformer if one exists
                final ValueTransformer customValueTransformer = QueryFieldService.getCustomValueTransformer(field);

                // Grab the alias for the field if one exists
                final List<String> aliases = new ArrayList<>();

                // Add the base field name
                aliases.add(field.getName());

                // Grab the QueryExtension if it exists
                final QueryExtension queryExtension = QueryFieldService.getFieldAnnotation(field, QueryExtension.class);

                // Grab the name from the queryExtension if applicable
                if (queryExtension != null && !DEFAULT_FIELD_NAME.equals(queryExtension.name())) {
                    // An unnamed QueryExtension returns the default marker, which would otherwise
                    // become an alias nobody can type.
                    aliases.add(queryExtension.name());
                }

                // Grab the XmlElement if it exists
                final XmlElement xmlElementAnnotation = QueryFieldService.getFieldAnnotation(field, XmlElement.class);

                // Add the XmlElement name from the field if available
                if (xmlElementAnnotation != null && !DEFAULT_FIELD_NAME.equals(xmlElementAnnotation.name())) {
                    aliases.add(xmlElementAnnotation.name());
                }

                // Create, an entry and add it to the list
                final FieldEntry fieldEntry = new FieldEntry(field, customValueTransformer, aliases);

                // Build the entry and save into the list
                fieldEntries.add(fieldEntry);
            }

            // Get the super class
            if (clazz.getSuperclass() != null) {
                // Skip any java.lang superclasses
                if (!isJavaLang(clazz.getSuperclass())) {
                    // The superclass entries come from the cache too, so each class in the
                    // hierarchy is read only once.
                    fieldEntries.addAll(getFieldEntries(clazz.getSuperclass()));
                }
            }

            // The cached list is shared by every caller, so callers must not change it.
            QueryFieldService.addToFieldEntryCache(clazz, fieldEntries);
        }

        return fieldEntries;
    }

    /**
     * Save the fields in the builder for the provided class. Assumes does not exist.
     *
     * @param clazz The class to save the fields to
     * @param fieldEntries The field entries to save
     */
    private static synchronized void addToFieldEntryCache(final Class<?> clazz, final List<FieldEntry> fieldEntries) {
        QueryFieldService.FIELD_ENTRY_CACHE.put(clazz, fieldEntries);
    }

    /**
     * Get a previously stored cache element. Can be null (if not previously set)
     *
     * @param clazz The class to get the entries for
     *
     * @return The field entries for the given class
     */
    private static synchronized List<FieldEntry> getFromFieldEntryCache(final Class<?> clazz) {
        if (clazz != null) {
            return QueryFieldService.FIELD_ENTRY_CACHE.get(clazz);
        }

        return null;
    }

    /**
     * Simple helper to check if a class is in the java.lang package (or a subpackage)
     *
     * @param clazz The class to check if it exists in the java.lang package
     * @return true if it does, false otherwise
     */
    private static boolean isJavaLang(final Class<?> clazz) {
        // This is a plain prefix test, so any package whose name starts with "java.lang" counts as
        // well.
        return clazz.getName().startsWith("java.lang");
    }

    /**
     * Helper function that checks if the field type is a List or Set and extracts the list type.
     * Otherwise it will be a single item of the field type. Array types are reduced to their component type.
     *
     * @param field The field to get the type from
     * @return The class of the field
     */
    private static Class<?> getFieldType(final Field field) {
        // Grab the initial field type
        Class<?> fieldType = field.getType();

        // If we have a list, we need the type of the list
        if (isListOrSet(fieldType)) {
            final Type genericType = field.getGenericType();

            // This may not always be true, but if generic type information exists for it, we can get the subtype
            if (genericType instanceof ParameterizedType) {
                final Type[] actualTypeArguments = ((ParameterizedType) genericType).getActualTypeArguments();

                // todo: this may be a generic type sometimes...
                // If we have some types in the list, and the first is a class, we can continue. Otherwise, it is not supported
                if (actualTypeArguments.length > 0 && actualTypeArguments[0] instanceof Class) {
                    fieldType = (Class) actualTypeArguments[0];
                }
            }
        }

        // Handle array values (such as byte[]) if they exist
        if (fieldType.isArray()) {
            // For now this returns the component type as the class. todo: handle this correctly in the future
            fieldType = fieldType.getComponentType();
        }

        return fieldType;
    }

    /**
     * Helper function to create the custom value transformer declared in the field's QueryExtension annotation.
     *
     * @param field The field to grab the QueryExtension annotation from
     * @return The value transformer, or null if the field has no custom one
     */
    private static ValueTransformer getCustomValueTransformer(final Field field) {
        ValueTransformer valueTransformer = null;

        final QueryExtension queryExtension = QueryFieldService.getFieldAnnotation(field, QueryExtension.class);

        // DefaultValueTransformer and its subclasses mean no custom transformer, so the entry gets
        // null and the built-in value reading is used.
        if (queryExtension != null && !DefaultValueTransformer.class.isAssignableFrom(queryExtension.valueTransformer())) {
            final Class<? extends ValueTransformer> valueTransformerClass = queryExtension.valueTransformer();
            try {
                // A new instance is made for each field, so the transformer needs a public-enough
                // no-argument constructor.
                valueTransformer = valueTransformerClass.getDeclaredConstructor().newInstance();
            } catch (final InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                // The cause is not attached, so only the class name shows where it failed.
                throw new RuntimeException("An error occurred while getting the value transformer " + valueTransformerClass.getName());
            }
        }

        return valueTransformer;
    }

    /**
     * This gets the annotation of the provided field (if it exists)
     *
     * @param field The field to grab the annotation from
     * @param clazz The annotation class to use to grab the annotation
     * @param <T> The type of the annotation
     * @return The annotation if it could be found
     */
    private static <T extends Annotation> T getFieldAnnotation(final Field field, final Class<T> clazz) {
        return (field != null) ? field.getAnnotation(clazz) : null;
    }

    /**
     * This gets the annotation of the provided class (if it exists)
     *
     * @param clazz The class the get the annotation from
     * @param annotationClazz The annotation class to use to grab the annotation
     * @param <T> The type of the annotation
     * @return The annotation if it could be found
     */
    private static <T extends Annotation> T getClassAnnotation(final Class<?> clazz, final Class<T> annotationClazz) {
        T annotation = null;

        if (clazz != null) {
            annotation = clazz.getAnnotation(annotationClazz);
            if (annotation == null && clazz.getSuperclass() != null) {
                // Only one superclass level is checked, so a group declared two or more levels up
                // is not found.
                annotation = clazz.getSuperclass().getAnnotation(annotationClazz);
            }
        }

        return annotation;
    }

    /**
     * Helper function that checks if the field type is one of our supported ones. Enums are also supported, but
     * perform custom checks when getting the value.
     *
     * @param type The class to determine is a supported type
     * @return True if the type is not allowed, false otherwise.
     */
    private static boolean isUnsupportedType(final Class<?> type) {
        // Enums count as supported; their name is used as the value. Boxed and primitive forms are
        // both listed, so int and Integer pass alike.
        return !type.isEnum() && !QueryFieldService.supportedTypes.contains(type);
    }

    /**
     * Checks whether the type is a List or a Set.
     *
     * @param type The class to check
     * @return true if it is a List or Set, false otherwise
     */
    static boolean isListOrSet(final Class<?> type) {
        // Arrays and other Collection types such as Queue are not treated as collections here.
        return List.class.isAssignableFrom(type) || Set.class.isAssignableFrom(type);
    }
}
