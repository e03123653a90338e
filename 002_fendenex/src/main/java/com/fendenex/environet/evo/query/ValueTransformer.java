package com.fendenex.environet.evo.query;

import java.util.List;

/**
 * Turns the value of a field marked with {@link QueryExtension#valueTransformer()} into the values
 * that query filters and ordering compare against. Implementations need a no-argument constructor,
 * since one is made per field.
 */
public interface ValueTransformer {

    /**
     * What the values are wanted for: matching a filter or computing a sort key.
     */
    enum Operation {
        /**
         * The same field may give different values per operation: StatusValueTransformer keeps the
         * status text for filters but gives a severity rank for ordering.
         */
        FILTER,
        ORDER
    }

    /**
     * @param value The value of the field
     * @param parent The object holding the field
     * @param remainingPath The part of the query field name after this field, or null if none
     * @param operation What the values are wanted for
     * @return The values to compare; basic types, enums or null entries. Never null.
     */
    List<Object> transformValue(Object value, Object parent, String remainingPath, Operation operation);

    /**
     * Whether a query may name remainingPath below this field (null when the field itself is
     * named).
     */
    boolean validatePath(String remainingPath, Class<?> fieldType);
}
