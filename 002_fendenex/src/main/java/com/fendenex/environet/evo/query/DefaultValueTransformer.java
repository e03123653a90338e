package com.fendenex.environet.evo.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The transformer a {@link QueryExtension} names when it only renames a field. Fields using it are
 * read by the built-in field path handling, so this passes the value through unchanged.
 */
public class DefaultValueTransformer implements ValueTransformer {

    @Override
    public List<Object> transformValue(final Object value, final Object parent, final String remainingPath,
                                       final Operation operation) {
        // A one-element list even for a null value, since transformValue must never return null.
        List<Object> values = new ArrayList<>();
        values.add(value);
        return values;
    }

    @Override
    public boolean validatePath(final String remainingPath, final Class<?> fieldType) {
        // Only the field itself may be named; it has no sub-paths.
        return remainingPath == null;
    }
}
